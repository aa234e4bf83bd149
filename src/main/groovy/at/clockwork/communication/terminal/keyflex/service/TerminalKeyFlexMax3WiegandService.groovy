/*
 * Max3 Wiegand terminals use the Max3 service unchanged; nothing is overridden here.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexMax3WiegandService extends TerminalKeyFlexMax3Service implements ITerminalService
{
}
