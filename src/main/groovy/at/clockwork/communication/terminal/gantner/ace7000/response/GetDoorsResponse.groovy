/*
 * Response carrying door DTOs in a list that starts empty.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorDto

class GetDoorsResponse extends Response
{
  List<DoorDto> doors = new ArrayList<>()
}
