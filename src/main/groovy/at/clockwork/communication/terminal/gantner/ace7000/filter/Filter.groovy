/*
 * Empty base type extended by DoorFilter and DoorControllerFilter, adding no members.
 */
package at.clockwork.communication.terminal.gantner.ace7000.filter

class Filter {
}
