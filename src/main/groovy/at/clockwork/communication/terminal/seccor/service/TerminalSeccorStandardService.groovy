/*
 * Declares an empty Seccor standard service whose behaviour comes wholly from
 * TerminalSeccorService and ITerminalService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorStandardService extends TerminalSeccorService implements ITerminalService {
//  TODO IS THIS NEEDED?
}
