/*
 * Max3 variant with no members; it is the parent of EMA3 and Wiegand.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexMax3 extends TerminalKeyFlex {
}
