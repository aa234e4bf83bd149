package at.clockwork.communication.terminal.service

import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess

/**
 * Base of every terminal service: what the services share and call on themselves.
 */
abstract class TerminalService implements ITerminalService {
    /**
     * Set when the communication thread stops; the services then leave the terminal alone.
     */
    boolean stopExecuting = false

    @Override
    boolean initialize(Terminal terminal) {
        terminal.initialized = true
        return true
    }

    @Override
    boolean listen(Terminal terminal) {
        return false
    }

    @Override
    boolean startListen(Terminal terminal) {
        return false
    }

    @Override
    boolean stopListen(Terminal terminal) {
        return false
    }

    /**
     * Sends the listeners' pending communications of the terminal (one that only names the
     * READ_EVENTS action reads the events), marking those that went through as done, and, unless
     * immediate, hands the terminal's data to prepareInitializing where the terminal is to be
     * configured, else to prepareUpdating.
     */
    @Override
    boolean updateDatas(Terminal terminal, boolean immediate) {
        if (stopExecuting || !terminal.updateData) {
            return true
        }
        List<TerminalCommunication> terminalCommunications = immediate ?
                ExternService.getTerminalCommunicationListImmediate(terminal) : ExternService.getTerminalCommunicationList(terminal)
        boolean result = true
        terminalCommunications.sort { it.id }.findAll { !it.done }.each { TerminalCommunication terminalCommunication ->
            TerminalCommunicationProcess communicationProcess = terminalCommunication.terminalActionDetail?.contains('<terminalActionType>READ_EVENTS</terminalActionType>') ?
                    (readEvents(terminal) ? new TerminalCommunicationProcess() : null) :
                    sendCommand(terminal, terminalCommunication.terminalCommand, terminalCommunication.output)
            if (communicationProcess && !communicationProcess.error) {
                terminalCommunication.done = true
                ExternService.saveAndRemoveTerminalCommunication(terminal, terminalCommunication)
            }
            else {
                result = false
            }
        }
        if (!immediate) {
            List<TerminalData> terminalDataList = ExternService.getTerminalDataListFromDevice(terminal)
            List<TerminalData> configureList = terminalDataList?.findAll { it.configureTerminal } ?: []
            if (configureList) {
                prepareInitializing(configureList, false)
            }
            List<TerminalData> updateList = terminalDataList?.findAll { !it.configureTerminal } ?: []
            if (updateList) {
                prepareUpdating(updateList, false)
            }
        }
        return result
    }
}
