package at.clockwork.communication.terminal

/**
 * Balance data for a terminal, kept in a map.
 */
class TerminalBalanceData implements Serializable {
    Map data = [:]
}
