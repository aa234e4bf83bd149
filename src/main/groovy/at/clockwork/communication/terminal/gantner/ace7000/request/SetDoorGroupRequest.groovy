/*
 * Request carrying door group DTOs; the list starts empty and the caption matches the class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorGroupDto

class SetDoorGroupRequest extends Request {
  List<DoorGroupDto> doorGroups = []

  void setCaptionname() {
    this.caption = "SetDoorGroupRequest"
  }
}
