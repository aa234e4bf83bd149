/*
 * Request carrying relay plans as RelayPlanDto items, the same type SetDoorRelayPlansRequest uses
 * for door relay plans.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.RelayPlanDto

class SetRelayPlansRequest extends Request {
  List<RelayPlanDto> relayPlans = []

  void setCaptionname() {
    this.caption = "SetRelayPlansRequest"
  }
}
