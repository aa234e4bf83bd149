package at.clockwork.communication.terminal

/**
 * Text data for a terminal, kept in a map.
 */
class TerminalTextData implements Serializable {
    Map data = [:]
}
