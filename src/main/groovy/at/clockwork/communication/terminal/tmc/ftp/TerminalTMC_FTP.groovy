/*
 * Declares an empty FTP-based TMC terminal type that adds nothing to Terminal.
 */
package at.clockwork.communication.terminal.tmc.ftp

import at.clockwork.communication.terminal.Terminal

class TerminalTMC_FTP extends Terminal {}
