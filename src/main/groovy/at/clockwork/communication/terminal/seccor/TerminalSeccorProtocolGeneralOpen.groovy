package at.clockwork.communication.terminal.seccor

/**
 * class for seccor protocol general open terminals
 * 
 */
class TerminalSeccorProtocolGeneralOpen extends TerminalSeccor
{
}
