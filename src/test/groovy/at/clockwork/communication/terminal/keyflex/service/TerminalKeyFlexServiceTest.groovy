/*
 * Tests the KeyFlex services for a Max 2 and a TimeFlex. BeforeClass runs the stub script once per
 * model with its options and card codes and starts the example host with examples/keyflex.groovy
 * against each. It records listener calls per model in calls and waits until enough sent commands
 * and bookings are recorded, and the first six tests read that record. The other tests call
 * TerminalKeyFlexService and TerminalKeyFlexMax2Service directly on terminals built in the test,
 * using the recorder helpers of the Gantner test.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.ClockworkExampleHost
import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.door.DoorState
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.gantner.service.TerminalGantnerServiceTest
import at.clockwork.communication.terminal.keyflex.TerminalKeyFlexMax2
import at.clockwork.communication.terminal.keyflex.TerminalTimeFlex
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationScheduleStartEnd
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.thread.Communication
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.lang.reflect.Proxy

import static at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum.GENERAL_ACCESS
import static at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum.INDIVIDUAL

/**
 * The example host runs a Max 2 and a TimeFlex with examples/keyflex.groovy against the terminal
 * stand-in of stubs/ on local ports; the frame, checksum, pointer and schedule rules are checked on
 * the services themselves.
 */
class TerminalKeyFlexServiceTest {
    static Map<String, Map<String, List>> calls = [:]
    static List<Communication> communications = []
    /**
     * One service instance is shared by all tests, and raw relies on it to turn a code into its
     * raw form.
     */
    static TerminalKeyFlexService service = new TerminalKeyFlexService()

    /**
     * Picks a free port and starts the stub script with the port first and then the options. It
     * then polls the port, 100 ms between tries, for up to 100 tries.
     */
    static int terminal(String... options) {
        int port = new ServerSocket(0).withCloseable { it.localPort }
        Thread.startDaemon { new GroovyShell().run(new File('stubs/KeyFlexTerminalStub.groovy'), ([port as String] + (options as List)) as String[]) }
        for (int i = 0; i < 100 && !(0..0).any { try { new Socket('127.0.0.1', port).close(); true } catch (IOException ignored) { sleep(100); false } }; i++) {
        }
        return port
    }

    static String raw(String code) { service.getIdentificationRawData(null, new Identification(code: code)) }

    /**
     * Reads under the map's lock because host threads may still be adding. The result is null
     * before the first save, which the wait loop's comparison counts as below its target.
     */
    static List<String> sent(String model) { synchronized (calls[model]) { calls[model].saveAndRemoveTerminalCommunication*.getAt(0)*.output } }

    @BeforeClass
    static void runTheExampleHost() {
        [TerminalKeyFlexMax2: ['inputs=10', 'listen=24680'], TerminalTimeFlex: ['timeflex']].each { String model, List<String> options ->
            Communication communication = ClockworkExampleHost.start('127.0.0.1', terminal(*options, '12345', '67890', '+', '13579'), "keyflex.${model}", new File('examples/keyflex.groovy'))
            Terminal terminal = communication.device.terminals[0]
            terminal.communicationListenerList = [TerminalGantnerServiceTest.recorder(calls[model] = [:], Proxy.getInvocationHandler(terminal.communicationListenerList[0]))]
            communications << communication
        }
        // Waits up to 60 s until the Max 2 has 109 saved communications, the TimeFlex 12, and both
        // models three bookings.
        for (int i = 0; i < 600 && (sent('TerminalKeyFlexMax2')?.size() < 109 || sent('TerminalTimeFlex')?.size() < 12 || calls.values().any { it.saveEventBaseData?.size() < 3 }); i++) {
            sleep(100)
        }
    }

    @AfterClass
    static void stop() {
        communications*.stop()
    }

    @Test
    void readEventsReadsTheBookingsFromThePointerAndOnTheNextCycleOnlyNewerOnes() {
        calls.each { String model, Map<String, List> recorded ->
            assert recorded.saveEventBaseData*.getAt(1).collect { new String((byte[]) it).substring(6, 26) } == ['67890', '12345', '13579'].collect { raw(it).take(20) }
            assert recorded.setLastBookingInformation.size() == 2
        }
    }

    @Test
    void listenHandsTheCardThatTheTerminalSendsToTheListener() {
        // The code from the 'listen=24680' option comes back padded to ten digits: '0000024680'.
        assert calls.TerminalKeyFlexMax2.saveListen*.getAt(1)*.code == ['0000024680']
    }

    @Test
    void requestStatesHandsTheInputStatesOnAsADoorStateEvent() {
        assert calls.TerminalKeyFlexMax2.saveDoorStateEvent[0][0].doorStates*.cwID == [DoorState.X24]
    }

    @Test
    void updateDatasLoadsTheMappedScheduleAndThePersonsOfAMax2() {
        // The mapping ties terminal id 1 and schedule number '1' to slot '01'.
        assert calls.TerminalKeyFlexMax2.savePersonAccessScheduleMapping == [[1L, '1', '01']]
        assert sent('TerminalKeyFlexMax2').containsAll(['11107001800', '15507001800', '01251201', raw('12345') + '02', raw('67890') + '02'])
    }

    @Test
    void updateDatasLoadsTheNamesAndBalancesOfATimeFlex() {
        // A TimeFlex name line is the raw code, '00N' and the quoted name; the balance line starts
        // with the raw code and '01K'.
        assert sent('TerminalTimeFlex').contains(raw('67890') + '00N"Karl Maier"')
        assert sent('TerminalTimeFlex').contains(raw('12345') + '00N"\u00C1nna Huber"')
        assert sent('TerminalTimeFlex').any { it.startsWith(raw('67890') + '01K') && it.endsWith('004B000000000000') }
    }

    @Test
    void thePendingCommandIsSentAndMarkedDone() {
        // In each model, the first saved communication is command BD and is marked done.
        assert calls.values().every { it.saveAndRemoveTerminalCommunication[0][0].terminalCommand.command == 'BD' && it.saveAndRemoveTerminalCommunication[0][0].done }
    }

    @Test
    void answersAreCheckedForFramingAddressChecksumAndAnswerCode() {
        Terminal terminal = new TerminalKeyFlexMax2(address: 1, device: new DeviceTCP())
        // Replaces '#' with the checksum of the four digits plus 'ME10', or of '' when there is no
        // match. It then writes the answer as ISO-8859-1 into the device input and runs
        // checkInput, accepting only the given answer codes.
        Closure<KeyFlexCommunicationProcess> check = { String frame, List expected ->
            String answer = frame.replace('#', service.getChecksum(frame.find(/\d{4}ME10/) ?: ''))
            terminal.device.input = answer.getBytes('ISO-8859-1')
            return service.checkInput(new KeyFlexCommunicationProcess(terminal: terminal, expectedInputCommands: expected), false, 1)
        }
        // Both results fit a sum of character values kept to four hex digits: 3×48+49+66+69 = 328
        // = 0x0148, and 0xFFFF+2 wraps to 0x0001.
        assert service.getChecksum('0001BE') == '0148' && service.getChecksum('\uffff\u0002') == '0001'
        // Leading junk and the repeated STX and ETX bytes are dropped, which leaves '10' as the
        // data after address 0001 and answer code ME.
        KeyFlexCommunicationProcess process = check('x\u0002\u0002\u00020001ME10#\u0003\u0003\u0003', ['ME'])
        assert process.communicationInformationType == CommunicationInformationType.OK && new String(process.inputData) == '10'
        assert check('0001ME10#\u0003', ['ME']).message == 'no startcharacter (STX)'
        assert check('\u00020001ME1001B5\u0003', ['ME']).message == 'checksum is wrong'
        // Address 0002 does not match the terminal's address 1.
        assert check('\u00020002ME10#\u0003', ['ME']).message == 'receiving terminaladdress is different'
        // ME is a valid frame but not among the expected answer codes.
        assert check('\u00020001ME10#\u0003', ['DZ']).message == 'answercode is invalid'
    }

    @Test
    void anExchangeThatThrowsIsRepeatedAndEndsAsAnError() {
        DeviceTCP device = TerminalGantnerServiceTest.deviceThatThrows()
        assert service.communicate(new KeyFlexCommunicationProcess(terminal: new TerminalKeyFlexMax2(address: 1, device: device))).error
    }

    @Test
    void aPersonWhoseScheduleEntryHasNoIdIsStillAdded() {
        Terminal terminal = new TerminalKeyFlexMax2(id: 1L)
        List<String> queued = TerminalGantnerServiceTest.queued(terminal)
        // The schedule entry has no id, yet the person is still queued as the raw code plus '00'.
        service.processPersonData(new TerminalData(terminal: terminal), new TerminalPersonData(data: [identification: new Identification(code: '12345'), todo: [initialize: true], personAccessScheduleList: [[keyFlexPersonAccessScheduleEnum: GENERAL_ACCESS]]]), false)
        assert queued == [raw('12345') + '00']
    }

    @Test
    void theBookingPointerAndTheEndOfTheBookingsFollowTheLayoutOfTheModel() {
        // A Max 2 DZ answer has 6 header characters, 20 code characters and 9 zeros before '001F',
        // and a TimeFlex has 13 zeros. Both give hex 001F = 31.
        String keyFlex = '0001DZ' + raw('12345').take(20) + '0' * 9 + '001F' + '0000'
        String timeFlex = '0001DZ' + raw('12345').take(20) + '0' * 13 + '001F' + '0000'
        assert service.getPointer(new TerminalKeyFlexMax2(), new KeyFlexCommunicationProcess(input: keyFlex.bytes)) == 31
        assert service.getPointer(new TerminalTimeFlex(), new KeyFlexCommunicationProcess(input: timeFlex.bytes)) == 31
        byte[] empty = ('2' * 20).bytes
        // saved is the 33 characters after the header, up to and including the pointer.
        byte[] saved = keyFlex.substring(6, 39).bytes
        // The booking matches the saved one, so reading ends. With nothing saved it goes on, and a
        // booking field equal to the given empty pattern also ends it.
        assert service.checkEndOfReadEvents(new TerminalKeyFlexMax2(), keyFlex.bytes, saved, empty, empty, empty)
        assert !service.checkEndOfReadEvents(new TerminalKeyFlexMax2(), keyFlex.bytes, new byte[0], empty, empty, empty)
        assert service.checkEndOfReadEvents(new TerminalKeyFlexMax2(), ('0001DZ' + '20' * 10 + '0' * 17).bytes, new byte[0], '20202020202020202020'.bytes, empty, empty)
        // A terminal with no stored last booking gives an empty array.
        assert service.getLastBookingInformation(new TerminalKeyFlexMax2()).length == 0
    }

    @Test
    void cardCodesTravelInTheirParityForm() {
        assert raw('D') == '2020202020202020203B3A'
        // Decoding the raw form with getIdentification returns the original code.
        assert service.getIdentification(new TerminalKeyFlexMax2(), raw('12345ABCDE')).code == '12345ABCDE'
    }

    @Test
    void individualSchedulesAreMappedUpToTheMemoryAndTheRestGetsGeneralAccess() {
        List<List> mappings = []
        Terminal terminal = new TerminalKeyFlexMax2(id: 1L)
        terminal.addCommunicationListener(TerminalGantnerServiceTest.recorder([:], { proxy, method, args -> if (method.name == 'savePersonAccessScheduleMapping') mappings << (args as List); true }))
        List schedules = [INDIVIDUAL, GENERAL_ACCESS, INDIVIDUAL, INDIVIDUAL].withIndex(1).collect { kind, id -> new KeyflexCommunicationPersonAccessSchedule(id: id, number: "$id", keyFlexPersonAccessScheduleEnum: kind) }
        TerminalData data = new TerminalData(terminal: terminal, terminalConfigurationData: new KeyflexCommunicationConfigurationData(maxAccessSchedules: 4, personAccessScheduleList: schedules))

        // Only individual schedules are mapped, in id order, to slots 01, 02 and 03. Schedule 2,
        // with general access, gets no slot, and doLoad ends true only for ids 1 and 3.
        new TerminalKeyFlexMax2Service().setMapping(data, '03', 2)
        assert mappings == [[1L, '1', '01'], [1L, '3', '02'], [1L, '4', '03']]
        assert schedules*.doLoad == [true, false, true, false] && new TerminalKeyFlexMax2Service().getAuthorisation('02') == '06'
    }

    @Test
    void max2ScheduleEntriesAreNumberedUpToFifteenAndEmptyOnesLeftOut() {
        Terminal terminal = new TerminalKeyFlexMax2(id: 1L)
        List<String> queued = TerminalGantnerServiceTest.queued(terminal)
        TerminalData data = new TerminalData(terminal: terminal)
        TerminalKeyFlexMax2Service max2 = new TerminalKeyFlexMax2Service()
        // Entries 12 and 15 appear as L and O with 60 and 90 minutes written as 0100 and 0130.
        // Entry 16, above fifteen, and the entry whose start equals its end are not queued.
        [12, 15, 16].each { max2.addPersonDayAccessScheduleDetail(data, '05', it, 8, new KeyflexCommunicationScheduleStartEnd(startTime: 60, endTime: 90), false) }
        max2.addPersonDayAccessScheduleDetail(data, '05', 1, 1, new KeyflexCommunicationScheduleStartEnd(startTime: 60, endTime: 60), false)
        assert queued == ['58L01000130', '58O01000130']
    }
}
