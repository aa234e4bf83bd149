/*
 * Declares an empty general-open protocol service whose behaviour comes wholly from
 * TerminalSeccorService.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.terminal.service.ITerminalService

public class TerminalSeccorProtocolGeneralOpenService extends TerminalSeccorService implements ITerminalService {
//  TODO IS THIS NEEDED?
}
