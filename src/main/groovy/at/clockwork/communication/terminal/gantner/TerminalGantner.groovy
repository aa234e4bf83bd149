package at.clockwork.communication.terminal.gantner

import at.clockwork.communication.terminal.Terminal

/**
 * Gantner terminals; snr is the terminal's serial number.
 */
class TerminalGantner extends Terminal {
    String snr
}
