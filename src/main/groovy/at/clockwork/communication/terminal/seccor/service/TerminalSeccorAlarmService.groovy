/*
 * Declares an empty Seccor alarm terminal service that inherits everything from
 * TerminalSeccorService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorAlarmService extends TerminalSeccorService implements ITerminalService {}
