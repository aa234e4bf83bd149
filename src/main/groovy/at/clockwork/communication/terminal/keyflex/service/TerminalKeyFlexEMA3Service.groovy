/*
 * Configures an EMA3 KeyFlex terminal and then processes each of its person records. When the
 * terminal is flagged for configuration, it sends the control data, the impulse count, the
 * unlocking time and any enabled extra relays in that order, passing the directCommunication flag
 * to each call. The per-person step runs whether or not configuration happened.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.utility.ToolsService
import groovy.transform.CompileStatic

/**
 * Adds prepareUpdatingPart2 and setControlData1 to the behaviour inherited from
 * TerminalKeyFlexMax3Service.
 */
@CompileStatic
class TerminalKeyFlexEMA3Service extends TerminalKeyFlexMax3Service implements ITerminalService
{
  // Missing configuration values fall back to 0 rather than being skipped, so a terminal without
  // configuration data still gets the impulse and unlocking-time commands, with zero.
  boolean prepareUpdatingPart2(TerminalData actTerminalData, boolean directCommunication)
  {

    if (actTerminalData.configureTerminal)
    {
      setControlData1(actTerminalData, directCommunication)

      KeyflexCommunicationConfigurationData configurationData = (KeyflexCommunicationConfigurationData) actTerminalData.terminalConfigurationData
      // A null configuration, a null count and a zero count all give 0 here.
      int numberOfImpulse = configurationData?.numberOfImpulse ?: 0
      // 9999 is mapped to the terminal's maximum value
      if (numberOfImpulse == 9999)
      {
        numberOfImpulse = 65535
      }
      setNumberOfImpulse(actTerminalData.terminal, numberOfImpulse, directCommunication)

      Integer unlockingTime = configurationData?.unlockingTime
      // A null unlocking time is sent as 0.
      setUnlockingTime(actTerminalData.terminal, (unlockingTime ?: 0), directCommunication)

      Boolean activateRelay2 = configurationData?.activateRelay2
      // Each relay flag is checked on its own, and both null and false skip the command, so relays
      // 2 to 6 are activated independently in ascending order.
      if (activateRelay2)
      {
        additionalRelais(actTerminalData.terminal, 2, directCommunication)
      }

      Boolean activateRelay3 = configurationData?.activateRelay3
      if (activateRelay3)
      {
        additionalRelais(actTerminalData.terminal, 3, directCommunication)
      }

      Boolean activateRelay4 = configurationData?.activateRelay4
      if (activateRelay4)
      {
        additionalRelais(actTerminalData.terminal, 4, directCommunication)
      }

      Boolean activateRelay5 = configurationData?.activateRelay5
      if (activateRelay5)
      {
        additionalRelais(actTerminalData.terminal, 5, directCommunication)
      }

      Boolean activateRelay6 = configurationData?.activateRelay6
      if (activateRelay6)
      {
        additionalRelais(actTerminalData.terminal, 6, directCommunication)
      }
    }

    // Every person entry is processed even when configureTerminal is false. Each entry must be a
    // KeyflexCommunicationPersonData or the cast fails.
    actTerminalData.terminalPersonDataList.each
            {
              TerminalPersonData terminalPersonData ->
                processPersonData(actTerminalData, (KeyflexCommunicationPersonData) terminalPersonData, directCommunication)
            }
    return true
  }

  // Builds the four-character control string and either sends or queues it. In direct mode it
  // returns the result of communicate, otherwise the process that was queued.
  public KeyFlexCommunicationProcess setControlData1(TerminalData terminalData, boolean directCommunication)
  {
    KeyflexCommunicationConfigurationData configurationData = (KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData
    String individualControlData = configurationData?.individualControlData ?: ""

    int baseYear = configurationData?.baseYear ?: 0
    boolean input1ChecksIfAlarmSystemIsReadyToTurnSharply = configurationData?.input1ChecksIfAlarmSystemIsReadyToTurnSharply ?: false
    boolean isTerminal2DoorAccessSchedule = configurationData?.isTerminal2DoorAccessSchedule ?: false

    int value1 = 0
    int value2 = 0
    int firstWeekDateOfBaseYear = 0
    int startOfWeekend = 6

    Calendar cal = Calendar.getInstance()
    // Clearing first removes the current time of day and other leftover fields, so only year,
    // January and day 1 decide the weekday.
    cal.clear()
    cal.set(baseYear, 0, 1) // set a valid date before calling a getDayOfWeek()
    firstWeekDateOfBaseYear = ToolsService.getDayOfWeek(cal)

    if (input1ChecksIfAlarmSystemIsReadyToTurnSharply)
    {
      value1 += 1
    }

    if (isTerminal2DoorAccessSchedule)
    {
      value2 += 4
    }

    String outputData = ""
    // An individual string of four or more characters overrides the computed one and is cut to its
    // first four characters; shorter strings are ignored.
    if (individualControlData && individualControlData.size() >= 4)
    {
      outputData = individualControlData.substring(0, 4)
    }
    else
    {
      // The digits are: alarm-input flag (0 or 1), schedule flag (0 or 4), weekday of 1 January of
      // baseYear as returned by getDayOfWeek, and weekend start fixed at 6. Example: alarm on,
      // schedule off and weekday 3 give "1036".
      outputData = Integer.toHexString(value1).toUpperCase().padLeft(1, "0") +
              Integer.toHexString(value2).toUpperCase().padLeft(1, "0") +
              Integer.toString(firstWeekDateOfBaseYear).toUpperCase().padLeft(1, "0") +
              Integer.toString(startOfWeekend).toUpperCase().padLeft(1, "0")
    }

    // find yields null when the terminal has no command with the control-data cwId.
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess(
            terminal: terminalData.terminal,
            terminalCommand: terminalData.terminal.terminalCommands.find{ TerminalCommand x -> x.cwId == TerminalCommand.KEYFLEX_SET_CONTROL_DATA1 },
            outputData: outputData.getBytes())

    // communicate directly or queue the communication depending on the directCommunication flag (true/false)
    if (directCommunication)
    {
      return communicate(communicationProcess)
    }

    // Queued entries get priority 99, and the bytes are turned back into a String with the
    // platform default charset, the same charset getBytes used above.
    ExternService.addTerminalCommunication(terminalData.terminal,
                                           new TerminalCommunication(terminalId: terminalData.terminal.id,
                                                                     terminalCommand: communicationProcess.terminalCommand,
                                                                     priority: 99,
                                                                     terminalActionDetail: "",
                                                                     output: new String(communicationProcess.outputData ?: new byte[0])))
    // In queued mode nothing has been sent yet, so the caller gets the built process.
    return communicationProcess
  }
}
