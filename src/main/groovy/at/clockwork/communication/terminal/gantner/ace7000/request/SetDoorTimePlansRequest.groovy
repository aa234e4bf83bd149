/*
 * Request carrying door time plan DTOs in an initially empty list, captioned with its class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorTimePlanDto

class SetDoorTimePlansRequest extends Request {
  List<DoorTimePlanDto> doorTimePlans = []

  void setCaptionname() {
    this.caption = "SetDoorTimePlansRequest"
  }
}
