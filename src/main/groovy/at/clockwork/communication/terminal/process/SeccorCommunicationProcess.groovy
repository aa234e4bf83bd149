package at.clockwork.communication.terminal.process

/**
 * An exchange with a Seccor terminal.
 */
class SeccorCommunicationProcess extends TerminalCommunicationProcess {
}
