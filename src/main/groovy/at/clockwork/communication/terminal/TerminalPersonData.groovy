package at.clockwork.communication.terminal

/**
 * A person as a terminal shows it.
 */
class TerminalPersonData implements Serializable {
    Map data = [:]
    Map todo = [:]
    Identification identification
    String name
    String genderString
    boolean present
    Date dateOfBalance
    String balance1
    String balance2
    String balance3
    String balance4
}
