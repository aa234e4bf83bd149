/*
 * TimeFlex booking data is longer than the base layout. Date-time and the pointer size stay as
 * they were, but the pointer moves to 39.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalTimeFlex extends TerminalKeyFlex {
    /**
     * Default values
     */
    int bookingPointerSize                                      = 4
    int dateTimeStart                                           = 28
    int dateTimeSize                                            = 6

    /**
     * TimeFlex overwrites these defaults.
     */
    int bookingPointerStart                                     = 39
    int lastBookingInformationStart                             = 6
    /**
     * The block runs from 6 through 42 and ends right after the pointer at 39 to 42.
     */
    int lastBookingInformationSize                              = 37
}
