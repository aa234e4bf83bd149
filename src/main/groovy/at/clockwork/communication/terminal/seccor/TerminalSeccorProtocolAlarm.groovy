package at.clockwork.communication.terminal.seccor

/**
 * class for seccor protocol alarm terminals
 * 
 */
class TerminalSeccorProtocolAlarm extends TerminalSeccor
{
}
