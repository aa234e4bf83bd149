/*
 * Starts the example host once against a terminal played on a local socket, records what the host
 * hands to its listener, and checks the recorded calls and received frames. runTheExampleHost must
 * finish before the first three tests, which only read the shared static calls and frames; it
 * waits for eight saveAndRemoveTerminalCommunication calls or about 15 s. The other tests build
 * their own terminal through sendTo or call the services directly, each with its own socket and
 * records.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.ClockworkExampleHost
import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.gantner.service.TerminalGantnerServiceTest
import at.clockwork.communication.terminal.process.SeccorCommunicationProcess
import at.clockwork.communication.terminal.seccor.TerminalSeccorStandard
import at.clockwork.communication.thread.Communication
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.lang.reflect.Proxy

/**
 * The example host runs a Seccor Standard with examples/seccor.groovy against a terminal that
 * this test plays on a local socket; the frame rules are checked on the service itself.
 */
class TerminalSeccorServiceTest {
    /**
     * Filled by the recorder, keyed by listener method name; the tests read each call's arguments
     * by index.
     */
    static Map<String, List> calls = [:]
    /**
     * Every frame the played terminal received, as upper-case hex starting with 08 and the length
     * byte.
     */
    static List<String> frames = []
    static Communication communication

    /** An answer packet: STX, 0x14, the command code, 16 data bytes and the checksum. */
    static String packet(String code, String data) {
        // The checksum covers only 14, the code and the data, not the leading 08; packet('01', '')
        // is 08, 1401, 32 zeros and the checksum of 1401 and those zeros.
        String basedata = '14' + code + data.padRight(32, '0')
        return '08' + basedata + new TerminalSeccorService().getChecksum(basedata)
    }

    /** Plays a terminal: each frame (STX, its length, the rest) is kept as hex and answered. */
    static ServerSocket terminal(List<String> received, Closure<String> answer) {
        ServerSocket server = new ServerSocket(0)
        Thread.start {
            Socket socket = server.accept()
            DataInputStream input = new DataInputStream(socket.inputStream)
            // The length byte counts the whole frame, STX and itself included, so the array is
            // sized by it and its first two bytes are filled back in; the loop ends when the host
            // closes the socket.
            for (int stx = input.read(); stx >= 0; stx = input.read()) {
                byte[] frame = new byte[input.read()]
                frame[0] = 8
                frame[1] = (byte) frame.size()
                input.readFully(frame, 2, frame.size() - 2)
                received << frame.encodeHex().toString().toUpperCase()
                // The answer closure returns hex, which goes out as raw bytes, possibly several
                // packets at once.
                socket.outputStream.write(answer(received[-1]).decodeHex())
            }
        }
        return server
    }

    @BeforeClass
    static void runTheExampleHost() {
        List<String> cards = ['12345', '67890']
        ServerSocket server = terminal(frames, { String frame ->
            if (frame[4..5] != '08') {
                return packet(frame[4..5], '')
            }
            // The first 08 request is answered with one event packet per card, joined; cards is
            // then emptied, so the join gives an empty string and later requests get packet('00',
            // '').
            String events = cards.collect { packet('08', '27051330' + it.padLeft(22, '0')) }.join() ?: packet('00', '')
            cards = []
            return events
        })
        communication = ClockworkExampleHost.start('127.0.0.1', server.localPort, 'seccor.TerminalSeccorStandard', new File('examples/seccor.groovy'))
        Terminal terminal = communication.device.terminals[0]
        // Short timeouts let a missed answer fail quickly instead of stalling the wait below.
        terminal.terminalCommands*.timeout = 300
        // The recorder gets the existing listener's invocation handler, and the recorded calls
        // land in calls.
        terminal.communicationListenerList = [TerminalGantnerServiceTest.recorder(calls, Proxy.getInvocationHandler(terminal.communicationListenerList[0]))]
        // At most 150 polls of 100 ms, about 15 s, until eight saveAndRemoveTerminalCommunication
        // calls are recorded.
        for (int i = 0; i < 150 && (calls.saveAndRemoveTerminalCommunication?.size() ?: 0) < 8; i++) {
            sleep(100)
        }
    }

    @AfterClass
    static void stop() {
        communication.stop()
    }

    @Test
    void readEventsHandsTheBookingsToTheListener() {
        // The second argument is the raw event packet and the third the string the test expects to
        // be SECCOR, so both card events must arrive in order.
        assert calls.saveEventBaseData.collect { ((byte[]) it[1]).encodeHex().toString().toUpperCase() + it[2] } ==
                ['12345', '67890'].collect { packet('08', '27051330' + it.padLeft(22, '0')) + 'SECCOR' }
    }

    @Test
    void updateDatasLoadsTheAccessScheduleAndThePersons() {
        // Monday to Friday 07:30 to 17:00 (87 17), the other slots closed (23:59 as E3 E3)
        assert frames.findAll { it.startsWith('08130A01') }*.substring(8, 36) ==
                ['E3E38717E3E38717E3E38717E3E3', 'E3E38717E3E38717E3E3E3E3E3E3']
        assert frames.findAll { it.startsWith('08130B') }*.substring(6, 36) ==
                ['00' + '12345'.padLeft(26, '0') + '01', '00' + '67890'.padLeft(26, '0') + '01']
        assert frames.findIndexOf { it.startsWith('081403') } < frames.findIndexOf { it.startsWith('08130B') }
    }

    @Test
    void aPendingCommandIsSentAndMarkedDone() {
        assert calls.saveAndRemoveTerminalCommunication[0][0].done
        // The command's output must follow its code 1401 in one of the frames sent.
        assert frames.find { it.startsWith('081401' + calls.saveAndRemoveTerminalCommunication[0][0].output) }
    }

    static SeccorCommunicationProcess sendTo(ServerSocket server, Map<String, List> recorded) {
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: server.localPort)
        device.deviceServiceInstance = new DeviceService(device: device)
        Terminal terminal = new TerminalSeccorStandard(device: device, logCommunicationInformationTypeRepeat: true, logCommunicationInformationTypeError: true)
        terminal.addCommunicationListener(TerminalGantnerServiceTest.recorder(recorded, null))
        // Sends 1401 with sixteen 0x55 bytes and returns the process, so tests can read its error,
        // message and attempts.
        return new TerminalSeccorStandardService().sendCommand(terminal, new TerminalCommand(command: '1401', timeout: 300), '55' * 16)
    }

    @Test
    void anAnswerOfTheWrongLengthIsAskedForAgain() {
        List<String> received = []
        Map<String, List> recorded = [:]
        // The first answer drops the checksum byte and is one byte short; the second is whole, so
        // exactly two identical frames are expected.
        ServerSocket server = terminal(received, { received.size() == 1 ? packet('01', '')[0..-3] : packet('01', '') })

        SeccorCommunicationProcess process = sendTo(server, recorded)
        assert received == ['08140155555555555555555555555555555555' + new TerminalSeccorService().getChecksum('1401' + '55' * 16)] * 2
        assert recorded.log*.getAt(0)*.message == ['error at deviceService.read(terminal, 300)']
        assert !process.error
        server.close()
    }

    @Test
    void anAnswerWithAWrongChecksumIsAnErrorAfterTheLastAttempt() {
        List<String> received = []
        Map<String, List> recorded = [:]
        // Every answer has checksum 00, so every attempt fails: the test expects two REPEAT log
        // entries and then an ERROR.
        ServerSocket server = terminal(received, { packet('01', '')[0..-3] + '00' })

        SeccorCommunicationProcess process = sendTo(server, recorded)
        assert received.size() == process.maxAttempts
        assert recorded.log*.getAt(0)*.communicationInformationType == [CommunicationInformationType.REPEAT] * 2 + [CommunicationInformationType.ERROR]
        assert process.error && process.message == 'checksum is wrong'
        server.close()
    }

    @Test
    void anExchangeThatThrowsIsRepeatedAndEndsAsAnError() {
        DeviceTCP device = TerminalGantnerServiceTest.deviceThatThrows()
        assert new TerminalSeccorStandardService().sendCommand(new TerminalSeccorStandard(device: device), new TerminalCommand(command: '1401', timeout: 300), '55' * 16).error
    }

    @Test
    void aCounterAbove31PutsItsUpperBitsShiftedDownIntoTheSecondAddressByte() {
        Terminal terminal = new TerminalSeccorStandard()
        List<String> queued = TerminalGantnerServiceTest.queued(terminal)
        new TerminalSeccorStandardService().sendPersons(terminal, 40, '0512345678901234567890123456', false)
        // With counter 40 the queued frame must begin with 1107.
        assert queued*.take(4) == ['1107']
    }

    @Test
    void theChecksumShiftsInEachHexDigitLowFirstAndNeedsWholeBytes() {
        assert new TerminalSeccorService().getChecksum('01') == '5E'
        assert new TerminalSeccorService().getChecksum('10') == '9D'
        // An odd number of hex digits is not whole bytes and gives an empty checksum.
        assert new TerminalSeccorService().getChecksum('ABC') == ''
    }
}
