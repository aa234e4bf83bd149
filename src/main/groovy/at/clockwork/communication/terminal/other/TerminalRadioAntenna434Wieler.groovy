package at.clockwork.communication.terminal.other

import at.clockwork.communication.terminal.Terminal

/**
 * class for wieler terminals
 * 
 */
class TerminalRadioAntenna434Wieler extends Terminal
{    
}
