/*
 * Describes one terminal on a device. It holds the address and number, the links to its device,
 * UART, IO and antenna, and the flags that choose which cycles the communication thread runs for
 * it. The service instance does the protocol work, using the terminal's commands and
 * identification types. The log flags and the listener list decide which information types are
 * reported and to which listeners. The constants are frame control bytes.
 */
package at.clockwork.communication.terminal

import at.clockwork.communication.device.Device
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.thread.ICommunication

/**
 * A terminal on a device: what the communication thread does with it, its service, and the
 * listeners that receive what it reports.
 */
class Terminal implements Serializable {
    /**
     * Control bytes 0x1B, 0x02 and 0x03, plus the start byte 0x08 for Seccor frames.
     */
    static final int ESC = 0x1B
    static final int STX = 0x02
    static final int ETX = 0x03
    static final int SECCOR_STX = 0x08

    long id
    int address
    int number
    Uart uart
    Device device
    IO io
    Antenna antenna

    /**
     * Every cycle flag starts false, so a terminal takes part in no cycle until it is switched on.
     */
    boolean initialized = false
    boolean listen = false
    boolean readEvents = false
    boolean requestState = false
    boolean updateData = false
    boolean polling = false
    boolean checkPresenceAbsenceState = false
    boolean isInput1 = false
    boolean isInput2 = false
    boolean isInput3 = false
    boolean isInput4 = false

    ITerminalService terminalServiceInstance
    List<TerminalCommand> terminalCommands = []
    List<IdentificationType> identificationTypes = []
    /**
     * Starts as an empty array rather than null.
     */
    byte[] lastBookingInformation = new byte[0]

    boolean logCommunicationInformationTypeOk = false
    boolean logCommunicationInformationTypeInfo = false
    boolean logCommunicationInformationTypeWarning = false
    boolean logCommunicationInformationTypeRepeat = false
    boolean logCommunicationInformationTypeError = false
    boolean logCommunicationInformationTypeFatalError = false

    List<ICommunication> communicationListenerList = []

    void addCommunicationListener(ICommunication communication) {
        communicationListenerList << communication
    }
}
