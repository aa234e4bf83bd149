/*
 * Request naming a door by UUID and the ControlType to apply, with its caption set during
 * construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.enumeration.ControlType

class ControlDoorRequest extends Request {

    UUID doorId
    ControlType controlType

    @Override
    void setCaptionname() {
        caption = 'ControlDoorRequest'
    }
}
