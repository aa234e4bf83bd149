/*
 * Request holding a DoorControllerFilter that stays null unless assigned, with its caption fixed
 * when the constructor runs.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.filter.DoorControllerFilter

class GetDoorControllersRequest extends Request {

    DoorControllerFilter filter

    @Override
    void setCaptionname() {
        caption = 'GetDoorControllersRequest'
    }
}
