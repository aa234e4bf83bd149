/*
 * Request carrying door relay plans, using the same RelayPlanDto type as SetRelayPlansRequest, and
 * captioned with its class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.RelayPlanDto

class SetDoorRelayPlansRequest extends Request {
  List<RelayPlanDto> doorRelayPlans = []

  void setCaptionname() {
    this.caption = "SetDoorRelayPlansRequest"
  }
}
