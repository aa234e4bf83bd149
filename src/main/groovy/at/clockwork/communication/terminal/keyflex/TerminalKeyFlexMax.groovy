/*
 * Max variant with no members; it uses the base keyflex layout and constants.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexMax extends TerminalKeyFlex {
}
