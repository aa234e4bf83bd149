/*
 * Request holding day plan DTOs in a list that starts empty, captioned with its class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.DayPlanDto

class SetDayPlansRequest extends Request {
  List<DayPlanDto> dayPlans = []

  void setCaptionname() {
    this.caption = "SetDayPlansRequest"
  }
}
