/*
 * Seccor terminal subtype that adds no members of its own.
 */
package at.clockwork.communication.terminal.seccor

class TerminalSeccorOnline extends TerminalSeccor
{
}
