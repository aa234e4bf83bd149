/*
 * Request carrying person DTOs in a list that is empty by default, with its caption set to its
 * class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.PersonDto

class SetPersonsRequest extends Request {
  List<PersonDto> persons = []

  void setCaptionname() {
    this.caption = "SetPersonsRequest"
  }
}
