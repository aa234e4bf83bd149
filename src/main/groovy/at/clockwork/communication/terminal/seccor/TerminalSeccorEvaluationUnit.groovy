package at.clockwork.communication.terminal.seccor

/**
 * class for seccor evaluation unit terminals
 * 
 */
class TerminalSeccorEvaluationUnit extends TerminalSeccor
{
}
