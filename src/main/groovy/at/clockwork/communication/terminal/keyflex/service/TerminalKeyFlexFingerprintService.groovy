/*
 * Fingerprint terminals use the generic KeyFlex service behaviour unchanged, overriding nothing.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.terminal.service.ITerminalService

class TerminalKeyFlexFingerprintService extends TerminalKeyFlexService implements ITerminalService
{
}
