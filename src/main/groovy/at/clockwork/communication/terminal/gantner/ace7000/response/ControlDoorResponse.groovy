/*
 * Response type with no fields of its own, so only the inherited Response fields apply.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

class ControlDoorResponse extends Response
{
}
