package at.clockwork.communication.terminal

/**
 * A command a terminal understands, with the answers expected to it.
 */
class TerminalCommand implements Serializable {
    long cwId
    String command
    List expectedInputCommands = []
}
