package at.clockwork.communication.terminal

/**
 * Serial line settings of a terminal; null where the terminal is reached over TCP.
 */
class Uart implements Serializable {
}
