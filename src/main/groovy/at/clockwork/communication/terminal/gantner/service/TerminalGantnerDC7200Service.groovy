/*
 * Drives door controllers through the ACE7000 request set of the parent service. updateDatas loads
 * the terminal's pending communications and runs each queued direct door command at once through
 * sendDirectTerminalCommand. If any other communication remains, it rebuilds the whole
 * configuration. getData walks each terminal data entry of the device, finds its door in the
 * controller's door list, and turns schedules, calendars, persons and cards into DTO lists.
 * updateDatas then pushes these lists in a fixed order of set requests, framed by two door-load
 * progress calls, and marks the pending communications done only after the step that handled them.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.enumeration.TerminalActionType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.gantner.ace7000.dto.AccessRightDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DatacarrierDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DayPlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorRelayPlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorTimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.OrganizationTimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.PersonDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.SpecialDayDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.TimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.TimeSpanDto
import at.clockwork.communication.terminal.gantner.ace7000.enumeration.ControlType
import at.clockwork.communication.terminal.gantner.ace7000.filter.DoorFilter
import at.clockwork.communication.terminal.gantner.ace7000.request.ControlDoorRequest
import at.clockwork.communication.terminal.gantner.ace7000.response.GetDoorsResponse
import at.clockwork.communication.terminal.process.GantnerACE7000CommunicationProcess
import at.clockwork.transfer.gwtTransfer.client.enumeration.GantnerCalendarDayEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.GantnerPersonAccessScheduleEnum
import at.clockwork.utility.ToolsService

/**
 * Adds the update flow for this controller type; getDoorsRequest, the set requests, communicate,
 * readEvents and the getDoorDto overloads are called without a receiver, so they resolve on this
 * class's inheritance chain.
 */
class TerminalGantnerDC7200Service extends TerminalGantnerACE7000Service {

    @Override
    boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct) {
        // Returns false whether or not the loop completes; the loop stops at the first item whose
        // single-item override reports false.
        for (TerminalData terminalData in terminalDataList) {
            if (!prepareInitializing(terminalData, direct)) {
                return false
            }
        }
        return false
    }

    @Override
    boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct) {
        // Returns false whether or not the loop completes; the loop stops at the first item whose
        // single-item override reports false.
        for (TerminalData terminalData in terminalDataList) {
            if (!prepareUpdating(terminalData, direct)) {
                return false
            }
        }
        return false
    }

    @Override
    boolean prepareInitializing(TerminalData terminalData, boolean direct) {
        // Returns false without touching the terminal or its data.
        return false
    }

    @Override
    boolean prepareUpdating(TerminalData terminalData, boolean direct) {
        // Returns false without touching the terminal or its data, like the initializing
        // counterpart.
        return false
    }

    /**
     * Unlocks the door of the given controller once.
     */
    GantnerACE7000CommunicationProcess sendDirectTerminalCommand(Terminal terminal, long controllerNumber, long doorNumber) {

        // Created up front so the catch path still has a process object to return; on an exception
        // that object comes back without this method setting its error flag.
        GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()

        try {
            // Resolves the door by controller and door number through an inherited overload;
            // ControlDoorRequest addresses the door by recordId, so a door without one cannot be
            // controlled.
            DoorDto doorDto = getDoorDto(terminal, controllerNumber, doorNumber)

            if (!doorDto || !doorDto.getRecordId()) {

                ExternService.log(information: 'TerminalGantnerDC7200Service.sendDirectTerminalCommand(): doorDto is NULL')

                // A separate process with its error flag set is returned, so updateDatas leaves
                // the communication undone.
                GantnerACE7000CommunicationProcess process = new GantnerACE7000CommunicationProcess()
                process.setError(true)
                return process
            }

            ControlDoorRequest request = new ControlDoorRequest()
            request.setDoorId(doorDto.getRecordId())
            request.setControlType(ControlType.UnlockOnce)

            communicationProcess.setTerminal(terminal)
            communicationProcess.setRequest(request)

            // communicate sends the request and returns a process that replaces the local one;
            // updateDatas reads its error flag to decide whether the command counts as done.
            communicationProcess = communicate(communicationProcess)
        }
        catch (Exception e) {
            ExternService.log(information: e.getMessage().toString())
            ExternService.log(information: e.getStackTrace().toString())
        }

        return communicationProcess
    }

    /**
     * Handles pending direct terminal commands and sends a full data update to the terminal
     * if other communications are pending.
     */
    @Override
    boolean updateDatas(Terminal terminal, boolean immediate) {
        // Both early exits return true, so the caller treats a stop request, or a terminal without
        // pending updates, as a successful pass.
        if (getStopExecuting())
        {
            return true
        }

        if (!terminal.getUpdateData()) {
            return true
        }

        List ACE7000Communications = []
		
		if(immediate){
			// Sorting by id runs queued direct commands in ascending id order; immediate mode
			// reads its own list source and later skips reading events.
			ACE7000Communications = ExternService.getACE7000CommunicationListImmediate(terminal).sort{it.getId()}
		}
		else{
			ACE7000Communications = ExternService.getACE7000CommunicationList(terminal).sort{it.getId()}
		}

        List extraTerminalCommunications = []

        for (TerminalCommunication terminalCommunication in ACE7000Communications) {

            // Entries that are already done or have no action detail are neither run here nor
            // removed from the list, so they still count toward triggering the full update below.
            if (!terminalCommunication.getDone() && terminalCommunication.getTerminalActionDetail()) {

                XmlParser xmlParser = new XmlParser()
                // Documents with a DOCTYPE declaration are rejected, so such a detail string makes
                // parseText throw; nothing in updateDatas catches that exception.
                xmlParser.setFeature('http://apache.org/xml/features/disallow-doctype-decl', true)
                Node xml = xmlParser.parseText(terminalCommunication.getTerminalActionDetail())
                String terminalActionType = getNodeText(xml, ['terminalActionType'])

                // Only SEND_DIRECT_TERMINAL_COMMAND has a case; any other action type passes
                // through untouched and stays in the list that feeds the full update.
                switch (terminalActionType) {
                    case TerminalActionType.SEND_DIRECT_TERMINAL_COMMAND.toString():
                        // Controller and door numbers are read from details/controllerNumber and
                        // details/doorNumber of the action detail XML.
                        long controllerNumber = ToolsService.newLong(getNodeText(xml, ['details', 'controllerNumber']))
                        long doorNumber = ToolsService.newLong(getNodeText(xml, ['details', 'doorNumber']))

                        GantnerACE7000CommunicationProcess terminalCommunicationProcess = sendDirectTerminalCommand(terminal, controllerNumber, doorNumber)
                        // Only an explicit false error flag marks the communication done and saves
                        // it; a failed command is left undone in storage.
                        if (terminalCommunicationProcess && terminalCommunicationProcess.getError() == false) {
                            terminalCommunication.setDone(true)
                            ExternService.saveAndRemoveTerminalCommunication(terminal, terminalCommunication)
                        }

                        // direct commands are not part of the full update below
                        extraTerminalCommunications += terminalCommunication
                        break
                }
            }
        }
        // After removing the direct commands, the list holds only the communications the full
        // update answers; if it is empty, the terminal is not contacted again in this call.
        ACE7000Communications -= extraTerminalCommunications

        if (ACE7000Communications.size() > 0) {
            List terminalDataList = ExternService.getTerminalDataListFromDevice(terminal)
			
            // get new events
			if(!immediate) readEvents(terminal)

            // get doors
            GantnerACE7000CommunicationProcess doorsCommunicationProcess = getDoorsRequest(terminal, new DoorFilter())
            // The door list for the whole controller is fetched once, then matched against each
            // terminal data entry inside getData.
            Map data = getData(terminalDataList, doorsCommunicationProcess.getResponse())
            // lists that could not be built are not sent, and the communications stay pending
            if (data == null) {
                return false
            }

            // Both progress calls get the same transaction id, pairing the start marker (false)
            // with the end marker (true) around all set requests.
            UUID transactionId = UUID.randomUUID()

            setDoorLoadProgress(terminal, false, transactionId)
            // Persons and time plans go out before the cards and access rights that carry their
            // person and time plan ids.
            setPersonsRequest(terminal, data['personDtoList'])
            setCardsRequest(terminal, data['datacarrierDtoList'])
            setFingerprintsRequest(terminal, data['fingerprintDtoList'])
            setDoorGroupRequest(terminal, data['doorGroupDtoList'])
            setTimePlansRequest(terminal, data['timePlanDtoList'])
            setDoorTimePlansRequest(terminal, data['doorTimePlanDtoList'])
            setDayPlansRequest(terminal, data['dayPlanDtoList'])
            setRelayPlansRequest(terminal, data['relayPlanDtoList'])
            setDoorRelayPlansRequest(terminal, data['doorRelayPlanDtoList'])
            setOrganizationTimePlansRequest(terminal, data['organizationTimePlanDtoList'])
            setBlacklistEntriesRequest(terminal, data['blacklistEntryDtoList'])
            setAccessRightsRequest(terminal, data['accessRightDtoList'])
            setDoorLoadProgress(terminal, true, transactionId)

            // All remaining communications are marked done and removed after a single full
            // update, however many were pending.
            ACE7000Communications.each { TerminalCommunication it ->
                it.setDone(true)
                ExternService.saveAndRemoveTerminalCommunication(terminal, it)
            }
        }
        return true
    }

    /**
     * Builds the DTO lists for the terminal update from the terminal configuration data.
     */
    Map getData(List<TerminalData> terminalDataList, GetDoorsResponse getDoorsResponse) {

        // Each key starts as an empty list, so set requests get an empty list rather than null for
        // the categories getData never fills: fingerprints, door groups, relay plans, door relay
        // plans and blacklist entries.
        LinkedHashMap resultMap = [
                personDtoList: [],
                datacarrierDtoList: [],
                fingerprintDtoList: [],
                doorGroupDtoList: [],
                timePlanDtoList: [],
                doorTimePlanDtoList: [],
                dayPlanDtoList: [],
                relayPlanDtoList: [],
                doorRelayPlanDtoList: [],
                organizationTimePlanDtoList: [],
                blacklistEntryDtoList: [],
                accessRightDtoList: []
        ]

        // An exception stops the remaining entries and, after logging, gives null instead of the
        // partly filled map.
        try {
            // An entry whose door is not found in the controller's door list adds nothing to any
            // list.
            terminalDataList.each { TerminalData terminalData ->
                DoorDto doorDto = getDoorDto(terminalData.getTerminal(), getDoorsResponse)

                // The terminal address packs controller and door: for address 1203 the log shows
                // controllerNumber=12 and doorNumber=3.
                ExternService.log(information: "address=${terminalData.getTerminal().getAddress()}, controllerNumber=${(int) (terminalData.getTerminal().getAddress() / 100)}, doorNumber=${(int) (terminalData.getTerminal().getAddress() % 100)}, doorDto=${doorDto?.getRecordId()}")

                if (doorDto) {
                    for (Map gantnerPersonAccessSchedule in terminalData.getTerminalConfigurationData().data['personAccessScheduleList']) {

                        // The schedule name, read as an integer, is the time plan id; across all
                        // terminals the first entry with a given id wins and later ones are
                        // skipped.
                        Integer timePlanId = ToolsService.newInteger(gantnerPersonAccessSchedule['name'])

                        boolean found = resultMap['timePlanDtoList'].find { TimePlanDto timePlanDto -> timePlanDto.gettPID() == timePlanId }
                        List gantnerPersonDayAccessScheduleList = terminalData.getTerminalConfigurationData().data['personDayAccessScheduleList']

                        if (!found) {
                            TimePlanDto dto = new TimePlanDto()
                            dto.settPID(timePlanId)
                            dto.setName('' + timePlanId)
                            // Each weekday and special-day slot holds a day plan id. The code
                            // finds the day schedule whose id equals the slot's schedule id and
                            // reads its name as an integer, the same value used as dPID below.
                            // Example: mondayGantnerPersonDayAccessScheduleId 7 finds the day
                            // schedule with id 7, and if its name is '12', mO becomes 12.
                            dto.setmO(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['mondayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.settU(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['tuesdayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setwE(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['wednesdayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.settH(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['thursdayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setfR(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['fridayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setsA(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['saturdayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setsU(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['sundayGantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setS0(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['specialDay1GantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setS1(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['specialDay2GantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setS2(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['specialDay3GantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setS3(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['specialDay4GantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            dto.setS4(ToolsService.newInteger(gantnerPersonDayAccessScheduleList.find { (int) it['id'] == (int) gantnerPersonAccessSchedule['specialDay5GantnerPersonDayAccessScheduleId'] }?.name ?: ''))
                            resultMap.timePlanDtoList += dto
                        }
                    }

                    for (Map gantnerPersonDayAccessSchedule in terminalData.getTerminalConfigurationData().data['personDayAccessScheduleList']) {

                        // Person day plans keep the numeric name as their id, which is the value
                        // the time plan slots above point to.
                        Integer dayPlanId = ToolsService.newInteger(gantnerPersonDayAccessSchedule['name'])

                        List timeSpanDtoList = []
                        for (Map schedule in gantnerPersonDayAccessSchedule['scheduleList']) {
                            TimeSpanDto timeSpanDto = new TimeSpanDto()

                            // Date(100, 0, 1) is 1 January 2000 in local time, and only the time
                            // of day matters. Example: startTime 510 gives hours 8 and minutes 30,
                            // so timeFrom becomes 2000-01-01T08:30:00.
                            Date date = new Date(2000 - 1900, 1 - 1, 1)
                            date.setHours((int) ((int) schedule['startTime'] / 60)) // minutes of the day
                            date.setMinutes((int) schedule['startTime'] % 60)
                            timeSpanDto.setTimeFrom(date.format("yyyy-MM-dd'T'HH:mm:ss"))

                            date = new Date(2000 - 1900, 1 - 1, 1)
                            // java.util.Date is lenient, so an endTime of 1440 sets hour 24 and
                            // yields 2000-01-02T00:00:00.
                            date.setHours((int) ((int) schedule['endTime'] / 60)) // minutes of the day
                            date.setMinutes((int) schedule['endTime'] % 60)
                            timeSpanDto.setTimeTo(date.format("yyyy-MM-dd'T'HH:mm:ss"))

                            // Person time spans use identification 1, where door spans use 0;
                            // usePinCode switches verification to 4, and specialRelayPlan switches
                            // the relay plan to 1.
                            timeSpanDto.setIdentification(1)
                            timeSpanDto.setVerification(0)
                            timeSpanDto.setRelayPlan(0) // 0: standard 1: special
                            timeSpanDto.setGeneralOpenMode(0)
                            timeSpanDto.setSuppressAlarmMode(0)

                            if (schedule['usePinCode']) timeSpanDto.setVerification(4)
                            if (schedule['specialRelayPlan']) timeSpanDto.setRelayPlan(1)
                            if (schedule['onlyExit']) {}

                            timeSpanDtoList += timeSpanDto
                        }

                        boolean found = resultMap['dayPlanDtoList'].find { DayPlanDto dayPlanDto -> dayPlanDto.getdPID() == dayPlanId }

                        // A day plan without any time span is not emitted, and the first day plan
                        // with a given id wins.
                        if (!found && timeSpanDtoList.size() > 0) {
                            DayPlanDto dto = new DayPlanDto()
                            dto.setdPID(dayPlanId)
                            dto.setTimeSpans(timeSpanDtoList)
                            resultMap.dayPlanDtoList += dto
                        }
                    }

                    // DoorTimeplans
                    if (terminalData.getTerminalConfigurationData().data['doorAccessScheduleList'].size() > 0) {
                        for (Map gantnerDoorAccessSchedule in terminalData.getTerminalConfigurationData().data['doorAccessScheduleList']) {

                            // Each door schedule yields its own door time plan bound only to
                            // this terminal's door, with no de-duplication, so two terminals
                            // sharing a schedule produce two entries with the same name.
                            ArrayList doorsWithRelayPlans = new ArrayList()
                            DoorRelayPlanDto doorRelayPlanDto = new DoorRelayPlanDto()
                            doorRelayPlanDto.setDoorId(doorDto.getRecordId())
                            doorsWithRelayPlans += doorRelayPlanDto

                            DoorTimePlanDto dto = new DoorTimePlanDto()
                            dto.setDoorIds([doorDto.getRecordId()])
                            dto.setDoorsWithRelayPlans(doorsWithRelayPlans)

                            dto.setName(gantnerDoorAccessSchedule['name'])
                            dto.setmO(gantnerDoorAccessSchedule['mondayGantnerDoorDayAccessScheduleId'])
                            dto.settU(gantnerDoorAccessSchedule['tuesdayGantnerDoorDayAccessScheduleId'])
                            dto.setwE(gantnerDoorAccessSchedule['wednesdayGantnerDoorDayAccessScheduleId'])
                            dto.settH(gantnerDoorAccessSchedule['thursdayGantnerDoorDayAccessScheduleId'])
                            dto.setfR(gantnerDoorAccessSchedule['fridayGantnerDoorDayAccessScheduleId'])
                            dto.setsA(gantnerDoorAccessSchedule['saturdayGantnerDoorDayAccessScheduleId'])
                            dto.setsU(gantnerDoorAccessSchedule['sundayGantnerDoorDayAccessScheduleId'])
                            dto.setS0(gantnerDoorAccessSchedule['specialDay1GantnerDoorDayAccessScheduleId'])
                            dto.setS1(gantnerDoorAccessSchedule['specialDay2GantnerDoorDayAccessScheduleId'])
                            dto.setS2(gantnerDoorAccessSchedule['specialDay3GantnerDoorDayAccessScheduleId'])
                            dto.setS3(gantnerDoorAccessSchedule['specialDay4GantnerDoorDayAccessScheduleId'])
                            dto.setS4(gantnerDoorAccessSchedule['specialDay5GantnerDoorDayAccessScheduleId'])

                            // door day plans are numbered from 1000 on
                            if (dto.getmO() > 0) dto.mO = dto.getmO() + 1000
                            // The offset must match the one applied to door day plan ids
                            // below: slot value 3 becomes 1003 and points at the door day plan
                            // whose id 3 was shifted to 1003, while a slot of 0 stays 0.
                            if (dto.gettH() > 0) dto.tH = dto.gettH() + 1000
                            if (dto.getwE() > 0) dto.wE = dto.getwE() + 1000
                            if (dto.gettU() > 0) dto.tU = dto.gettU() + 1000
                            if (dto.getfR() > 0) dto.fR = dto.getfR() + 1000
                            if (dto.getsA() > 0) dto.sA = dto.getsA() + 1000
                            if (dto.getsU() > 0) dto.sU = dto.getsU() + 1000
                            if (dto.getS0() > 0) dto.s0 = dto.getS0() + 1000
                            if (dto.getS1() > 0) dto.s1 = dto.getS1() + 1000
                            if (dto.getS2() > 0) dto.s2 = dto.getS2() + 1000
                            if (dto.getS3() > 0) dto.s3 = dto.getS3() + 1000
                            if (dto.getS4() > 0) dto.s4 = dto.getS4() + 1000

                            resultMap.doorTimePlanDtoList += dto
                        }

                        // This loop runs only when doorAccessScheduleList is not empty, because it
                        // sits inside that check.
                        for (Map gantnerDoorDayAccessSchedule in terminalData.getTerminalConfigurationData().data['doorDayAccessScheduleList']) {

                            Integer dayPlanId = gantnerDoorDayAccessSchedule['id']
                            // Only positive ids are shifted, the same rule the time plan slots
                            // use; this keeps door day plans in a separate range from person day
                            // plans as long as those ids stay below 1000.
                            if (dayPlanId > 0) dayPlanId += 1000

                            List timeSpanDtoList = []
                            for (Map schedule in gantnerDoorDayAccessSchedule['scheduleList']) {
                                TimeSpanDto timeSpanDto = new TimeSpanDto()

                                Date date = new Date(2000 - 1900, 1 - 1, 1)
                                date.setHours((int) ((int) schedule['startTime'] / 60)) // minutes of the day
                                date.setMinutes((int) schedule['startTime'] % 60)
                                timeSpanDto.setTimeFrom(date.format("yyyy-MM-dd'T'HH:mm:ss"))

                                date = new Date(2000 - 1900, 1 - 1, 1)
                                date.setHours((int) ((int) schedule['endTime'] / 60)) // minutes of the day
                                date.setMinutes((int) schedule['endTime'] % 60)
                                timeSpanDto.setTimeTo(date.format("yyyy-MM-dd'T'HH:mm:ss"))

                                timeSpanDto.setIdentification(0)
                                timeSpanDto.setVerification(0)
                                timeSpanDto.setRelayPlan(0) // 0: standard 1: special
                                timeSpanDto.setGeneralOpenMode(0) // 1: unlock
                                timeSpanDto.setSuppressAlarmMode(0)

                                // The open-mode flags overwrite each other in order, so the last
                                // true flag wins: with unlock and office both set, the mode ends
                                // as 4.
                                if (schedule['unlock']) timeSpanDto.setGeneralOpenMode(1)
                                if (schedule['specialRelayPlan']) timeSpanDto.setRelayPlan(1)
                                if (schedule['suppressTooLongOpenAlarm']) timeSpanDto.setSuppressAlarmMode(1)
                                if (schedule['suppressOpenWithoutIdentificationAlarm']) {}

                                if (schedule['checkOnlyCompanyIdentification']) timeSpanDto.setGeneralOpenMode(2)

                                if (schedule['activeFromFirstAccess']) timeSpanDto.setGeneralOpenMode(3)

                                if (schedule['specialAuthority']) {}
                                if (schedule['office']) timeSpanDto.setGeneralOpenMode(4)

                                timeSpanDtoList += timeSpanDto
                            }

                            // A day plan added earlier with the same id, from a person schedule or
                            // another terminal, suppresses this one.
                            boolean found = resultMap['dayPlanDtoList'].find { DayPlanDto dayPlanDto -> dayPlanDto.getdPID() == dayPlanId }

                            if (!found && timeSpanDtoList.size() > 0) {
                                DayPlanDto dto = new DayPlanDto()
                                dto.setdPID(dayPlanId)
                                dto.setTimeSpans(timeSpanDtoList)
                                resultMap.dayPlanDtoList += dto
                            }
                        }
                    }

                    // organization time plan by door location or by calendar
					OrganizationTimePlanDto organizationTimePlanDtoLocation = resultMap['organizationTimePlanDtoList'].find { OrganizationTimePlanDto itOrganizationTimePlanDto -> itOrganizationTimePlanDto.getLocationIds().any { itLocation -> itLocation.toString().equalsIgnoreCase(doorDto.getLocationId().toString()) } }
					// The organization time plan is looked up twice, once by this door's location
					// and once by the calendar id used as the plan name, both compared ignoring
					// case.
					OrganizationTimePlanDto organizationTimePlanDtoCalendar = resultMap['organizationTimePlanDtoList'].find { OrganizationTimePlanDto itOrganizationTimePlanDto -> itOrganizationTimePlanDto.getName().equalsIgnoreCase("${terminalData.getTerminalConfigurationData().data['calenderId']}") }
					
                    // If the location is already covered, nothing changes. If only the calendar's
                    // plan exists, this door's location is appended to it. If neither exists, a
                    // new plan named after the calendar id is created for this location with the
                    // calendar's special days, so one plan is shared by all doors using that
                    // calendar.
                    if (!organizationTimePlanDtoLocation || !organizationTimePlanDtoCalendar) {
                        if (!organizationTimePlanDtoLocation) {
                            if (organizationTimePlanDtoCalendar) {
                                organizationTimePlanDtoCalendar.setLocationIds(organizationTimePlanDtoCalendar.getLocationIds() + doorDto.getLocationId())
                            } else {
                                OrganizationTimePlanDto dto = new OrganizationTimePlanDto()
								dto.setName("${terminalData.getTerminalConfigurationData().data['calenderId']}")
                                dto.setLocationIds([doorDto.getLocationId()])

                                dto.setSpecialDays([]) // we need to prevent null value

                                for (Map calender2Date in terminalData.getTerminalConfigurationData().data['calender2DateList']) {

                                    int dayType = -1
                                    // only 5 special days are mapped
                                    GantnerCalendarDayEnum calendarDayEnum = calender2Date['gantnerCalendarDayEnum']
                                    // SPECIAL_DAY_1 to SPECIAL_DAY_5 map to day types 0 to 4,
                                    // which match slots s0 to s4 of the time plans; any other
                                    // calendar day leaves dayType at -1 and is skipped.
                                    switch (calendarDayEnum) {
                                        case GantnerCalendarDayEnum.SPECIAL_DAY_1: dayType = 0; break
                                        case GantnerCalendarDayEnum.SPECIAL_DAY_2: dayType = 1; break
                                        case GantnerCalendarDayEnum.SPECIAL_DAY_3: dayType = 2; break
                                        case GantnerCalendarDayEnum.SPECIAL_DAY_4: dayType = 3; break
                                        case GantnerCalendarDayEnum.SPECIAL_DAY_5: dayType = 4; break
                                    }
                                    if (dayType >= 0) {
                                        SpecialDayDto specialDayDto = new SpecialDayDto()
                                        specialDayDto.setDay(calender2Date['date'].format("yyyy-MM-dd'T'HH:mm:ss"))
                                        specialDayDto.setDayType(dayType)
                                        specialDayDto.setDoorOperationMode(1)

                                        dto.setSpecialDays(dto.getSpecialDays() + specialDayDto)
                                    }
                                }
                                resultMap.organizationTimePlanDtoList += dto
                            }

                        }
                    }

                    for (TerminalPersonData terminalPersonData in terminalData.getTerminalPersonDataList()) {
                        Integer personId = (int) terminalPersonData.data['id']

                        // Each person is added once by id across all terminals; the id also serves
                        // as the personal number, and the PIN is left empty.
                        boolean found = resultMap['personDtoList'].find { PersonDto personDto -> personDto.getPid() == personId }

                        if (!found) {
                            PersonDto dto = new PersonDto()
                            dto.setPid(personId)
                            dto.setName(terminalPersonData.data['name'])
                            dto.setPin('')
                            dto.setPersonalNumber(personId)

                            resultMap.personDtoList += dto
                        }

                        GantnerPersonAccessScheduleEnum gantnerPersonAccessScheduleEnum = terminalPersonData.data['personAccessScheduleEnum']
                        // An access right is created only for persons whose schedule enum is
                        // INDIVIDUAL, one for each door they appear on, with the time plan id of
                        // their schedule (its numeric name, as above); no such schedule gives 0.
                        if (gantnerPersonAccessScheduleEnum == GantnerPersonAccessScheduleEnum.INDIVIDUAL) {
                            int timePlanId = ToolsService.newInteger(terminalData.getTerminalConfigurationData().data['personAccessScheduleList'].find { it['id'] == terminalPersonData.data['personAccessScheduleId'] }?.name ?: 0)

                            int specialRelayPlanNumber = 0
                            int normalRelayplanNumber = 0

                            AccessRightDto dto = new AccessRightDto()

                            // Ids run 1, 2, 3 in creation order across all doors, because each is
                            // derived from the list size before the new entry is added.
                            dto.setId(resultMap['accessRightDtoList'].size() + 1)
                            dto.setPersonId(personId)
                            dto.setDoorGuid(doorDto.getRecordId())
                            dto.setTimePlanId(timePlanId)

                            dto.setSpecialRelayPlanNumber(specialRelayPlanNumber)
                            dto.setNormalRelayplanNumber(normalRelayplanNumber)
                            dto.setSpecialRelay(0)
                            dto.setAlarmSystem(0)
                            dto.setVerification(0)
                            dto.setAntiPassBackBarrier(2)
                            dto.setDoubleBookingBarrier(2)
                            dto.setPoolManagementBarrier(2)

                            resultMap.accessRightDtoList += dto
                        }

                        // Cards are keyed by the Identification id; the first person seen with a
                        // given card id owns it, and later duplicates are skipped.
                        Integer cardId = (int) ((Identification) terminalPersonData.data['identification']).getId()
                        String cardIdString = ((Identification) terminalPersonData.data['identification']).getCode()

                        found = resultMap['datacarrierDtoList'].find { DatacarrierDto datacarrierDto -> datacarrierDto.getId() == cardId }

                        if (!found) {
                            DatacarrierDto dto = new DatacarrierDto()
                            dto.setId(cardId)
                            dto.setCardId(cardIdString)
                            dto.setCardType(1)
                            dto.setPersonId(personId)
                            dto.setCardVersion(0)

                            resultMap.datacarrierDtoList += dto
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            println(e.getMessage())
            e.printStackTrace()
            ExternService.log(information: e.getMessage().toString())
            ExternService.log(information: e.getStackTrace().toString())
            resultMap = null
        }

        return resultMap
    }

    /**
     * The text of the node reached from xml through the child names given, or null.
     */
    String getNodeText(Node xml, List<String> names) {
        Node node = xml
        for (String name in names) {
            node = (Node) node?.children()?.find { it instanceof Node && it.name() == name }
        }
        return node?.text()
    }
}
