// Data of the example host for a Gantner DC 7200 door controller (door 1 of controller 1): the
// cycles, the terminal, two persons with their cards and an access schedule (closed at the weekend), the last booking id
// of the device ('' reads from the first booking), a pending door command and a pending change
// that makes updateDatas send the persons.
import at.clockwork.communication.terminal.*
import static at.clockwork.transfer.gwtTransfer.client.enumeration.GantnerPersonAccessScheduleEnum.INDIVIDUAL

List<String> days = ['monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday', 'sunday'] + (1..5).collect { "specialDay${it}".toString() }
Map schedule = [id: 7, name: '1'] + days.collectEntries { [(it + 'GantnerPersonDayAccessScheduleId'): it in ['saturday', 'sunday'] || it.startsWith('special') ? 2 : 1] }
[
    device       : [triggerStartDelay: 500L, cycleReadEvents: 3000L, cycleRequestState: 3000L, cycleUpdateData: 3000L],
    terminal     : [address: 101, readEvents: true, requestState: true, updateData: true],
    terminalData : [
        terminalConfigurationData: [data: [
            personAccessScheduleList   : [schedule],
            personDayAccessScheduleList: [[id: 1, name: '1', scheduleList: [[startTime: 7 * 60 + 30, endTime: 17 * 60]]], [id: 2, name: '0', scheduleList: []]],
            doorAccessScheduleList     : [], doorDayAccessScheduleList: [], calender2DateList: []]],
        terminalPersonDataList   : [[1, 'Anna Berger', '12345'], [2, 'Bernd Huber', '67890']].collect { id, name, code ->
            new TerminalPersonData(data: [id: id, name: name, personAccessScheduleEnum: INDIVIDUAL, personAccessScheduleId: 7, identification: new Identification(id: id + 10, code: code)])
        }
    ],
    lastBookingId: '',
    commands     : [[terminalActionDetail: '<root><terminalActionType>SEND_DIRECT_TERMINAL_COMMAND</terminalActionType><details><controllerNumber>1</controllerNumber><doorNumber>1</doorNumber></details></root>'],
                    [output: 'persons changed']]
]
