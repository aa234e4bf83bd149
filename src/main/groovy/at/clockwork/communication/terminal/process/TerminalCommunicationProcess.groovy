package at.clockwork.communication.terminal.process

import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.enumeration.DeviceActionType
import at.clockwork.communication.enumeration.TerminalActionType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand

/**
 * One exchange with a terminal: what is sent, what came back and how it ended.
 */
class TerminalCommunicationProcess {
    Terminal terminal
    TerminalCommand terminalCommand
    TerminalActionType terminalActionType
    DeviceActionType deviceActionType
    CommunicationInformationType communicationInformationType = CommunicationInformationType.OK

    byte[] output
    byte[] outputCommand
    byte[] outputData = new byte[0]
    byte[] input
    byte[] inputCommand
    byte[] inputData
    byte[] inputRawData
    List expectedInputCommands = []
    Map details = [:]

    String message
    boolean error = false
    int maxAttempts = 3
    long timestampStart
    long timestampEnd

    /**
     * Clears the result of an attempt before the next one; what is to be sent stays.
     */
    void initialize() {
        communicationInformationType = CommunicationInformationType.OK
        deviceActionType = null
        message = null
        error = false
        input = null
        inputCommand = null
        inputData = null
        inputRawData = null
    }
}
