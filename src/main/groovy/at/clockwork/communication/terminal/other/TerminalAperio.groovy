/*
 * Terminal subtype that only adds mutable default buffer and thread timing values.
 */
package at.clockwork.communication.terminal.other

import at.clockwork.communication.terminal.Terminal

/**
 * class for aperio terminals
 * 
 */
class TerminalAperio extends Terminal
{
    // buffer settings
    int waitingForAnswer = 1000
    int delayBeforeWriting = 20
    // thread settings
    long sleepingAtBegin = 100
    // Defaults below sleepingAtBegin.
    long sleepingAtLoop = 50
}
