/*
 * Response carrying booking DTOs; the list starts empty, so callers can iterate it without a null
 * check.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

import at.clockwork.communication.terminal.gantner.ace7000.dto.BookingDto

class GetBookingsResponse extends Response
{
	List<BookingDto> bookings = new ArrayList<BookingDto>()
}
