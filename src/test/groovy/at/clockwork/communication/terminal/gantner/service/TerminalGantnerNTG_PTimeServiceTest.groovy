/*
 * Tests the NTG_PTime frame checks and checksum on the service directly. check puts raw bytes into
 * the device input of a fresh ST_370 terminal and runs checkInput for a REQUEST, while frame
 * builds a correct frame that each test then breaks in one place.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.gantner.TerminalGantnerST_370
import at.clockwork.communication.terminal.process.GantnerCommunicationProcess
import org.junit.Test

import static at.clockwork.ClockworkCommunicationRunnerTest.frame
import static at.clockwork.communication.terminal.gantner.service.TerminalGantnerNTG_PTimeService.BOOKING_REQUEST
import static at.clockwork.communication.terminal.gantner.service.TerminalGantnerNTG_PTimeService.READ_DEVICE_INFO
import static at.clockwork.communication.terminal.gantner.service.TerminalGantnerNTG_PTimeService.REQUEST

class TerminalGantnerNTG_PTimeServiceTest {

    TerminalGantnerNTG_PTimeService service = new TerminalGantnerNTG_PTimeService()

    /**
     * attempt defaults to 1; the tests pass 3, where a repeat becomes an error.
     */
    GantnerCommunicationProcess check(byte[] input, int attempt = 1) {
        GantnerCommunicationProcess process = new GantnerCommunicationProcess()
        process.terminal = new TerminalGantnerST_370(device: new DeviceTCP(input: input))
        return service.checkInput(process, REQUEST, attempt)
    }

    @Test
    void crc16IsTheComplementedReflectedCrcWithItsBytesSwapped() {
        // CRC-16 of "123456789" with polynomial 0x8408, preset 0xFFFF and complement is 0x906E
        assert service.crc16('123456789'.bytes) == 0x6E90
        // With no bytes only the preset 0xFFFF is complemented, which gives 0.
        assert service.crc16() == 0
    }

    @Test
    void aRequestFrameGivesCommandAndUserDataAfterTheTransactionNumber() {
        GantnerCommunicationProcess process = check(frame(BOOKING_REQUEST, 0, ';1;;;\u001B1234;'))
        assert process.communicationInformationType == CommunicationInformationType.OK
        assert process.inputCommand == BOOKING_REQUEST
        // The input data is everything after the transaction number, including its control byte.
        assert new String(process.inputData) == ';1;;;\u001B1234;'
    }

    @Test
    void aBrokenFrameIsRepeatedUntilTheLastAttempt() {
        byte[] input = frame(BOOKING_REQUEST, 0, ';1;;;1234;')
        // Bumping the third-to-last byte breaks the checksum: attempt 1 gives REPEAT and attempt 3
        // gives ERROR.
        input[-3]++
        GantnerCommunicationProcess process = check(input)
        assert process.communicationInformationType == CommunicationInformationType.REPEAT
        assert process.message == 'checksum is wrong'
        assert check(input, 3).communicationInformationType == CommunicationInformationType.ERROR

        // Ten bytes fall below the 11-byte minimum.
        assert check(input[0..9] as byte[]).message == 'answer is too short (< minimal answer - 11 bytes)'
        input = frame(BOOKING_REQUEST, 0, ';1;;;1234;')
        // Bumping byte 3 makes the answer length check fail.
        input[3]++
        assert check(input).message == 'answerlength is not ok'
        // Passing 0x80 as frame's second argument makes the frame fail as not a request.
        assert check(frame(BOOKING_REQUEST, 0x80, ';1;')).message.startsWith('command is not a request')
    }

    @Test
    void anExchangeThatThrowsIsRepeatedAndEndsAsAnError() {
        DeviceTCP device = TerminalGantnerServiceTest.deviceThatThrows()
        GantnerCommunicationProcess process = new GantnerCommunicationProcess(terminal: new TerminalGantnerST_370(device: device), outputCommand: READ_DEVICE_INFO, outputData: new byte[0])
        // The connect to the out-of-range port throws, and communicate must turn that into a
        // process in error.
        assert service.communicate(process).error
    }

    @Test
    void anEmptyInputOnTheLastAttemptMarksTheDeviceForReconnect() {
        // Empty input on attempt 3 ends in ERROR and sets reconnect, so the device opens a new
        // connection on its next exchange.
        GantnerCommunicationProcess process = check(new byte[0], 3)
        assert process.communicationInformationType == CommunicationInformationType.ERROR
        assert process.terminal.device.reconnect
    }
}
