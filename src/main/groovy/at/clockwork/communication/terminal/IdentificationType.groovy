package at.clockwork.communication.terminal

/**
 * Identification type a terminal reads; cwID is one of the constants, type the terminal's own name for it.
 */
class IdentificationType implements Serializable {
    static final int LEGIC_GANTNER = 1
    static final int LEGIC_CLOCKWORK = 2
    static final int LEGIC_UNIQUE = 3
    static final int MIFARE_CLASSIC_UNIQUE = 4
    static final int MIFARE_DESFIRE_UNIQUE = 5
    static final int PROXY24 = 6
    static final int PROXY40 = 7
    static final int KEYFLEX_SECCOR = 8
    static final int SECCOR = 9
    static final int PIN = 10
    static final int BLUETOOTH_LOW_ENERGY = 11

    int cwID
    String type
}
