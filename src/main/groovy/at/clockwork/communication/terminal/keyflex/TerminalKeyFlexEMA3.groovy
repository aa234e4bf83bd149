/*
 * Keyflex EMA3 variant with no members of its own; it keeps the Max3 layout.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexEMA3 extends TerminalKeyFlexMax3 {
}
