/*
 * Request carrying organization time plan DTOs; the list defaults to empty and the caption equals
 * the class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.OrganizationTimePlanDto

class SetOrganizationTimePlansRequest extends Request {
  List<OrganizationTimePlanDto> organizationTimePlans = []

  void setCaptionname() {
    this.caption = "SetOrganizationTimePlansRequest"
  }
}
