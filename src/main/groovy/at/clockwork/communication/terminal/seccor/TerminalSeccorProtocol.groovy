package at.clockwork.communication.terminal.seccor

/**
 * class for seccor protocol terminals
 * 
 */
class TerminalSeccorProtocol extends TerminalSeccor
{
}
