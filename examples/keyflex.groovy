// Data of the example host for a KeyFlex or TimeFlex terminal: the cycles, the terminal (address 1,
// input 1) with the command codes that stubs/KeyFlexTerminalStub.groovy answers, the configuration
// with one individual access schedule (Monday to Friday 07:00-18:00) and a public holiday, two
// persons with that schedule, names and balances, and one pending command that sets the date and time.
import at.clockwork.communication.terminal.*
import at.clockwork.communication.terminal.keyflex.component.*
import static at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum.INDIVIDUAL
import static at.clockwork.transfer.gwtTransfer.client.enumeration.KeyflexCalendarDayEnum.SPECIAL_DAY_1

// Maps each TerminalCommand cwId constant to the command string the terminal gets for it. The
// terminal is given a TerminalCommand only for the cwIds listed here, so a lookup by any other
// cwId finds nothing. The keys are distinct constants, so no entry overwrites another.
Map<Integer, String> codes = [(TerminalCommand.KEYFLEX_ACTIVATE_PERMANTENT_SENDING): 'BP', (TerminalCommand.KEYFLEX_DEACTIVATE_PERMANTENT_SENDING): 'Bp',
                              (TerminalCommand.KEYFLEX_ADD_IDENTIFICATION): 'BI', (TerminalCommand.KEYFLEX_ADD_IDENTIFICATION_WITH_BALANCES): 'BK',
                              (TerminalCommand.KEYFLEX_ADD_IDENTIFICATION_WITH_NAME): 'BN', (TerminalCommand.KEYFLEX_REMOVE_IDENTIFICATION): 'Bi',
                              (TerminalCommand.KEYFLEX_INITIALIZE_STORAGE): 'BU', (TerminalCommand.KEYFLEX_SET_BASE_YEAR): 'BJ',
                              (TerminalCommand.KEYFLEX_SET_NUMBER_OF_IMPULSE): 'BH', (TerminalCommand.KEYFLEX_SET_UNLOCKING_TIME): 'BO',
                              (TerminalCommand.KEYFLEX_SET_DURATION_OF_BEEP): 'BB', (TerminalCommand.KEYFLEX_SET_CONTROL_DATA1): 'BC',
                              (TerminalCommand.KEYFLEX_SET_CONTROL_DATA2): 'Bc', (TerminalCommand.KEYFLEX_REMOVE_PUBLIC_HOLIDAYS): 'Bf',
                              (TerminalCommand.KEYFLEX_ADD_PUBLIC_HOLIDAY): 'BF', (TerminalCommand.KEYFLEX_MAX2_ADD_ACCESS_SCHEDULE): 'BZ',
                              (TerminalCommand.KEYFLEX_MAX2_REMOVE_ACCESS_SCHEDULES): 'Bz', (TerminalCommand.KEYFLEX_MAX3_ADD_ACCESS_SCHEDULE): 'BY',
                              (TerminalCommand.KEYFLEX_MAX3_REMOVE_ACCESS_SCHEDULES): 'By', (TerminalCommand.KEYFLEX_SET_DATE_TIME): 'BD']
// A two-argument closure over a map receives key and value. This yields one TerminalCommand per
// entry, in the map's insertion order, each with the default 3000 ms timeout and no expected
// answers.
List<TerminalCommand> terminalCommands = codes.collect { cwId, command -> new TerminalCommand(cwId: cwId, command: command) }
// Builds keys such as mondayKeyflexPersonDayAccessScheduleId, each set to 1L, the id of the day
// schedule below. Saturday and Sunday get no key, so the schedule grants nothing on those days.
Map workingDays = ['monday', 'tuesday', 'wednesday', 'thursday', 'friday'].collectEntries { [(it + 'KeyflexPersonDayAccessScheduleId'): 1L] }
// The script's last expression is the map that ClockworkExampleHost.start evaluates. Times are
// minutes after midnight: 7 * 60 = 420 is 07:00 and 18 * 60 = 1080 is 18:00. The pending command
// pairs the date-time TerminalCommand found by cwId with the current time, formatted when the
// script is evaluated. Listening runs every 30000 ms, the other cycles every 5000 ms.
[
    device      : [triggerStartDelay: 500L, cycleListen: 30000L, cycleReadEvents: 5000L, cycleRequestState: 5000L, cycleUpdateData: 5000L],
    terminal    : [address: 1, listen: true, readEvents: true, requestState: true, updateData: true, isInput1: true, terminalCommands: terminalCommands],
    terminalData: [
        configureTerminal        : true,
        terminalConfigurationData: new KeyflexCommunicationConfigurationData(
            numberOfPersons: 100, maxAccessSchedules: 4, maxTimesPerAccessSchedule: 15, baseYear: 2026, numberOfImpulse: 1, unlockingTime: 5, durationOfBeep: 2,
            showPresentPersons: true, calender2DateList: [new KeyflexCommunicationCalender2Date(date: Date.parse('yyyy-MM-dd', '2026-12-25'), keyflexCalendarDayEnum: SPECIAL_DAY_1)],
            personAccessScheduleList: [new KeyflexCommunicationPersonAccessSchedule([id: 1L, number: '1', keyFlexPersonAccessScheduleEnum: INDIVIDUAL] + workingDays)],
            personDayAccessScheduleList: [new KeyflexCommunicationPersonDayAccessSchedule(id: 1L, scheduleList: [new KeyflexCommunicationScheduleStartEnd(startTime: 7 * 60, endTime: 18 * 60)])]),
        terminalPersonDataList   : [['12345', 'Anna Huber', 'FEMALE', '2:30'], ['67890', 'Karl Maier', 'MALE', '-1:15']].collect { code, name, gender, balance ->
            new KeyflexCommunicationPersonData(identification: new Identification(code: code), name: name, genderString: gender, present: true, balance1: balance,
                todo: [initialize: true, writeBalances: true], data: [personAccessScheduleList: [[keyFlexPersonAccessScheduleEnum: INDIVIDUAL, keyflexPersonAccessScheduleId: 1L]]])
        }
    ],
    commands    : [[terminalCommand: terminalCommands.find { it.cwId == TerminalCommand.KEYFLEX_SET_DATE_TIME }, output: new Date().format('dd.MM.yyyy HH:mm')]]
]
