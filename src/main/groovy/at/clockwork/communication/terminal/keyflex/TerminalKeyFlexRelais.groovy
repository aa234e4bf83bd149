/*
 * Relais variant with no members; it inherits everything through Normal unchanged.
 */
package at.clockwork.communication.terminal.keyflex

class TerminalKeyFlexRelais extends TerminalKeyFlexNormal {
}
