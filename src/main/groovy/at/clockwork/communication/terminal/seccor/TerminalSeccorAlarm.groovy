package at.clockwork.communication.terminal.seccor

/**
 * class for seccor alarm terminals
 * 
 */
class TerminalSeccorAlarm extends TerminalSeccor
{
}
