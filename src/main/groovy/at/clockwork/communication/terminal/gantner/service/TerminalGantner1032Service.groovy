/*
 * Gantner 1032 terminal service that uses TerminalGantnerService behaviour without changes.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner1032Service extends TerminalGantnerService {

}
