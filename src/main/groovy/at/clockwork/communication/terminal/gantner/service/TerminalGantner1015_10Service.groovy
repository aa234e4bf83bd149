/*
 * Gantner 1015_10 terminal service that uses TerminalGantnerService behaviour unchanged.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner1015_10Service extends TerminalGantnerService {

}
