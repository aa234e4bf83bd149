/*
 * Response carrying booking DTOs in a list that starts empty rather than null.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

import at.clockwork.communication.terminal.gantner.ace7000.dto.BookingDto

class GetBookingsInformationResponse extends Response
{
  List<BookingDto> bookings = new ArrayList<>()
}
