package at.clockwork.communication.terminal

/**
 * Data a listener hands in to be written to a terminal.
 */
class TerminalData implements Serializable {
    Terminal terminal
    boolean configureTerminal = false
    def terminalConfigurationData
    List<TerminalPersonData> terminalPersonDataList = []
    List<TerminalAbsenceData> terminalAbsenceDataList = []
    List<TerminalTextData> terminalTextDataList = []
}
