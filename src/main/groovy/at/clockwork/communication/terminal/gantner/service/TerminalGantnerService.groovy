/*
 * Drives serially addressed terminals through a text protocol. Each command is either sent at once
 * through communicate or only built, so that its command and data text can be queued as a
 * TerminalCommunication through ExternService. Outgoing frames are "#", a two-character command, a
 * three-digit address, 7-bit-mapped data, a two-hex-digit checksum and byte 13. communicate checks
 * each reply's framing, address, checksum, echoed command and answer code, and retries up to
 * maxAttempts. prepareInitializing queues setup records in a fixed order. Runtime paths read
 * events until none remain, turn access-state digits into DoorState records and convert
 * identification codes to and from an 11-character raw form.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.door.DoorState
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.enumeration.DeviceActionType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.IdentificationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalAbsenceData
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.TerminalTextData
import at.clockwork.communication.terminal.gantner.TerminalGantner
import at.clockwork.communication.terminal.process.GantnerCommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.terminal.service.TerminalService
import at.clockwork.utility.ToolsService

/**
 * Each operation creates a fresh GantnerCommunicationProcess, fills outputCommand and outputData,
 * and then either hands it to communicate or returns it unsent. No protocol state is kept in
 * fields of this class. getStopExecuting, inherited from TerminalService, is polled by
 * requestStates and by the event loop in readEvents.
 */
class TerminalGantnerService extends TerminalService implements ITerminalService {
	
	/**
	 * Prepares each TerminalData in list order and stops at the first one whose preparation gives
	 * false, so later entries are not prepared. An empty list yields true.
	 */
	@Override
	boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct) {
		for (TerminalData terminalData: terminalDataList) {
			if (!prepareInitializing(terminalData, direct)) {
				return false
			}
		}
		return true
	}
	
	/**
	 * The same short-circuit loop as the list form of prepareInitializing, delegating to the
	 * single-terminal prepareUpdating.
	 */
	@Override
	boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct) {
		for (TerminalData terminalData: terminalDataList) {
			if (!prepareUpdating(terminalData, direct)) {
				return false
			}
		}
		return true
	}
	
	/**
	 * Queues the whole setup for one terminal as TerminalCommunication records of priority 99, in
	 * the order in which they are created. That order is: a READ_EVENTS action, the storage
	 * layout, the lines of sequence1, absences, texts, and then persons through prepareUpdating.
	 * updatePerson and updateAbsence are called last with the caller's direct flag; unless direct,
	 * their records are queued too.
	 */
	@Override
	boolean prepareInitializing(TerminalData terminalData, boolean direct) {
		GantnerCommunicationProcess gantnerCommunicationProcess = null
		Terminal terminal = terminalData.terminal
		
		// This first record carries only a terminal action detail and an empty output, so it is
		// queued ahead of the storage layout command.
		TerminalCommunication terminalCommunication = new TerminalCommunication()
		terminalCommunication.setTerminalId(terminalData.terminal.id)
		terminalCommunication.setPriority(99)
		terminalCommunication.setTerminalActionDetail("<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>")
		terminalCommunication.setOutput("")
		ExternService.addTerminalCommunication(terminal, terminalCommunication)
		
		// Missing configuration data or a missing count falls back to 0, which initializeStorage
		// writes as a zero-filled field.
		int numberOfText = terminalData.terminalConfigurationData?.data?.numberOfText ?: 0
		int numberOfPersons = terminalData.terminalConfigurationData?.data?.numberOfPersons ?: 0
		int numberOfCostUnits = terminalData.terminalConfigurationData?.data?.numberOfCostUnits ?: 0
		int numberOfOrders = terminalData.terminalConfigurationData?.data?.numberOfOrders ?: 0
		int numberOfWorkplaces = terminalData.terminalConfigurationData?.data?.numberOfWorkplaces ?: 0
		int numberOfWorkprocesses = terminalData.terminalConfigurationData?.data?.numberOfWorkprocesses ?: 0
		int numberOfBookings = terminalData.terminalConfigurationData?.data?.numberOfBookings ?: 0
		int numberOfAbsences = terminalData.terminalConfigurationData?.data?.numberOfAbsences ?: 0

		// Built with direct false, so nothing is sent here; only the command and data bytes are
		// copied into the output text queued below.
		gantnerCommunicationProcess = initializeStorage(terminal, numberOfText, numberOfPersons, numberOfCostUnits, numberOfOrders, numberOfWorkplaces, numberOfWorkprocesses, numberOfBookings, numberOfAbsences, false)
		
		terminalCommunication = new TerminalCommunication()
		terminalCommunication.setTerminalId(terminalData.terminal.id)
		terminalCommunication.setPriority(99)
		terminalCommunication.setTerminalActionDetail("")
		// The output text is the two-character command followed by the data, the same split that
		// sendCommand applies when it gets such a text. A null byte array contributes an empty
		// string.
		terminalCommunication.setOutput(new String(gantnerCommunicationProcess.outputCommand ?: new byte[0]) + new String(gantnerCommunicationProcess.outputData ?: new byte[0]))
		ExternService.addTerminalCommunication(terminal, terminalCommunication)
		
		// Each usable line of sequence1 becomes its own queued record, in line order, after the
		// storage layout. A missing sequence gives no records.
		String sequence1 = terminalData.terminalConfigurationData?.data?.sequence1 ?: ""
		sendSequence(terminal, sequence1, false).each {
			GantnerCommunicationProcess sequenceProcess ->
			TerminalCommunication sequenceCommunication = new TerminalCommunication()
			sequenceCommunication.setTerminalId(terminalData.terminal.id)
			sequenceCommunication.setPriority(99)
			sequenceCommunication.setTerminalActionDetail("")
			sequenceCommunication.setOutput(new String(sequenceProcess.outputCommand ?: new byte[0]) + new String(sequenceProcess.outputData ?: new byte[0]))
			return ExternService.addTerminalCommunication(terminalData.terminal, sequenceCommunication)
		}
		
		// Absence and text definitions are queued before persons, which prepareUpdating adds next.
		terminalData.terminalAbsenceDataList.each{
			TerminalAbsenceData terminalAbsenceData ->
			processAbsenceData(terminalData, terminalAbsenceData, direct)
		}
		terminalData.terminalTextDataList.each{
			TerminalTextData terminalTextData ->
			processTextData(terminalData, terminalTextData, direct)
		}
		
		prepareUpdating(terminalData, direct)
		
		// Both build a command with data "E" and run after all person and absence records have
		// been queued above; unless direct, they are queued behind them.
		[updatePerson(terminalData.terminal, direct), updateAbsence(terminalData.terminal, direct)].each {
			GantnerCommunicationProcess finishProcess ->
			if (!direct) {
				TerminalCommunication finishCommunication = new TerminalCommunication()
				finishCommunication.setTerminalId(terminalData.terminal.id)
				finishCommunication.setPriority(99)
				finishCommunication.setTerminalActionDetail("")
				finishCommunication.setOutput(new String(finishProcess.outputCommand ?: new byte[0]) + new String(finishProcess.outputData ?: new byte[0]))
				ExternService.addTerminalCommunication(terminal, finishCommunication)
			}
		}
		return true
	}
	
	@Override
	boolean prepareUpdating(TerminalData terminalData, boolean direct) {
		terminalData.terminalPersonDataList.each {
			TerminalPersonData terminalPersonData ->
			processPersonData(terminalData, terminalPersonData, direct)
		}
		return true
	}
	
	/**
	 * Returns an empty process, not an error, when execution is stopping or none of the four
	 * inputs is enabled. No command is sent in either case.
	 */
	@Override
	GantnerCommunicationProcess requestStates(Terminal terminal) {
		if (getStopExecuting()) {
			return new GantnerCommunicationProcess()
		}
		if (!(terminal.isInput1 || terminal.isInput2 || terminal.isInput3 || terminal.isInput4)) {
			return new GantnerCommunicationProcess()
		}
		// Door states are derived only from a reply that getAccessState accepted, which includes
		// its check that the reply is 11 or 25 bytes long.
		GantnerCommunicationProcess gantnerCommunicationProcess = getAccessState(terminal)
		if (!gantnerCommunicationProcess.error) {
			processDoorStates(gantnerCommunicationProcess, terminal)
		}
		return gantnerCommunicationProcess
	}
	/**
	 * Builds one DoorStateEvent stamped with the current time and adds a DoorState for each set
	 * bit of the four one-digit hex fields parsed by getAccessState. Bits 1, 2, 4 and 8 of
	 * alarmMessage map to X1 to X4, notAutonomicMessage to X5 to X8, notSavedMessage1 to X9 to X12
	 * and notSavedMessage2 to X13 to X16. The event is saved through ExternService, and the result
	 * is always true.
	 */
	boolean processDoorStates(GantnerCommunicationProcess gantnerCommunicationProcess, Terminal terminal) {
		DoorStateEvent doorStateEvent = new DoorStateEvent()
		doorStateEvent.terminal = terminal
		
		doorStateEvent.date = new Date()
		// data keeps the whole stripped reply text, including the command and address, not only
		// its data part.
		doorStateEvent.data = new String(gantnerCommunicationProcess.input)
		
		// Example: an alarmMessage digit "5" parses to 5, so bits 1 and 4 are set; X1 and X3 are
		// added, while X2 and X4 are not.
		if (((int) gantnerCommunicationProcess.details.alarmMessage & 1) == 1) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X1
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.alarmMessage & 2) == 2) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X2
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.alarmMessage & 4) == 4) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X3
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.alarmMessage & 8) == 8) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X4
			doorStateEvent.addToDoorStates(doorState)
		}
		
		if (((int) gantnerCommunicationProcess.details.notAutonomicMessage & 1) == 1) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X5
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notAutonomicMessage & 2) == 2) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X6
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notAutonomicMessage & 4) == 4) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X7
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notAutonomicMessage & 8) == 8) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X8
			doorStateEvent.addToDoorStates(doorState)
		}
		
		if (((int) gantnerCommunicationProcess.details.notSavedMessage1 & 1) == 1) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X9
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage1 & 2) == 2) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X10
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage1 & 4) == 4) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X11
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage1 & 8) == 8) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X12
			doorStateEvent.addToDoorStates(doorState)
		}
		
		if (((int) gantnerCommunicationProcess.details.notSavedMessage2 & 1) == 1) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X13
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage2 & 2) == 2) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X14
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage2 & 4) == 4) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X15
			doorStateEvent.addToDoorStates(doorState)
		}
		if (((int) gantnerCommunicationProcess.details.notSavedMessage2 & 8) == 8) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X16
			doorStateEvent.addToDoorStates(doorState)
		}
		
		// entry is filled only from a 25-byte reply. After an 11-byte reply it is absent, which is
		// falsy, so X17 is not added.
		if (gantnerCommunicationProcess.details.entry) {
			DoorState doorState = new DoorState()
			doorState.cwID = DoorState.X17
			doorStateEvent.addToDoorStates(doorState)
		}
		// The event is saved even when no bit is set; it then holds only the raw data and the
		// time.
		ExternService.saveDoorStateEvent(doorStateEvent)
		return true
	}
	
	/**
	 * Always returns true; a communication failure only ends the loop early. The first read passes
	 * repeat true and so sends "63"; every later read in the loop sends "61".
	 */
	@Override
	boolean readEvents(Terminal terminal) {
		if (getStopExecuting()) {
			return true
		}
		if (!terminal.readEvents) {
			return true
		}
		
		GantnerCommunicationProcess gantnerCommunicationProcess = readEvent(terminal, true)
		if (gantnerCommunicationProcess.error == false) {
			// Reads one event per pass until a stop request, a failed read, or an answer whose
			// data is "96", which communicate treats as the answer for no new event. Before each
			// read, a terminal whose device is immediately updatable gets immediateUpdateDatas
			// called on its device service, so updates are interleaved with event reads.
			while (getStopExecuting() == false) {
				if (ExternService.isUpdateableImmediate(terminal?.device)) {
					DeviceService deviceService = terminal?.device?.deviceServiceInstance
					if (deviceService != null) {
						deviceService.immediateUpdateDatas(terminal)
					}
				}
				gantnerCommunicationProcess = readEvent(terminal, false)
				if ((gantnerCommunicationProcess.error == true) || ToolsService.equals(gantnerCommunicationProcess.inputData, '96'.getBytes())) {
					break
				}
			}
		}
		return true
	}

	/**
	 * Queries the terminal's stored state first. The new state is written only when that query
	 * succeeded, returned a time, and that time is earlier than the given time in milliseconds. A
	 * failed query, a missing time, or an equal or later terminal time leaves the terminal
	 * unchanged. The write's own outcome does not change the result, which is always true.
	 */
	@Override
	boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present) {
		GantnerCommunicationProcess gantnerCommunicationProcess = getPrecenseAbsenceState(terminal, identification)
		if (!gantnerCommunicationProcess.error && gantnerCommunicationProcess.details.time && gantnerCommunicationProcess.details.time < time) {
			gantnerCommunicationProcess = writePrecenseAbsenceState(terminal, identification, time, present)
		}
		return true
	}
	
	/**
	 * Only writes a log entry and returns true, so callers see success while no command reaches
	 * the terminal.
	 */
	@Override
	boolean setAuthority(Terminal terminal, String code, boolean authorized, String name) {
		ExternService.log(information: "TerminalGantnrService.setAuthority(Terminal terminal, String code, String username): not implented")
		return true
	}
	
	/**
	 * Also only logs and returns true. Balance values reach the terminal through
	 * processBalanceData and addBalance instead.
	 */
	@Override
	boolean setBalances(Terminal terminal, String code, String information) {
		ExternService.log(information: "TerminalGantnerService.setBalances(Terminal terminal, String code, String information): not implented")
		return true
	}
	
	/**
	 * Converts the terminal's raw code into the stored code, using the first identification type
	 * configured on the terminal. LEGIC_GANTNER codes are parsed as a number, which drops leading
	 * zeros. PROXY40 codes become a two-character device prefix plus eight hex digits. Any other
	 * type keeps the raw text. getIdentificationRawData performs the reverse conversion.
	 */
	@Override
	Identification getIdentification(Terminal terminal, String rawDataCode) {
		Identification identification = new Identification()
		if (terminal.identificationTypes?.size() > 0) {
			identification.setIdentificationType(terminal.identificationTypes[0])
		}
		String code = ""
		Integer type = identification.identificationType.cwID
		if (type in IdentificationType.LEGIC_GANTNER) {
			// Example: raw "00000012345" becomes "12345".
			code = Long.toString(ToolsService.newLong(rawDataCode))
		}
		else if (type in IdentificationType.PROXY40) {
			// Characters 1 to 10 are a decimal number written as eight hex digits, and character 0
			// selects the prefix. Example: raw "10000004660" gives 4660, which is hex "00001234",
			// and prefix "04", so the code is "0400001234".
			code = ToolsService.longToHexString(ToolsService.newLong(rawDataCode.substring(1, 11)), 8, "0")
			String deviceCode = rawDataCode.substring(0, 1)
			switch (deviceCode) {
				case "0":
				code = "01" + code
				break
				case "1":
				code = "04" + code
				break
				case "2":
				code = "0F" + code
				break
				case "9":
				code = "09" + code
				break
				case "5":
				code = "26" + code
				break
				// An unlisted first character gets prefix "00", which getIdentificationRawData
				// maps back to the digit "0".
				default:
				code = "00" + code
			}
		}
		else {
			code = rawDataCode
		}
		identification.setCode(code)
		return identification
	}
	/**
	 * Produces the 11-character raw code used by commands "20", "21", "60" and "73". It is the
	 * reverse of getIdentification for the same identification types.
	 */
	@Override
	String getIdentificationRawData(Terminal terminal, Identification identification) {
		String rawDataCode = ""
		Integer type = identification.identificationType.cwID
		if (type in IdentificationType.LEGIC_GANTNER) {
			rawDataCode = identification.code
		}
		else if (type in IdentificationType.PROXY40) {
			// Only the first 10 characters count, left-padded with "0". Their last 8 are read as
			// hex and written as a 10-digit decimal, and their first 2 pick the device digit.
			// Example: "0400001234" gives 4660, then "0000004660" and device digit "1", so the
			// result is "10000004660".
			String code = ToolsService.substringLeft(identification.code, 10)
			code = code.padLeft(10, "0")
			rawDataCode = ToolsService.longToString( ToolsService.getLongFromHexString(ToolsService.substringRight(code, code.size()-2)), 10, "0")
			String deviceCode = ToolsService.substringLeft(code, 2).toUpperCase()
			switch (deviceCode) {
				case "01":
				rawDataCode = "0" + rawDataCode
				break
				case "04":
				rawDataCode = "1" + rawDataCode
				break
				case "0F":
				rawDataCode = "2" + rawDataCode
				break
				case "09":
				rawDataCode = "9" + rawDataCode
				break
				case "26":
				rawDataCode = "5" + rawDataCode
				break
				// Any unlisted prefix, including the "00" from getIdentification's default branch,
				// becomes "0", the same digit as "01".
				default:
				rawDataCode = "0" + rawDataCode
			}
		}
		else {
			rawDataCode = identification.code
		}
		// Every result is exactly 11 characters: "12345" becomes "00000012345", and a longer text
		// keeps only its first 11 characters.
		rawDataCode = rawDataCode.padLeft(11, "0")[0..10]
		return rawDataCode
	}
	
	/* Calls */
	@Override
	GantnerCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output) {
		// Sends a command given as one text, such as the output of a queued TerminalCommunication.
		// The first two characters are the command and the rest is the data. Null or a text
		// shorter than two characters yields null instead of a process, and nothing is sent.
		GantnerCommunicationProcess gantnerCommunicationProcess
		if ((output?.size() ?: 0) < 2) {
			return null
		}
		gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = output.substring(0, 0 + 2).getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = output.substring(2, output.size()).getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		// Every two-digit code from 01 to 99 counts as expected. A 9-byte reply whose answer code
		// communicate does not handle explicitly therefore ends as WARNING, with error false and
		// no retry.
		List<String> validCommands = ["01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31","32","33","34","35","36","37","38","39","40","41","42","43","44","45","46","47","48","49","50","51","52","53","54","55","56","57","58","59","60","61","62","63","64","65","66","67","68","69","70","71","72","73","74","75","76","77","78","79","80","81","82","83","84","85","86","87","88","89","90","91","92","93","94","95","96","97","98","99"]
		gantnerCommunicationProcess.setExpectedInputCommands(validCommands)
		return communicate(gantnerCommunicationProcess)
	}
	
	/**
	 * Fetches one event: repeat true sends "63", and false sends "61". communicate also switches
	 * "61" to "63" on its own retries. An answer whose data is "96" means there is no event, and
	 * all evaluation below is skipped.
	 */
	GantnerCommunicationProcess readEvent(Terminal terminal, boolean repeat) {
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		
		byte [] outputCommand = (repeat == true ? "63" : "61").getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = new byte[0]
		gantnerCommunicationProcess.setOutputData(outputData)
		
		gantnerCommunicationProcess = communicate(gantnerCommunicationProcess)
		if (gantnerCommunicationProcess.error == false) {
			if (!ToolsService.equals(gantnerCommunicationProcess.inputData, '96'.getBytes())) {
				// Events of at least 17 data bytes carry the booking type in byte 0. Only type "1"
				// carries an identification, which is read from the 11 bytes at positions 7 to 17
				// and converted with getIdentification.
				if (gantnerCommunicationProcess.inputData.size() >= 17) {
					// Buchungsart
					gantnerCommunicationProcess.details.bookingType = new String(gantnerCommunicationProcess.inputData[0..0] as byte[])
					// Ausweis-Nr.
					if (gantnerCommunicationProcess.details?.bookingType in "1") {
						gantnerCommunicationProcess.details.identification = getIdentification(terminal, new String(gantnerCommunicationProcess.inputData[7..17] as byte[]))
					}
				}
				// The presence query runs only after the event was saved, only for booking type
				// "1", and only when the terminal has checkPresenceAbsenceState set. Its result is
				// stored only if the query succeeded and returned a time.
				if (ExternService.saveEventBaseData(terminal, gantnerCommunicationProcess)) {
					if (terminal.checkPresenceAbsenceState == true) {
						if ( (gantnerCommunicationProcess.details?.bookingType == '1') ) {
							GantnerCommunicationProcess gantnerCommunicationProcessPresenceAbsenceState = getPrecenseAbsenceState(terminal, gantnerCommunicationProcess.details?.identification)
							if (!gantnerCommunicationProcessPresenceAbsenceState.error && gantnerCommunicationProcessPresenceAbsenceState.details.time) {
								ExternService.savePresenceAbsenceData(terminal, gantnerCommunicationProcessPresenceAbsenceState.details.identification, gantnerCommunicationProcessPresenceAbsenceState.details.time, gantnerCommunicationProcessPresenceAbsenceState.details.present)
							}
						}
					}
				}
			}
		}
		return gantnerCommunicationProcess
	}
	/**
	 * Sends "89" with data "00" and parses the whole stripped reply, including command and
	 * address, rather than inputData. Positions 5 to 8 hold the four single hex digits that
	 * processDoorStates reads. A 25-byte reply also carries an 11-character code at 9 to 19, a
	 * two-digit code version and an entry flag.
	 */
	GantnerCommunicationProcess getAccessState(Terminal terminal) {
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "89".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = "00".getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		gantnerCommunicationProcess = communicate(gantnerCommunicationProcess)
		if (!gantnerCommunicationProcess.error) {
			switch (gantnerCommunicationProcess.input.size()) {
				case 11:
				gantnerCommunicationProcess.details.put("alarmMessage", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[5..5] as byte[])))
				gantnerCommunicationProcess.details.put("notAutonomicMessage", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[6..6] as byte[])))
				gantnerCommunicationProcess.details.put("notSavedMessage1", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[7..7] as byte[])))
				gantnerCommunicationProcess.details.put("notSavedMessage2", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[8..8] as byte[])))
				break
				case 25:
				gantnerCommunicationProcess.details.put("alarmMessage", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[5..5] as byte[])))
				gantnerCommunicationProcess.details.put("notAutonomicMessage", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[6..6] as byte[])))
				gantnerCommunicationProcess.details.put("notSavedMessage1", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[7..7] as byte[])))
				gantnerCommunicationProcess.details.put("notSavedMessage2", ToolsService.getIntegerFromHexString(new String(gantnerCommunicationProcess.input[8..8] as byte[])))
				gantnerCommunicationProcess.details.put("code", new String(gantnerCommunicationProcess.input[9..19] as byte[]))
				gantnerCommunicationProcess.details.put("codeVersion", ToolsService.newInteger(new String(gantnerCommunicationProcess.input[20..21] as byte[])))
				gantnerCommunicationProcess.details.put("entry", ToolsService.newBoolean(new String(gantnerCommunicationProcess.input[22..22] as byte[])))
				break
				// Any other reply length is marked as an error even though communicate accepted
				// the reply, so requestStates skips door processing.
				default:
				gantnerCommunicationProcess.setError(true)
			}
		}
		return gantnerCommunicationProcess
	}
	/**
	 * Writes a presence state with command "21". The data is the 11-character raw code, the time
	 * as yyMMddHHmm, 23 zeros, and "1" for present or "0" for absent, 45 characters in all. Only
	 * answer codes "09" and "11" count as expected, so they end as WARNING rather than being
	 * retried.
	 */
	GantnerCommunicationProcess writePrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present) {
		String code = getIdentificationRawData(terminal, identification)
		String data = code + new Date(time).format("yyMMddHHmm") + "00000000" + "00000000" + "000" + "0000" + (present ? "1" : "0")
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "21".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		List<String> validCommands = ["09","11"]
		gantnerCommunicationProcess.setExpectedInputCommands(validCommands)
		return communicate(gantnerCommunicationProcess)
	}
	
	/**
	 * Asks for one person's presence state with "60" and the raw code, and accepts answer code
	 * "02" as expected. If the data is at least 28 bytes, bytes 11 to 20 give the time as
	 * yyMMddHHmm, stored in milliseconds. Byte 21 gives the state: "K" or "k" means present, "G"
	 * or "g" means absent, and anything else gives null. The identification put into details is
	 * the one passed in, not one parsed from the reply.
	 */
	GantnerCommunicationProcess getPrecenseAbsenceState(Terminal terminal, Identification identification) {
		String code = getIdentificationRawData(terminal, identification)
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "60".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = code.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		List<String> validCommands = ["02"]
		gantnerCommunicationProcess.setExpectedInputCommands(validCommands)
		gantnerCommunicationProcess = communicate(gantnerCommunicationProcess)
		if (!gantnerCommunicationProcess.error && (gantnerCommunicationProcess.inputData?.size() ?: 0) >= 28) {
			gantnerCommunicationProcess.details.identification = identification
			Date time = getDateTimeFromString(new String(gantnerCommunicationProcess.inputData[11..20] as byte[]))
			// A time that getDateTimeFromString cannot parse becomes null, and both callers then
			// treat the state as unusable.
			gantnerCommunicationProcess.details.time = (time == null ? null : time.time)
			String stateText = new String(gantnerCommunicationProcess.inputData[21..21] as byte[])
			if (stateText in "K" || stateText in "k") {
				gantnerCommunicationProcess.details.present = true
			}
			else if (stateText in "G" || stateText in "g") {
				gantnerCommunicationProcess.details.present = false
			}
			else {
				gantnerCommunicationProcess.details.present = null
			}
		}
		return gantnerCommunicationProcess
	}
	
	/**
	 * Sends "04" without data and returns the validated reply without parsing it.
	 */
	@Override
	GantnerCommunicationProcess getDateTime(Terminal terminal) {
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "04".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = new byte[0]
		gantnerCommunicationProcess.setOutputData(outputData)
		
		return communicate(gantnerCommunicationProcess)
	}
	/**
	 * Sends "03" with yyMMdd, a one-digit weekday and HHmmss, 13 characters in all. The month gets
	 * +1 because Calendar months start at 0. DAY_OF_WEEK starts at 1 for Sunday, so Sunday is sent
	 * as 0 and Saturday as 6. Example: a Monday at 14:05:09 ends in "1140509".
	 */
	@Override
	GantnerCommunicationProcess setDateTime(Terminal terminal, Date date) {
		Calendar calendar = Calendar.getInstance()
		calendar.setTime(date)
		String sDateTime = sprintf("%02d%02d%02d%01d%02d%02d%02d", [calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK) - 1, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)])
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "03".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = sDateTime.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		return communicate(gantnerCommunicationProcess)
	}

	/**
	 * Always true: this terminal type is reached by a three-digit address, which address can
	 * assign.
	 */
	@Override
	boolean isAddressable() {
		return true
	}
	/**
	 * Always true: setDateTime can write the clock.
	 */
	@Override
	boolean isSetableDateTime() {
		return true
	}
	
	/**
	 * Assigns the terminal its configured address. With a serial number, this goes through
	 * addressBySerialNumber and returns true whatever the reply. Otherwise it repeatedly sends the
	 * single byte 0x16. On the first one-byte answer ending in byte 6, it sends command "00" to
	 * "000" with the configured address plus "01". The result is always true.
	 */
	@Override
	boolean address(Terminal terminal) {
		if ((terminal?.snr ?: "").size() > 0) {
			addressBySerialNumber(terminal)
			return true
		} else {
			GantnerCommunicationProcess gantnerCommunicationProcess
			/* Schleifenbedingung */
			def checkEndOfInput = {GantnerCommunicationProcess closureCommunicationProcess -> byte [] input = closureCommunicationProcess.terminal.device.input
				if ((input?.size() ?: 0) >= 1) {
					// The device read is told to stop as soon as the last byte received is 6; an
					// empty buffer or any other last byte answers false.
					if (input[input.size()-1] == (byte) 6) {
						return true
					}
					else {
						return false
					}
				}
				else {
					return false
				}
			}
			// Up to 601 rounds with a 500 ms read wait each, so a silent terminal keeps this loop
			// busy for about five minutes.
			Integer waitTime = 500
			byte[] output = new byte[1]
			output[0] = 0x16
			gantnerCommunicationProcess = new GantnerCommunicationProcess()
			gantnerCommunicationProcess.setTerminal(terminal)
			gantnerCommunicationProcess.setOutputCommand(new byte[0])
			gantnerCommunicationProcess.setOutputData(new byte[0])
			Boolean stopFor = false
			(0..600).each{ Integer i ->
				if (stopFor == false) {
					// The returns inside each only end the current round; it is stopFor that keeps
					// later rounds from writing again once the address was accepted.
					if (gantnerCommunicationProcess.terminal.device.deviceServiceInstance.write(gantnerCommunicationProcess.terminal, output)) {
						if (terminal.device.deviceServiceInstance.read(gantnerCommunicationProcess, waitTime, checkEndOfInput)) {
							byte [] input = gantnerCommunicationProcess.terminal.device.input
							// Only a reply of exactly one byte starts the address command; any
							// other reply leaves the round without action, and the next round
							// writes again.
							if ((input?.size() ?: 0) == 1) {
								gantnerCommunicationProcess = new GantnerCommunicationProcess()
								gantnerCommunicationProcess.setTerminal(terminal)
								// The frame goes to "000" with the configured address plus "01" as
								// data, while communicate still checks the reply against the
								// terminal's configured address.
								gantnerCommunicationProcess.setAddress("000")
								byte [] outputCommand = "00".getBytes()
								gantnerCommunicationProcess.setOutputCommand(outputCommand)
								byte [] outputData = (getTerminalAddressString(gantnerCommunicationProcess) + "01").getBytes()
								gantnerCommunicationProcess.setOutputData(outputData)
								gantnerCommunicationProcess = communicate(gantnerCommunicationProcess)
								if (gantnerCommunicationProcess.error == false) {
									stopFor = true
									return true
								} else {
									return null
								}
							} else {
								return null
							}
						} else {
							return null
						}
					} else {
						return null
					}
				} else {
					return null
				}
			}
			return true
		}
	}
	
	/**
	 * Builds the storage layout command "01" as 55 characters of fixed-width fields. In order they
	 * are: a zero field, "000", texts, persons, "0000", cost units, orders, a zero field,
	 * workplaces, workprocesses, bookings, "0000", a zero field, absences and "00". Numbers fill
	 * four characters with "0", except absences, which use two. With direct false the process is
	 * returned unsent, for queuing.
	 */
	GantnerCommunicationProcess initializeStorage(Terminal terminal, int numberOfText, int numberOfPersons, int numberOfCostUnits, int numberOfOrders, int numberOfWorkplaces, int numberOfWorkprocesses, int numberOfBookings, int numberOfAbsences, boolean direct) {
		String data = ToolsService.integerToString(0, 4, "0") + "000" + ToolsService.integerToString(numberOfText, 4, "0") + ToolsService.integerToString(numberOfPersons, 4, "0") + "0000" + ToolsService.integerToString(numberOfCostUnits, 4, "0") + ToolsService.integerToString(numberOfOrders, 4, "0") + ToolsService.integerToString(0, 4, "0") + ToolsService.integerToString(numberOfWorkplaces, 4, "0") + ToolsService.integerToString(numberOfWorkprocesses, 4, "0") + ToolsService.integerToString(numberOfBookings, 4, "0") + "0000" + ToolsService.integerToString(0, 4, "0") + ToolsService.integerToString(numberOfAbsences, 2, "0") + "00"
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "01".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
		
	}
	
	/**
	 * Splits a multi-line command list into unsent processes. Each entry has every "<EOL>" marker
	 * removed. Exactly two characters give a command without data, and a longer entry gives a
	 * command plus data. Null or empty input gives an empty list.
	 */
	List<GantnerCommunicationProcess> sendSequence(Terminal terminal, String sequence, boolean direct) {
		List<GantnerCommunicationProcess> gantnerCommunicationProcessList = []
		if (sequence == null || sequence.size() == 0) {
			return gantnerCommunicationProcessList
		}
		// String.split drops trailing empty entries, so a final line feed adds nothing, while a
		// blank inner line still yields an entry.
		def sequenceEntryList = sequence.split("\n") as List
		for (String sequenceEntry : sequenceEntryList) {
			sequenceEntry = sequenceEntry.replaceAll("<EOL>", "")
			GantnerCommunicationProcess gantnerCommunicationProcess = null
			if (sequenceEntry.size() == 2) {
				gantnerCommunicationProcess = new GantnerCommunicationProcess()
				gantnerCommunicationProcess.setTerminal(terminal)
				
				byte [] outputCommand = sequenceEntry.getBytes()
				gantnerCommunicationProcess.setOutputCommand(outputCommand)
				
				byte [] outputData = "".getBytes()
				gantnerCommunicationProcess.setOutputData(outputData)
			} else if (sequenceEntry.size() > 2) {
				gantnerCommunicationProcess = new GantnerCommunicationProcess()
				gantnerCommunicationProcess.setTerminal(terminal)
				
				byte [] outputCommand = sequenceEntry[0..1].getBytes()
				gantnerCommunicationProcess.setOutputCommand(outputCommand)
				
				byte [] outputData = sequenceEntry[2..-1].getBytes()
				gantnerCommunicationProcess.setOutputData(outputData)
			}
			// An entry left with fewer than two characters gives no process.
			if (gantnerCommunicationProcess != null) {
				gantnerCommunicationProcessList += gantnerCommunicationProcess
			}
		}
		return gantnerCommunicationProcessList
	}
	
	/**
	 * Reads the person's identification, number, name, balance date and four balance texts, with
	 * defaults for missing values. It queues an addIdentification record when initialize or update
	 * is requested, and a separate balance record when writeBalances is set. Both can be queued
	 * for one person, with the identification record first.
	 */
	void processPersonData(TerminalData terminalData, TerminalPersonData terminalPersonData, boolean direct) {
		Identification identification = terminalPersonData?.data?.identification ?: new Identification()
		String personnelNo = terminalPersonData?.data?.number ?: ""
		String name = terminalPersonData?.data?.name ?: ""
		Date dateOfBalance = terminalPersonData.data?.dateOfBalance ?: new Date()
		String balance1 = terminalPersonData.data.balance1 ?: ""
		String balance2 = terminalPersonData.data.balance2 ?: ""
		String balance3 = terminalPersonData.data.balance3 ?: ""
		String balance4 = terminalPersonData.data.balance4 ?: ""
		
		// as boolean applies Groovy truth, so null, false, 0 and an empty string all count as not
		// requested.
		boolean doInitialize = (terminalPersonData?.data?.todo?.initialize as boolean) == true
		boolean doUpdate = (terminalPersonData?.data?.todo?.update as boolean) == true
		boolean doWriteBalances = (terminalPersonData?.data?.todo?.writeBalances as boolean) == true
		GantnerCommunicationProcess gantnerCommunicationProcess = null
		if (doInitialize == true || doUpdate == true) {
			gantnerCommunicationProcess = addIdentification(terminalData.terminal, personnelNo, identification, name, dateOfBalance, balance1, balance2, balance3, balance4, false)
			
			Terminal terminal = terminalData.terminal
			TerminalCommunication terminalCommunication = new TerminalCommunication()
			terminalCommunication.setTerminalId(terminalData.terminal.id)
			terminalCommunication.setPriority(99)
			terminalCommunication.setTerminalActionDetail("")
			terminalCommunication.setOutput(new String(gantnerCommunicationProcess.outputCommand ?: new byte[0]) + new String(gantnerCommunicationProcess.outputData ?: new byte[0]))
			ExternService.addTerminalCommunication(terminal, terminalCommunication)
		}
		if (doWriteBalances == true) {
			processBalanceData(terminalData, terminalPersonData, direct)
		}
	}
	
	/**
	 * Builds person record "20": the personnel number left-padded with "0" and cut to its first 8
	 * characters, the raw code, "00", the name right-padded and cut to 30, 10 fixed zeros, four
	 * balances right-aligned in 7 characters each, and the date as dd.MM.yy, 97 characters in all.
	 * Example: number "123" becomes "00000123". A null date becomes the current date.
	 */
	GantnerCommunicationProcess addIdentification(Terminal terminal, String number, Identification identification, String name, Date dateOfBalance, String balance1, String balance2, String balance3, String balance4, boolean direct) {
		if (!dateOfBalance) {
			dateOfBalance = new Date()
		}
		String data = number.padLeft(8, "0")[0..7] + getIdentificationRawData(terminal, identification) + "00" + name.padRight(30, " ")[0..29] + "000" + "0" + "0" + "0" + "0" + "000" + balance1.padLeft(7, " ")[0..6] + balance2.padLeft(7, " ")[0..6] + balance3.padLeft(7, " ")[0..6] + balance4.padLeft(7, " ")[0..6] + dateOfBalance.format("dd.MM.yy")
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "20".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	/**
	 * Builds command "22" with data "E", sent at once only when direct is true.
	 * prepareInitializing calls it after all person records are queued.
	 */
	GantnerCommunicationProcess updatePerson(Terminal terminal, boolean direct) {
		
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "22".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = "E".getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	
	/**
	 * Queues one balance record "73" per person. It is built by addBalance with direct false and
	 * stored as a TerminalCommunication of priority 99, in the same way as the other process
	 * methods.
	 */
	void processBalanceData(TerminalData terminalData, TerminalPersonData terminalPersonData, boolean direct) {
		Identification identification = terminalPersonData?.data?.identification ?: new Identification()
		Date dateOfBalance = terminalPersonData.data?.dateOfBalance ?: new Date()
		String balance1 = terminalPersonData.data.balance1 ?: ""
		String balance2 = terminalPersonData.data.balance2 ?: ""
		String balance3 = terminalPersonData.data.balance3 ?: ""
		String balance4 = terminalPersonData.data.balance4 ?: ""
		
		GantnerCommunicationProcess gantnerCommunicationProcess = addBalance(terminalData.terminal, identification, dateOfBalance, balance1, balance2, balance3, balance4, false)
		
		Terminal terminal = terminalData.terminal
		
		TerminalCommunication terminalCommunication = new TerminalCommunication()
		terminalCommunication.setTerminalId(terminalData.terminal.id)
		terminalCommunication.setPriority(99)
		terminalCommunication.setTerminalActionDetail("")
		terminalCommunication.setOutput(new String(gantnerCommunicationProcess.outputCommand ?: new byte[0]) + new String(gantnerCommunicationProcess.outputData ?: new byte[0]))
		ExternService.addTerminalCommunication(terminal, terminalCommunication)
	}
	
	/**
	 * Builds balance record "73": the raw code, four balances each right-padded and cut to 7
	 * characters, and the date as dd.MM.yy, 47 characters. Balances here are left-aligned, while
	 * addIdentification right-aligns them. Example: "8:30" is sent as "8:30   " here but as "
	 * 8:30" there. A null date becomes the current date.
	 */
	GantnerCommunicationProcess addBalance(Terminal terminal, Identification identification, Date dateOfBalance, String balance1, String balance2, String balance3, String balance4, boolean direct) {
		if (!dateOfBalance) {
			dateOfBalance = new Date()
		}
		String data = getIdentificationRawData(terminal, identification) + balance1.padRight(7, " ")[0..6] + balance2.padRight(7, " ")[0..6] + balance3.padRight(7, " ")[0..6] + balance4.padRight(7, " ")[0..6] + dateOfBalance.format("dd.MM.yy")
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "73".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	
	/**
	 * Queues one absence definition "48" built by addAbsence. A missing number or description
	 * becomes an empty string, and so a field of zeros or of blanks.
	 */
	void processAbsenceData(TerminalData terminalData, TerminalAbsenceData terminalAbsenceData, boolean direct) {
		String absenceCode = terminalAbsenceData?.data?.number ?: ""
		String absenceText = terminalAbsenceData?.data?.description ?: ""
		
		GantnerCommunicationProcess gantnerCommunicationProcess = addAbsence(terminalData.terminal, absenceCode, absenceText, false)
		
		Terminal terminal = terminalData.terminal
		
		TerminalCommunication terminalCommunication = new TerminalCommunication()
		terminalCommunication.setTerminalId(terminalData.terminal.id)
		terminalCommunication.setPriority(99)
		terminalCommunication.setTerminalActionDetail("")
		terminalCommunication.setOutput(new String(gantnerCommunicationProcess.outputCommand ?: new byte[0]) + new String(gantnerCommunicationProcess.outputData ?: new byte[0]))
		ExternService.addTerminalCommunication(terminal, terminalCommunication)
	}
	/**
	 * An 18-character record: the number left-padded with "0" and cut to its first 2 characters,
	 * then the description right-padded and cut to 16. Example: "5" becomes "05", while "123"
	 * keeps only "12".
	 */
	GantnerCommunicationProcess addAbsence(Terminal terminal, String number, String description, boolean direct) {
		String data = number.padLeft(2, "0")[0..1] + description.padRight(16, " ")[0..15]
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "48".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	/**
	 * Builds command "49" with data "E", sent at once only when direct is true.
	 * prepareInitializing calls it last, after updatePerson.
	 */
	GantnerCommunicationProcess updateAbsence(Terminal terminal, boolean direct) {
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "49".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = "E".getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	
	/**
	 * Queues one text definition "10" built by addText, with empty strings for a missing number or
	 * text.
	 */
	void processTextData(TerminalData terminalData, TerminalTextData terminalTextData, boolean direct) {
		String textNo = terminalTextData?.data?.number ?: ""
		String textContent = terminalTextData?.data?.text ?: ""
		
		GantnerCommunicationProcess gantnerCommunicationProcess = addText(terminalData.terminal, textNo, textContent, false)
		
		Terminal terminal = terminalData.terminal
		
		TerminalCommunication terminalCommunication = new TerminalCommunication()
		terminalCommunication.setTerminalId(terminalData.terminal.id)
		terminalCommunication.setPriority(99)
		terminalCommunication.setTerminalActionDetail("")
		terminalCommunication.setOutput(new String(gantnerCommunicationProcess.outputCommand ?: new byte[0]) + new String(gantnerCommunicationProcess.outputData ?: new byte[0]))
		ExternService.addTerminalCommunication(terminal, terminalCommunication)
	}
	/**
	 * A 45-character record: the number left-padded with "0" and cut to 3, a "0", the text
	 * right-padded and cut to 40, and a closing "0". Example: number "7" becomes "007".
	 */
	GantnerCommunicationProcess addText(Terminal terminal, String number, String text, boolean direct) {
		
		String data = number.padLeft(3, "0")[0..2] + "0" + text.padRight(40, " ")[0..39] + "0"
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		
		byte [] outputCommand = "10".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		byte [] outputData = data.getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		if (direct) {
			return communicate(gantnerCommunicationProcess)
		} else {
			return gantnerCommunicationProcess
		}
	}
	
	/* internal functions */
	GantnerCommunicationProcess addressBySerialNumber(Terminal terminal) {
		// Sends "A0" to address "000". The data is the serial number left-padded with "0" to 10
		// characters, followed by the configured three-digit address. The reply still has to carry
		// the configured address to pass communicate's address check.
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)
		gantnerCommunicationProcess.setAddress("000")
		
		byte [] outputCommand = "A0".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)
		
		// The cast requires the terminal to be a TerminalGantner.
		byte [] outputData = ((((TerminalGantner) terminal).snr ?: "").padLeft(10, "0") + getTerminalAddressString(gantnerCommunicationProcess)).getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)
		
		return communicate(gantnerCommunicationProcess)
	}
	/**
	 * Maps characters to single 7-bit characters before framing. ä, ö and ü become chars 123, 124
	 * and 125; Ä and Ü become 91 and 93; ß becomes 126; Ö becomes two chars 92; any other run of
	 * chars 0x80 to 0xFF becomes one space. Each pattern matches a whole run, so "ää" becomes one
	 * character and "Ö" becomes two, which changes the width of the fixed-width fields built
	 * above. Characters above 0xFF pass unchanged, and null gives an empty string.
	 */
	String get7BitString(String basisdaten) {
		if (basisdaten == null) {
			return ""
		}
		String ret = basisdaten
		ret = ret.replaceAll("[ä]{1,}", "" + ((char) 123))
		ret = ret.replaceAll("[ö]{1,}", "" + ((char) 124))
		ret = ret.replaceAll("[ü]{1,}", "" + ((char) 125))
		ret = ret.replaceAll("[Ä]{1,}", "" + ((char) 91))
		ret = ret.replaceAll("[Ö]{1,}", "" + ((char) 92) + "" + ((char) 92))
		ret = ret.replaceAll("[Ü]{1,}", "" + ((char) 93))
		ret = ret.replaceAll("[ß]{1,}", "" + ((char) 126))
		ret = ret.replaceAll("[\\x80-\\xFF]{1,}", "" + ((char) 32))
		ret
	}
	/**
	 * Sends one request and validates the reply, up to maxAttempts times. Each attempt writes the
	 * frame and reads until byte 13 follows the address. Checks then run in order: input present,
	 * start byte "!", trailing byte 13, at least 9 bytes, address, checksum, echoed command,
	 * answer code, reply time. The first failing check sets REPEAT while attempts remain,
	 * otherwise ERROR; later checks run only while the type is still OK.
	 */
	GantnerCommunicationProcess communicate(GantnerCommunicationProcess gantnerCommunicationProcess) {
		for (Integer attempt in 1..gantnerCommunicationProcess.maxAttempts) {
			// A retry calls initialize on the same process and switches an event read from "61" to
			// "63", the command readEvent uses for repeat true.
			if (attempt > 1) {
				gantnerCommunicationProcess.initialize()
				// bei Wiederholung "63" statt "61" senden
				if (new String(gantnerCommunicationProcess.outputCommand) == "61") {
					byte [] outputCommand = "63".getBytes()
					gantnerCommunicationProcess.setOutputCommand(outputCommand)
				}
			}
			
			try {
				/* Schleifenbedingung */
				def checkEndOfInput = {GantnerCommunicationProcess closureCommunicationProcess -> byte [] input = closureCommunicationProcess.terminal.device.input
					if ((input?.size() ?: 0) >= 1) {
						// The read ends once the buffer ends in byte 13 and contains the
						// terminal's own address string anywhere. That address comes from the
						// terminal's terminalServiceInstance, which is cast to this class.
						if (input[input.size()-1] == (byte) 13) {
							String terminalAddressString = ((TerminalGantnerService) closureCommunicationProcess.terminal.terminalServiceInstance).getTerminalAddressString(closureCommunicationProcess)
							String receivingTerminalAddressString = new String(input)
							if (receivingTerminalAddressString.indexOf(terminalAddressString) >= 0) {
								return true
							}
							else {
								return false
							}
						}
						else {
							return false
						}
					}
					else {
						return false
					}
				}
				
				String terminalAddressString = null
				// An address set on the process, such as "000" during addressing, replaces the
				// configured one only in the outgoing frame.
				if (gantnerCommunicationProcess.address) {
					terminalAddressString = gantnerCommunicationProcess.address
				} else {
					terminalAddressString = getTerminalAddressString(gantnerCommunicationProcess)
				}
				String basedata = new String(gantnerCommunicationProcess.outputCommand) + terminalAddressString + get7BitString(new String(gantnerCommunicationProcess.outputData))
				// The checksum covers command, address and mapped data, but not "#" or the end
				// byte. Example: basedata "04001" sums to 245, giving "F5", so the frame is
				// "#04001F5" followed by byte 13.
				byte [] output = ("#" + basedata + getChecksum(basedata) + ((char) 13)).getBytes()
				
				gantnerCommunicationProcess.setOutput(output)
				// Command "98" gets a 30-second read wait and every other command gets 5 seconds.
				// normalSpanOfTime only drives the INFO message for valid but slow replies.
				Integer waitTime
				// Langes Warten bei "98"
				if (new String(gantnerCommunicationProcess.outputCommand) == "98") {
					waitTime = 30000
				}
				else {
					waitTime = 5000
				}
				Integer normalSpanOfTime = 1000
				byte [] input = new byte[0]
				// From here the configured address is used again, so replies are always checked
				// against the terminal's own address, even when the frame went to "000".
				terminalAddressString = getTerminalAddressString(gantnerCommunicationProcess)
				
				if (gantnerCommunicationProcess.terminal.device.deviceServiceInstance.write(gantnerCommunicationProcess.terminal, gantnerCommunicationProcess.output)) {
					if (gantnerCommunicationProcess.terminal.device.deviceServiceInstance.read(gantnerCommunicationProcess, waitTime, checkEndOfInput)) {
						if (gantnerCommunicationProcess.terminal.device.input != null) {
							// A copy of the device buffer is parsed, so stripping bytes below
							// leaves unchanged the input that the log entry records.
							input = Arrays.copyOf(gantnerCommunicationProcess.terminal.device.input, gantnerCommunicationProcess.terminal.device.input.length)
							// unexpected answer
							if ((gantnerCommunicationProcess.communicationInformationType == CommunicationInformationType.OK) && (input == null || input.size() == 0)) {
								gantnerCommunicationProcess.setMessage("input is empty (attempt ${attempt})")
								if (attempt < gantnerCommunicationProcess.maxAttempts) {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
								}
								else {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									// Only this empty-reply case on the last attempt asks the
									// device to reconnect; the other failure branches set ERROR
									// without doing so.
									gantnerCommunicationProcess.setDeviceActionType(DeviceActionType.RECONNECT)
									gantnerCommunicationProcess.terminal.device.setReconnect(true)
								}
							}
							// remove leading endcharacters (0x0D)
							while (input.size() > 0 && input[0] == (byte) 13) {
								// Leading byte 13s, left before the reply proper, are dropped one
								// byte at a time before the start-byte check.
								if (input.size() > 1) {
									input = input[1..input.size()-1]
								}
								else {
									input = new byte[0]
								}
							}
							// startcharacter-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK && (input.size() == 0 || input[0] != (byte) 33)) {
								gantnerCommunicationProcess.setMessage("no startcharacter (0x21/!)")
								if (attempt < gantnerCommunicationProcess.maxAttempts) {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
								}
								else {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
								}
							} else {
								// Are there more than one startcharacter at begining? -> remove them
								while (input.size() > 0 && input[0] == (byte) 33) {
									// Repeated start bytes are all removed, so the parsed input
									// begins with the two-character command.
									if (input.size() > 1) {
										input = input[1..input.size()-1]
									}
									else {
										input = new byte[0]
									}
								}
							}
							// endcharacter-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK && (input.size() == 0 || input[input.size()-1] != (byte) 13)) {
								gantnerCommunicationProcess.setMessage("no endcharacter (0x0D)")
								if (attempt < gantnerCommunicationProcess.maxAttempts) {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
								}
								else {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
								}
							} else {
								// Are there more than one endcharacter at end? -> remove them
								while (input.size() > 0 && input[input.size()-1] == (byte) 13) {
									// All trailing byte 13s are removed, which leaves command,
									// address, data and the two checksum characters.
									if (input.size() > 1) {
										input = input[0..input.size()-2]
									}
									else {
										input = new byte[0]
									}
								}
							}
							
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK) {
								// After stripping, the layout is: bytes 0-1 command, 2-4 address,
								// 5 up to size-3 data, and the last two bytes the checksum. Nine
								// bytes is the minimum, with two data characters. Example: a
								// 9-byte reply "0400100" plus its checksum has inputData "00".
								if (input.size() >= 9) {
									// split input
									gantnerCommunicationProcess.setInputCommand((byte[]) input[0..1])
									gantnerCommunicationProcess.setInputRawData((byte[]) input[0..input.size()-1])
									// inputData excludes command, address and checksum; readEvent
									// and getPrecenseAbsenceState index into it, while
									// getAccessState indexes the full input.
									gantnerCommunicationProcess.setInputData((byte[]) input[5..input.size()-3])
									gantnerCommunicationProcess.setInput(input)
								}
							}
							// answer-malformed-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK && input.size() < 9) {
								// The split above happens only at 9 bytes or more, so a short
								// reply is stopped here before the address and checksum checks
								// index into it.
								gantnerCommunicationProcess.setMessage("answer is too short")
								if (attempt < gantnerCommunicationProcess.maxAttempts) {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
								}
								else {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
								}
							}
							// address-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK) {
								// Bytes 2 to 4 must equal the configured three-digit address
								// exactly.
								String receivingTerminalAddressString = new String((byte[]) input[2..4])
								if (!receivingTerminalAddressString.equals(terminalAddressString)) {
									gantnerCommunicationProcess.setMessage("receiving terminaladdress is different")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
								}
							}
							// checksum-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK) {
								// The reply checksum covers everything before its last two bytes,
								// the leading "!" having been stripped already, and uses the same
								// sum modulo 256 as outgoing frames.
								String receivingChecksumString = new String((byte[]) input[input.size()-2..input.size()-1])
								String receivingGeneratedChecksumString = getChecksum(new String((byte[]) input[0..input.size()-3]))
								if (!receivingChecksumString.equals(receivingGeneratedChecksumString)) {
									gantnerCommunicationProcess.setMessage("checksum is wrong")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
								}
							}
							// input-command-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK && !ToolsService.equals(gantnerCommunicationProcess.inputCommand,gantnerCommunicationProcess.outputCommand)) {
								// The reply must echo the sent command; after a retried "61" the
								// sent command is "63".
								gantnerCommunicationProcess.setMessage("inputCommand is differnt")
								if (attempt < gantnerCommunicationProcess.maxAttempts) {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
								}
								else {
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
								}
							}
							
							// answerCode-check
							if (gantnerCommunicationProcess.communicationInformationType==CommunicationInformationType.OK && input.size() == 9) {
								// Only a reply of exactly 9 bytes is a bare answer code, at bytes
								// 5-6; longer replies carry data and skip this switch.
								String answerCode = new String((byte[]) input[input.size()-4..input.size()-3])
								switch (answerCode) {
									case "00":
									// alles ok
									break
									case "92":
									// "92" and "95" end as FATALERROR after the last attempt,
									// while the other error codes here end as ERROR.
									gantnerCommunicationProcess.setMessage("password is active")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.FATALERROR)
									}
									break
									case "93":
									gantnerCommunicationProcess.setMessage("parity error")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
									break
									case "94":
									gantnerCommunicationProcess.setMessage("memory of basedata is too small")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
									break
									case "95":
									gantnerCommunicationProcess.setMessage("error at memory-management")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.FATALERROR)
									}
									break
									case "96":
									// nur eine Info, dass kein neues Event da ist
									break
									case "97":
									gantnerCommunicationProcess.setMessage("length of command is invalid")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
									break
									case "98":
									gantnerCommunicationProcess.setMessage("checksum is invalid")
									if (attempt < gantnerCommunicationProcess.maxAttempts) {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
									}
									else {
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
									}
									break
									case "99":
									// "99" is not retried: INFO keeps error false and ends the
									// loop at once.
									gantnerCommunicationProcess.setMessage("command not supported")
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.INFO)
									break
									default:
									// A code listed in expectedInputCommands, such as "09" or "11"
									// for writePrecenseAbsenceState, becomes WARNING, which keeps
									// error false. Without a list, any unknown code is retried and
									// then ends as ERROR.
									if (gantnerCommunicationProcess.expectedInputCommands?.any { it == answerCode}) {
										gantnerCommunicationProcess.setMessage("answerCode is invalid")
										gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.WARNING)
									} else {
										gantnerCommunicationProcess.setMessage("answerCode is invalid")
										if (attempt < gantnerCommunicationProcess.maxAttempts) {
											gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
										}
										else {
											gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
										}
									}
								}
							}
							
							// time-Check
							if (gantnerCommunicationProcess.communicationInformationType == CommunicationInformationType.OK) {
								// A valid reply that took more than 1000 ms between the process
								// timestamps becomes INFO, which still does not count as an error.
								if ((gantnerCommunicationProcess.timestampEnd - gantnerCommunicationProcess.timestampStart) > normalSpanOfTime) {
									gantnerCommunicationProcess.setMessage("answer-time too long")
									gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.INFO)
								}
							}
							
							// WRITE LOG
							ExternService.log(device: gantnerCommunicationProcess.terminal.device, terminal: gantnerCommunicationProcess.terminal, output: gantnerCommunicationProcess.terminal.device.output, input: gantnerCommunicationProcess.terminal.device.input, communicationInformationType: gantnerCommunicationProcess.communicationInformationType, deviceType: gantnerCommunicationProcess.deviceActionType, terminalType: gantnerCommunicationProcess.terminalActionType, message: gantnerCommunicationProcess.message, timestampStart: gantnerCommunicationProcess.timestampStart, timestampEnd: gantnerCommunicationProcess.timestampEnd)
						}
						else {
							// The read reported success but the device holds no buffer at all;
							// unlike the empty-buffer case above, no reconnect is requested.
							gantnerCommunicationProcess.setMessage("input is empty (attempt ${attempt})")
							if (attempt < gantnerCommunicationProcess.maxAttempts) {
								gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
							}
							else {
								gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
							}
							// WRITE LOG
							ExternService.log(device: gantnerCommunicationProcess.terminal.device, terminal: gantnerCommunicationProcess.terminal, output: gantnerCommunicationProcess.terminal.device.output, input: gantnerCommunicationProcess.terminal.device.input, communicationInformationType: gantnerCommunicationProcess.communicationInformationType, deviceType: gantnerCommunicationProcess.deviceActionType, terminalType: gantnerCommunicationProcess.terminalActionType, message: gantnerCommunicationProcess.message, timestampStart: gantnerCommunicationProcess.timestampStart, timestampEnd: gantnerCommunicationProcess.timestampEnd)
						}
					}
					else {
						// A failed read is retried like a bad reply, and the log records whatever
						// the device buffers hold at that moment.
						gantnerCommunicationProcess.setMessage("error at deviceService.read(terminal, ${waitTime})")
						if (attempt < gantnerCommunicationProcess.maxAttempts) {
							gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
						}
						else {
							gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
						}
						// WRITE LOG
						ExternService.log(device: gantnerCommunicationProcess.terminal.device, terminal: gantnerCommunicationProcess.terminal, output: gantnerCommunicationProcess.terminal.device.output, input: gantnerCommunicationProcess.terminal.device.input, communicationInformationType: gantnerCommunicationProcess.communicationInformationType, deviceType: gantnerCommunicationProcess.deviceActionType, terminalType: gantnerCommunicationProcess.terminalActionType, message: gantnerCommunicationProcess.message, timestampStart: gantnerCommunicationProcess.timestampStart, timestampEnd: gantnerCommunicationProcess.timestampEnd)
					}
				}
				else {
					// A failed write skips the read entirely and is retried in the same way.
					gantnerCommunicationProcess.setMessage("error at write(communicationProcess.terminal, gantnerCommand.output)")
					if (attempt < gantnerCommunicationProcess.maxAttempts) {
						gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
					}
					else {
						gantnerCommunicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
					}
					// WRITE LOG
					ExternService.log(device: gantnerCommunicationProcess.terminal.device, terminal: gantnerCommunicationProcess.terminal, output: gantnerCommunicationProcess.terminal.device.output, input: gantnerCommunicationProcess.terminal.device.input, communicationInformationType: gantnerCommunicationProcess.communicationInformationType, deviceType: gantnerCommunicationProcess.deviceActionType, terminalType: gantnerCommunicationProcess.terminalActionType, message: gantnerCommunicationProcess.message, timestampStart: gantnerCommunicationProcess.timestampStart, timestampEnd: gantnerCommunicationProcess.timestampEnd)
				}
			} catch(Exception exception) {
				// An exception is logged and fails the attempt like a failed write or read.
				ExternService.log(information: exception.stackTrace)
				gantnerCommunicationProcess.setCommunicationInformationType(attempt < gantnerCommunicationProcess.maxAttempts ? CommunicationInformationType.REPEAT : CommunicationInformationType.ERROR)
			}
			// OK, INFO and WARNING count as success; every other type, including REPEAT,
			// FATALERROR and ERROR, sets error to true.
			if (gantnerCommunicationProcess.communicationInformationType == CommunicationInformationType.OK || gantnerCommunicationProcess.communicationInformationType == CommunicationInformationType.INFO || gantnerCommunicationProcess.communicationInformationType == CommunicationInformationType.WARNING) {
				gantnerCommunicationProcess.setError(false)
			}
			else {
				gantnerCommunicationProcess.setError(true)
			}
			// Any type other than REPEAT ends the loop. Once maxAttempts rounds are used, the last
			// process is returned as it stands.
			if (gantnerCommunicationProcess.communicationInformationType != CommunicationInformationType.REPEAT) {
				return gantnerCommunicationProcess
			}
		}
		return gantnerCommunicationProcess
	}
	/**
	 * Sums the character codes of the text, keeps the sum modulo 256, and writes it as two
	 * upper-case hex digits. Example: "04001" gives 48+52+48+48+49 = 245, so "F5"; a sum of 10
	 * would give "0A".
	 */
	String getChecksum(String basedata) {
		int len = basedata.size()
		int checksum = 0
		
		for (int i = 0; i < len; i++) {
			checksum += (basedata.charAt(i))
		}
		checksum = checksum % 256
		Integer.toHexString(checksum).toUpperCase().padLeft(2, "0")
	}
	String getTerminalAddressString(GantnerCommunicationProcess gantnerCommunicationProcess) {
		// The configured numeric address as at least three digits: 7 becomes "007", and a number
		// above 999 keeps all its digits.
		return String.valueOf(gantnerCommunicationProcess.terminal.address.intValue()).padLeft(3, "0")
	}
	/**
	 * Parses yyMMddHHmm or yyMMddHHmmss into a Date in the default time zone. The year is 2000
	 * plus the two digits, and the month is shifted to Calendar's zero-based count. Seconds are 0
	 * for the 10-character form, and milliseconds are always 0. Null or fewer than 10 characters
	 * gives null, as does any exception while parsing, which is logged.
	 */
	Date getDateTimeFromString(String sDateTime) {
		/* YYMMDDHHMMSS or YYMMDDHHMM */
		if ((sDateTime?.size() ?: 0) < 10) {
			return null
		}
		Calendar calendar = Calendar.getInstance()
		try {
			if (sDateTime.size() == 10) {
				calendar.set((2000 + ToolsService.newInteger(sDateTime[0..1])), (ToolsService.newInteger(sDateTime[2..3]) - 1), ToolsService.newInteger(sDateTime[4..5]), ToolsService.newInteger(sDateTime[6..7]), ToolsService.newInteger(sDateTime[8..9]))
				calendar.set(Calendar.SECOND, 0)
			}
			if (sDateTime.size() == 12) {
				calendar.set((2000 + ToolsService.newInteger(sDateTime[0..1])), (ToolsService.newInteger(sDateTime[2..3]) - 1), ToolsService.newInteger(sDateTime[4..5]), ToolsService.newInteger(sDateTime[6..7]), ToolsService.newInteger(sDateTime[8..9]), ToolsService.newInteger(sDateTime[10..11]))
			}
			calendar.set(Calendar.MILLISECOND, 0)
		}
		catch (Exception exception) {
			ExternService.log(information: exception.stackTrace)
			return null
		}
		return calendar.time
	}
	
	
	/* inherited methods */
	@Override
	TerminalCommunicationProcess polling(Terminal terminal) {
		// Returns null: this terminal type has no polling step, and events come in through
		// readEvents.
		return null
	}
	
	@Override
	boolean updateFirmware(Terminal terminal, String firmwareVersion) {
		// Firmware updates are not offered, and false reports that nothing was done.
		return false
	}
	
	@Override
	TerminalCommunicationProcess reset(Terminal terminal) {
		// Sends "FC" without data through the normal validated exchange in communicate, with its
		// retries.
		GantnerCommunicationProcess gantnerCommunicationProcess = new GantnerCommunicationProcess()
		gantnerCommunicationProcess.setTerminal(terminal)

		byte [] outputCommand = "FC".getBytes()
		gantnerCommunicationProcess.setOutputCommand(outputCommand)

		byte [] outputData = "".getBytes()
		gantnerCommunicationProcess.setOutputData(outputData)

		return communicate(gantnerCommunicationProcess)
	}

	@Override
	TerminalCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct) {
		// Returns null without contacting the terminal.
		return null
	}
	
	@Override
	TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal) {
		// Returns null; text commands are sent through sendCommand.
		return null
	}
}
