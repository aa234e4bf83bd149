package at.clockwork.communication.terminal.process

/**
 * An exchange with a Gantner terminal; address, where set, replaces the terminal's own in the frame.
 */
class GantnerCommunicationProcess extends TerminalCommunicationProcess {
    String address
}
