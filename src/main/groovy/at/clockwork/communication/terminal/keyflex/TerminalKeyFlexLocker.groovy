/*
 * Locker variant with no members; it inherits through EMA2 and Max2 unchanged.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexLocker extends TerminalKeyFlexEMA2 {
}
