/*
 * Keyflex EMA2 variant with no members of its own; it keeps the Max2 layout.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexEMA2 extends TerminalKeyFlexMax2 {
}
