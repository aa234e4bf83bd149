/*
 * Turns a KeyFlex Max 2 terminal's configuration data into controller commands. Each command is
 * either sent at once through the inherited communicate method when direct is true, or queued as a
 * TerminalCommunication of priority 99 through ExternService. prepareInitializing queues an event
 * read and, when configuring, clears and refills holidays and access schedules before running
 * prepareUpdatingPart1, sizing storage and then prepareUpdatingPart2. Access-schedule entries are
 * fixed-width text lines holding the schedule digit, day slot, entry code, start time and end
 * time. Entries are numbered across all twelve day slots of one schedule and then padded with
 * filler entries. The configuration data object is shared and changed along the way: schedule
 * names and numbers are overwritten before they are encoded.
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

/**
 * Most terminal operations used here (holiday and schedule removal, mapping, storage, control
 * data, person processing, communicate) are inherited from TerminalKeyFlexService; this class adds
 * the Max 2 schedule encoding and the order of the steps.
 */
class TerminalKeyFlexMax2Service extends TerminalKeyFlexService implements ITerminalService {

    /**
     * Full setup run: clear and refill holidays and schedules, run prepareUpdatingPart1, set the
     * storage size, then run prepareUpdatingPart2, whose result is returned. Part 1's own return
     * value is ignored here.
     */
    @Override
    boolean prepareInitializing(TerminalData terminalData, boolean direct) {

        // read events
        Terminal terminal = terminalData.getTerminal();
        // The event read is always queued, even when direct is true or configureTerminal is false.
        // Its action detail is an XML string and its output is empty.
        TerminalCommunication communication = new TerminalCommunication();
        communication.setTerminalId(terminalData.getTerminal().getId());
        communication.setPriority(99);
        communication.setTerminalActionDetail("<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>");
        communication.setOutput("");
        ExternService.addTerminalCommunication(terminal, communication);
        // clean terminal data for configuration
        if((terminalData.getConfigureTerminal() == true)) {
            this.removePublicHolidays(terminalData.getTerminal(), direct);
            this.sendMinimumPublicHolidays(terminalData, direct);
            this.removeAccessSchedules(terminalData, direct);
            this.setMinimumAccessSchedulers(terminalData, direct);
        }
        // general parameters for configuration and storage update
        this.prepareUpdatingPart1(terminalData, direct);
        // correct storage size
        if((terminalData.getConfigureTerminal() == true)) {
            // Missing configuration data or a missing person count gives a storage size of 0.
            KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();
            int numberOfPersons = data?.getNumberOfPersons() ?: 0;
            // Storage is initialised only after Part 1 has sent holidays and schedules, and before
            // Part 2 sends control data and person data.
            this.initializeStorage(terminalData.getTerminal(), numberOfPersons, direct);
        }
        return this.prepareUpdatingPart2(terminalData, direct);
    }

    /**
     * Sets the minimum access schedulers
     */
    void setMinimumAccessSchedulers(TerminalData terminalData, boolean direct) {
        // Fills schedules "01" to "05" (two-character hex numbers) with filler entries, from entry
        // 1 up to the Max 2 per-schedule maximum.
        for(int accessScheduleCounter = 1; accessScheduleCounter <= 5; accessScheduleCounter++) {
            this.setMinimumAccessSchedulerDetails(terminalData,
                    ToolsService.getHexStringFromInteger(accessScheduleCounter, 2),
                    1,
                    TerminalKeyFlex.KEYFLEX_MAX_2_MAX_TIME_PER_ACCESS_SCHEDULE,
                    true,
                    direct);
        }
    }

    /**
     * Sets the scheduler details from the start to the end entry number
     * (entry number 0 when adding)
     */
    void setMinimumAccessSchedulerDetails(TerminalData terminalData, String accessSchedulerNumber, int startEntryNumberWithinAccessSchdule, int endEntryNumberWithinAccessSchdule,
                                          boolean add, boolean direct) {
        // When add is true, every filler goes in as entry 0, so the check that drops entries above
        // 15 never applies. When add is false, entries run from the given start number and
        // anything past 15 is dropped by addPersonDayAccessScheduleDetail. Example: start 13 sends
        // entries 13, 14 and 15 only.
        for(int entryNumberWithinAccessSchedule = startEntryNumberWithinAccessSchdule; entryNumberWithinAccessSchedule <= endEntryNumberWithinAccessSchdule; entryNumberWithinAccessSchedule++){
            // The start time equals the loop counter in minutes and the end time is 0, so start
            // and end never match and the entry is never skipped. Day slot 1 is always used.
            // Example: schedule "03", counter 1, add true gives "31000010000". Door schedules also
            // get their filler through this person detail method; the two detail methods produce
            // the same format.
            this.addPersonDayAccessScheduleDetail(terminalData,
                    accessSchedulerNumber,
                    (add == true?0:entryNumberWithinAccessSchedule),
                    1,
                    new KeyflexCommunicationScheduleStartEnd(startTime:entryNumberWithinAccessSchedule,
                            endTime:0),
                    direct);
        }
    }

    /**
     * Update without clearing: runs Part 1 then Part 2. Only Part 2's result is returned.
     */
    @Override
    boolean prepareUpdating(TerminalData terminalData, boolean direct) {
        this.prepareUpdatingPart1(terminalData, direct);
        return this.prepareUpdatingPart2(terminalData, direct);
    }

    /**
     * Returns false when not configuring. Otherwise it returns the Groovy truth of the door
     * schedule result, or false when no door schedule is chosen. No caller shown uses this value.
     */
    boolean prepareUpdatingPart1(TerminalData terminalData, boolean direct) {

        // deactivate permanent sending
        this.deactivatePermanentSending(terminalData.getTerminal(), direct);
        // Permanent sending is switched off before this check, so it happens on every update,
        // including ones that do not configure.
        if((terminalData.getConfigureTerminal() == false)) {
            return false;
        }
        // Below this point data is dereferenced without null checks, so configuration data must be
        // present whenever configureTerminal is true.
        KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();
        // base year;
        int baseYear = data?.getBaseYear() ?: 0;
        this.setBaseYear(terminalData.getTerminal(), baseYear, direct);
        // add all planned public holidays
        int publicHolidayCounter = 1;
        // Public holidays are numbered from 1 in list order. The closure increments the captured
        // counter, so the third entry gets number 3.
        data.getCalender2DateList().each { KeyflexCommunicationCalender2Date calender2DateMap ->
            this.addPublicHoliday(terminalData, calender2DateMap.getDate(), calender2DateMap.getKeyflexCalendarDayEnum(), publicHolidayCounter, direct);
            publicHolidayCounter++;
        }
        // process all planned person sampling schedules
        boolean isTerminal2DoorAccessSchedule = data.getIsTerminal2DoorAccessSchedule();
        // The mapping gets "04" when a terminal-to-door schedule is used and "05" otherwise. The
        // door schedule itself is renamed "05" further down. setMapping returns the TerminalData
        // used from here on.
        terminalData = this.setMapping(terminalData, (isTerminal2DoorAccessSchedule == true?"04":"05"), TerminalKeyFlex.GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL);
        // Reloaded so the steps below see the configuration as setMapping left it, including each
        // person schedule's mapping.
        data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();
        KeyflexCommunicationDoorAccessSchedule generalOpenDoorAccessSchedule = null;
        if(isTerminal2DoorAccessSchedule == true) {
            // Walks the terminal-to-door list in order and stops at the first entry whose id
            // matches a door access schedule. Only that one door schedule is loaded.
            for(KeyflexCommunicationTerminal2DoorAccessSchedule terminal2DoorAccessSchedule in data.getTerminal2DoorAccessScheduleList()) {
                generalOpenDoorAccessSchedule = data.getDoorAccessScheduleList().find({ KeyflexCommunicationDoorAccessSchedule doorAccessSchedule -> doorAccessSchedule.getId() == terminal2DoorAccessSchedule.getId() });
                if(generalOpenDoorAccessSchedule) {
                    break;
                }
            }
            if(generalOpenDoorAccessSchedule) {
                // Overwrites the name on the shared configuration object. addDoorAccessSchedule
                // uses the name's second character as the schedule digit, so this door schedule is
                // encoded as schedule 5.
                generalOpenDoorAccessSchedule.setName("05");
            }
        }
        // Only schedules that have a mapping and doLoad set to true are sent. The closure's return
        // value is discarded by each.
        data.getPersonAccessScheduleList().each { KeyflexCommunicationPersonAccessSchedule personAccessSchedule ->
            if(personAccessSchedule.getPersonAccessScheduleMapping() && personAccessSchedule.getDoLoad() == true) {
                // The mapping target replaces the schedule's number on the shared object.
                // addPersonAccessSchedule and the filler entries then encode this number.
                personAccessSchedule.setNumber(personAccessSchedule.getPersonAccessScheduleMapping().getMappingTo());
                return this.addPersonAccessSchedule(terminalData, personAccessSchedule, direct);
            }
            return null;
        }
        // The door schedule is sent after all person schedules.
        if(generalOpenDoorAccessSchedule) {
            // addDoorAccessSchedule returns a new process object, which Groovy truth converts to
            // the boolean return value.
            return this.addDoorAccessSchedule(terminalData, generalOpenDoorAccessSchedule, direct);
        }
        return false;
    }
    /**
     * Returns true once the person data list is processed, an empty list included.
     */
    boolean prepareUpdatingPart2(TerminalData terminalData, boolean direct) {

        // Control data, impulse count and unlocking time are sent only when configuring, and
        // always before the person data. Missing data or values default to 0.
        if((terminalData.getConfigureTerminal() == true)) {
            // update controller data
            this.setControlData1(terminalData, direct);
            this.setControlData2(terminalData, direct);
            KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();
            int numberOfImpulse = data?.getNumberOfImpulse() ?: 0;
            this.setNumberOfImpulse(terminalData.getTerminal(), numberOfImpulse, direct);
            int unlockingTime = data?.getUnlockingTime() ?: 0;
            this.setUnlockingTime(terminalData.getTerminal(), unlockingTime, direct);
        }
        terminalData.getTerminalPersonDataList().each { TerminalPersonData terminalPersonData ->
            this.processPersonData(terminalData, (KeyflexCommunicationPersonData) terminalPersonData, direct);
        }
        return true;
    }

    /**
     * Example: schedule "05" is read as 5, and (5 - 1) * 4 + 2 = 18 gives "12" in hex. Schedule
     * "01" gives "02".
     */
    @Override
    String getAuthorisation(String personAccessScheuleNumber) {
        return ToolsService.getHexStringFromInteger((ToolsService.getIntegerFromHexString(personAccessScheuleNumber)-1)*4+2, 2);
    }

    /**
     * Add a complete door access schedule to controller
     */
    KeyFlexCommunicationProcess addDoorAccessSchedule(TerminalData terminalData, KeyflexCommunicationDoorAccessSchedule doorAccessSchedule, boolean direct) {
        // One entry counter runs through all twelve day slots, so entry numbers are unique within
        // the schedule rather than within a day.
        int entryNumberWithinAccessSchedule = 1;
        KeyflexCommunicationDoorDayAccessSchedule doorDayAccessSchedule = null;
        KeyflexCommunicationConfigurationData configurationData = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();

        // A null Monday id is replaced by 0, so it matches a day schedule whose id is 0.
        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find(
                { KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp -> (doorDayAccessScheduleTemp.getId() == (doorAccessSchedule?.getMondayKeyflexDoorDayAccessScheduleId()?:0)) });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 1, doorDayAccessSchedule,  direct);
        // The counter moves past every listed entry, including entries the detail method later
        // drops because start equals end or the number is above 15. A missing day schedule adds 0.
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        // The elvis after the comparison only turns false into 0L, which find also treats as no
        // match, so these lookups are plain id equality tests.
        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getTuesdayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 2, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getWednesdayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 3, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getThursdayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 4, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getFridayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 5, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSaturdayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 6, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSundayKeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 7, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSpecialDay1KeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        // Day slots 8 to 12 carry special days 1 to 5, after Monday (1) to Sunday (7).
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 8, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSpecialDay2KeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 9, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSpecialDay3KeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 10, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSpecialDay4KeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 11, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        doorDayAccessSchedule = configurationData.getDoorDayAccessScheduleList().find({KeyflexCommunicationDoorDayAccessSchedule doorDayAccessScheduleTemp ->
            (doorDayAccessScheduleTemp.getId() == doorAccessSchedule?.getSpecialDay5KeyflexDoorDayAccessScheduleId()) ?: 0L
        });
        this.addDoorDayAccessSchedule(terminalData, doorAccessSchedule.getName(), entryNumberWithinAccessSchedule, 12, doorDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (doorDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        // Pads from the next free entry number up to the per-schedule maximum, with add false.
        // Example: 6 real entries lead to fillers 7 to 15, and any higher numbers are dropped.
        this.setMinimumAccessSchedulerDetails(terminalData,
                doorAccessSchedule.getName(),
                entryNumberWithinAccessSchedule,
                TerminalKeyFlex.KEYFLEX_MAX_2_MAX_TIME_PER_ACCESS_SCHEDULE,
                false,
                direct);
        // A fresh process is returned whatever the individual sends produced, so callers cannot
        // see per-entry results.
        return new KeyFlexCommunicationProcess();
    }
    /**
     * A null day schedule sends nothing and returns an empty process.
     */
    KeyFlexCommunicationProcess addDoorDayAccessSchedule(TerminalData terminalData, String doorAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationDoorDayAccessSchedule doorDayAccessSchedule, boolean direct) {
        KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess();
        if (!doorDayAccessSchedule) {
            return communicationProcess;
        }
        // Post-increment gives the first entry the number passed in and each later entry the next
        // one. The caller advances its own counter by the list size.
        for (KeyflexCommunicationScheduleStartEnd schedule in doorDayAccessSchedule.getScheduleList()) {
            this.addDoorDayAccessScheduleDetail(terminalData, doorAccessScheduleNumber, entryNumberWithinAccessSchedule++, weekDay, schedule, direct);
        }
        return communicationProcess;
    }
    /**
     * Returns null when the entry is skipped. Otherwise it returns the result of communicate when
     * direct is true, or the queued process when it is false.
     */
    KeyFlexCommunicationProcess addDoorDayAccessScheduleDetail(TerminalData terminalData, String doorAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationScheduleStartEnd schedule, boolean direct) {
        KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess();

        if(!schedule) {
            return null;
        }
        // Only entries 0 to 15 fit the one-character entry code below.
        if(entryNumberWithinAccessSchedule > 15) {
            return null;
        }
        int startTime = schedule.getStartTime();
        int endTime = schedule.getEndTime();
        // An interval whose start equals its end is not sent.
        if(startTime == endTime) {
            return null;
        }
        // translate entry number
        String entryString = "0";
        // Entries 0 to 9 become one hex character; 10 to 15 become the letters J to O.
        switch(entryNumberWithinAccessSchedule) {
            case 0..9:
                entryString = ToolsService.getHexStringFromInteger(entryNumberWithinAccessSchedule, 1);
                break;
            case 10:
                entryString = "J";
                break;
            case 11:
                entryString = "K";
                break;
            case 12:
                entryString = "L";
                break;
            case 13:
                entryString = "M";
                break;
            case 14:
                entryString = "N";
                break;
            case 15:
                entryString = "O";
                break;
            default:
                break;
        }
        // The format is the second character of the schedule number, the day slot as one hex
        // character, the entry code, then start hours, start minutes, end hours and end minutes as
        // two-character fields. The schedule number needs at least two characters. Integer
        // division gives a decimal that as int truncates, so 1019 minutes becomes 16 hours and 59
        // minutes. Example: "05", day 2, entry 3, 480 to 1020 gives "52308001700".
        String output = doorAccessScheduleNumber[1..1] + ToolsService.getHexStringFromInteger(weekDay, 1) +
                  entryString +
                  ToolsService.integerToString((startTime / 60) as int, 2, "0") +
                  ToolsService.integerToString(startTime % 60, 2, "0") +
                  ToolsService.integerToString((endTime / 60) as int, 2, "0") +
                  ToolsService.integerToString(endTime % 60, 2, "0");

        KeyFlexCommunicationProcess process = new KeyFlexCommunicationProcess();
        process.setTerminal(terminalData.getTerminal());
        // The command is looked up by its cwId among the terminal's commands. If none matches, the
        // process carries a null command.
        process.setTerminalCommand(terminalData.getTerminal().terminalCommands.find({ TerminalCommand terminalCommand -> terminalCommand.getCwId() == TerminalCommand.KEYFLEX_MAX2_ADD_ACCESS_SCHEDULE }) as TerminalCommand);
        // The text is converted with the platform default charset.
        process.setOutputData(output.getBytes());
        communicationProcess = process;
        // When direct is true, nothing is queued and the result of communicate is returned
        // instead.
        if(direct) {
            return this.communicate(communicationProcess);
        }
        // Queued like the event read, with priority 99 and an empty action detail.
        Terminal terminal = terminalData.getTerminal();
        TerminalCommunication communication = new TerminalCommunication();
        communication.setTerminalId(terminalData.getTerminal().getId());
        communication.setTerminalCommand(communicationProcess.getTerminalCommand());
        communication.setPriority(99);
        communication.setTerminalActionDetail("");
        // The queued output is the same text rebuilt from the bytes. Null bytes would give an
        // empty string.
        communication.setOutput(new String(communicationProcess.getOutputData() ?: new byte[0]));
        ExternService.addTerminalCommunication(terminal, communication);
        return communicationProcess;
    }

    /**
     * Add a complete person access schedule to controller
     */
    KeyFlexCommunicationProcess addPersonAccessSchedule(TerminalData terminalData, KeyflexCommunicationPersonAccessSchedule personAccessSchedule, boolean direct) {
        // Same numbering scheme as door schedules: one counter across all twelve day slots,
        // starting at 1.
        int entryNumberWithinAccessSchedule = 1;
        KeyflexCommunicationPersonDayAccessSchedule personDayAccessSchedule = null;
        KeyflexCommunicationConfigurationData configurationData = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData();

        // A null Monday id is replaced by 0 before comparing, unlike the lookups for the other
        // days.
        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({ KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == (personAccessSchedule?.getMondayKeyflexPersonDayAccessScheduleId()?:0))
        });
        // The number set from the mapping in Part 1 is what gets encoded, through its second
        // character.
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 1, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        // As with door schedules, the trailing elvis leaves this a plain id comparison.
        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getTuesdayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 2, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getWednesdayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 3, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getThursdayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 4, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getFridayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 5, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSaturdayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 6, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSundayKeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 7, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSpecialDay1KeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        // Special days 1 to 5 use day slots 8 to 12.
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 8, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSpecialDay2KeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 9, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSpecialDay3KeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 10, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSpecialDay4KeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 11, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        personDayAccessSchedule = configurationData.getPersonDayAccessScheduleList().find({KeyflexCommunicationPersonDayAccessSchedule personDayAccessScheduleTemp ->
            (personDayAccessScheduleTemp.getId() == personAccessSchedule?.getSpecialDay5KeyflexPersonDayAccessScheduleId()) ?: 0L
        });
        this.addPersonDayAccessSchedule(terminalData, personAccessSchedule.getNumber(), entryNumberWithinAccessSchedule, 12, personDayAccessSchedule,  direct);
        entryNumberWithinAccessSchedule += (personDayAccessSchedule?.getScheduleList()?.size() ?: 0);

        // Filler entries fill the rest of the schedule up to the Max 2 maximum; numbers above 15
        // are dropped.
        this.setMinimumAccessSchedulerDetails(terminalData,
                personAccessSchedule.getNumber(),
                entryNumberWithinAccessSchedule,
                TerminalKeyFlex.KEYFLEX_MAX_2_MAX_TIME_PER_ACCESS_SCHEDULE,
                false,
                direct);
        // Individual send results are discarded here as well.
        return new KeyFlexCommunicationProcess();
    }
    /**
     * A null day schedule sends nothing and returns an empty process. Otherwise each entry gets
     * the next number through post-increment.
     */
    KeyFlexCommunicationProcess addPersonDayAccessSchedule(TerminalData terminalData, String personAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationPersonDayAccessSchedule personDayAccessSchedule, boolean direct) {
        KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess();
        if (!personDayAccessSchedule) {
            return communicationProcess;
        }
        for (KeyflexCommunicationScheduleStartEnd schedule in personDayAccessSchedule.getScheduleList()) {
            this.addPersonDayAccessScheduleDetail(terminalData, personAccessScheduleNumber, entryNumberWithinAccessSchedule++, weekDay, schedule, direct);
        }
        return communicationProcess;
    }
    /**
     * Builds the same line as addDoorDayAccessScheduleDetail, using the person schedule number.
     * setMinimumAccessSchedulerDetails also uses it for filler entries of both person and door
     * schedules.
     */
    KeyFlexCommunicationProcess addPersonDayAccessScheduleDetail(TerminalData terminalData, String personAccessScheduleNumber, int entryNumberWithinAccessSchedule, int weekDay, KeyflexCommunicationScheduleStartEnd schedule, boolean direct) {
        KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess();

        if(!schedule) {
            return null;
        }
        if(entryNumberWithinAccessSchedule > 15) {
            return null;
        }
        int startTime = schedule.getStartTime();
        int endTime = schedule.getEndTime();
        if(startTime == endTime) {
            return null;
        }

        // The entry number cannot change after the check above, so this repeat never fires.
        if(entryNumberWithinAccessSchedule > 15) {
            return null;
        }

        // translate entry number
        String entryString = "0";
        // Example: entry 12 becomes "L" and entry 7 becomes "7".
        switch(entryNumberWithinAccessSchedule) {
            case 0..9:
                entryString = ToolsService.getHexStringFromInteger(entryNumberWithinAccessSchedule, 1);
                break;
            case 10:
                entryString = "J";
                break;
            case 11:
                entryString = "K";
                break;
            case 12:
                entryString = "L";
                break;
            case 13:
                entryString = "M";
                break;
            case 14:
                entryString = "N";
                break;
            case 15:
                entryString = "O";
                break;
            default:
                break;
        }
        // Example: number "12", day 8, entry 1, 60 to 90 minutes gives "2810100 0130" without the
        // space, that is "28101000130".
        String output = personAccessScheduleNumber[1..1] + ToolsService.getHexStringFromInteger(weekDay, 1) +
                  entryString +
                  ToolsService.integerToString((startTime / 60) as int, 2, "0") +
                  ToolsService.integerToString(startTime % 60, 2, "0") +
                  ToolsService.integerToString((endTime / 60) as int, 2, "0") +
                  ToolsService.integerToString(endTime % 60, 2, "0");

        KeyFlexCommunicationProcess process = new KeyFlexCommunicationProcess();
        process.setTerminal(terminalData.getTerminal());
        process.setTerminalCommand(terminalData.getTerminal().terminalCommands.find({ TerminalCommand terminalCommand -> terminalCommand.getCwId() == TerminalCommand.KEYFLEX_MAX2_ADD_ACCESS_SCHEDULE }) as TerminalCommand);
        process.setOutputData(output.getBytes());
        communicationProcess = process;
        // When direct is true, the entry is sent at once and not queued.
        if(direct) {
            return this.communicate(communicationProcess);
        }
        // When direct is false, the line is queued for the terminal with priority 99.
        Terminal terminal = terminalData.getTerminal();
        TerminalCommunication communication = new TerminalCommunication();
        communication.setTerminalId(terminalData.getTerminal().getId());
        communication.setTerminalCommand(communicationProcess.getTerminalCommand());
        communication.setPriority(99);
        communication.setTerminalActionDetail("");
        communication.setOutput(new String(communicationProcess.getOutputData() ?: new byte[0]));
        ExternService.addTerminalCommunication(terminal, communication);
        return communicationProcess;
    }
}
