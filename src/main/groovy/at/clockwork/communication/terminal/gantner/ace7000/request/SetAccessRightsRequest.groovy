/*
 * Request carrying a list of AccessRightDto entries that starts empty rather than null, with its
 * caption set during construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.AccessRightDto

class SetAccessRightsRequest extends Request {

    List<AccessRightDto> accessRights = []

    @Override
    void setCaptionname() {
        caption = 'SetAccessRightsRequest'
    }
}
