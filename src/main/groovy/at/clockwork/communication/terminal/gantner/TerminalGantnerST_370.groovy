package at.clockwork.communication.terminal.gantner

/**
 * Gantner ST 370, served by TerminalGantnerST370Service.
 */
class TerminalGantnerST_370 extends TerminalGantner {
}
