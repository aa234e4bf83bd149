/*
 * Checks that DeviceService reopens a TCP connection after the far side closes it. The first write
 * connects, and the accepted socket is closed at once, so the read fails and flags the device for
 * reconnect. The next write opens a new connection, and its two-part answer completes the read and
 * clears the flag.
 */
package at.clockwork.communication.device.service

import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import org.junit.Test

class DeviceServiceTest {

    @Test
    void aConnectionClosedByTheDeviceIsOpenedAgain() {
        ServerSocket server = new ServerSocket(0)
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: server.localPort)
        DeviceService service = new DeviceService(device: device)
        // The read counts as complete only when the device's whole input equals 'ok', so the 'o'
        // written first is not enough and the read has to wait for the 'k' sent 200 ms later.
        Closure complete = { TerminalCommunicationProcess process -> new String(process.terminal.device.input) == 'ok' }
        TerminalCommunicationProcess process = new TerminalCommunicationProcess(terminal: new Terminal(device: device))

        assert service.write(null, 'a'.bytes)
        server.accept().close()
        assert !service.read(process, 2000, complete)
        assert device.reconnect

        assert service.write(null, 'b'.bytes)
        Socket socket = server.accept()
        assert socket.inputStream.read() == (int) 'b'
        socket.outputStream.write('o'.bytes)
        Thread.start { sleep(200); socket.outputStream.write('k'.bytes) }
        assert service.read(process, 2000, complete)
        assert !device.reconnect
        assert !service.read(process, 300, complete)
        server.close()
    }
}
