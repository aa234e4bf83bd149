/*
 * Subclass of Terminal that adds no members, marking a terminal as the Chiplox kind.
 */
package at.clockwork.communication.terminal.chiplox

import at.clockwork.communication.terminal.Terminal

class TerminalChiplox extends Terminal {
}
