/*
 * Max3 Wiegand variant with no members; it keeps the Max3 layout unchanged.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexMax3Wiegand extends TerminalKeyFlexMax3 {
}
