/*
 * Request holding a DoorFilter that stays null unless assigned, with its caption set during
 * construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.filter.DoorFilter

class GetDoorsRequest extends Request {

    DoorFilter filter

    @Override
    void setCaptionname() {
        caption = 'GetDoorsRequest'
    }
}
