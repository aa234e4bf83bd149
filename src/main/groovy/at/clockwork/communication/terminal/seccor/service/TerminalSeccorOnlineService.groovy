/*
 * Declares an empty Seccor online service that inherits everything from TerminalSeccorService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorOnlineService extends TerminalSeccorService implements ITerminalService {}
