package at.clockwork.communication.terminal.seccor

/**
 * class for seccor standard terminals
 * 
 */
class TerminalSeccorStandard extends TerminalSeccor
{
}
