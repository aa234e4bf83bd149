package at.clockwork.communication.terminal.seccor

import at.clockwork.communication.terminal.Terminal

/**
 * class for seccor terminals
 * 
 */
class TerminalSeccor extends Terminal
{
}
