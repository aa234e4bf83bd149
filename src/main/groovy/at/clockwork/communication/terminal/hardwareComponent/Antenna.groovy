/*
 * Antenna component holding a key count, code and pincode patterns, an enabled flag and a
 * direction that defaults to ENTRANCE.
 */
package at.clockwork.communication.terminal.hardwareComponent

class Antenna extends HardwareComponent {
    static int ENTRANCE = 1
    static int EXIT = 2
    
    int keys
    String codeRegex
    String pincodeRegex
    boolean enabled = true
    int direction = ENTRANCE //important fore entrance/exit
}
