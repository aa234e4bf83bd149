/*
 * Keyflex terminal type built on Terminal. It holds three shared constants: two alternative codes,
 * 0x1 and 0x2, for a full schedule memory, and a limit of 15 for keyflex max. 2. Its instance
 * fields give positions and sizes inside the terminal's booking data. Subclasses redeclare these
 * fields to change that layout.
 */
package at.clockwork.communication.terminal.keyflex

import at.clockwork.communication.terminal.Terminal

/**
 * keyflex
 */
class TerminalKeyFlex extends Terminal {
    /**
     * Alternatives:
     * - 0x1: Wenn Zeitplan-Speicher voll ist, lösche niedrigsten Zeitplan (default)
     * - 0x2: Wenn Zeitplan-Speicher voll ist, allgemeiner Zutritt (gilt für Default-Wert)
    */
    static final int REMOVE_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL = 0x1
    /**
     *  Alternatives:
     *  - 0x1: Wenn Zeitplan-Speicher voll ist, lösche niedrigsten Zeitplan (default)
     *  - 0x2: Wenn Zeitplan-Speicher voll ist, allgemeiner Zutritt (gilt für Default-Wert)
     **/
    static final int GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL = 0x2
    /**
     * keyflex max. 2
     */
    static final int KEYFLEX_MAX_2_MAX_TIME_PER_ACCESS_SCHEDULE = 15

    /**
     * Positions and sizes within the terminal's booking data
     */
    int bookingPointerStart                                     = 35
    /**
     * Start 35 with size 4 puts the pointer at positions 35 to 38, the last four of the last
     * booking information block.
     */
    int bookingPointerSize                                      = 4
    int dateTimeStart                                           = 28
    /**
     * Date-time covers positions 28 to 33, which also lie inside the last booking information
     * block.
     */
    int dateTimeSize                                            = 6
    int lastBookingInformationStart                             = 6
    /**
     * Starting at 6 with size 33, this block ends at position 38, so it holds both date-time and
     * pointer.
     */
    int lastBookingInformationSize                              = 33
}
