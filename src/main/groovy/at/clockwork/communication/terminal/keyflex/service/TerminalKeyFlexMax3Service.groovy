/*
 * Turns KeyFlex MAX3 configuration data into a sequence of terminal commands. Each command is
 * either sent at once through communicate or queued with priority 99 through
 * ExternService.addTerminalCommunication, depending on the direct flag. Initialization queues an
 * event read, optionally clears and pre-fills holidays and access schedules, and then runs the
 * same two update phases that prepareUpdating uses, with storage sizing placed between them.
 * Access schedules are written one time window per command, numbered consecutively across weekdays
 * and special days, with unused entries padded by placeholders.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.keyflex.TerminalKeyFlex
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationCalender2Date
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationDoorAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationDoorDayAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonDayAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationScheduleStartEnd
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationTerminal2DoorAccessSchedule
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.utility.ToolsService
import groovy.transform.CompileStatic

/**
 * KeyFlexMAX3 initialization and updating service
 */
@CompileStatic
class TerminalKeyFlexMax3Service extends TerminalKeyFlexService implements ITerminalService
{

  // Order matters here. Events are queued for reading first. The holiday and access schedule
  // memory is cleared and pre-filled before phase one writes the configured entries. Storage is
  // sized to the person count before phase two sends the persons. The steps guarded by
  // configureTerminal run only when that flag is set; otherwise only the event read and the two
  // update phases happen. The result is whatever prepareUpdatingPart2 returns.
  @Override
  boolean prepareInitializing(TerminalData terminalData, boolean direct)
  {
    // prepare communication

    // first step - queue reading the events of the terminal
    Terminal terminal = terminalData.terminal
    // The event read is always queued, even when direct is true. Its details carry the action type
    // as text instead of a terminal command.
    TerminalCommunication terminalCommunication = new TerminalCommunication(
      terminalId: terminalData.terminal.id,
      priority  : 99,
      terminalActionDetail: "<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>",
      output    : ""
    )
    ExternService.addTerminalCommunication(terminal, terminalCommunication)

    // Clearing and then pre-filling holidays and schedules gives the terminal a complete set of
    // entries before phase one overwrites some of them with the configured ones.
    if (terminalData.configureTerminal)
    {
      // delete all Public Holidays
      this.removePublicHolidays(terminalData.terminal, direct)

      // send the minimum public holidays to the terminal, so that all functionalities can be activated
      sendMinimumPublicHolidays(terminalData, direct)

      // delete all Access Schedules
      this.removeAccessSchedules(terminalData, direct)

      // send the minimum Access Schedules to the terminal, so that all functionalities can be activated
      setMinimumAccessSchedulers(terminalData, direct)
    }

    // update terminal data
    this.prepareUpdatingPart1(terminalData, direct)

    if (terminalData.configureTerminal)
    {
      // A missing configuration object or a missing person count falls back to 0 through the safe
      // navigation and Elvis operators.
      int numberOfPersons = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData)?.numberOfPersons ?: 0
      // initialize the user storage to the correct amount of persons
      this.initializeStorage(terminalData.terminal, numberOfPersons, direct)
    }

    // Phase two, which sends the persons, runs only after the storage has been initialized.
    return this.prepareUpdatingPart2(terminalData, direct)
  }

  /**
   * This method sends the minimum entries of every access schedule (0 up to the maximum number of access schedules) to the terminal.
   *
   * @param terminalData
   * @param direct
   */
  void setMinimumAccessSchedulers(TerminalData terminalData, boolean direct)
  {
    // The bound is inclusive, so with maxAccessSchedules 3 the schedules 0, 1, 2 and 3 are padded,
    // four in total. The configuration is cast without a null check, so terminalConfigurationData
    // must be a KeyflexCommunicationConfigurationData here.
    for (int accessScheduleCounter = 0; accessScheduleCounter <= ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).maxAccessSchedules; accessScheduleCounter++)
    {
      // Each schedule number is formatted through ToolsService.getHexStringFromInteger with width
      // 2. It is padded from entry 1 upward with add set to true, so every placeholder is sent
      // with entry number 0.
      this.setMinimumAccessSchedulerDetails(terminalData, ToolsService.getHexStringFromInteger(accessScheduleCounter, 2), 1, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).maxTimesPerAccessSchedule, true, direct)
    }
  }

  /**
   * This method sends placeholder entries of an access schedule to the terminal, starting at the given entry number up to the maximum
   * number of times per access schedule.
   *
   * @param terminalData
   * @param accessSchedulerNumber
   * @param startEntryNumberWithinAccessSchdule
   * @param endEntryNumberWithinAccessSchdule
   * @param add: true = every entry is sent with entry number 0, false = every entry is sent with its own entry number
   * @param direct
   */
  void setMinimumAccessSchedulerDetails(TerminalData terminalData, String accessSchedulerNumber, int startEntryNumberWithinAccessSchdule, int endEntryNumberWithinAccessSchdule, boolean add, boolean direct)
  {
    // The loop runs from the given start entry to the configuration's maxTimesPerAccessSchedule,
    // inclusive; if the start is already past that maximum, nothing is sent. Example: start 6 with
    // a maximum of 8 sends three placeholders, for entries 6, 7 and 8.
    for (int entryNumberWithinAccessSchedule = startEntryNumberWithinAccessSchdule; entryNumberWithinAccessSchedule <= ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).maxTimesPerAccessSchedule; entryNumberWithinAccessSchedule++)
    {
      // Each placeholder uses weekday code 1 and a window whose start time equals the loop counter
      // in minutes and whose end time is 0. Start and end therefore differ, so the detail method
      // does not skip it; a start entry of 0 would give 0 to 0 and be skipped. With add false the
      // counter also serves as the entry number, so entry 6 becomes minute 6 to minute 0.
      this.addPersonDayAccessScheduleDetail(terminalData, accessSchedulerNumber, add == true ? 0 : entryNumberWithinAccessSchedule, 1, new KeyflexCommunicationScheduleStartEnd(startTime: entryNumberWithinAccessSchedule, endTime: 0), direct)
    }
  }

  // A plain update runs both phases without the event read, the clearing or the storage
  // initialization that prepareInitializing adds.
  @Override
  boolean prepareUpdating(TerminalData terminalData, boolean direct)
  {
    // The result of phase one is discarded; only phase two decides the returned value.
    this.prepareUpdatingPart1(terminalData, direct)
    return this.prepareUpdatingPart2(terminalData, direct)
  }

  // Phase one always disables permanent sending first, and every later step here depends on
  // configureTerminal. It writes the base year, the holiday list, the status mapping, at most one
  // general door schedule and the loaded person schedules, in that order.
  boolean prepareUpdatingPart1(TerminalData terminalData, boolean direct)
  {
    // prepare communication

    // deactivate automatic sending from pc to terminal
    this.deactivatePermanentSending(terminalData.terminal, direct)

    // Without configureTerminal only the deactivation is sent. The base year defaults to 0 when
    // absent. Holidays are numbered from 1 in list order, so the third date in calender2DateList
    // goes out as holiday 3.
    if (terminalData.configureTerminal)
    {
      // set base year
      this.setBaseYear(terminalData.terminal, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData)?.baseYear ?: 0, direct)

      // write public holidays to terminal
      Integer publicHolidayCounter = 1
      ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).calender2DateList.each
      { KeyflexCommunicationCalender2Date calender2DateMap ->
        this.addPublicHoliday(terminalData, calender2DateMap.date, calender2DateMap.keyflexCalendarDayEnum, publicHolidayCounter++, direct)
      }

      // set general access status mapping
      terminalData = this.setMapping(terminalData, "FF", TerminalKeyFlex.GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL)

      // write general open door schedule to terminal
      KeyflexCommunicationDoorAccessSchedule generalOpenDoorAccessSchedule = null
      // A general door schedule is sent only when isTerminal2DoorAccessSchedule is true; otherwise
      // generalOpenDoorAccessSchedule stays null and the door step is skipped.
      if (((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).isTerminal2DoorAccessSchedule == true)
      {
        // search the assigned general door access schedule list entry
        // Walks the terminal-to-door assignments in order and keeps the first one whose id matches
        // an entry of doorAccessScheduleList. Assignments without a matching door schedule are
        // passed over.
        for (KeyflexCommunicationTerminal2DoorAccessSchedule terminal2DoorAccessSchedule in ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).terminal2DoorAccessScheduleList)
        {
          // The assignment's id is compared with each door schedule's id, and find returns null
          // when nothing matches, so the loop moves on.
          generalOpenDoorAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorAccessScheduleList.find({ it.id == terminal2DoorAccessSchedule.id })
          if (generalOpenDoorAccessSchedule)
          {
            // Stopping at the first match means at most one door schedule is written, even if
            // several assignments match.
            break
          }
        }

        // The name doubles as the access schedule number in addDoorAccessSchedule, so the found
        // schedule is written as schedule "00". The rename changes the object inside the
        // configuration list itself.
        if (generalOpenDoorAccessSchedule)
        {
          // set name
          generalOpenDoorAccessSchedule.name = "00"
        }
      }
      // add schedule to terminal
      if (generalOpenDoorAccessSchedule)
      {
        // Sent with the same direct flag as everything else, so in queued mode each time window
        // becomes its own queue entry.
        this.addDoorAccessSchedule(terminalData, generalOpenDoorAccessSchedule, direct)
      }

      // add all person access schedules to terminal
      return ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personAccessScheduleList.each
      { KeyflexCommunicationPersonAccessSchedule personAccessSchedule2Add ->
        if(personAccessSchedule2Add.personAccessScheduleMapping && personAccessSchedule2Add.doLoad) {
          // The schedule number is overwritten with the mapping target before sending. The
          // terminal therefore receives the mapped number, and the configuration object keeps it
          // afterwards. Entries without a mapping or with doLoad false are not sent.
          personAccessSchedule2Add.number = personAccessSchedule2Add.personAccessScheduleMapping.mappingTo
          this.addPersonAccessSchedule(terminalData, personAccessSchedule2Add, direct)
        }
      }
    }

    // Reached only when configureTerminal is false, because the configured branch returns above.
    return false
  }

  // Control data, impulse count and unlocking time are sent only when configureTerminal is set,
  // but every person in terminalPersonDataList is sent in either case. Each person entry is cast
  // to KeyflexCommunicationPersonData, so an entry of another TerminalPersonData type fails with a
  // ClassCastException.
  boolean prepareUpdatingPart2(TerminalData terminalData, boolean direct)
  {
    // prepare communication

    // Impulse count and unlocking time fall back to 0 when the configuration or the value is
    // missing. The two control data commands go out first, in order.
    if (terminalData.configureTerminal)
    {
      // send control data to terminal
      this.setControlData1(terminalData, direct)

      this.setControlData2(terminalData, direct)

      // send number of impulses to terminal
      this.setNumberOfImpulse(terminalData.terminal, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData)?.numberOfImpulse ?: 0, direct)

      // send unlocking time
      this.setUnlockingTime(terminalData.terminal, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData)?.unlockingTime ?: 0, direct)

    }

    // save terminal user data to terminal
    terminalData.terminalPersonDataList.each
    { TerminalPersonData terminalPersonData ->
      this.processPersonData(terminalData, (KeyflexCommunicationPersonData)terminalPersonData, direct)
    }
    return true
  }

  // Derives the authorisation by reading the person access schedule number through
  // ToolsService.getIntegerFromHexString, adding 2 and formatting the sum with width 2; schedule 3
  // yields authorisation 5.
  @Override
  String getAuthorisation(String personAccessScheuleNumber)
  {
    return ToolsService.getHexStringFromInteger(ToolsService.getIntegerFromHexString(personAccessScheuleNumber) + 2, 2)
  }

  // Clears every access schedule with one remove command that carries a fixed payload of fourteen
  // zero characters. With direct, the command is sent at once and the communicate result is
  // returned; otherwise it is queued with priority 99 and the unsent process object is returned.
  @Override
  KeyFlexCommunicationProcess removeAccessSchedules(TerminalData terminalData, boolean direct)
  {
    // Remove all Access Schedules
    Terminal terminal = terminalData.terminal
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminalData.terminal
    // find yields null when the terminal has no command with this cwId, and the process then
    // carries no command.
    keyFlexCommunicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { it.cwId == TerminalCommand.KEYFLEX_MAX3_REMOVE_ACCESS_SCHEDULES }
    keyFlexCommunicationProcess.outputData = "00000000000000".bytes

    if (direct)
    {
      return this.communicate(keyFlexCommunicationProcess)
    }
    else
    {
      // The byte payload is turned back into text with new String, which uses the platform default
      // charset; the payload here consists only of ASCII digits.
      TerminalCommunication terminalCommunication = new TerminalCommunication(
        terminalId: terminal.id,
        terminalCommand: keyFlexCommunicationProcess.terminalCommand,
        priority: 99,
        terminalActionDetail: "",
        output: new String(keyFlexCommunicationProcess.outputData ?: new byte[0])
      )
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }

  // Writes one door access schedule as a series of single-window commands. For each of twelve day
  // codes (1 to 7 for Monday to Sunday, 8 to 12 for special days 1 to 5), it looks up the day
  // schedule by id and sends its windows, numbering them consecutively across all days. The
  // remaining entries up to maxTimesPerAccessSchedule are then padded. The schedule's name is used
  // as the schedule number, and the returned process is a new empty object rather than any send
  // result.
  KeyFlexCommunicationProcess addDoorAccessSchedule(TerminalData terminalData, KeyflexCommunicationDoorAccessSchedule doorAccessSchedule, boolean direct)
  {
    // Entry numbers start at 1 and run on across days. Example: if Monday has two windows and
    // Tuesday three, Monday uses 1 and 2, Tuesday uses 3 to 5, and Wednesday starts at 6.
    int entryNumberWithinAccessSchedule = 1
    KeyflexCommunicationDoorDayAccessSchedule doorDayAccessSchedule

    // 1. Monday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == (doorAccessSchedule?.mondayKeyflexDoorDayAccessScheduleId ?: 0l) }
    // A day without a matching day schedule sends nothing, and the size expression below then adds
    // 0. Only the Monday lookup compares a null id as 0.
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 1, doorDayAccessSchedule, direct)
    // The counter advances by the full list size even when some windows are skipped for being null
    // or having equal start and end, so skipped windows leave gaps in the numbering.
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 2. Tuesday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.tuesdayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 2, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 3. Wednesday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.wednesdayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 3, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 4. Thursday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.thursdayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 4, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 5. Friday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.fridayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 5, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 6. Saturday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.saturdayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 6, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 7. Sunday for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.sundayKeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 7, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 8. Special day 1 for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.specialDay1KeyflexDoorDayAccessScheduleId }
    // Day codes 8 to 12 address the five special days, and their windows continue the same
    // numbering after Sunday.
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 8, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 9. Special day 2 for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.specialDay2KeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 9, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 10. Special day 3 for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.specialDay3KeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 10, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 11. Special day 4 for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.specialDay4KeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 11, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // 12. Special day 5 for door access schedule
    doorDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).doorDayAccessScheduleList.find { it.id == doorAccessSchedule?.specialDay5KeyflexDoorDayAccessScheduleId }
    this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, 12, doorDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += doorDayAccessSchedule?.scheduleList?.size() ?: 0

    // fill the remaining entries of the access schedule
    this.setMinimumAccessSchedulerDetails(terminalData, doorAccessSchedule.name, entryNumberWithinAccessSchedule, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).maxTimesPerAccessSchedule, false, direct)

    // Padding starts at the next free entry number and uses each entry's own number (add false).
    // The individual send results are not collected, so callers get an empty process.
    return new KeyFlexCommunicationProcess()
  }

  // Sends each window of one door day schedule under the given weekday code, raising the entry
  // number by one per window. A null day schedule returns an empty process without sending
  // anything, and the returned process never reflects the individual sends.
  KeyFlexCommunicationProcess addDoorDayAccessSchedule(TerminalData terminalData, String doorAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationDoorDayAccessSchedule doorDayAccessSchedule, boolean direct)
  {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    if (!doorDayAccessSchedule)
    {
      return keyFlexCommunicationProcess
    }

    // send the schedule entries to the terminal
    for (KeyflexCommunicationScheduleStartEnd doorDayAccessScheduleStartEnd in doorDayAccessSchedule.scheduleList)
    {
      // Post-increment: the first window gets the passed entry number, the next one that number
      // plus 1, and so on.
      this.addDoorDayAccessScheduleDetail(terminalData, doorAccessScheduleNumber, entryNumberWithinAccessSchedule++, weekDay, doorDayAccessScheduleStartEnd, direct)
    }

    return keyFlexCommunicationProcess
  }

  // Builds and sends one time window of a door schedule. Returns null for a null window or one
  // whose start equals its end, the communicate result when direct is true, and otherwise the
  // queued process.
  KeyFlexCommunicationProcess addDoorDayAccessScheduleDetail(TerminalData terminalData, String doorAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationScheduleStartEnd schedule, boolean direct)
  {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()

    if (!schedule)
    {
      return null
    }

    // from and till should not be the same
    int start = schedule.startTime
    int end = schedule.endTime
    // Zero-length windows are never sent, and this is also how a placeholder with start 0 and end
    // 0 would drop out.
    if (start == end)
    {
      return null
    }

    // send terminal door schedule
    String output =
      ToolsService.getHexStringFromInteger(ToolsService.getIntegerFromHexString(doorAccessScheduleNumber), 2) +
        ToolsService.getHexStringFromInteger(entryNumberWithinAccessSchedule, 2) +
        ToolsService.getHexStringFromInteger(weekDay, 2) +
        ToolsService.getHexStringFromInteger((start / 60) as int, 2) +
        ToolsService.getHexStringFromInteger(start % 60, 2) +
        ToolsService.getHexStringFromInteger((end / 60) as int, 2) +
        ToolsService.getHexStringFromInteger(end % 60, 2)

    // The payload concatenates seven width-2 fields: schedule number (parsed through
    // getIntegerFromHexString and reformatted), entry number, weekday code, start hour, start
    // minute, end hour and end minute. Times are minutes of the day, so start 450 and end 1020
    // give hours 7 and 17 with minutes 30 and 0. Dividing ints in Groovy yields a BigDecimal, so
    // the as int cast truncates 7.5 to 7.
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.terminal = terminal
    // Door and person windows share the KEYFLEX_MAX3_ADD_ACCESS_SCHEDULE command; only the
    // schedule number in the payload tells them apart.
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { it.cwId == TerminalCommand.KEYFLEX_MAX3_ADD_ACCESS_SCHEDULE }
    communicationProcess.outputData = output.bytes
    keyFlexCommunicationProcess = communicationProcess
    // In direct mode the command goes out immediately and nothing is queued.
    if (direct)
    {
      return this.communicate(keyFlexCommunicationProcess)
    }

    Terminal terminalTemp = terminalData.terminal
    // Queued mode stores the payload as text with priority 99, the same priority used for every
    // command built in this class.
    TerminalCommunication terminalCommunication = new TerminalCommunication(
      terminalId: terminalData.terminal.id,
      terminalCommand: keyFlexCommunicationProcess.terminalCommand,
      priority: 99,
      terminalActionDetail: "",
      output: new String(keyFlexCommunicationProcess.outputData ?: new byte[0])
    )
    ExternService.addTerminalCommunication(terminalTemp, terminalCommunication)
    return keyFlexCommunicationProcess
  }

  // Works like addDoorAccessSchedule, with the same day codes, numbering and padding. It reads
  // personDayAccessScheduleList instead and uses the schedule's number field, which
  // prepareUpdatingPart1 has already set from the mapping target.
  KeyFlexCommunicationProcess addPersonAccessSchedule(TerminalData terminalData, KeyflexCommunicationPersonAccessSchedule personAccessSchedule, boolean direct)
  {
    int entryNumberWithinAccessSchedule = 1
    KeyflexCommunicationPersonDayAccessSchedule personDayAccessSchedule

    // 1. Monday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == (personAccessSchedule?.mondayKeyflexPersonDayAccessScheduleId?:0l) }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 1, personDayAccessSchedule, direct)
    // Same running counter as for doors, so windows that are skipped still consume entry numbers.
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 2. Tuesday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.tuesdayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 2, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 3. Wednesday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.wednesdayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 3, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 4. Thursday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.thursdayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 4, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 5. Friday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.fridayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 5, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 6. Saturday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.saturdayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 6, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 7. Sunday for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.sundayKeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 7, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 8. Special day 1 for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.specialDay1KeyflexPersonDayAccessScheduleId }
    // Special days continue the numbering after Sunday, with day codes 8 to 12.
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 8, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 9. Special day 2 for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.specialDay2KeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 9, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 10. Special day 3 for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.specialDay3KeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 10, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 11. Special day 4 for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.specialDay4KeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 11, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // 12. Special day 5 for person access schedule
    personDayAccessSchedule = ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).personDayAccessScheduleList.find { it.id == personAccessSchedule?.specialDay5KeyflexPersonDayAccessScheduleId }
    this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, 12, personDayAccessSchedule, direct)
    entryNumberWithinAccessSchedule += personDayAccessSchedule?.scheduleList?.size()?:0

    // fill the remaining entries of the access schedule
    this.setMinimumAccessSchedulerDetails(terminalData, personAccessSchedule.number, entryNumberWithinAccessSchedule, ((KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData).maxTimesPerAccessSchedule, false, direct)

    // Padding fills the entries from the next free number up to maxTimesPerAccessSchedule. The
    // send results are dropped and an empty process is returned.
    return new KeyFlexCommunicationProcess()
  }

  // Sends each window of one person day schedule under the given weekday code. A null day schedule
  // sends nothing and returns an empty process.
  KeyFlexCommunicationProcess addPersonDayAccessSchedule(TerminalData terminalData, String personAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationPersonDayAccessSchedule personDayAccessSchedule, boolean direct)
  {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    if (!personDayAccessSchedule) {
      return keyFlexCommunicationProcess
    }

    // send the schedule entries to the terminal
    for (KeyflexCommunicationScheduleStartEnd personDayAccessScheduleStartEnd in personDayAccessSchedule.scheduleList)
    {
      // Each window takes the current entry number, and then the counter moves on by one.
      this.addPersonDayAccessScheduleDetail(terminalData, personAccessScheduleNumber, entryNumberWithinAccessSchedule++, weekDay, personDayAccessScheduleStartEnd, direct)
    }

    return keyFlexCommunicationProcess
  }

  // Builds one person schedule window; it also sends every placeholder entry produced by
  // setMinimumAccessSchedulerDetails. Returns null for a null or zero-length window, the
  // communicate result when direct is true, and otherwise the queued process.
  KeyFlexCommunicationProcess addPersonDayAccessScheduleDetail(TerminalData terminalData, String personAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationScheduleStartEnd schedule, boolean direct)
  {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()

    if (!schedule)
    {
      return null
    }

    // from and till should not be the same
    int start = schedule.startTime
    int end = schedule.endTime
    // Equal start and end are dropped, so a placeholder with start 0 and end 0 never reaches the
    // terminal.
    if (start == end)
    {
      return null
    }

    // send terminal person schedule
    String output =
      ToolsService.getHexStringFromInteger(ToolsService.getIntegerFromHexString(personAccessScheduleNumber), 2) +
        ToolsService.getHexStringFromInteger(entryNumberWithinAccessSchedule, 2) +
        ToolsService.getHexStringFromInteger(weekDay, 2) +
        ToolsService.getHexStringFromInteger((start / 60) as int, 2) +
        ToolsService.getHexStringFromInteger(start % 60, 2) +
        ToolsService.getHexStringFromInteger((end / 60) as int, 2) +
        ToolsService.getHexStringFromInteger(end % 60, 2)

    // The payload layout matches the door variant: schedule number, entry number and weekday code,
    // then start and end as hour and minute, each with width 2. A placeholder at entry 6 encodes
    // start hour 0, start minute 6, end hour 0 and end minute 0.
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.terminal = terminal
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { it.cwId == TerminalCommand.KEYFLEX_MAX3_ADD_ACCESS_SCHEDULE }
    communicationProcess.outputData = output.bytes
    keyFlexCommunicationProcess = communicationProcess
    // Direct mode sends the command now; otherwise it is queued below and the unsent process is
    // returned.
    if (direct)
    {
      return this.communicate(keyFlexCommunicationProcess)
    }

    Terminal terminalTemp = terminalData.terminal
    TerminalCommunication terminalCommunication = new TerminalCommunication(
      terminalId: terminalData.terminal.id,
      terminalCommand: keyFlexCommunicationProcess.terminalCommand,
      priority: 99,
      terminalActionDetail: "",
      output: new String(keyFlexCommunicationProcess.outputData ?: new byte[0])
    )
    ExternService.addTerminalCommunication(terminalTemp, terminalCommunication)
    return keyFlexCommunicationProcess
  }
}
