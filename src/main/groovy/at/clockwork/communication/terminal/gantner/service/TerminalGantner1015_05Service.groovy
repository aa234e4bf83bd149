/*
 * Gantner 1015_05 terminal service that uses TerminalGantnerService behaviour unchanged.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner1015_05Service extends TerminalGantnerService {

}
