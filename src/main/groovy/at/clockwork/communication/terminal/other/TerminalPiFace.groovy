package at.clockwork.communication.terminal.other

import at.clockwork.communication.terminal.Terminal

/**
 * class for piface terminals
 * 
 */
class TerminalPiFace extends Terminal
{    
}
