/*
 * A pincode variant that inherits all behaviour from TerminalKeyFlexMax2Service and adds nothing.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexPincodeService extends TerminalKeyFlexMax2Service implements ITerminalService
{
}
