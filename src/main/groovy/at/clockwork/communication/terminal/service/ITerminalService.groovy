/*
 * The contract a terminal's service fulfils, driven by Communication.run and by TerminalService
 * itself. Per terminal, run calls initialize until the terminal is marked initialized, then, each
 * on its own flag and device cycle, the listen trio, readEvents, requestStates, updateDatas with
 * immediate false, and polling. TerminalService.updateDatas in turn calls readEvents, sendCommand
 * and the prepare methods.
 */
package at.clockwork.communication.terminal.service

import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess

/**
 * What the communication thread and the host ask of a terminal's service.
 */
interface ITerminalService {
    /**
     * Communication.run calls this on every pass while terminal.initialized is false; the base
     * implementation sets the flag and returns true.
     */
    boolean initialize(Terminal terminal)
    /**
     * Called only between startListen and stopListen, in that order. The base implementations of
     * all three return false.
     */
    boolean listen(Terminal terminal)
    boolean startListen(Terminal terminal)
    boolean stopListen(Terminal terminal)
    boolean readEvents(Terminal terminal)
    TerminalCommunicationProcess requestStates(Terminal terminal)
    /**
     * With immediate true the base implementation sends only the immediate communications and
     * prepares no terminal data.
     */
    boolean updateDatas(Terminal terminal, boolean immediate)
    TerminalCommunicationProcess polling(Terminal terminal)

    TerminalCommunicationProcess setDateTime(Terminal terminal, Date date)
    TerminalCommunicationProcess getDateTime(Terminal terminal)
    boolean isSetableDateTime()
    boolean isAddressable()
    boolean address(Terminal terminal)
    boolean updateFirmware(Terminal terminal, String firmwareVersion)
    TerminalCommunicationProcess reset(Terminal terminal)
    TerminalCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct)
    TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal)
    /**
     * updateDatas counts a null result, or one with error set, as failed and leaves that
     * communication pending.
     */
    TerminalCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output)

    boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present)
    boolean setAuthority(Terminal terminal, String code, boolean authorized, String name)
    boolean setBalances(Terminal terminal, String code, String information)
    Identification getIdentification(Terminal terminal, String rawDataCode)
    String getIdentificationRawData(Terminal terminal, Identification identification)

    /**
     * updateDatas passes the data marked configureTerminal here, with direct false. The rest goes
     * to prepareUpdating.
     */
    boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct)
    boolean prepareInitializing(TerminalData terminalData, boolean direct)
    boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct)
    boolean prepareUpdating(TerminalData terminalData, boolean direct)
}
