// Data of the example host for a Seccor terminal: the cycles, the terminal with its commands (the
// codes that stubs/SeccorTerminalStub.groovy answers; the second hex digit pair names the command,
// the first is the length of the frame), two persons with an access schedule, and one pending
// command that sets the terminal's date and time.
import at.clockwork.communication.terminal.*
import static at.clockwork.transfer.gwtTransfer.client.enumeration.SeccorPersonAccessScheduleEnum.INDIVIDUAL

Map<Integer, String> codes = [(TerminalCommand.SECCOR_SET_DATE): '1401', (TerminalCommand.SECCOR_SEND_PLANS): '1402', (TerminalCommand.SECCOR_SEND_PERSONS): '1403',
                           (TerminalCommand.SECCOR_SET_NEW_ADDRESS): '1404', (TerminalCommand.SECCOR_REQUEST_READ_EVENTS): '1405',
                           (TerminalCommand.SECCOR_REMOVE_CONTENT_OF_DEVICE): '1406', (TerminalCommand.SECCOR_SET_SUMMER_WINTER_TIME): '1207',
                           (TerminalCommand.SECCOR_READ_EVENTS): '1408', (TerminalCommand.SECCOR_ADD_PERSON_ACCESS_SCHEDULE): '130A',
                           (TerminalCommand.SECCOR_ADD_IDENTIFICATION): '130B']
List<TerminalCommand> terminalCommands = codes.collect { cwId, command -> new TerminalCommand(cwId: cwId, command: command) }
Calendar now = Calendar.instance
String dateTime = now.time.format('mmHHddMM') + ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString().padLeft(2, '0') + now.time.format('yy')
Map workingDays = ['monday', 'tuesday', 'wednesday', 'thursday', 'friday'].collectEntries { [(it + 'SeccorPersonDayAccessScheduleId'): 1] }
[
    device      : [triggerStartDelay: 500L, cycleListen: 2000L, cycleReadEvents: 2000L, cycleRequestState: 2000L, cycleUpdateData: 2000L, cyclePolling: 2000L],
    terminal    : [listen: true, readEvents: true, requestState: true, updateData: true, polling: true, terminalCommands: terminalCommands],
    terminalData: [
        configureTerminal        : true,
        terminalConfigurationData: [data: [
            masterIdentificationCounter                : 7,
            masterIdentificationCode                   : '0512345678901234567890123456',
            personAccessScheduleList                   : [[id: 3, seccorPersonAccessScheduleEnum: INDIVIDUAL, name: '1'] + workingDays],
            personDayAccessScheduleList                : [[id: 1, name: '1', scheduleList: [[startTime: 7 * 60 + 30, endTime: 17 * 60]]]],
            seccorAdditionalPersonAuthorisationTypeList: []]],
        terminalPersonDataList   : ['12345', '67890'].collect {
            new TerminalPersonData(data: [identification: new Identification(code: it), seccorPersonAccessScheduleEnum: INDIVIDUAL, seccorPersonAccessScheduleId: 3])
        }
    ],
    commands    : [[terminalCommand: terminalCommands.find { it.cwId == TerminalCommand.SECCOR_SET_DATE }, output: dateTime + '5' * 20]]
]
