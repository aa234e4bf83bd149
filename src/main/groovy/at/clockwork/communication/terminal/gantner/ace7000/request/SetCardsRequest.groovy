/*
 * Request carrying card data as DatacarrierDto items in an initially empty list, captioned
 * "SetCardsRequest".
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.DatacarrierDto

class SetCardsRequest extends Request {
  List<DatacarrierDto> cards = []

  void setCaptionname() {
    this.caption = "SetCardsRequest"
  }
}
