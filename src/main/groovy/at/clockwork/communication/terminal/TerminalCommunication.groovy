package at.clockwork.communication.terminal

/**
 * A pending communication for a terminal, handed in by a listener and marked done once sent.
 */
class TerminalCommunication implements Serializable {
    long id
    long terminalId
    TerminalCommand terminalCommand
    String terminalActionDetail
    String output
    String info
    int priority
    boolean done = false
}
