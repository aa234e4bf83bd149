/*
 * Tests TerminalGantnerDC7200Service against a stub script on a local port. BeforeClass starts the
 * example host and puts a recorder in front of every listener level, so each listener call lands
 * in calls before the host answers it. It then waits until two communications are saved and
 * removed. The first three tests only read that shared record. The later tests build their own
 * device or call the service alone to check unbuildable lists, thrown exchanges, a wrong
 * passphrase, challenge decryption and framing.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.ClockworkExampleHost
import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.gantner.TerminalGantner
import at.clockwork.communication.terminal.gantner.ace7000.RijndaelCrypt
import at.clockwork.communication.terminal.process.GantnerACE7000CommunicationProcess
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.lang.reflect.Proxy
import java.security.MessageDigest

/**
 * The example host runs a DC 7200 with examples/dc7200.groovy against the controller stand-in of
 * stubs/ on a local port; the framing and encryption rules are checked on the service itself.
 */
class TerminalGantnerDC7200ServiceTest {
    /**
     * Maps each listener method name to the argument arrays of its calls, in the order the
     * recorder saw them during the host run.
     */
    static Map<String, List> calls = [:]
    static Communication communication
    static ICommunication recorder

    /**
     * Finds a free port by opening and closing a server socket, then starts the stub script on
     * that port in a daemon thread with the passphrase, the door list and two card ids. It then
     * polls the port until a connect succeeds. (0..0).any runs one connect attempt and turns its
     * success into the loop condition; a failed attempt sleeps 100 ms. After 100 failed rounds the
     * port is returned anyway.
     */
    static int controller(String passphrase) {
        int port = new ServerSocket(0).withCloseable { it.localPort }
        Thread.startDaemon { new GroovyShell().run(new File('stubs/GantnerACE7000Stub.groovy'), [port, passphrase, 'doors=101,102', '12345', '67890'] as String[]) }
        for (int i = 0; i < 100 && !(0..0).any { try { new Socket('127.0.0.1', port).close(); true } catch (IOException ignored) { sleep(100); false } }; i++) {
        }
        return port
    }

    /**
     * Takes the first argument of each log call, keeps those that have both an output and an
     * information type, and decodes their output bytes, giving the sent texts in log order.
     */
    static List<String> requests() {
        return calls.log*.getAt(0).findAll { it.output && it.communicationInformationType }.collect { new String((byte[]) it.output) }
    }

    @BeforeClass
    static void runTheExampleHost() {
        communication = ClockworkExampleHost.start('127.0.0.1', controller('<PASSPHRASE>'), 'gantner.service.TerminalGantnerDC7200Service', new File('examples/dc7200.groovy'))
        // Wraps the invocation handler of the host's first device listener, so recorded calls
        // still reach the host and get its answers.
        recorder = TerminalGantnerServiceTest.recorder(calls, Proxy.getInvocationHandler(communication.device.communicationListenerList[0]))
        communication.device.communicationListenerList = [recorder]
        communication.device.terminals[0].communicationListenerList = [recorder]
        // The static listener list outlives this class, so stop removes the recorder from it
        // again.
        Communication.communicationListenerList << recorder
        // Polls up to 200 times at 100 ms, about 20 s; the null-safe size counts a method that has
        // not been called yet as zero.
        for (int i = 0; i < 200 && (calls.saveAndRemoveTerminalCommunication?.size() ?: 0) < 2; i++) {
            sleep(100)
        }
    }

    @AfterClass
    static void stop() {
        communication.stop()
        Communication.communicationListenerList.remove(recorder)
    }

    @Test
    void logsInAndHandsTheBookingsToTheListener() {
        assert requests()[0..2]*.find(/"Caption":"\w+"/) == ['"Caption":"GetBookingsRequest"', '"Caption":"AuthenticationRequestB"', '"Caption":"GetBookingsRequest"']
        // The authentication request carries the same Id as the bookings request before it.
        assert requests()[1].find(/"Id":"[^"]+"/) == requests()[0].find(/"Id":"[^"]+"/)
        // The bookings reach the listener as bytes in the second argument of
        // saveEventBaseDataByDevice.
        String bookings = new String((byte[]) calls.saveEventBaseDataByDevice[0][1])
        assert bookings.contains('"CardId":"12345"') && bookings.contains('"CardId":"67890"')
    }

    @Test
    void theDoorCommandUnlocksTheDoorAndIsMarkedDone() {
        assert requests().find { it.contains('"Caption":"ControlDoorRequest"') }.contains('"ControlType":"UnlockOnce"')
        // The unlock comes from the pending communication, whose detail names a direct terminal
        // command, and both saved communications end done.
        assert calls.saveAndRemoveTerminalCommunication[0][0].terminalActionDetail.contains('SEND_DIRECT_TERMINAL_COMMAND')
        assert calls.saveAndRemoveTerminalCommunication*.getAt(0)*.done == [true, true]
        // The controller's notification is logged with a 'Notification=' prefix and names a door.
        assert calls.log*.getAt(0)*.information.find { it?.toString()?.startsWith('Notification=') }.contains('"DoorId"')
    }

    @Test
    void updateDatasSendsThePersonsAndCardsBetweenTheTwoDoorLoadProgressRequests() {
        // Takes everything from the first door load progress request on. A progress request with
        // Finished false opens the load and one with Finished true closes it, with twelve list
        // requests in a fixed order between them.
        List<String> update = requests().dropWhile { !it.contains('SetDoorLoadProgressRequest') }
        assert update*.find(/"Caption":"\w+"/)*.replaceAll(/"Caption":"(\w+)"/, '$1').take(14) == ['SetDoorLoadProgressRequest', 'SetPersonsRequest', 'SetCardsRequest',
                'SetFingerprintsRequest', 'SetDoorGroupRequest', 'SetTimePlansRequest', 'SetDoorTimePlansRequest', 'SetDayPlansRequest', 'SetRelayPlansRequest',
                'SetDoorRelayPlansRequest', 'SetOrganizationTimePlansRequest', 'SetBlacklistEntriesRequest', 'SetAccessRightsRequest', 'SetDoorLoadProgressRequest']
        assert update[1].contains('"Name":"Anna Berger"') && update[1].contains('"Name":"Bernd Huber"')
        assert update[2].contains('"CardId":"12345"') && update[2].contains('"CardId":"67890"')
        assert update[0].contains('"Finished":false') && update[13].contains('"Finished":true')
        // The time plan at index 5 has TPID 1, and the access rights at index 12 refer to it as
        // TimePlanId 1.
        assert update[5].contains('"TPID":1') && update[12].contains('"TimePlanId":1')
    }

    @Test
    void listsThatCannotBeBuiltAreNotSentAndTheCommunicationStaysPending() {
        Map<String, List> recorded = [:]
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: controller('<PASSPHRASE>'))
        device.deviceServiceInstance = new DeviceService(device: device)
        TerminalGantner terminal = new TerminalGantner(address: 101, device: device, updateData: true)
        // Both schedule lists are empty, and updateData is set with one pending communication.
        TerminalData data = new TerminalData(terminal: terminal, terminalConfigurationData: [data: [personAccessScheduleList: [], personDayAccessScheduleList: []]])
        Map answers = [getTerminalCommunicationList: [new TerminalCommunication(output: 'persons changed')], getTerminalDataListFromDevice: [data]]
        // answers supplies the pending communication and the terminal data. Any other boolean
        // method gets true and every other method gets false.
        terminal.addCommunicationListener(TerminalGantnerServiceTest.recorder(recorded, { proxy, method, args -> answers[method.name] ?: method.returnType == boolean }))

        assert !new TerminalGantnerDC7200Service().updateDatas(terminal, false)
        // updateDatas returns false and never saves and removes the communication, so it stays
        // pending.
        assert !recorded.saveAndRemoveTerminalCommunication
    }

    @Test
    void anExchangeThatThrowsIsRepeatedAndEndsAsAnError() {
        DeviceTCP device = TerminalGantnerServiceTest.deviceThatThrows()
        // The out-of-range port makes every connect throw, and setDoorLoadProgress must end with
        // the process in error rather than let the exception out.
        assert new TerminalGantnerDC7200Service().setDoorLoadProgress(new TerminalGantner(device: device), false, UUID.randomUUID()).error
    }

    @Test
    void aControllerWithAnotherPassphraseKeepsTheServiceOut() {
        Map<String, List> recorded = [:]
        // With a different passphrase on the stub, the process ends in ERROR. Because error
        // logging is on, exactly one ERROR log call reaches the recorder.
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: controller('another passphrase'))
        device.deviceServiceInstance = new DeviceService(device: device)
        TerminalGantner terminal = new TerminalGantner(device: device, logCommunicationInformationTypeError: true)
        terminal.addCommunicationListener(TerminalGantnerServiceTest.recorder(recorded, null))

        GantnerACE7000CommunicationProcess process = new TerminalGantnerDC7200Service().setDoorLoadProgress(terminal, false, UUID.randomUUID())
        assert process.error && process.communicationInformationType == CommunicationInformationType.ERROR
        assert recorded.log*.getAt(0)*.communicationInformationType == [CommunicationInformationType.ERROR]
    }

    @Test
    void theChallengeIsDecryptedWithTheKeyOfThePassphraseAndTheLeadingInitialisationVector() {
        byte[] iv = (1..16) as byte[]
        Cipher cipher = Cipher.getInstance('AES/CBC/PKCS5Padding')
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest('secret'.bytes), 'AES'), new IvParameterSpec(iv))
        // Builds a challenge of 16 IV bytes followed by the AES-CBC ciphertext of UTF-16LE text,
        // keyed by the SHA-256 digest of the passphrase, all Base64 encoded.
        String text = Base64.encoder.encodeToString((iv.toList() + cipher.doFinal('challenge'.getBytes('UTF-16LE')).toList()) as byte[])

        // RijndaelCrypt has to take the IV from the leading 16 bytes and return the plain UTF-16LE
        // bytes.
        assert new String(new RijndaelCrypt('secret').decrypt(text), 'UTF-16LE') == 'challenge'
    }

    @Test
    void framesLoseTheirFramingAndNotificationsBeforeTheyAreRead() {
        TerminalGantnerACE7000Service service = new TerminalGantnerACE7000Service()
        GantnerACE7000CommunicationProcess process = new GantnerACE7000CommunicationProcess()
        // In [2, 2, 65, 3], removing start characters drops both leading 0x02 bytes and removing
        // the end character drops the 0x03, leaving 'A'. removeNotifications drops JSON objects
        // flagged IsNotification and keeps the rest.
        assert new String(service.removeEndCharacter(process, service.removeStartCharacter(process, [2, 2, 65, 3] as byte[], 1), 1)) == 'A'
        assert new String(service.removeNotifications('{"A":1}{"Caption":"N","IsNotification":true}'.bytes)) == '{"A":1}'

        // Input without a leading 0x02 is not cut; instead the process is marked REPEAT with that
        // message.
        service.removeStartCharacter(process, 'A'.bytes, 1)
        assert process.communicationInformationType == CommunicationInformationType.REPEAT && process.message == 'no startcharacter (0x02)'
    }
}
