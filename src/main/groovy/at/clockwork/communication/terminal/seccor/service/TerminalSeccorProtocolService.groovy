/*
 * Declares an empty Seccor protocol service whose behaviour comes wholly from
 * TerminalSeccorService and ITerminalService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorProtocolService extends TerminalSeccorService implements ITerminalService {
//  TODO IS THIS NEEDED?
}
