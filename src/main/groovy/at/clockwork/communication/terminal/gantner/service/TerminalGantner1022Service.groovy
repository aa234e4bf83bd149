/*
 * Gantner 1022 terminal service that uses TerminalGantnerService behaviour without changes.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner1022Service extends TerminalGantnerService {

}
