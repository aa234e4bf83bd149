/*
 * Declares an empty evaluation-unit service that takes all behaviour from TerminalSeccorService as
 * an ITerminalService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorEvaluationUnitService extends TerminalSeccorService implements ITerminalService {}
