/*
 * Max2 Wiegand terminals use the Max2 service as is, adding nothing of their own.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexMax2WiegandService extends TerminalKeyFlexMax2Service implements ITerminalService
{

}
