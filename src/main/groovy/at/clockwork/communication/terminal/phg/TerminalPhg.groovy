/*
 * Terminal subtype holding shared PHG control-byte constants, default timing values, and
 * per-instance pincode state.
 */
package at.clockwork.communication.terminal.phg

import at.clockwork.communication.terminal.Terminal

/**
 * class for phg terminals
 * 
 */
class TerminalPhg extends Terminal
{
    // control char
    static final byte PHG_DLE = 0x10
    // Each byte equals the ASCII control code of the same name.
    static final byte PHG_STX = 0x02
    static final byte PHG_SOH = 0x01
    static final byte PHG_ETB = 0x17
    static final byte PHG_ETX = 0x03
    static final byte PHG_ENQ = 0x05
    static final byte PHG_ACK = 0x06
    static final byte PHG_DC1 = 0x11
    static final byte PHG_DC2 = 0x12
    static final byte PHG_NACK = 0x15
    static final byte PHG_RS = 0x1E
    
    // buffer settings
    int waitingForAnswer = 1000
    int delayBeforeWriting = 20
    // thread settings
    long sleepingAtBegin = 100
    long sleepingAtLoop = 50
        
	// internal values
    String pincode = ""
    // Instance fields, so each terminal keeps its own pincode entry state.
    long lastPincodeInput = 0    
}
