package at.clockwork.communication.terminal.keyflex.component

import at.clockwork.communication.terminal.TerminalPersonData

/**
 * A person's data as a KeyFlex terminal is loaded with it.
 */
class KeyflexCommunicationPersonData extends TerminalPersonData {
}
