/*
 * Declares an empty X1 terminal type that extends the TMC FTP base.
 */
package at.clockwork.communication.terminal.tmc.ftp

class TerminalTMC_X1_FTP       extends TerminalTMC_FTP {}
