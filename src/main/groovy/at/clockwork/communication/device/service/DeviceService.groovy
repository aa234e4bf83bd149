/*
 * Keeps one TCP socket to a DeviceTCP and exchanges bytes over it. Every write or read first goes
 * through connect, which reuses the open socket unless device.reconnect is set. Otherwise it opens
 * a new one with a 5000 ms timeout. A write records its bytes in device.output. A read collects
 * bytes into device.input in short polls until the end-of-input closure accepts them or the wait
 * runs out. Any failure closes the socket, sets device.reconnect and logs an error through
 * ExternService, so the next call reconnects.
 */
package at.clockwork.communication.device.service

import at.clockwork.communication.device.Device
import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.utility.ToolsService

/**
 * Writes to and reads from a device over TCP. A lost connection sets device.reconnect, and the
 * next write or read opens it again.
 */
class DeviceService {
    /**
     * Must be a DeviceTCP, because connect casts it to one.
     */
    Device device
    Socket socket

    /**
     * Returns false without writing if no connection can be made. device.output is set before the
     * write, so it holds the bytes even when the write fails.
     */
    boolean write(Terminal terminal, byte[] output) {
        if (!connect()) {
            return false
        }
        try {
            device.output = output
            socket.outputStream.write(output)
            socket.outputStream.flush()
            return true
        }
        catch (IOException exception) {
            disconnect(exception.message)
            return false
        }
    }

    /**
     * Collects bytes into device.input until closureCheckEndOfInput accepts them or timeOfWaiting ms are up.
     */
    boolean read(TerminalCommunicationProcess communicationProcess, int timeOfWaiting, Closure closureCheckEndOfInput) {
        // device.input is cleared before connecting, so a failed connect leaves it empty rather
        // than holding the last answer.
        communicationProcess.timestampStart = System.currentTimeMillis()
        device.input = new byte[0]
        if (!connect()) {
            return false
        }
        long end = communicationProcess.timestampStart + timeOfWaiting
        byte[] buffer = new byte[1024]
        try {
            while (System.currentTimeMillis() < end) {
                // Each poll waits at most 100 ms and never beyond the deadline. With 250 ms left
                // the timeout is 100, and with 30 ms left it is 30. It is never below 1, because a
                // socket timeout of 0 waits forever.
                socket.soTimeout = (int) Math.max(1L, Math.min(100L, end - System.currentTimeMillis()))
                int size
                try {
                    size = socket.inputStream.read(buffer)
                }
                catch (SocketTimeoutException ignored) {
                    // A poll without data just loops until the deadline.
                    continue
                }
                // A read of -1 means the peer closed the stream.
                if (size < 0) {
                    disconnect('connection closed by the device')
                    return false
                }
                // Appends only the bytes actually read in this poll.
                device.input = ToolsService.addByteArrayToByteArray(device.input, Arrays.copyOf(buffer, size))
                // The closure is checked after every chunk, so a frame split over several reads
                // completes once its last part arrives.
                if (isEndOfInput(communicationProcess, closureCheckEndOfInput)) {
                    communicationProcess.timestampEnd = System.currentTimeMillis()
                    return true
                }
            }
        }
        catch (IOException exception) {
            // After an I/O error the method falls through to set timestampEnd and return false.
            disconnect(exception.message)
        }
        communicationProcess.timestampEnd = System.currentTimeMillis()
        return false
    }

    /**
     * Runs the data update of the device's terminals at once.
     */
    void immediateUpdateDatas(Terminal terminal) {
        // Updates every terminal of this device that has updateData set and a service, with the
        // immediate flag true.
        device.terminals.findAll { it.updateData && it.terminalServiceInstance }.each { Terminal itTerminal ->
            itTerminal.terminalServiceInstance.updateDatas(itTerminal, true)
        }
    }

    /**
     * Afterwards socket is null and reconnect is true, so the next write or read opens a new
     * connection.
     */
    void disconnect(String message) {
        socket?.close()
        socket = null
        device.reconnect = true
        String text = "connection to ${device.name} lost: ${message}"
        ExternService.log device: device, communicationInformationType: CommunicationInformationType.ERROR, message: text, information: text
    }

    private boolean isEndOfInput(TerminalCommunicationProcess communicationProcess, Closure closureCheckEndOfInput) {
        try {
            // Any exception other than IndexOutOfBoundsException propagates to the caller of read.
            return closureCheckEndOfInput.call(communicationProcess)
        }
        catch (IndexOutOfBoundsException ignored) {
            // a frame too short to be checked is not complete yet
            return false
        }
    }

    private boolean connect() {
        // An open socket is reused unless a failure has marked the device for reconnecting.
        if (socket && !device.reconnect) {
            return true
        }
        socket?.close()
        try {
            DeviceTCP deviceTCP = (DeviceTCP) device
            socket = new Socket()
            // Waits up to 5000 ms for the connection.
            socket.connect(new InetSocketAddress(deviceTCP.ip, deviceTCP.port), 5000)
            device.reconnect = false
            ExternService.log device: device, communicationInformationType: CommunicationInformationType.INFO,
                    message: "connected to ${deviceTCP.ip}:${deviceTCP.port}"
            return true
        }
        catch (IOException exception) {
            // On failure, socket is null and reconnect stays true, so the next call tries again.
            socket = null
            device.reconnect = true
            String text = "no connection to ${device.name}: ${exception.message}"
            ExternService.log device: device, communicationInformationType: CommunicationInformationType.ERROR, message: text, information: text
            return false
        }
    }
}
