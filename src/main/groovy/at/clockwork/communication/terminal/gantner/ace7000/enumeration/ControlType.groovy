/*
 * What ControlDoorRequest asks the controller to do with a door.
 */
package at.clockwork.communication.terminal.gantner.ace7000.enumeration

enum ControlType {
    UnlockOnce
}
