// Data of the example host for a Gantner terminal on the text protocol (500, 600, 1015, 1022,
// 1032, 3100, NDI 4): the cycles, the terminal, the persons, texts and absences it is configured
// with, and one pending command that sets its date and time.
import at.clockwork.communication.terminal.*

IdentificationType legic = new IdentificationType(cwID: IdentificationType.LEGIC_GANTNER, type: 'LEGIC')
Calendar now = Calendar.instance
[
    device      : [triggerStartDelay: 500L, cycleReadEvents: 2000L, cycleRequestState: 2000L, cycleUpdateData: 2000L],
    terminal    : [address: 1, readEvents: true, requestState: true, updateData: true, isInput1: true, identificationTypes: [legic]],
    terminalData: [
        configureTerminal        : true,
        terminalConfigurationData: [data: [numberOfText: 10, numberOfPersons: 100, numberOfBookings: 500, numberOfAbsences: 10]],
        terminalPersonDataList   : [
            new TerminalPersonData(data: [identification: new Identification(code: '12345', identificationType: legic), number: '1', name: 'Anna Berger',
                                          balance1: '12:30', todo: [initialize: true, writeBalances: true]]),
            new TerminalPersonData(data: [identification: new Identification(code: '67890', identificationType: legic), number: '2', name: 'Bernd Huber',
                                          balance1: '-1:15', todo: [initialize: true]])
        ],
        terminalTextDataList     : [new TerminalTextData(data: [number: '1', text: 'Guten Morgen'])],
        terminalAbsenceDataList  : [new TerminalAbsenceData(data: [number: '1', description: 'Urlaub'])]
    ],
    commands    : [[output: '03' + now.time.format('yyMMdd') + (now.get(Calendar.DAY_OF_WEEK) - 1) + now.time.format('HHmmss')]]
]
