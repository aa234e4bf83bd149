/*
 * Declares a terminal type that adds nothing to its Terminal superclass.
 */
package at.clockwork.communication.terminal.chiploxRaspberry

import at.clockwork.communication.terminal.Terminal

class TerminalChiploxRaspberry extends Terminal
{

}
