/*
 * Max2 variant with no members; it is the parent of EMA2, Wiegand and Pincode.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexMax2 extends TerminalKeyFlex {
}
