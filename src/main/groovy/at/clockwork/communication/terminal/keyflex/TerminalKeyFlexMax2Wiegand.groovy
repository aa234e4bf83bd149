/*
 * Max2 Wiegand variant with no members; it keeps the Max2 layout unchanged.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexMax2Wiegand extends TerminalKeyFlexMax2 {
}
