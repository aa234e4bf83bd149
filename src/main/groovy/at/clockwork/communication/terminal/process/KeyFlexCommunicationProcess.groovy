package at.clockwork.communication.terminal.process

/**
 * An exchange with a KeyFlex or TimeFlex terminal.
 */
class KeyFlexCommunicationProcess extends TerminalCommunicationProcess {
}
