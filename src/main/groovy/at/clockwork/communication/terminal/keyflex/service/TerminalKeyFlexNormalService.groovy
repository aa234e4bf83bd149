package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.keyflex.TerminalKeyFlex
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum

class TerminalKeyFlexNormalService extends TerminalKeyFlexService implements ITerminalService
{
  @Override
  boolean prepareInitializing (TerminalData terminalData, boolean direct)
  {

    Terminal terminal = terminalData.getTerminal()

    // read the pending events from the terminal first
    TerminalCommunication communication = new TerminalCommunication ()
    communication.setTerminalId (terminalData.getTerminal().getId())
    // The READ_EVENTS action is queued at priority 99 ahead of every other command this method
    // triggers, including initializeStorage.
    communication.setPriority (99)
    communication.setTerminalActionDetail ("<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>")
    communication.setOutput ("")
    ExternService.addTerminalCommunication (terminal, communication)

    // Part 1
    this.prepareUpdatingPart1 (terminalData, direct)

    // delete public holidays and initialize the storage
    if (terminalData.getConfigureTerminal ())
    {
      removePublicHolidays (terminalData.getTerminal(), direct)

      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData ()
      // A missing configuration or a null person count both give 0, e.g. data null leads to
      // initializeStorage(terminal, 0, direct).
      int numberOfPersons = data?.getNumberOfPersons() ?: 0
      this.initializeStorage (terminalData.getTerminal(), numberOfPersons, direct)
    }

    // Part 2
    return this.prepareUpdatingPart2 (terminalData, direct)
  }

  // The incremental path runs the same two parts as initializing, without the event read, holiday
  // removal or storage initialization.
  @Override
  boolean prepareUpdating (TerminalData terminalData, boolean direct)
  {
    this.prepareUpdatingPart1 (terminalData, direct)
    return this.prepareUpdatingPart2 (terminalData, direct)
  }

  boolean prepareUpdatingPart1 (TerminalData terminalData, boolean direct)
  {

    // Permanent sending is deactivated on every call before the configure check, so it is queued
    // even when the terminal is not being configured.
    deactivatePermanentSending (terminalData.getTerminal(), direct)

    if (terminalData.getConfigureTerminal ())
    {
      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData)terminalData.getTerminalConfigurationData()
      // An absent configuration or base year falls back to 0.
      int baseYear = data?.getBaseYear() ?: 0
      setBaseYear (terminalData.getTerminal(), baseYear, direct)

      // Program "00" is mapped to the general-access fallback constant, and processPersonData
      // assigns "00" to each person it adds.
      terminalData = setMapping (terminalData, "00", TerminalKeyFlex.GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL)
    }
    else
    {
      return
    }
  }

  // When configuring, this writes control data, impulse count and unlocking time, then hands each
  // person entry to processPersonData in list order.
  boolean prepareUpdatingPart2 (TerminalData terminalData, boolean direct)
  {

    // write configuration data
    if (terminalData.getConfigureTerminal())
    {
      // setControlData1 takes the whole TerminalData rather than only the terminal, unlike the
      // other setters here.
      this.setControlData1 (terminalData, direct)

      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData)terminalData.getTerminalConfigurationData()
      int numberOfImpulse = data?.getNumberOfImpulse() ?: 0
      this.setNumberOfImpulse (terminalData.getTerminal(), numberOfImpulse, direct)

      int unlockingTime = data?.getUnlockingTime() ?: 0
      setUnlockingTime (terminalData.getTerminal(), unlockingTime, direct)
    }

    // write person data
    terminalData.getTerminalPersonDataList ().each
    { TerminalPersonData terminalPersonData ->
      processPersonData (terminalData, (KeyflexCommunicationPersonData)terminalPersonData, direct)
    }
    return true
  }

  @Override
  void processPersonData (TerminalData terminalData, KeyflexCommunicationPersonData terminalPersonData, boolean direct)
  {
    Identification identification = terminalPersonData?.getIdentification () ?: new Identification ()

    boolean initialize = terminalPersonData?.getTodo()?.get ("initialize") as boolean
    boolean update = terminalPersonData?.getTodo()?.get ("update") as boolean

    // A person with neither initialize nor update set produces no command at all.
    if (initialize == true || update == true)
    {
      // write program number to identification
      KeyflexCommunicationPersonAccessSchedule personAccessSchedule = this.getPersonAccessSchedule (terminalPersonData)

      KeyFlexPersonAccessScheduleEnum keyFlexPersonAccessScheduleEnum = personAccessSchedule?.getKeyFlexPersonAccessScheduleEnum ()

      switch (keyFlexPersonAccessScheduleEnum)
      {
        // A person without an access schedule gets no command.
        case null:
          break

        case KeyFlexPersonAccessScheduleEnum.NO_ACCESS:
          // Only on update does NO_ACCESS remove the identification, which falls back to an empty
          // Identification when the person has none.
          if (initialize == true)
          {
            // nothing to remove while initializing
          }
          else
          {
            removeIdentification (terminalData.getTerminal(), identification, direct)
          }
          break

        case KeyFlexPersonAccessScheduleEnum.GENERAL_ACCESS:
        // GENERAL_ACCESS and every other schedule value add the identification under program "00"
        // together with the person's name.
        default:
          addIdentification (terminalData.getTerminal(), identification, "00", terminalPersonData.getName(), direct)
          break
      }
    }
  }
}
