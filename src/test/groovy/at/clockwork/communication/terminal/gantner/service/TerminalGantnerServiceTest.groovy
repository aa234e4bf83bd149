/*
 * Tests the Gantner 500 and NDI_4 services in two ways. In BeforeClass, terminal() plays one
 * terminal per model on a local socket, with fixed replies for commands 61, 63 and 89 and '00' for
 * all others. The example host runs examples/gantner.groovy against each socket, listener calls go
 * per model into calls and received frames into frames, and the first four tests read these. The
 * later tests wire one terminal to a socket or to an unreachable port and call the service
 * directly. recorder, queued and deviceThatThrows are shared with the DC7200 and KeyFlex tests.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.ClockworkExampleHost
import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.door.DoorState
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.IdentificationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.gantner.TerminalGantner
import at.clockwork.communication.terminal.process.GantnerCommunicationProcess
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication
import at.clockwork.communication.enumeration.CommunicationInformationType
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The example host runs a 500 and an NDI_4 with examples/gantner.groovy against terminals that
 * this test plays on local sockets; the frame rules are checked on the service itself.
 */
class TerminalGantnerServiceTest {
    /**
     * Per model, maps each listener method name to the argument arrays of its calls.
     */
    static Map<String, Map<String, List>> calls = [:]
    /**
     * Per model, holds every frame the played terminal received, in order.
     */
    static Map<String, List<String>> frames = [:]
    static List<Communication> communications = []

    /**
     * Echoes the five characters after the frame's first, appends data and the service checksum
     * over both, and wraps the result in '!' and a carriage return. For '#61007FE\r' with data
     * '1234', the checksum is taken over '610071234'.
     */
    static String reply(String frame, String data) {
        String basedata = frame[1..5] + data
        return '!' + basedata + new TerminalGantnerService().getChecksum(basedata) + '\r'
    }

    /** Plays a terminal: each frame up to byte 13 (or a lone 0x16) is kept and answered. */
    static ServerSocket terminal(List<String> received, Closure<String> answer) {
        ServerSocket server = new ServerSocket(0)
        // Serves a single connection on its own thread; the loop ends when the peer closes and
        // read returns -1.
        Thread.start {
            Socket socket = server.accept()
            StringBuilder frame = new StringBuilder()
            for (int b = socket.inputStream.read(); b >= 0; b = socket.inputStream.read()) {
                frame.append((char) b)
                // A carriage return ends a normal frame, and 0x16 arrives alone, so either byte
                // completes one. The buffer is cleared after each answer, and a null answer writes
                // nothing.
                if (b == 13 || b == 0x16) {
                    received << frame.toString()
                    String answered = answer(frame.toString())
                    frame.setLength(0)
                    socket.outputStream.write((answered ?: '').bytes)
                }
            }
        }
        return server
    }

    /**
     * Returns an ICommunication proxy that appends each call's arguments (an empty list when there
     * are none) under the method name. Groovy's get with a default adds the list on first use, and
     * the lock is there because host threads call in concurrently. The call is then passed on to
     * host, or, without one, answered with true for boolean methods and false otherwise.
     */
    static ICommunication recorder(Map<String, List> recorded, InvocationHandler host) {
        return (ICommunication) Proxy.newProxyInstance(ICommunication.classLoader, [ICommunication] as Class[], { proxy, Method method, Object[] args ->
            synchronized (recorded) {
                recorded.get(method.name, []) << (args ?: [])
            }
            return host ? host.invoke(proxy, method, args) : method.returnType == boolean
        } as InvocationHandler)
    }

    @BeforeClass
    static void runTheExampleHost() {
        ['TerminalGantner500Service', 'TerminalGantnerNDI_4Service'].each { String model ->
            List<String> bookings = ['1261225000000123451302', '1261225000000678901302']
            ServerSocket server = terminal(frames[model] = [], { String frame ->
                switch (frame[1..2]) {
                    case '61': if (bookings) bookings.remove(0)
                    case '63': return reply(frame, bookings ? bookings[0] : '96')
                    case '89': return reply(frame, '1000')
                    default: return reply(frame, '00')
                }
            })
            Communication communication = ClockworkExampleHost.start('127.0.0.1', server.localPort, "gantner.service.${model}", new File('examples/gantner.groovy'))
            Terminal terminal = communication.device.terminals[0]
            // Keeps the host's own handler behind the recorder, so the service still gets its
            // answers while the calls are recorded.
            terminal.communicationListenerList = [recorder(calls[model] = [:], Proxy.getInvocationHandler(terminal.communicationListenerList[0]))]
            communications << communication
        }
        // Waits up to about 10 s until each model has saved and removed at least eight
        // communications.
        for (int i = 0; i < 100 && calls.values().any { !it.saveAndRemoveTerminalCommunication || it.saveAndRemoveTerminalCommunication.size() < 8 }; i++) {
            sleep(100)
        }
    }

    @AfterClass
    static void stop() {
        communications*.stop()
    }

    @Test
    void readEventsHandsTheBookingsToTheListener() {
        // Each record is the reply without '!' and the carriage return: the echoed header, the
        // booking and its checksum. The 500 got the first booking through 63 and the second
        // through 61, while the NDI_4 stored none.
        assert calls.TerminalGantner500Service.saveEventBaseData.collect { new String((byte[]) it[1]) } ==
                ['63001126122500000012345130242', '6100112612250000006789013024F']
        assert !calls.TerminalGantnerNDI_4Service.saveEventBaseData
    }

    @Test
    void requestStatesReportsTheDoorState() {
        // The two models report different door states to the listener.
        assert calls.TerminalGantner500Service.saveDoorStateEvent[0][0].doorStates*.cwID == [DoorState.X1]
        assert calls.TerminalGantnerNDI_4Service.saveDoorStateEvent[0][0].doorStates*.cwID == [DoorState.X18]
    }

    @Test
    void updateDatasLoadsThePersonsAndTheText() {
        frames.values().each { List<String> received ->
            assert received.find { it.startsWith('#20001') && it.contains('00000012345') && it.contains('Anna Berger') }
            assert received.find { it.startsWith('#20001') && it.contains('00000067890') && it.contains('Bernd Huber') }
            assert received.find { it.startsWith('#10001') && it.contains('Guten Morgen') }
        }
    }

    @Test
    void aPendingCommandIsSentAndMarkedDone() {
        calls.values().each {
            // The pending output starting with '03' is saved as done, and a '#03001' frame reached
            // each terminal.
            assert it.saveAndRemoveTerminalCommunication.find { it[0].output.startsWith('03') }[0].done
        }
        frames.values().each { assert it.find { it.startsWith('#03001') } }
    }

    /**
     * Builds a terminal at address 7 with a 500 service, on a device pointed at the given socket.
     * Repeat and error logging are on, so the recorder sees these cases as log calls.
     */
    static TerminalGantner terminalAt(ServerSocket server, Map<String, List> recorded) {
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: server.localPort)
        device.deviceServiceInstance = new DeviceService(device: device)
        TerminalGantner terminal = new TerminalGantner(address: 7, device: device, terminalServiceInstance: new TerminalGantner500Service(),
                logCommunicationInformationTypeRepeat: true, logCommunicationInformationTypeError: true)
        terminal.addCommunicationListener(recorder(recorded, null))
        return terminal
    }

    @Test
    void aReplyWithAWrongChecksumIsLoggedAndTheEventAskedForAgain() {
        List<String> received = []
        Map<String, List> recorded = [:]
        // Only command 61 gets a reply whose checksum 'XX' is wrong. The service logs one REPEAT
        // and asks again with 63, and the '1234' reply to that becomes the input data.
        ServerSocket server = terminal(received, { String frame -> frame[1..2] == '61' ? '!610071234XX\r' : reply(frame, '1234') })
        GantnerCommunicationProcess process = new GantnerCommunicationProcess(terminal: terminalAt(server, recorded), outputCommand: '61'.bytes, outputData: new byte[0])

        process = process.terminal.terminalServiceInstance.communicate(process)
        assert received == ['#61007FE\r', '#6300700\r']
        assert recorded.log*.getAt(0)*.communicationInformationType == [CommunicationInformationType.REPEAT]
        assert recorded.log[0][0].message == 'checksum is wrong'
        assert !process.error && new String(process.inputData) == '1234'
        server.close()
    }

    /** A device whose port is out of range, so that connecting to it throws. */
    static DeviceTCP deviceThatThrows() {
        DeviceTCP device = new DeviceTCP(name: 'test', ip: '127.0.0.1', port: 70000)
        device.deviceServiceInstance = new DeviceService(device: device)
        return device
    }

    @Test
    void anExchangeThatThrowsIsRepeatedAndEndsAsAnError() {
        DeviceTCP device = deviceThatThrows()
        GantnerCommunicationProcess process = new GantnerCommunicationProcess(terminal: new TerminalGantner(address: 7, device: device), outputCommand: '61'.bytes, outputData: new byte[0])
        assert new TerminalGantner500Service().communicate(process).error
    }

    static List<String> queued(Terminal terminal) {
        List<String> outputs = []
        // Attaches a recorder that collects the output of each addTerminalCommunication call and
        // returns that live list, so later service calls keep filling it.
        terminal.addCommunicationListener(recorder([:], { proxy, method, args -> if (method.name == 'addTerminalCommunication') outputs << args[0].output; method.returnType == boolean }))
        return outputs
    }

    @Test
    void prepareInitializingQueuesTheSequenceLinesAndBothFinishCommands() {
        Terminal terminal = new TerminalGantner(address: 1)
        List<String> outputs = queued(terminal)
        assert new TerminalGantner500Service().prepareInitializing(new TerminalData(terminal: terminal, terminalConfigurationData: [data: [sequence1: '01\n\n02AB']]), false)
        // The blank line in sequence1 is skipped, so '01\n\n02AB' queues '01' and '02AB', followed
        // by the two finish commands. The first two outputs are not checked.
        assert outputs.drop(2) == ['01', '02AB', '22E', '49E']
    }

    @Test
    void prepareUpdatingGoesOnPastATerminalWithoutPersons() {
        Terminal terminal = new TerminalGantner(address: 1)
        List<String> outputs = queued(terminal)
        TerminalPersonData person = new TerminalPersonData(data: [identification: new Identification(code: '12345', identificationType: new IdentificationType(cwID: IdentificationType.LEGIC_GANTNER)), name: 'Anna Berger', todo: [update: true]])
        // The first TerminalData has no persons, yet prepareUpdating must go on to the second and
        // queue exactly one output carrying the person's name.
        assert new TerminalGantner500Service().prepareUpdating([new TerminalData(terminal: terminal), new TerminalData(terminal: terminal, terminalPersonDataList: [person])], false)
        assert outputs.size() == 1 && outputs[0].contains('Anna Berger')
    }

    @Test
    void addressingAnswersTheAcknowledgeWithTheAddressFrameToAll() {
        List<String> received = []
        // The played terminal acknowledges the lone 0x16 with 0x06 and answers any other frame
        // with a fixed checksummed reply.
        ServerSocket server = terminal(received, { String frame -> frame == '\u0016' ? '\u0006' : '!0000700' + new TerminalGantnerService().getChecksum('0000700') + '\r' })
        TerminalGantner terminal = terminalAt(server, [:])

        assert terminal.terminalServiceInstance.address(terminal)
        // address() sends 0x16 first, then one frame of '00000', '00701' and the checksum over
        // both.
        assert received == ['\u0016', '#00000' + '00701' + new TerminalGantnerService().getChecksum('0000000701') + '\r']
        server.close()
    }
}
