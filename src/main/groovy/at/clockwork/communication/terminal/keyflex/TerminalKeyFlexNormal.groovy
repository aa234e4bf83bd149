/*
 * Normal variant with no members; it uses the base layout and is Relais' parent.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexNormal extends TerminalKeyFlex {
}
