/*
 * Gantner 600 terminal service; it inherits TerminalGantnerService without adding anything.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner600Service extends TerminalGantnerService {

}
