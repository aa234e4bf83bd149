/*
 * Extends the KeyFlex Max2 service with the configuration push for an EMA2 terminal. When
 * configureTerminal is set, prepareUpdatingPart2 sends both control data blocks, the impulse
 * count, the unlocking time and each enabled extra relay, in that order. It then processes every
 * person record. Each step gets the same direct flag, so a run either talks to the terminal at
 * once or queues every command.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.utility.ToolsService

/**
 * Special Terminal Service for a KeyFlex EMA2.
 */
class TerminalKeyFlexEMA2Service extends TerminalKeyFlexMax2Service implements ITerminalService{

  /**
   * Person data is processed even when configureTerminal is false.
   */
  boolean prepareUpdatingPart2(TerminalData terminalData, boolean direct) {

    if(terminalData.configureTerminal){

      setControlData1(terminalData,direct)
      setControlData2(terminalData,direct)

      // If the configuration data or the value is missing, the safe navigation and Elvis operators
      // give 0. The unlocking time below is read the same way.
      int numberOfImpulse = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.numberOfImpulse ?: 0
      // 9999 is sent as 65535
      if (numberOfImpulse == 9999) numberOfImpulse = 65535
      setNumberOfImpulse(terminalData.terminal,numberOfImpulse,direct)
      int unlockingTime = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.unlockingTime ?: 0
      setUnlockingTime(terminalData.terminal, unlockingTime, direct)

      // Each relay flag defaults to false. Enabled relays are requested in ascending order from 2
      // to 6.
      boolean activateRelay2 = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.activateRelay2 ?: false
      if(activateRelay2){
        additionalRelais(terminalData.terminal, 2, direct)
      }
      boolean activateRelay3 = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.activateRelay3 ?: false
      if(activateRelay3){
        additionalRelais(terminalData.terminal, 3, direct)
      }
      boolean activateRelay4 = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.activateRelay4 ?: false
      if(activateRelay4){
        additionalRelais(terminalData.terminal, 4, direct)
      }
      boolean activateRelay5 = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.activateRelay5 ?: false
      if(activateRelay5){
        additionalRelais(terminalData.terminal, 5, direct)
      }
      boolean activateRelay6 = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.activateRelay6 ?: false
      if(activateRelay6){
        additionalRelais(terminalData.terminal, 6, direct)
      }
    }
    // Each list entry is cast to KeyflexCommunicationPersonData before processing.
    terminalData.terminalPersonDataList.each {terminalPersonData -> processPersonData(terminalData, (KeyflexCommunicationPersonData) terminalPersonData, direct)}
    return true
  }

  /**
   * Encodes control data 1 as four characters from the configuration. With direct set it returns
   * the result of communicate; otherwise it returns the queued, unsent process.
   */
  KeyFlexCommunicationProcess setControlData1(TerminalData terminalData, boolean direct){

    String individualControlData = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.individualControlData ?: ""
    int baseYear = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.baseYear ?: 0
      boolean input1ChecksIfAlarmSystemIsReadyToTurnSharply = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.input1ChecksIfAlarmSystemIsReadyToTurnSharply ?: false
    boolean isTerminal2DoorAccessSchedule = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.isTerminal2DoorAccessSchedule ?: false

    int value1 = 0      // Byte 1 --> 1 = input1ChecksIfAlarmSystemIsReadyToTurnSharply
    int value2 = 0      // Byte 2 --> 4 = isTerminal2DoorAccessSchedule
    int firstWeekDateOfBaseYear = 0    // Byte 3: first weekday of the base year
    int startOfWeekend = 6             // Byte 4: start of the weekend

    // Without clear() the calendar would keep the current time of day. With it, only January 1 of
    // baseYear is set.
    Calendar cal = Calendar.getInstance()
    cal.clear()
    cal.set(baseYear,0,1)
    firstWeekDateOfBaseYear = ToolsService.getDayOfWeek(cal)

    if(input1ChecksIfAlarmSystemIsReadyToTurnSharply){
      value1++
    }

    if(isTerminal2DoorAccessSchedule){
      value2 = value2 + 4
    }

    // Example: the alarm input flag is true, the door schedule flag is false, and getDayOfWeek
    // returns 3. The characters are "1", "0", "3" and "6", so the output is "1036".
    String outputData = ""
    // Individual control data replaces the computed value only when it has at least four
    // characters, and only its first four are used.
    if(!individualControlData || individualControlData.size() < 4){
      outputData = Integer.toHexString(value1).toUpperCase().padLeft(1,"0") + Integer.toHexString(value2).toUpperCase().padLeft(1,"0") + Integer.toString(firstWeekDateOfBaseYear).toUpperCase().padLeft(1,"0") + Integer.toString(startOfWeekend).toUpperCase().padLeft(1,"0")
    } else {
      outputData = individualControlData.substring(0,4)
    }

    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.setTerminal(terminalData.getTerminal())
    // find returns null if the terminal has no command with this cwId.
    keyFlexCommunicationProcess.setTerminalCommand(terminalData.terminal.terminalCommands.find{it.cwId == TerminalCommand.KEYFLEX_SET_CONTROL_DATA1})
    keyFlexCommunicationProcess.setOutputData(outputData.getBytes())

    if(direct){
      return communicate(keyFlexCommunicationProcess)
    } else {
      // In the queued branch the command becomes a TerminalCommunication with priority 99 and is
      // handed to ExternService for later sending.
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.setTerminalId(terminalData.getTerminal().getId())
      terminalCommunication.setTerminalCommand(keyFlexCommunicationProcess.getTerminalCommand())
      terminalCommunication.setPriority(99)
      terminalCommunication.setTerminalActionDetail("")
      // The output bytes become a string again here. A null byte array becomes an empty string.
      terminalCommunication.setOutput(new String(keyFlexCommunicationProcess.getOutputData()?: new byte[0]))
      ExternService.addTerminalCommunication(terminalData.getTerminal(), terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
}
