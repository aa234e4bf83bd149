/*
 * Request carrying a list of time plan DTOs, with its caption fixed to the class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.TimePlanDto

class SetTimePlansRequest extends Request
{
  // Starts as an empty list rather than null.
  List<TimePlanDto> timePlans = new ArrayList<>()

  @Override
  public void setCaptionname()
  {
    this.caption = "SetTimePlansRequest"
  }
}
