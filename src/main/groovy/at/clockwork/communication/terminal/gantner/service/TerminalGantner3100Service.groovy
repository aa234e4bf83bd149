/*
 * Gantner 3100 terminal service; all behaviour comes from TerminalGantnerService unchanged.
 */
package at.clockwork.communication.terminal.gantner.service

class TerminalGantner3100Service extends TerminalGantnerService {

}
