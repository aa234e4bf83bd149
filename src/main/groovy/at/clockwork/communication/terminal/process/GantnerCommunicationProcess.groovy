package at.clockwork.communication.terminal.process

/**
 * An exchange with a Gantner terminal.
 */
class GantnerCommunicationProcess extends TerminalCommunicationProcess {
}
