/*
 * A relay variant that inherits all behaviour from TerminalKeyFlexNormalService and adds nothing.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexRelaisService extends TerminalKeyFlexNormalService implements ITerminalService
{
}
