package at.clockwork.communication.terminal.gantner.service

/**
 * Gantner ST380 terminal service that inherits TerminalGantnerNTG_PTimeService behaviour
 * unchanged.
 */
class TerminalGantnerST380Service extends TerminalGantnerNTG_PTimeService {

}
