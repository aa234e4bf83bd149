package at.clockwork.communication.terminal.gantner.service

/**
 * Gantner ST370 terminal service that inherits TerminalGantnerNTG_PTimeService behaviour
 * unchanged.
 */
class TerminalGantnerST370Service extends TerminalGantnerNTG_PTimeService {

}
