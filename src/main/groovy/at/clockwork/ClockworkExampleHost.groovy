/*
 * Example host: does the host's part for one terminal and no more. It builds a DeviceTCP at the
 * given address and port with one terminal, registers itself as ICommunication listener on the
 * device, the terminal and Communication, prints every callback, serves the terminal data, persons,
 * balances and pending terminal communications of the data file and calls Communication.init.
 *
 * usage: ClockworkExampleHost <ip> <port> <model> <data file>
 *   model: a class under communication.terminal, such as keyflex.TerminalKeyFlexMax2, or, for a
 *   model without a class of its own, its service, such as gantner.service.TerminalGantner500Service,
 *   which then runs a TerminalGantner.
 *   data file: a Groovy script giving a map of device (DeviceTCP properties: the cycles),
 *   terminal (Terminal properties), terminalData (TerminalData properties, handed on once),
 *   commands (the pending TerminalCommunications) and lastBookingId (of the device), see examples/.
 */
package at.clockwork

import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.gantner.TerminalGantner
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication
import at.clockwork.utility.Log

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Serves as the InvocationHandler behind one ICommunication proxy, so every listener call from the
 * device, the terminal and Communication runs through invoke. The fields hold the state those
 * calls read and change.
 */
class ClockworkExampleHost implements InvocationHandler {
    TerminalData terminalData
    List<TerminalCommunication> terminalCommunications = []
    /**
     * Set after the first getTerminalDataListFromDevice call, so the terminal data is handed on
     * only once.
     */
    boolean terminalDataHandedOn = false
    byte[] lastBookingInformation = new byte[0]
    /**
     * Taken from the data file's lastBookingId, and null when the file has none.
     */
    String lastBookingId
    /**
     * Ids given out by add start at 1 and rise by one for each communication, including those
     * added later through addTerminalCommunication.
     */
    long nextId = 1

    static Communication start(String ip, int port, String model, File dataFile) {
        ClockworkExampleHost host = new ClockworkExampleHost()
        // The script's last value must be a Map, or this cast throws.
        Map data = (Map) new GroovyShell(ClockworkExampleHost.classLoader).evaluate(dataFile)
        ICommunication listener = (ICommunication) Proxy.newProxyInstance(ClockworkExampleHost.classLoader, [ICommunication] as Class[], host)

        // The fixed entries come right of +, so they win over any id, name, ip or port in the data
        // file. Only the cycles and other properties come from the file.
        DeviceTCP device = new DeviceTCP((data.device ?: [:]) + [id: 1L, name: "${ip}:${port}", ip: ip, port: port])
        // For example, model keyflex.TerminalKeyFlexMax2 loads
        // at.clockwork.communication.terminal.keyflex.TerminalKeyFlexMax2.
        Class modelClass = Class.forName("at.clockwork.communication.terminal.${model}")
        // A model class that is an ITerminalService is not a terminal itself. A TerminalGantner is
        // built around a new instance of it instead.
        Terminal terminal = ITerminalService.isAssignableFrom(modelClass) ?
                new TerminalGantner(terminalServiceInstance: (ITerminalService) modelClass.newInstance()) : (Terminal) modelClass.newInstance()
        ((Map) data.terminal ?: [:]).each { String name, value -> terminal[name] = value }
        // Id 1 matches the terminalId that add gives every communication.
        terminal.id = 1L
        terminal.device = device
        device.terminals += terminal
        [device, terminal].each {
            // Turns on every information type for both device and terminal, so callbacks of every
            // type reach the listener.
            it.logCommunicationInformationTypeOk = it.logCommunicationInformationTypeInfo = it.logCommunicationInformationTypeWarning = true
            it.logCommunicationInformationTypeRepeat = it.logCommunicationInformationTypeError = it.logCommunicationInformationTypeFatalError = true
            it.addCommunicationListener(listener)
        }
        // The terminal entry is added last, so it overrides any terminal in the file's
        // terminalData.
        host.terminalData = new TerminalData((data.terminalData ?: [:]) + [terminal: terminal])
        ((List<Map>) data.commands ?: []).each { host.add(new TerminalCommunication(it)) }
        host.lastBookingId = data.lastBookingId

        Communication communication = new Communication()
        communication.addCommunicationListener(listener)
        // Starts the communication under the name ExampleHost for this single device and returns
        // the Communication.
        return communication.init("ExampleHost", device)
    }

    /**
     * Expects ip, port, model and data file in that order. A missing argument throws, and the port
     * must parse as an int.
     */
    static void main(String... args) {
        start(args[0], args[1] as int, args[2], new File(args[3]))
    }

    /**
     * Gives the communication the next id and terminal 1 before queuing it. The result is that of
     * List.add.
     */
    boolean add(TerminalCommunication terminalCommunication) {
        terminalCommunication.id = nextId++
        terminalCommunication.terminalId = 1L
        return terminalCommunications.add(terminalCommunication)
    }

    /**
     * Compares codes, taking the identification from the person's data map first (as the DC 7200
     * and Seccor files put it) and otherwise from the property (as the KeyFlex file does). The
     * first match wins. A null identification matches a person whose code is also null.
     */
    TerminalPersonData person(def identification) {
        return terminalData.terminalPersonDataList.find { (it.data?.identification ?: it.identification)?.code == identification?.code }
    }

    static String text(def value) {
        if (value instanceof DoorStateEvent) {
            return "door states ${value.doorStates*.cwID} data ${value.data}"
        }
        // Printable ASCII bytes from 32 to 126 stay as characters, and all others become two hex
        // digits. For example, bytes 0x02, 0x41, 0x03 print as <02>A<03>. A null value prints as
        // null.
        return value instanceof byte[] ? ((byte[]) value).collect { it >= 32 && it < 127 ? (char) it : String.format('<%02X>', it & 0xff) }.join() : String.valueOf(value)
    }

    @Override
    Object invoke(Object proxy, Method method, Object[] args) {
        // args is null for methods without parameters, so it becomes an empty list.
        List arguments = (args ?: []) as List
        // Log calls print their own line and return before the generic print below, so they are
        // never printed twice.
        if (method.name == 'log') {
            Map map = (Map) arguments[0]
            Log.printToStdout("${new Date().format('HH:mm:ss')} log ${map.communicationInformationType ?: ''} ${map.message ?: ''} ${map.information ?: ''}" +
                    (map.output || map.input ? " output: ${text(map.output)} input: ${text(map.input)}" : ''))
            return null
        }
        if (method.name in ['hashCode', 'equals', 'toString']) {
            // Object methods get identity semantics, so the proxy can sit in the listener lists
            // and be compared like a plain object.
            return method.name == 'hashCode' ? System.identityHashCode(proxy) : method.name == 'equals' ? proxy.is(arguments[0]) : 'ClockworkExampleHost'
        }
        if (method.name != 'heartbeat') {
            // Every call except heartbeat is printed, with array arguments printed element by
            // element.
            Log.printToStdout("${new Date().format('HH:mm:ss')} ${method.name}(${arguments.collect { it instanceof Object[] ? it.collect { text(it) } : text(it) }.join(', ')})")
        }
        switch (method.name) {
            case 'getTerminalCommunicationList':
                // Done communications stay in the list until they are removed, but they are no
                // longer handed out.
                return terminalCommunications.findAll { !it.done }
            case 'addTerminalCommunication':
                return add((TerminalCommunication) arguments[0])
            case ['saveAndRemoveTerminalCommunication', 'removeTerminalCommunication']:
                Log.printToStdout("terminal communication ${arguments[0].id} ${arguments[0].output ?: arguments[0].terminalActionDetail} done=${arguments[0].done}")
                // TerminalCommunication defines no equals of its own, so removal is by identity.
                // It succeeds only for an instance this host handed out.
                return terminalCommunications.remove(arguments[0])
            case 'getTerminalDataListFromDevice':
                // After the first call, getTerminalDataListFromDevice returns an empty list.
                List<TerminalData> terminalDataList = terminalDataHandedOn ? [] : [terminalData]
                terminalDataHandedOn = true
                return terminalDataList
            case 'getTerminalDataFromTerminal':
                return terminalData
            case 'getTerminalPersonData':
                // The identification is the second argument, and the result is null when no person
                // matches.
                return person(arguments[1])
            case 'getTerminalBalanceData':
                // Builds balance data from the matched person's data map. The result is null when
                // no person matches.
                return person(arguments[1]) ? new TerminalBalanceData(data: person(arguments[1]).data) : null
            case 'getLastBookingInformation':
                return lastBookingInformation
            case 'setLastBookingInformation':
                // The second argument carries the bytes. They are kept only in memory, so they are
                // lost when the host stops.
                lastBookingInformation = (byte[]) arguments[1]
                return true
            case 'getLastBookingIdByDevice':
                return lastBookingId
            case 'setLastBookingIdByDevice':
                lastBookingId = (String) arguments[1]
                return true
            case ['isUpdateableImmediate', 'getTerminalCommunicationListImmediate']:
                // Nothing is ever immediate: the boolean method answers false and the list method
                // answers an empty list.
                return method.returnType == boolean ? false : []
        }
        // Any other method gets true if it returns a primitive boolean, an empty list if it
        // returns List, and null otherwise. A Boolean wrapper return type therefore gets null.
        return method.returnType == boolean ? true : method.returnType == List ? [] : null
    }
}
