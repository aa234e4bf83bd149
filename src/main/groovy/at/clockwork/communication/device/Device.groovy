/*
 * Holds one device's settings and runtime state: the terminals attached to it, how often each
 * cycle runs, and the timeouts. It also keeps the bytes of the last exchange, a reconnect flag and
 * the service that talks to it. The log flags and the listener list decide which information types
 * are reported and to whom. DeviceService writes input, output and reconnect while it exchanges
 * data.
 */
package at.clockwork.communication.device

import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.thread.ICommunication

/**
 * A device the terminals hang on. The cycles are in ms (0 = off); input and output hold the
 * bytes of the last exchange.
 */
class Device implements Serializable {
    long id
    String name
    List<Terminal> terminals = []

    long cycleListen = 0L
    long cycleReadEvents = 0L
    long cycleRequestState = 0L
    long cycleUpdateData = 0L
    long cyclePolling = 0L
    /**
     * Timeout in ms, 100 by default, unlike the cycles, which are off until set.
     */
    long triggerTimeout = 100L
    long triggerStartDelay = 0L

    byte[] input
    byte[] output
    /**
     * DeviceService sets this when a connection is lost or fails and clears it once a connection
     * is made.
     */
    boolean reconnect = false
    DeviceService deviceServiceInstance

    boolean logCommunicationInformationTypeOk = false
    boolean logCommunicationInformationTypeInfo = false
    boolean logCommunicationInformationTypeWarning = false
    boolean logCommunicationInformationTypeRepeat = false
    boolean logCommunicationInformationTypeError = false
    boolean logCommunicationInformationTypeFatalError = false

    /**
     * Listeners are kept in the order added, and adding the same one twice keeps both entries.
     */
    List<ICommunication> communicationListenerList = []

    void addCommunicationListener(ICommunication communication) {
        communicationListenerList << communication
    }
}
