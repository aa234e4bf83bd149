/*
 * Empty Filter subtype that GetDoorControllersRequest carries as its filter field.
 */
package at.clockwork.communication.terminal.gantner.ace7000.filter

class DoorControllerFilter extends Filter {
}
