/*
 * Declares an empty Supertrax 7 type that shares the TMC FTP terminal base.
 */
package at.clockwork.communication.terminal.tmc.ftp

class TerminalTMC_SUPERTRAX7_FTP extends TerminalTMC_FTP {}
