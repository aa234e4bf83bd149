/*
 * TimeFlex2 keeps the TimeFlex positions but widens the booking pointer.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalTimeFlex2 extends TerminalTimeFlex {
    int bookingPointerStart         = 39
    /**
     * With size 6 the pointer covers positions 39 to 44.
     */
    int bookingPointerSize          = 6
    int dateTimeStart               = 28
    int dateTimeSize                = 6
    int lastBookingInformationStart = 6
    /**
     * Starting at 6 with size 39, the block ends at 44, so it again ends where the pointer ends.
     */
    int lastBookingInformationSize  = 39
}
