/*
 * Pincode variant with no members; it keeps the Max2 layout unchanged.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexPincode extends TerminalKeyFlexMax2 {
}
