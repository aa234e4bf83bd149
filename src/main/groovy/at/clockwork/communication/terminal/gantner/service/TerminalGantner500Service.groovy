/*
 * Gantner 500 terminal service; all behaviour comes from TerminalGantnerService unchanged.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner500Service extends TerminalGantnerService {

}
