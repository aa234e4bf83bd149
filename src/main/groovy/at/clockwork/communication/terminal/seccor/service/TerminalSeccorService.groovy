/*
 * Turns a terminal's configuration and person data into Seccor hex messages. Each message is
 * either exchanged with the device at once or queued as a TerminalCommunication with priority 99,
 * depending on the direct flag. prepareInitializing fixes the order: date and time (direct only),
 * a plans address header, summer/winter dates, per-schedule plan messages, a persons address
 * header, then one identification message per person. Every immediate send goes through
 * communicate, which frames the bytes as "08" plus command plus data plus a getChecksum value,
 * retries while the result is REPEAT, and leaves answer validation to checkInput. readEvents asks
 * the terminal for stored bookings and walks the reply in 40-hex-character records.
 */
package at.clockwork.communication.terminal.seccor.service

import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.process.SeccorCommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.seccor.TerminalSeccor
import at.clockwork.communication.terminal.seccor.TerminalSeccorProtocolGeneralOpen
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.terminal.service.TerminalService
import at.clockwork.transfer.gwtTransfer.client.enumeration.SeccorPersonAccessScheduleEnum
import at.clockwork.utility.ToolsService

/**
 * Methods work only on the Terminal passed in and keep no fields of their own; state shared
 * between calls is the inherited stopExecuting flag and terminal.device.input, which communicate
 * fills and readEvents and checkInput then read.
 */
class TerminalSeccorService extends TerminalService implements ITerminalService {
  // initializing
  @Override
  boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct) {
    // process list
    TerminalData terminalData = null

    // Stops at the first TerminalData whose preparation returns false, so later entries are not
    // processed; an empty list yields true.
    for(int terminalDataListCounter = 0; terminalDataListCounter < terminalDataList.size(); terminalDataListCounter++) {
      terminalData = terminalDataList[terminalDataListCounter]

      // Groovy selects the single-TerminalData overload by argument type, so this is not a
      // recursive call on the list.
      if(!prepareInitializing(terminalData, direct)) {
        return false
      }
    }

    return true
  }

  // updating
  @Override
  boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct) {
    // process list
    TerminalData terminalData = null

    // Same early exit as the initializing loop; because the single-item prepareUpdating returns
    // false for a terminal without persons, one such entry ends the whole run.
    for(int terminalDataListCounter = 0; terminalDataListCounter < terminalDataList.size(); terminalDataListCounter++) {
      terminalData = terminalDataList[terminalDataListCounter]

      if(!prepareUpdating(terminalData, direct)) {
        return false
      }
    }

    return true
  }

  // initializing
  @Override
  boolean prepareInitializing(TerminalData terminalData, boolean direct) {
    // terminal.device is read null-safely in this log line, but the steps below dereference
    // terminalData.terminal without a check, so a terminal must be present.
    ExternService.log(["information": "TerminalSeccorService.prepareInitializing(): terminalData.terminal=${terminalData.terminal},  terminalData.terminal.device=${terminalData.terminal?.device}, direct=${direct}"])

    // SEND DATE-TIME
    // -------------------------------------

    // Only the direct path sends the clock; in queued mode no date-time message is created at all.
    if(direct == true) {
      ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: setDateTime"])
      setDateTime(terminalData.terminal, new Date(), direct)
    }

    // SET NEW ADDRESS for SEND PLANS
    // -------------------------------------
    ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: sendPlans"])
    // A missing counter or code falls back to 0 and an empty string; setAddress rejects both with
    // an error process and neither sends nor queues anything, so the plans header is dropped while
    // the remaining steps still run.
    sendPlans(terminalData.terminal, (int) (terminalData.terminalConfigurationData?.data?.get("masterIdentificationCounter")?:0), (terminalData.terminalConfigurationData?.data?.get("masterIdentificationCode")?:'').toString(), direct)

    // SET SUMMER/WINTER-TIME
    // -------------------------------------
    ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: setSummerWinterTime"])
    // Each absent date arrives here as null and is encoded as FFFFFF by setSummerWinterTime.
    setSummerWinterTime(terminalData.terminal, (Date) terminalData.terminalConfigurationData?.data?.get("summerTimeChange1"), (Date) terminalData.terminalConfigurationData?.data?.get("summerTimeChange2"), (Date) terminalData.terminalConfigurationData?.data?.get("winterTimeChange1"), (Date) terminalData.terminalConfigurationData?.data?.get("winterTimeChange2"), direct)

    // PROCESS terminalPersonAccessSchedule
    // -------------------------------------
    ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: process seccorPersonAccessScheduleList"])
    // Unlike the lines above, this access has no null-safe operators, so terminalConfigurationData
    // and its data map must be present; the plan messages go out after the plans header and before
    // the persons header.
    terminalData.terminalConfigurationData.data.get("personAccessScheduleList").each { Map personAccessSchedule ->
      processPersonAccessScheduleData(terminalData, personAccessSchedule, direct)
    }

    // SET NEW ADDRESS for SEND PERSONS
    // -------------------------------------
    ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: sendPersons"])
    // Same counter and code as the plans header, but with instruction 0 instead of 1 in the first
    // byte built by setAddress.
    sendPersons(terminalData.terminal, (int) (terminalData.terminalConfigurationData?.data?.get("masterIdentificationCounter")?:0), (terminalData.terminalConfigurationData?.data?.get("masterIdentificationCode")?:'').toString(), direct)

    // PROCESS terminalPersonData
    // -------------------------------------
    ExternService.log(["information": "terminal.number ${terminalData.terminal.number}: process seccorPersonList"])
    // Persons without an identification entry are skipped inside processPersonData and produce no
    // message.
    terminalData.terminalPersonDataList.each { terminalPersonData ->
      processPersonData(terminalData, terminalPersonData, direct)
    }

    // The results of the individual sends are not consulted; the method reports true once all
    // steps have run.
    return true
  }

  // updating
  @Override
  boolean prepareUpdating(TerminalData terminalData, boolean direct) {
    // Updating reruns the whole initialization, including clock, plans and summer/winter messages;
    // with an empty person list nothing is sent and false is returned.
    if(terminalData.terminalPersonDataList.size() > 0) {
      return prepareInitializing(terminalData, direct)
    }

    return false
  }

  // processPersonAccessScheduleData
  void processPersonAccessScheduleData(TerminalData terminalData, Map personAccessSchedule, boolean direct) {
    List startEndTimeList = []

    // Only INDIVIDUAL schedules produce messages; NO_ACCESS and GENERAL_ACCESS reach an empty
    // case, and a null or any other value matches no case, so nothing is sent for them.
    switch ((SeccorPersonAccessScheduleEnum) personAccessSchedule.get("seccorPersonAccessScheduleEnum")) {
      // add new person-access-schedule
      case SeccorPersonAccessScheduleEnum.INDIVIDUAL:
        // person-access-schedule 1 is not sent to GENERAL_OPEN terminals
        // -------------------------------------
        if(ToolsService.newInteger((String) personAccessSchedule.get("name")) == 1 && terminalData.terminal instanceof TerminalSeccorProtocolGeneralOpen) {
          // Schedule "1" is skipped only on TerminalSeccorProtocolGeneralOpen terminals; the
          // return leaves the whole method, so neither block of that schedule is sent.
          return
        }

        // create empty start/end times (two blocks of seven entries)
        // -------------------------------------
        startEndTimeList =
          [
            [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ], [
              "startTime": 0,
              "endTime": 0
            ]
          ]

        // Slots per weekday: Sunday 0 and 7, Monday 1 and 2, Tuesday 3 and 4, Wednesday 5 and 6,
        // Thursday 8 and 9, Friday 10 and 11, Saturday 12 and 13. The first block holds Sunday's
        // first interval plus Monday to Wednesday, the second block Sunday's second plus Thursday
        // to Saturday. The first day schedule whose id matches is used; no match leaves both of
        // that day's slots at 0/0.
        Map personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("sundaySeccorPersonDayAccessScheduleId") } as Map
        // Only the first two intervals of a day's scheduleList are used; a third or later one is
        // ignored. When a day schedule is found, its scheduleList must not be null, since size()
        // is called on it.
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[0].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[0].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[7].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[7].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        // Monday fills slots 1 and 2 side by side, unlike Sunday, whose second interval goes to
        // slot 7 in the second block.
        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("mondaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[1].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[1].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[2].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[2].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("tuesdaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[3].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[3].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[4].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[4].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("wednesdaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[5].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[5].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[6].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[6].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        // Thursday opens the second block's own days at slot 8, right after Sunday's second
        // interval in slot 7.
        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("thursdaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[8].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[8].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[9].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[9].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("fridaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[10].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[10].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[11].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[11].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        personDayAccessSchedule = terminalData.terminalConfigurationData.data.get("personDayAccessScheduleList").find { Map itSeccorPersonDayAccessSchedule -> itSeccorPersonDayAccessSchedule.get("id") == personAccessSchedule.get("saturdaySeccorPersonDayAccessScheduleId") } as Map
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 1) {
          startEndTimeList[12].startTime = personDayAccessSchedule.get("scheduleList")[0].get("startTime")
          startEndTimeList[12].endTime = personDayAccessSchedule.get("scheduleList")[0].get("endTime")
        }
        if (personDayAccessSchedule && personDayAccessSchedule.get("scheduleList").size() >= 2) {
          startEndTimeList[13].startTime = personDayAccessSchedule.get("scheduleList")[1].get("startTime")
          startEndTimeList[13].endTime = personDayAccessSchedule.get("scheduleList")[1].get("endTime")
        }

        // add person_access_schedule to terminal
        // -------------------------------------
        addPersonAccessSchedule(terminalData.terminal, (String) personAccessSchedule.get("name"), startEndTimeList[0..6], direct)

        // Both halves go out under the same schedule name, so one INDIVIDUAL schedule yields two
        // plan messages. The subranges hold the same map objects as startEndTimeList, so the 23:59
        // replacement that addPersonAccessSchedule applies to equal start and end times changes
        // these entries as well.
        addPersonAccessSchedule(terminalData.terminal, (String) personAccessSchedule.get("name"), startEndTimeList[7..13], direct)
        break
      // A list used as a Groovy switch case matches when the list contains the value, so both enum
      // values land here and send nothing.
      case [SeccorPersonAccessScheduleEnum.NO_ACCESS, SeccorPersonAccessScheduleEnum.GENERAL_ACCESS]:
        break
    }
  }

  // processPersonData
  void processPersonData(TerminalData terminalData, TerminalPersonData terminalPersonData, boolean direct) {
    // Persons without an identification produce no message at all.
    if (!terminalPersonData?.data?.get("identification")) {
      return
    }

    // adapt personData for seccor
    // -------------------------------------
    int function = 0
    // sperrtag stays 0 throughout this method, so the shifted part of authorisation adds nothing
    // and authorisation equals the plan number.
    int sperrtag = 0
    int authorisation = 0
    Identification identification = (Identification) terminalPersonData?.data?.get("identification") ?: new Identification()
    // Example: code "1A2B" becomes 26 zeros followed by "1A2B"; a code already 30 characters or
    // longer is left as it is. The padding makes the [4..29] slice taken in addIdentification
    // available for short codes.
    identification.code = (identification?.code?:'').padLeft(30, "0")
    // The starting function is the byte written as characters 2 and 3 of the padded code; for a
    // code beginning "00A5" that is 0xA5, 165. The branches below either adjust or replace this
    // value.
    function = ToolsService.hexToDecimal(identification?.code[2..3]?:'')

    // The person's seccorPersonAccessScheduleId is matched against entries of
    // personAccessScheduleList; the matched entry's name becomes the plan number in
    // authorisation, and no match makes it 0.
    Map personAccessSchedule = terminalData.terminalConfigurationData.data.get("personAccessScheduleList").find { Map itPersonAccessSchedule -> itPersonAccessSchedule.get("id") == terminalPersonData.data.get("seccorPersonAccessScheduleId") } as Map
    // Two separate lookups in the same list: this one by additionalPersonAuthorisationTypeId,
    // tested for 'g' and 'P', the next by the evaluation-unit id, tested for 'U', 'S', 'A', 'I'
    // and 'E'.
    Map additionalPersonAuthorisationType = terminalData.terminalConfigurationData.data.get("seccorAdditionalPersonAuthorisationTypeList").find { Map itAdditionalPersonAuthorisationType -> itAdditionalPersonAuthorisationType.get("id") == terminalPersonData.data.get("additionalPersonAuthorisationTypeId") } as Map
    Map additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal = terminalData.terminalConfigurationData.data.get("seccorAdditionalPersonAuthorisationTypeList").find { Map itAdditionalPersonAuthorisationType -> itAdditionalPersonAuthorisationType.get("id") == terminalPersonData.data.get("additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal") } as Map

    // set function
    // -------------------------------------
    boolean noAccess = terminalPersonData?.data?.get("seccorPersonAccessScheduleEnum") == SeccorPersonAccessScheduleEnum.NO_ACCESS
    // An INDIVIDUAL person without an assigned schedule id is treated the same as NO_ACCESS.
    boolean individualWithoutId = terminalPersonData?.data?.get("seccorPersonAccessScheduleEnum") == SeccorPersonAccessScheduleEnum.INDIVIDUAL && !terminalPersonData?.data?.get("seccorPersonAccessScheduleId")

    // Branches are tried in order and only the first match applies, so the access-state test wins
    // over any authorisation type. Clearing bit 5 before adding 0x20 makes the addition act like
    // an OR: 0x85 gives 0x85 + 0x20 = 0xA5, while 0xA5 stays 0xA5.
    if(noAccess || individualWithoutId) {
      function = (function & 0xdf) + 0x20 // set bit 5
    }
    else if(additionalPersonAuthorisationType?.get("name") == 'g') {
      function = (function & 0xdf) + 0x20 // set bit 5
    }
    else if(additionalPersonAuthorisationType?.get("name") == 'P') {
      // Replaces the code-derived value entirely, so characters 2 and 3 of the code no longer
      // matter.
      function = 0xc0 // set the two highest bits
    }
    else if(additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal?.get("name") == 'U') {
      // Example: 0xE5 leaves 0x40, and 0xA5 leaves 0.
      function = function & 0x40 // keep only bit 6
    }
    else if(additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal?.get("name") == 'S') {
      // Example: 0xE5 gives 0x40 + 0x10 = 0x50, and 0x25 gives 0x10.
      function = (function & 0x40) + 0x10 // keep bit 6, set bit 4
    }
    else if(additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal?.get("name") == 'A') {
      // 'A', 'I' and 'E' set fixed values; when no branch matches, the function stays the
      // code-derived byte.
      function = 0x0c
    }
    else if(additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal?.get("name") == 'I') {
      function = 0x15
    }
    else if(additionalPersonAuthorisationTypeIdInEvaluationUnitTerminal?.get("name") == 'E') {
      function = 0x42
    }

    // SET authorisation
    // -------------------------------------
    if(terminalPersonData?.data?.get("seccorPersonAccessScheduleEnum") == SeccorPersonAccessScheduleEnum.GENERAL_ACCESS) {
      // GENERAL_ACCESS carries no plan number, so with sperrtag at 0 the byte is 0.
      authorisation = (sperrtag << 5)
    }
    else {
      // Example: a schedule named "12" gives 12, which addIdentification sends as "0C"; a missing
      // schedule or name falls back to "0", hence 0.
      authorisation = (sperrtag << 5) + ToolsService.newInteger((String) personAccessSchedule?.get("name") ?: "0")
    }

    // ADD IDENTIFICATION to terminal
    // -------------------------------------
    addIdentification(terminalData.terminal, identification, function, authorisation, direct)
  }

  // isAddressable
  @Override
  boolean isAddressable() {
    // Fixed result; isSetableDateTime below likewise returns false without looking at any
    // terminal.
    return false
  }

  // isSetableDateTime
  @Override
  boolean isSetableDateTime() {
    return false
  }

  // ADDRESS
  // -------------------------------------
  @Override
  boolean address(Terminal terminal) {
    if(true) return true

    int masterIdentificationCounter = 0
    String masterIdentificationCode = null

    SeccorCommunicationProcess seccorCommunicationProcess  = setNewAddress(terminal, masterIdentificationCounter, masterIdentificationCode, false)

    if(seccorCommunicationProcess) {
      return !seccorCommunicationProcess.error
    }

    return false
  }

  // startListen
  @Override
  boolean startListen(Terminal terminal) {
    // startListen, stopListen and listen each return false without touching the terminal.
    return false
  }

  // stopListen
  @Override
  boolean stopListen(Terminal terminal) {
    return false
  }

  // listen
  @Override
  boolean listen(Terminal terminal) {
    return false
  }

  // REQUEST STATES
  @Override
  SeccorCommunicationProcess requestStates(Terminal terminal) {
    // stopExecuting is inherited from TerminalService; while it is set, an empty process is
    // returned and nothing is sent.
    if (stopExecuting) {
      return new SeccorCommunicationProcess()
    }

    // check
    if(!((TerminalSeccor) terminal).requestState) {
      // The cast requires a TerminalSeccor. A terminal with requestState off also gets an empty
      // process, and any other terminal gets null without any exchange.
      return new SeccorCommunicationProcess()
    }

    return null
  }

  // READ EVENTS
  @Override
  boolean readEvents(Terminal terminal) {
    // While stopExecuting is set, the method reports success without contacting the terminal.
    if (stopExecuting) {
      return true
    }

    // The data part is 32 '5' characters. If terminalCommands has no SECCOR_READ_EVENTS entry, the
    // command is null and communicate frames only the "08" prefix, the data and the checksum.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find {it.cwId == TerminalCommand.SECCOR_READ_EVENTS},
      outputData: ("5" * 32).bytes
    )
    // communicate works on this same process object and on the device's input in place; for this
    // command it keeps reading until the input stops growing, so the collected event bytes sit in
    // terminal.device.input afterwards.
    communicate(communicationProcess)

    // No reply leaves nothing to parse; the method still reports true.
    if (!communicationProcess.terminal.device.input) {
      return true
    }

    // Each received byte becomes two hex characters, so one 20-byte packet is one 40-character
    // booking.
    String hexString = ToolsService.getHexStringFromByteArray(communicationProcess.terminal.device.input)

    // The second value is the number of bookings, and it is fractional when the input is not a
    // whole number of packets.
    ExternService.log(["information": "hexString.size()=${hexString.size()} / ${hexString.size() / 40}"])

    String booking
    String identificationCode
    String masterIdentificationCode

    int uebertragen
    int anweisung
    int byte1Adresse
    int byte2Adresse
    int seccAdresse

    String seccAdresseHex
    String s1

    // bookings of 40 hex characters; each one starting with "081408" is evaluated
    while(true) {
      // check
      if(hexString.size() < 40) {
        // A trailing part shorter than 40 characters is discarded; every input ends here with
        // true.
        return true
      }

      // cut booking
      booking = hexString[0 .. 39]
      // The record is removed before it is tested, so a non-matching booking is simply passed over
      // on the next turn of the loop.
      if(hexString.size() > 40) {
        hexString = hexString[40 ..< hexString.size()]
      }
      else {
        hexString = ''
      }

      ExternService.log(["information": "booking=${booking}"])
      // Each booking with this prefix is decoded and handed to the listeners.
      if(booking.startsWith("081408")) {
        // get identificationCode
        identificationCode = booking[14..35]
        // The code just cut is characters 14 to 35, 22 hex characters; it shares characters 14 and
        // 15 with the master code taken next.
        ExternService.log(["information": "identificationCode=${identificationCode}"])

        // get masterIdentificationCode
        masterIdentificationCode = booking[6..15]
        // Ten characters from position 6: its pairs 0-1 and 2-3 feed the bit fields below, and
        // characters 4 to 9 become s1.
        ExternService.log(["information": "masterIdentificationCode=${masterIdentificationCode}"])

        // get uebertragen
        uebertragen = ToolsService.getIntegerFromHexString(masterIdentificationCode[2..3])
        ExternService.log(["information": "uebertragen-1=${uebertragen}"])
        // Keeps only the top bit of the second byte, so the value is either 0 or 128.
        uebertragen = (uebertragen & 0x80)
        ExternService.log(["information": "uebertragen-2=${uebertragen}"])

        // get anweisung
        anweisung = ToolsService.getIntegerFromHexString(masterIdentificationCode[0..1])
        ExternService.log(["information": "anweisung-1=${anweisung}"])
        // The top three bits of the first byte, shifted down by five, give 0 to 7; for "A3", 163
        // masks to 160 and shifts to 5.
        anweisung = (anweisung & 0xe0)
        ExternService.log(["information": "anweisung-2=${anweisung}"])
        anweisung = (anweisung >> 5)
        ExternService.log(["information": "anweisung-3=${anweisung}"])

        // get byte1_Adresse
        byte1Adresse = ToolsService.getIntegerFromHexString(masterIdentificationCode[0..1])
        ExternService.log(["information": "byte1_Adresse-1=${byte1Adresse}"])
        // Low nibble of the same first byte; "A3" gives 3.
        byte1Adresse = byte1Adresse & 0xf
        ExternService.log(["information": "byte1_Adresse-2=${byte1Adresse}"])

        // get byte2_Adresse
        byte2Adresse = ToolsService.getIntegerFromHexString(masterIdentificationCode[2..3])
        ExternService.log(["information": "byte2_Adresse-1=${byte2Adresse}"])
        // Low nibble of the second byte; "85" gives 5.
        byte2Adresse = byte2Adresse & 0xf
        ExternService.log(["information": "byte2_Adresse-2=${byte2Adresse}"])

        // get seccAdresse
        seccAdresse = (byte2Adresse << 5) + byte1Adresse // decimal-value
        ExternService.log(["information": "seccAdresse-1=${seccAdresse}"])
        // Values above 31 are turned back as (value - 1) >> 1, the reverse of the
        // double-and-add-one step in setAddress: 163 becomes 162 >> 1 = 81, hex 51. Values up to
        // 31 are kept as they are.
        if(seccAdresse > 31) {
          seccAdresse -= 1
          seccAdresse = (seccAdresse >> 1)
        }
        ExternService.log(["information": "seccAdresse-2=${seccAdresse}"])
        seccAdresseHex = ToolsService.getHexStringFromInteger(seccAdresse, 2)
        ExternService.log(["information": "seccAdresseHex-1=${seccAdresseHex}"])

        // get s1
        s1 = masterIdentificationCode[4..9]
        ExternService.log(["information": "${booking} s1=${s1}"])
        ExternService.saveEventBaseData(terminal, ToolsService.getByteArrayFromHexString(booking), "SECCOR")
      }
    }

    return true
  }

  // REMOVE CONTENT OF DEVICE
  // -------------------------------------
  @Override
  SeccorCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.removeContentOfDevice()"])

    // The payload is the same 32 '5' characters that readEvents uses.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
            terminal: terminal,
            terminalCommand: terminal.terminalCommands.find { it.cwId == TerminalCommand.SECCOR_REMOVE_CONTENT_OF_DEVICE },
            outputData: ("5" * 32).bytes
    )
    // With direct, the exchange happens now and its result is returned; otherwise a
    // TerminalCommunication with priority 99 is queued, and the returned process has not been
    // sent.
    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      // The queued output holds only the data part, since the command travels as the
      // terminalCommand reference. new String(bytes) uses the platform charset, which leaves these
      // ASCII characters unchanged.
      TerminalCommunication terminalCommunication = new TerminalCommunication(
              terminalId: terminal.id,
              terminalCommand: communicationProcess.terminalCommand,
              priority: 99,
              terminalActionDetail: "",
              output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  // SET PRECENCE ABSENCE STATE
  @Override
  boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present) {
    // The presence, authority and balance setters all return true without building or sending any
    // message.
    return true
  }

  // SET AUTHORITY
  // -------------------------------------
  @Override
  boolean setAuthority(Terminal terminal, String code, boolean authorized, String name) {
    return true
  }

  // SET BALANCE
  // -------------------------------------
  @Override
  boolean setBalances(Terminal terminal, String code, String information) {
    return true
  }

  // GET IDENTIFICATION
  @Override
  Identification getIdentification(Terminal terminal, String rawDataCode) {
    // getIdentification and getIdentificationRawData both return null whatever they receive.
    return null
  }

  // GET IDENTIFICATION RAW DATA
  @Override
  String getIdentificationRawData(Terminal terminal, Identification identification) {
    return null
  }

  // SEND TERMINAL COMMAND
  // -------------------------------------
  @Override
  SeccorCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output) {
    ExternService.log(["information": "TerminalSeccorService.sendCommand(), output=${output}"])

    // The command text is prefixed here, so outputCommand already holds the full text and
    // communicate does not substitute terminalCommand.command. Without a terminalCommand, output
    // is sent as given and must not be null, since getBytes is called on it.
    if(terminalCommand) {
      output = terminalCommand.command + output
    }

    // outputData is empty, so the checksum covers only the command text. output must consist of
    // hex digits, because communicate converts the frame to bytes from hex.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminalCommand,
      outputCommand: output.getBytes("ISO-8859-1"),
      outputData: [] as byte[]
    )
    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }

  // SEND DIRECT TERMINAL COMMAND
  // -------------------------------------
  @Override
  TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal) {
    // sendDirectTerminalCommand and getDateTime below return null without contacting the terminal.
    return null
  }

  // GET DATE TIME
  @Override
  SeccorCommunicationProcess getDateTime(Terminal terminal) {
    return null
  }

  // SET DATE TIME
  // -------------------------------------
  @Override
  SeccorCommunicationProcess setDateTime(Terminal terminal, Date date) {
    // The interface variant always queues; an immediate send needs the three-argument overload
    // below.
    return setDateTime(terminal, date, false)
  }

  SeccorCommunicationProcess setDateTime(Terminal terminal, Date date, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.setDateTime()"])

    Calendar calendar = Calendar.instance
    calendar.time = date
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; subtracting one and turning 0 into 7 gives
    // Monday = 1 through Sunday = 7.
    int weekdataDevice = calendar.get(Calendar.DAY_OF_WEEK) - 1
    if (weekdataDevice <= 0) {
      weekdataDevice = 7
    }

    // "101112131415"
    // 10 = minute
    // 11 = hour
    // 12 = day
    // 13 = month
    // 14 = weekday
    // 15 = year
    String dateTimeString = sprintf('%02d%02d%02d%02d%02d%02d', calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1), weekdataDevice, (calendar.get(Calendar.YEAR) % 100))

    // Example: 14:07 on the 5th of month 3, a Tuesday, gives "0714050302" followed by the year
    // modulo 100 as two digits, 12 characters in all; the 20 '5' characters then make the data 32
    // characters long.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find { it.cwId == TerminalCommand.SECCOR_SET_DATE },
      outputData: (dateTimeString + ("5" * 20)).bytes
    )

    // Same direct-or-queue split as the other senders; the queued record carries only the data
    // part.
    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: communicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  SeccorCommunicationProcess setNewAddress(Terminal terminal, int masterIdentificationCounter, String masterIdentificationCode, boolean direct) {
    // setNewAddress and sendPersons build identical payloads, with instruction 0 and authorisation
    // "00", and differ only in the terminal command they look up.
    return setAddress(terminal, TerminalCommand.SECCOR_SET_NEW_ADDRESS, masterIdentificationCounter, masterIdentificationCode, 0, "00", direct)
  }

  SeccorCommunicationProcess sendPlans(Terminal terminal, int masterIdentificationCounter, String masterIdentificationCode, boolean direct) {
    // Instruction 1 ends up in the top three bits of the first address byte built by setAddress.
    return setAddress(terminal, TerminalCommand.SECCOR_SEND_PLANS, masterIdentificationCounter, masterIdentificationCode, 1, "00", direct)
  }

  SeccorCommunicationProcess sendPersons(Terminal terminal, int masterIdentificationCounter, String masterIdentificationCode, boolean direct) {
    return setAddress(terminal, TerminalCommand.SECCOR_SEND_PERSONS, masterIdentificationCounter, masterIdentificationCode, 0, "00", direct)
  }

  SeccorCommunicationProcess sendReadEvents(Terminal terminal, int masterIdentificationCounter, String masterIdentificationCode, int amount, boolean direct) {
    // amount is divided by 4 and truncated: 40 gives 10, sent as "0A", and 42 also gives 10.
    // Instruction 2 goes into the top bits of the first address byte.
    String authorisation = ToolsService.getHexStringFromInteger((amount/4 as int), 2)

    return setAddress(terminal, TerminalCommand.SECCOR_REQUEST_READ_EVENTS, masterIdentificationCounter, masterIdentificationCode, 2, authorisation, direct)
  }

  // SET ADDRESS
  // -------------------------------------
  SeccorCommunicationProcess setAddress(Terminal terminal, int terminalCommandCwId, int masterIdentificationCounter, String masterIdentificationCode, int instruction, String authorisation, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.setAddress()"])

    // A zero counter, a missing code or a code shorter than 27 characters returns an error process
    // with no terminal or command; nothing is sent or queued in that case.
    if (masterIdentificationCounter == 0 || !masterIdentificationCode || masterIdentificationCode.size() < 27) {
      return new SeccorCommunicationProcess(error: true)
    }

    int addressByte1 = 0
    int addressByte2 = 0
    // counters up to 31 fit into addressByte1; larger counters are shifted left by one with bit 0 set,
    // the lower five bits go to addressByte1 and bits 5-9 to addressByte2

    // get addressBytes
    if (masterIdentificationCounter <= 31) {
      // Example: counter 7 with instruction 1 gives byte1 = 32 + 7 = 39, hex 27, and byte2 is just
      // the value of the code's first two characters.
      addressByte1 = masterIdentificationCounter
      addressByte2 = 0
    }
    else {
      // Example: counter 40 becomes 2*40 + 1 = 81, binary 1010001; the low five bits give
      // addressByte1 = 17, and bits 5 to 9, shifted down, give addressByte2 = 2.
      masterIdentificationCounter = ((masterIdentificationCounter << 1) + 1)

      addressByte1 = masterIdentificationCounter & 0x1f
      addressByte2 = (masterIdentificationCounter & 0x3e0) >> 5
    }
    // The instruction occupies bits 5 to 7; with counter 40 and instruction 1 that is 32 + 17 =
    // 49, hex 31.
    int byte1 = (instruction << 5) + addressByte1 // -> decimal
    // For a code beginning "05" and counter 40: 5 + 2 = 7, hex 07.
    int byte2 = ToolsService.hexToDecimal(masterIdentificationCode[0..0+1]) + addressByte2 // -> decimal

    // SEND
    // -------------------------------------
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find { it.cwId == terminalCommandCwId },
      // format: <byte1> <byte2> <masterIdCode[2..27]> <authorisation>
      outputData: (ToolsService.getHexStringFromInteger(byte1, 2) + ToolsService.getHexStringFromInteger(byte2, 2) + masterIdentificationCode[2 .. 2+13 * 2 - 1] + authorisation).bytes
    )
    // The data is 2 + 2 + 26 characters plus the authorisation, 32 for a two-character
    // authorisation. The code's first two characters are folded into byte2 and are not repeated
    // after it.
    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: communicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  // SET SUMMER/WINTER-TIME
  SeccorCommunicationProcess setSummerWinterTime(Terminal terminal, Date summerTimeChange1, Date summerTimeChange2, Date winterTimeChange1, Date winterTimeChange2, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.setSummerWinterTime()"])

    // each given date: day, month and year as BCD bytes, "FFFFFF" if not set
    String summerTimeChange1String = "FFFFFF"
    String summerTimeChange2String = "FFFFFF"
    String winterTimeChange1String = "FFFFFF"
    String winterTimeChange2String = "FFFFFF"
    int tensDigit
    int unitPlace

    // Day example: 28 gives tens 2 and unit 8, and 2*16 + 8 = 40 is written as "28", so the BCD
    // hex text reads like the decimal digits. The int variables truncate the quotient of Groovy's
    // division.
    if (summerTimeChange1) {
      // day
      tensDigit = (summerTimeChange1.date / 10)
      unitPlace = (summerTimeChange1.date % 10)
      summerTimeChange1String = ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // month
      tensDigit = ((summerTimeChange1.month + 1) / 10)
      // Date.month is zero-based, hence the +1; month index 9 gives 10, encoded as 0x10.
      unitPlace = ((summerTimeChange1.month + 1) % 10)
      summerTimeChange1String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // year
      tensDigit = ((summerTimeChange1.year % 100) / 10)
      // Date.year counts from 1900, so modulo 100 keeps the last two digits of the year; 124 gives
      // tens 2 and unit 4, "24".
      unitPlace = (summerTimeChange1.year % 10)
      summerTimeChange1String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)
    }

    if (summerTimeChange2) {
      // day
      tensDigit = (summerTimeChange2.date / 10)
      unitPlace = (summerTimeChange2.date % 10)
      summerTimeChange2String = ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // month
      tensDigit = ((summerTimeChange2.month + 1) / 10)
      unitPlace = ((summerTimeChange2.month + 1) % 10)
      summerTimeChange2String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // year
      tensDigit = ((summerTimeChange2.year % 100) / 10)
      unitPlace = (summerTimeChange2.year % 10)
      summerTimeChange2String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)
    }

    // Winter dates use the same three-byte day, month and year encoding as the summer ones, and
    // stay FFFFFF when null.
    if (winterTimeChange1) {
      // day
      tensDigit = (winterTimeChange1.date / 10)
      unitPlace = (winterTimeChange1.date % 10)
      winterTimeChange1String = ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // month
      tensDigit = ((winterTimeChange1.month + 1) / 10)
      unitPlace = ((winterTimeChange1.month + 1) % 10)
      winterTimeChange1String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // year
      tensDigit = ((winterTimeChange1.year % 100) / 10)
      unitPlace = (winterTimeChange1.year % 10)
      winterTimeChange1String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)
    }

    if (winterTimeChange2) {
      // day
      tensDigit = (winterTimeChange2.date / 10)
      unitPlace = (winterTimeChange2.date % 10)
      winterTimeChange2String = ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // month
      tensDigit = ((winterTimeChange2.month + 1) / 10)
      unitPlace = ((winterTimeChange2.month + 1) % 10)
      winterTimeChange2String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)

      // year
      tensDigit = ((winterTimeChange2.year % 100) / 10)
      unitPlace = (winterTimeChange2.year % 10)
      winterTimeChange2String += ToolsService.getHexStringFromInteger(((tensDigit * 16) + unitPlace), 2)
    }

    // Four six-character date fields plus "FFFF" give 28 characters of data.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find { it.cwId == TerminalCommand.SECCOR_SET_SUMMER_WINTER_TIME },
      outputData: (summerTimeChange1String + summerTimeChange2String + winterTimeChange1String + winterTimeChange2String + ("F" * 4)).bytes
    )

    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: communicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  // ADD PERSONACCESSSCHEDULE
  SeccorCommunicationProcess addPersonAccessSchedule(Terminal terminal, String personAccessScheduleName, List startEndTimeList, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.addPersonAccessSchedule()"])

    // The name must convert to a number from 1 to 99; for 0 or anything above 99, nothing is sent
    // or queued and null is returned.
    int personAccessScheduleNumber = ToolsService.newInteger(personAccessScheduleName)
    if (personAccessScheduleNumber == 0 || personAccessScheduleNumber > 99) {
      return null
    }

    // Fewer than seven entries also returns null; only the first seven entries are ever used.
    if(startEndTimeList.size() < 7) {
      return null
    }

    // Equal times, such as slots left at 0/0 because a day had no interval, become 23:59 to 23:59.
    // The maps are changed in place, so the caller's list sees the new values.
    for (int startEndTimeListCounter = 0; startEndTimeListCounter < 7; startEndTimeListCounter++) {
      if (startEndTimeList[startEndTimeListCounter].startTime == startEndTimeList[startEndTimeListCounter].endTime) {
        startEndTimeList[startEndTimeListCounter].startTime = ((23 * 60) + 59) // equal start and end --> set both to 23:59
        startEndTimeList[startEndTimeListCounter].endTime = ((23 * 60) + 59) // equal start and end --> set both to 23:59
      }
    }

    // per entry one start and one end byte: bits 6-7 = quarter hour, lower bits = hour as BCD
    String startEndTimes = ''
    int startMinutes
    int startHours
    int endMinutes
    int endHours
    int startValue
    int endValue
    int startTensDigit
    int startUnitPlace
    int endTensDigit
    int endUnitPlace

    for (int startEndTimeListCounter = 0; startEndTimeListCounter < 7; startEndTimeListCounter++) {
      // Times are minutes after midnight; for example, 520 is 08:40, with 40 minutes and hour 8.
      startMinutes = startEndTimeList[startEndTimeListCounter].startTime % 60
      startHours = (startEndTimeList[startEndTimeListCounter].startTime / 60) as int
      endMinutes = startEndTimeList[startEndTimeListCounter].endTime % 60
      endHours = (startEndTimeList[startEndTimeListCounter].endTime / 60) as int

      startValue = 0
      endValue = 0
      // Minutes are rounded down to a quarter hour: 40 falls in 30 to 44 and gives 0x80.
      if (startMinutes >= 45) {
        startValue = 0xC0
      }
      else if (startMinutes >= 30) {
        startValue = 0x80
      }
      else if (startMinutes >= 15) {
        startValue = 0x40
      }
      else {
        startValue = 0x0
      }

      if (endMinutes >= 45) {
        endValue = 0xC0
      }
      else if (endMinutes >= 30) {
        endValue = 0x80
      }
      else if (endMinutes >= 15) {
        endValue = 0x40
      }
      else {
        endValue = 0x0
      }

      // Hour 8 adds 0x08, so 08:40 becomes 0x88, "88"; 23:59 becomes 0xC0 + 0x23 = 0xE3.
      startTensDigit = ((startHours/10) as int)
      startUnitPlace = (startHours%10)
      startValue += ((startTensDigit * 16) + startUnitPlace)

      endTensDigit = ((endHours/10) as int)
      endUnitPlace = (endHours%10)
      endValue += ((endTensDigit * 16) + endUnitPlace)

      // Each day entry adds four characters, start then end, so seven entries give 28.
      startEndTimes += ToolsService.getHexStringFromInteger(startValue, 2)
      startEndTimes += ToolsService.getHexStringFromInteger(endValue, 2)
    }

    // The plan number comes first as two hex characters, for example 12 as "0C", followed by the
    // 28 time characters.
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find { it.cwId == TerminalCommand.SECCOR_ADD_PERSON_ACCESS_SCHEDULE },
      outputData: (ToolsService.getHexStringFromInteger(personAccessScheduleNumber, 2) + startEndTimes).bytes
    )

    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: communicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  // ADD IDENTIFICATION
  SeccorCommunicationProcess addIdentification(Terminal terminal, Identification identification, int function, int authorisation, boolean direct) {
    ExternService.log(["information": "TerminalSeccorService.addIdentification()"])

    // format: <function> <identification code [4..29]> <authorisation>
    SeccorCommunicationProcess communicationProcess = new SeccorCommunicationProcess(
      terminal: terminal,
      terminalCommand: terminal.terminalCommands.find { it.cwId == TerminalCommand.SECCOR_ADD_IDENTIFICATION },
      outputData: (ToolsService.getHexStringFromInteger(function, 2) + identification.code[4..4+25] + ToolsService.getHexStringFromInteger(authorisation, 2)).bytes
    )

    // Example payload: function 0xA5 and authorisation 12 give "A5", then 26 code characters, then
    // "0C". Characters 0 to 3 of the padded code are not sent, though 2 and 3 seeded the function
    // in processPersonData.
    if(direct) {
      communicationProcess = communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: communicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(communicationProcess.outputData?:[] as byte[])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
    }

    return communicationProcess
  }

  // COMMUNICATE
  // -------------------------------------
  SeccorCommunicationProcess communicate(SeccorCommunicationProcess communicationProcess) {
    // Each attempt after the first starts from initialize(); the first attempt uses the process
    // exactly as the caller built it. Only a REPEAT result leads to another attempt.
    for (Integer attempt in 1..communicationProcess.maxAttempts) {
      if (attempt > 1) {
        communicationProcess.initialize()
      }

      try {
        // read receives this closure as its end-of-input test: input counts as complete when it is
        // non-empty, a whole number of 20-byte packets, and starts with STX.
        Closure closureCheckEndOfInput = { closureCommunicationProcess ->
          if (closureCommunicationProcess.terminal.device.input?.size() > 0 && (closureCommunicationProcess.terminal.device.input.size() % 20) == 0 && closureCommunicationProcess.terminal.device.input[0] == (byte) Terminal.SECCOR_STX) {
            return true
          }
          else {
            return false
          }
        }

        // set output
        // -------------------------------------
        if(!communicationProcess.outputCommand) {
          // Null outputs become empty arrays so that the size checks and string building below
          // never meet null.
          communicationProcess.outputCommand = [] as byte[]
        }
        if(!communicationProcess.outputData) {
          communicationProcess.outputData = [] as byte[]
        }

        // set output command from terminal command
        if(!communicationProcess.outputCommand.size() && communicationProcess.terminalCommand) {
          // This applies only when no command bytes were given; sendCommand supplies its own
          // bytes, while the other senders rely on this step.
          communicationProcess.outputCommand = communicationProcess.terminalCommand.command.bytes
        }

        // basedata
        String basedata = new String(communicationProcess.outputCommand, "ISO-8859-1") + new String(communicationProcess.outputData, "ISO-8859-1")
        // assemble: "08" + basedata + checksum
        String output = "08" + basedata + getChecksum(basedata)
        // ISO-8859-1 maps each byte to exactly one character. getChecksum covers command and data
        // but not the "08" prefix, and an odd-length basedata gets '' and is sent without a
        // checksum.
        ExternService.log(["information": "output=${output}"])

        // The hex text becomes bytes here, two characters per byte, so command and data must
        // consist only of hex digits.
        communicationProcess.output = ToolsService.getByteArrayFromHexString(output)

        // The 3000 ms default applies only when there is no terminal command; otherwise the
        // command's own timeout and expected answers are used.
        int timeOfWaiting = 3000
        if (communicationProcess.terminalCommand) {
          timeOfWaiting = communicationProcess.terminalCommand.timeout
          communicationProcess.expectedInputCommands = communicationProcess.terminalCommand.expectedInputCommands
        }

        Thread.sleep(50) // wait a moment

        // A failed write is marked REPEAT while attempts remain and ERROR on the last one; a
        // failed read and checkInput follow the same rule.
        if(communicationProcess.terminal.device.deviceServiceInstance.write(communicationProcess.terminal, communicationProcess.output)) {
          Thread.sleep(50) // wait a moment

          // read
          if (communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeOfWaiting, closureCheckEndOfInput)) {
            // A read-events reply can span several reads, so this branch keeps collecting instead
            // of validating a single answer.
            if(communicationProcess.terminalCommand?.cwId == TerminalCommand.SECCOR_READ_EVENTS) {
              int lastInputSize = communicationProcess.terminal?.device?.input?.size()?:0

              // read until the input no longer grows
              while(true) {
                // Waits one second between reads; the loop ends on the first read that adds no
                // bytes.
                Thread.sleep(1000)
                ExternService.log(["information": "while(true): lastInputSize=${lastInputSize}"])

                // Holds what has been collected so far, so that the next read's bytes are appended
                // after it instead of replacing it.
                byte[] previousInput = ToolsService.addByteArrayToByteArray((communicationProcess.terminal.device.input?:[] as byte[]), [] as byte[])
                communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeOfWaiting, closureCheckEndOfInput)

                if(communicationProcess.terminal.device.input) {
                  communicationProcess.terminal.device.input = ToolsService.addByteArrayToByteArray(previousInput, communicationProcess.terminal.device.input)
                }
                else {
                  communicationProcess.terminal.device.input = ToolsService.addByteArrayToByteArray(previousInput, ([] as byte[]))
                }

                int newInputSize = communicationProcess.terminal?.device?.input?.size()?:0
                if(newInputSize == lastInputSize) {
                  break
                }
                lastInputSize = newInputSize
              }

              // Returns before checkInput and before the error flag is set below, so the caller
              // receives the collected input as read.
              return communicationProcess
            }

            // checkInput sets OK, INFO, REPEAT or ERROR from the received packets.
            communicationProcess = checkInput(communicationProcess, true, attempt)
          } else {
            communicationProcess.message = "error at deviceService.read(terminal, ${timeOfWaiting})"
            if (attempt < communicationProcess.maxAttempts) {
              communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
            } else {
              communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
            }
            ExternService.log([
              "device": communicationProcess.terminal.device,
              "terminal": communicationProcess.terminal,
              "output": communicationProcess.terminal.device.output,
              "input": communicationProcess.terminal.device.input,
              "communicationInformationType": communicationProcess.communicationInformationType,
              "deviceType": communicationProcess.deviceActionType,
              "terminalType": communicationProcess.terminalActionType,
              "message": communicationProcess.message,
              "timestampStart": communicationProcess.timestampStart,
              "timestampEnd": communicationProcess.timestampEnd
            ])
          }
        }
        else {
          communicationProcess.message = "error at write(communicationProcess.terminal, seccorCommand.output)"
          if (attempt < communicationProcess.maxAttempts) {
            communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
          } else {
            communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          }
          ExternService.log([
            "device": communicationProcess.terminal.device,
            "terminal": communicationProcess.terminal,
            "output": communicationProcess.terminal.device.output,
            "input": communicationProcess.terminal.device.input,
            "communicationInformationType": communicationProcess.communicationInformationType,
            "deviceType": communicationProcess.deviceActionType,
            "terminalType": communicationProcess.terminalActionType,
            "message": communicationProcess.message,
            "timestampStart": communicationProcess.timestampStart,
            "timestampEnd": communicationProcess.timestampEnd
          ])
        }
      } catch (Exception ex) {
        // An exception ends the current attempt and fails it like a failed write or read.
        ex.printStackTrace()
        ExternService.log(["information": ex.stackTrace])
        communicationProcess.communicationInformationType = attempt < communicationProcess.maxAttempts ? CommunicationInformationType.REPEAT : CommunicationInformationType.ERROR
      }

      // OK, INFO and WARNING count as success; REPEAT, ERROR and any other type set error.
      if(communicationProcess.communicationInformationType == CommunicationInformationType.OK
              || communicationProcess.communicationInformationType == CommunicationInformationType.INFO
              || communicationProcess.communicationInformationType == CommunicationInformationType.WARNING) {
        communicationProcess.error = false
      }
      else {
        communicationProcess.error = true
      }

      // Any type except REPEAT ends the loop; after the last attempt, the process as it stands is
      // returned.
      if (communicationProcess.communicationInformationType != CommunicationInformationType.REPEAT) {
        return communicationProcess
      }
    }

    return communicationProcess
  }

  // CHECK-INPUT
  // -------------------------------------
  SeccorCommunicationProcess checkInput(SeccorCommunicationProcess communicationProcess, boolean logCommunication, int attempt) {
    // Answers slower than this are still accepted, but they are downgraded from OK to INFO.
    int normalSpanOfTime = 1000 // 1000 mS
    byte[] input = [] as byte[]

    // Missing or empty input is handled by the final else branch, which sets REPEAT or ERROR.
    if (communicationProcess.terminal.device.input != null && communicationProcess.terminal.device.input.size() > 0) {

      // input is expected in packets of 20 bytes
      if ((communicationProcess.terminal.device.input.size() % 20) == 0) {
        // process every packet from list
        for(int counter = 0; counter < communicationProcess.terminal.device.input.size(); counter += 20) {
          // Each 20-byte packet is checked on its own, taken as a slice (a copy) of the device
          // input; leading bytes before STX are dropped, and a packet without STX ends up empty.
          input = communicationProcess.terminal.device.input[counter .. counter+19]
          // skip bytes before the start character
          while (input.size() > 0 && (input[0] != (byte) Terminal.SECCOR_STX)) {
            if (input.size() > 1) {
              input = input[1 ..< input.size()]
              continue
            }
            input = []
            break
          }

          // Each check runs only while the type is still OK, so the first failure stays in place
          // and later packets are no longer checked, though each one is still logged. The type
          // must be OK when checkInput is entered for any check to apply.
          if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input.size() == 0 ||
              input[0] != (byte) Terminal.SECCOR_STX)) {
            communicationProcess.message = "no startcharacter (STX)"
            if (attempt < communicationProcess.maxAttempts) {
              communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
            } else {
              communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
            }
          }

          if (communicationProcess.communicationInformationType == CommunicationInformationType.OK) {
            // compare the received checksum with the one computed over bytes 1 to 18
            String receivingChecksumString = ToolsService.getHexStringFromByteArray(input[19 .. 19] as byte[])
            // Byte 0 is STX and byte 19 the checksum; the checksum is recomputed from the 18 bytes
            // between them, converted to hex text.
            String receivingGeneratedChecksumString = getChecksum(ToolsService.getHexStringFromByteArray(input[1 .. 18] as byte[]))

            if (receivingChecksumString != receivingGeneratedChecksumString) {
              communicationProcess.message = "checksum is wrong"
              if (attempt < communicationProcess.maxAttempts) {
                communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
              } else {
                communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
              }
            }
          }

          if (communicationProcess.communicationInformationType == CommunicationInformationType.OK) {
            // This only downgrades: INFO still counts as success in communicate.
            if (communicationProcess.timestampEnd - communicationProcess.timestampStart > normalSpanOfTime) {
              communicationProcess.message = "answer-time too long"
              communicationProcess.communicationInformationType = CommunicationInformationType.INFO
            }
          }

          if (logCommunication) {
            ExternService.log([
              "device": communicationProcess.terminal.device,
              "terminal": communicationProcess.terminal,
              "output": communicationProcess.terminal.device.output,
              "input": communicationProcess.terminal.device.input,
              "communicationInformationType": communicationProcess.communicationInformationType,
              "deviceType": communicationProcess.deviceActionType,
              "terminalType": communicationProcess.terminalActionType,
              "message": communicationProcess.message,
              "timestampStart": communicationProcess.timestampStart,
              "timestampEnd": communicationProcess.timestampEnd
            ])
          }
        }
      }
      else {
        // For example, a 30-byte reply ends up here.
        communicationProcess.message = "input-length is not multiple of 20 (attempt: " + attempt + ")"
        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
        if (logCommunication) {
          ExternService.log([
            "device": communicationProcess.terminal.device,
            "terminal": communicationProcess.terminal,
            "output": communicationProcess.terminal.device.output,
            "input": communicationProcess.terminal.device.input,
            "communicationInformationType": communicationProcess.communicationInformationType,
            "deviceType": communicationProcess.deviceActionType,
            "terminalType": communicationProcess.terminalActionType,
            "message": communicationProcess.message,
            "timestampStart": communicationProcess.timestampStart,
            "timestampEnd": communicationProcess.timestampEnd
          ])
        }
      }
    }
    else {
      communicationProcess.message = "input is empty (attempt: "+ attempt+ ")"
      if (attempt < communicationProcess.maxAttempts) {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      } else {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
      }
      if (logCommunication) {
        ExternService.log([
            "device": communicationProcess.terminal.device,
            "terminal": communicationProcess.terminal,
            "output": communicationProcess.terminal.device.output,
            "input": communicationProcess.terminal.device.input,
            "communicationInformationType": communicationProcess.communicationInformationType,
            "deviceType": communicationProcess.deviceActionType,
            "terminalType": communicationProcess.terminalActionType,
            "message": communicationProcess.message,
            "timestampStart": communicationProcess.timestampStart,
            "timestampEnd": communicationProcess.timestampEnd
        ])
      }
    }

    return communicationProcess
  }


  // getChecksum
  String getChecksum(String baseData) {
    // Hex text must contain whole bytes: an odd length such as "ABC" (3/2 = 1.5 against 1) returns
    // '', and no checksum is appended.
    if((baseData.size() / 2) != ((baseData.size() / 2) as int)) {
      return ''
    }

    // 8-bit shift register checksum: for every hex digit (second digit of each pair first, lowest bit first)
    // the register is shifted right, bit 0 xor the input bit is fed into bit 7 and xored into bits 3 and 2

    int checksum = 0
    int bit
    int bit0OfChecksum
    int bit1OfChecksum
    int bit2OfChecksum
    int bit3OfChecksum
    int bit4OfChecksum
    int bit5OfChecksum
    int bit6OfChecksum
    int bit7OfChecksum
    int feedbackBit
    int hexByte

    // For each byte, the low hex digit is fed first and then the high one, each lowest bit first,
    // so every byte takes eight register steps.
    for (int counter = 0; counter < baseData.size(); counter = counter + 2) {
      String hexPair
      String hexDigit
      hexPair = baseData[counter .. (counter + 1)]
      for (int index = 1; index >= 0; index--) {
        hexDigit = hexPair[index .. index]

        hexByte = ToolsService.hexToDecimal(hexDigit)

        for (int i = 0; i <= 3; i++) {
          // get least significant bit
          bit = hexByte & 0x01

          // get hexByte next bit
          hexByte = hexByte >> 1

          // All eight bits are read before the register is rebuilt, because the new value is built
          // from the old bits.
          bit0OfChecksum = (checksum >> 0) & 0x01
          bit1OfChecksum = (checksum >> 1) & 0x01
          bit2OfChecksum = (checksum >> 2) & 0x01
          bit3OfChecksum = (checksum >> 3) & 0x01
          bit4OfChecksum = (checksum >> 4) & 0x01
          bit5OfChecksum = (checksum >> 5) & 0x01
          bit6OfChecksum = (checksum >> 6) & 0x01
          bit7OfChecksum = (checksum >> 7) & 0x01

          // Example: from register 0 with input bit 1, feedbackBit is 1 and gives 0x80 + 0x08 + 0x04 =
          // 0x8C. With input bit 0 and bit 0 clear, the step is a plain right shift, 0x8C to 0x46.
          // Feeding "01" through all eight steps ends at 0x5E.
          feedbackBit = bit0OfChecksum ^ bit

          // The new value is the old register shifted right by one, with feedbackBit entering at bit 7
          // and xored into bits 3 and 2 of the shifted value.
          checksum = (((feedbackBit << 7) + (bit7OfChecksum << 6) + (bit6OfChecksum << 5) + (bit5OfChecksum << 4) + ((bit4OfChecksum ^ feedbackBit) << 3) +
                  ((bit3OfChecksum ^ feedbackBit) << 2) + (bit2OfChecksum << 1) + (bit1OfChecksum)))
        }
      }
    }

    // The register never exceeds eight bits, so the result is always two upper-case hex digits:
    // 0x5E gives "5E" and 0x05 gives "05".
    return Integer.toHexString(checksum).toUpperCase().padLeft(2, "0")
  }

  // getTerminalAddressString
  String getTerminalAddressString(SeccorCommunicationProcess communicationProcess) {
    // Returns null without reading the process.
    return null
  }

  // POLLING
  @Override
  SeccorCommunicationProcess polling(Terminal terminal) {
    // polling returns null without any exchange, and reset below does the same.
    return null
  }

  // UPDATE FIRMWARE
  @Override
  boolean updateFirmware(Terminal terminal, String firmwareVersion) {
    // Fixed result; no firmware data is sent.
    return false
  }

  // RESET TERMINAL
  @Override
  TerminalCommunicationProcess reset(Terminal terminal) {
    return null
  }
}
