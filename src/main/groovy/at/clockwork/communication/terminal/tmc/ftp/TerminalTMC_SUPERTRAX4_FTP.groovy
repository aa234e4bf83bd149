/*
 * Declares an empty Supertrax 4 type that extends the Supertrax 7 FTP terminal.
 */
package at.clockwork.communication.terminal.tmc.ftp

class TerminalTMC_SUPERTRAX4_FTP extends TerminalTMC_SUPERTRAX7_FTP {}
