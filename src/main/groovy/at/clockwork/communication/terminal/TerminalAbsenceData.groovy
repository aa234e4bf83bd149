package at.clockwork.communication.terminal

/**
 * Absence data for a terminal, kept in a map.
 */
class TerminalAbsenceData implements Serializable {
    Map data = [:]
}
