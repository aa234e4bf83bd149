/*
 * Plays the terminal side of the Gantner protocol on a ServerSocket bound to a free local port.
 * The runner finds that socket through the clockwork.ip and clockwork.port system properties or
 * through constructor arguments. Frames are built and read raw on the socket.
 */
package at.clockwork

import at.clockwork.communication.terminal.gantner.service.TerminalGantnerNTG_PTimeService
import at.clockwork.utility.ToolsService
import org.junit.Test

import java.nio.charset.StandardCharsets

/**
 * The runner serves an ST 370 that this test plays on a local socket.
 */
class ClockworkCommunicationRunnerTest {

    /**
     * Layout: 1B 02, then 08, the data length, two command bytes, the request/response byte, 0, 7,
     * and the data. The CRC16 of everything from index 2 follows, high byte first, then 1B 03.
     * 0x1B is doubled only from index 2 to size-3, so the start and end marks stay single, and the
     * CRC is taken before doubling.
     */
    static byte[] frame(byte[] command, int requestResponse, String data) {
        byte[] bytes = [0x1B, 0x02, 0x08, data.size(), command[0], command[1], requestResponse, 0, 7] as byte[]
        bytes = ToolsService.addByteArrayToByteArray(bytes, data.getBytes(StandardCharsets.UTF_8))
        int crc = new TerminalGantnerNTG_PTimeService().crc16(bytes[2..-1] as byte[])
        bytes = ToolsService.addByteArrayToByteArray(bytes, [crc >> 8, crc & 0xff, 0x1B, 0x03] as byte[])
        return ToolsService.addDouble(bytes, (byte) 0x1B, 2, bytes.size() - 3)
    }

    /**
     * Returns bytes up to and including the first 1B 03, or whatever came before end of stream,
     * with any doubling left in place.
     */
    static byte[] readFrame(InputStream input) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        int previous = -1
        for (int b = input.read(); b >= 0; b = input.read()) {
            bytes.write(b)
            if (previous == 0x1B && b == 0x03) {
                return bytes.toByteArray()
            }
            previous = b
        }
        return bytes.toByteArray()
    }

    @Test
    void answersABookingRequestWithThePersonOfTheListener() {
        ServerSocket terminal = new ServerSocket(0)
        System.setProperty('clockwork.ip', '127.0.0.1')
        System.setProperty('clockwork.port', "${terminal.localPort}")
        new ClockworkCommunicationRunner()
        Socket socket = terminal.accept()
        socket.soTimeout = 10000

        byte[] question = readFrame(socket.inputStream)
        // The first frame the runner sends carries command bytes 35 00.
        assert question[4..5] == [0x35, 0x00]
        socket.outputStream.write(frame(TerminalGantnerNTG_PTimeService.READ_DEVICE_INFO, 0x80, 'ST 370'))
        sleep(500)      // the terminal asks once its answer has been taken
        socket.outputStream.write(frame(TerminalGantnerNTG_PTimeService.BOOKING_REQUEST, 0x00, ';1;;;1234;1;'))

        byte[] reply = readFrame(socket.inputStream)
        // 0x80 in the request/response byte marks an answer, as the test's own device-info frame
        // uses it and the booking request uses 00.
        assert reply[6] == (byte) 0x80
        assert reply[7..8] == [0, 7]
        assert new String(reply, StandardCharsets.UTF_8).contains('0;;;Test-Person;')
        socket.close()
        terminal.close()
    }

    @Test
    void connectsToTheAddressAndPortGivenAsArguments() {
        ServerSocket terminal = new ServerSocket(0)
        System.setProperty('clockwork.ip', '127.0.0.1')
        // The property port belongs to a socket already closed, so only the constructor arguments
        // can lead the runner to the terminal socket.
        System.setProperty('clockwork.port', "${new ServerSocket(0).withCloseable { it.localPort }}")
        new ClockworkCommunicationRunner('127.0.0.1', "${terminal.localPort}")
        terminal.soTimeout = 10000
        terminal.accept().close()
        terminal.close()
    }
}
