/*
 * Empty Filter subtype that GetDoorsRequest holds in its filter field.
 */
package at.clockwork.communication.terminal.gantner.ace7000.filter

class DoorFilter extends Filter {
}
