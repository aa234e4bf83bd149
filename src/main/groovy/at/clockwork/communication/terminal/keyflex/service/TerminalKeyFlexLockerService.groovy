/*
 * Locker terminals are handled exactly like EMA2 terminals, with nothing overridden.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexLockerService extends TerminalKeyFlexEMA2Service implements ITerminalService
{
}
