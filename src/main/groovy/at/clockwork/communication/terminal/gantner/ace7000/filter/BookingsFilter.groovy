/*
 * Filter of GetBookingsRequest: the window of booking ids to fetch.
 */
package at.clockwork.communication.terminal.gantner.ace7000.filter

class BookingsFilter extends Filter {
    int bookingFrom
    int bookingTo
}
