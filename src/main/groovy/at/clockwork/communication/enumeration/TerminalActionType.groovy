package at.clockwork.communication.enumeration

/**
 * Kind of action a terminal communication asks for.
 */
enum TerminalActionType {
    SEND_DIRECT_TERMINAL_COMMAND
}
