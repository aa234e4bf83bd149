/*
 * Listener contract between the communication side and the host. Methods in the save group hand
 * over what terminals report. The communication-list and data methods return what is to be sent.
 * log and heartbeat report on the run itself. Most calls are keyed by a terminal id, a few by a
 * device id, and savePolling, saveEvent and saveListen take the Terminal itself.
 */
package at.clockwork.communication.thread

import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO

/**
 * A listener of the communication: the host gets what the terminals report, and hands in
 * what is to be sent to them.
 */
interface ICommunication {
    /**
     * Keyed by terminal id and held as bytes, whereas the pair below is keyed by device id and
     * holds the id as text.
     */
    byte[] getLastBookingInformation(long terminalId)
    boolean setLastBookingInformation(long terminalId, byte... youngestBookingInformation)
    String getLastBookingIdByDevice(long deviceId)
    boolean setLastBookingIdByDevice(long deviceId, String lastBookingId)

    /**
     * Keyed by device id. The three saveEventBaseData overloads below take a terminal id and
     * differ only in what follows input: a second byte array, nothing, or a type text.
     */
    boolean saveEventBaseDataByDevice(long deviceId, byte... input)
    boolean saveEventBaseData(long terminalId, byte[] input, byte... match)
    boolean saveEventBaseData(long terminalId, byte... input)
    boolean saveEventBaseData(long terminalId, byte[] input, String type)
    boolean savePolling(Terminal terminal, Antenna antenna, byte[] code, byte[] pincode, int identificationTypeId)
    boolean saveEvent(Terminal terminal, Map dataMap)
    boolean saveListen(Terminal terminal, Map dataMap)
    boolean savePresenceAbsenceData(long terminalId, Identification identification, long time, boolean present)
    boolean saveDoorStateEvent(DoorStateEvent doorStateEvent)
    /**
     * Two overloads, one of which also carries a pin of the IO beside the state.
     */
    boolean saveInputState(long terminalId, IO io, Integer pin, Integer inputState)
    boolean saveInputState(long terminalId, IO io, Integer inputState)

    void log(Map map)
    void heartbeat()

    /**
     * Asked per device, while the lists below are fetched per terminal id.
     * saveAndRemoveTerminalCommunication and removeTerminalCommunication take the communication
     * object itself.
     */
    boolean isUpdateableImmediate(long deviceId)
    List<TerminalCommunication> getTerminalCommunicationListImmediate(long terminalId)
    List<TerminalCommunication> getTerminalCommunicationList(long terminalId)
    boolean addTerminalCommunication(TerminalCommunication terminalCommunication)
    boolean saveAndRemoveTerminalCommunication(TerminalCommunication terminalCommunication)
    boolean removeTerminalCommunication(TerminalCommunication terminalCommunication)

    TerminalBalanceData getTerminalBalanceData(long terminalId, Identification identification)
    TerminalPersonData getTerminalPersonData(long terminalId, Identification identification)
    TerminalData getTerminalDataFromTerminal(long terminalId)
    /**
     * Takes a terminal id and returns a list, where getTerminalDataFromTerminal returns one item.
     */
    List<TerminalData> getTerminalDataListFromDevice(long terminalId)

    /**
     * Links the temporary schedule id and a mapping number to a list of person access schedule
     * ids. The other two methods save one mapping by name and clear a terminal's mappings.
     */
    boolean addPersonAccessScheduleMapping(long terminalId, long temporaryPersonAccessScheduleId, String mappingNumber, List<Long> personAccessScheduleIdList)
    boolean savePersonAccessScheduleMapping(long terminalId, String personAccessScheduleName, String mappingTo)
    boolean removePersonAccessScheduleMapping(long terminalId)
}
