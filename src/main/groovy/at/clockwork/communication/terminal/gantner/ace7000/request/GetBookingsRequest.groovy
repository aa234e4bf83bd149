/*
 * Request holding a BookingsFilter that stays null unless assigned, with its caption set during
 * construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.filter.BookingsFilter

class GetBookingsRequest extends Request {

    BookingsFilter filter

    @Override
    void setCaptionname() {
        caption = 'GetBookingsRequest'
    }
}
