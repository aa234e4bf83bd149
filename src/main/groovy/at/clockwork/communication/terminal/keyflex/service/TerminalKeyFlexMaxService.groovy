/*
 * Builds the command sequence that sets up or refreshes a KeyFlex terminal, using inherited
 * command helpers such as setBaseYear, setMapping and addIdentification. Initializing first stores
 * a READ_EVENTS communication. It then runs the shared first update step, clears public holidays
 * and initializes storage sized by the configured person count, then runs the second update step.
 * Updating runs only the two shared steps. Configuration commands are issued only when
 * terminalData.configureTerminal is set, while person records are processed on every call, and the
 * direct flag is passed unchanged to every helper.
 */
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

class TerminalKeyFlexMaxService extends TerminalKeyFlexService implements ITerminalService {

  @Override
  boolean prepareInitializing(TerminalData terminalData, boolean direct) {
    Terminal terminal = terminalData.terminal

    // Priority 99 and an empty output are set before saving, so the stored record carries a
    // READ_EVENTS action with empty details.
    TerminalCommunication communication = new TerminalCommunication()
    communication.setTerminalId(terminalData.terminal.id)
    communication.setPriority(99)
    communication.setTerminalActionDetail('<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>')
    communication.setOutput('')

    // save communication
    ExternService.addTerminalCommunication(terminal, communication)

    // Runs after the READ_EVENTS communication and before the storage setup, so the base year and
    // mapping are issued before holidays are removed and storage is initialized.
    prepareUpdatingPart1(terminalData, direct)

    if (terminalData.configureTerminal) {
      removePublicHolidays(terminalData.terminal, direct)

      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData()
      // Falls back to 0 when the configuration data is missing or yields no count; for example,
      // null data gives initializeStorage(terminal, 0, direct).
      int numberOfPersons = data?.getNumberOfPersons() ?:0
      initializeStorage(terminalData.terminal, numberOfPersons, direct)
    }

    prepareUpdatingPart2(terminalData, direct)
  }

  @Override
  boolean prepareUpdating(TerminalData terminalData, boolean direct) {
    prepareUpdatingPart1(terminalData, direct)
    prepareUpdatingPart2(terminalData, direct)
  }

  boolean prepareUpdatingPart1(TerminalData terminalData, boolean direct) {

    // Issued on every call, even when no configuration is requested.
    deactivatePermanentSending(terminalData.terminal, direct)

    if (terminalData.configureTerminal) {
      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData()
      int baseYear = data?.getBaseYear() ?:0
      setBaseYear(terminalData.terminal, baseYear, direct)
      // Mapping '00' is the same one processPersonData passes to addIdentification for general
      // access.
      terminalData = setMapping(terminalData, '00', TerminalKeyFlex.GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL)
      return terminalData
    }

    // Reached only when configureTerminal is false.
    false
  }

  boolean prepareUpdatingPart2(TerminalData terminalData, boolean direct) {

    if (terminalData.configureTerminal) {
      setControlData1(terminalData, direct)

      KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.getTerminalConfigurationData()
      int numberOfImpulse = data?.getNumberOfImpulse() ?:0
      setNumberOfImpulse(terminalData.terminal, numberOfImpulse, direct)

      int unlockingTime = data?.getUnlockingTime() ?:0
      setUnlockingTime(terminalData.terminal, unlockingTime, direct)
    }

    // Each entry is cast to KeyflexCommunicationPersonData, so an entry of another type raises a
    // ClassCastException.
    terminalData.terminalPersonDataList.each { TerminalPersonData terminalPersonData ->
      processPersonData(terminalData, (KeyflexCommunicationPersonData)terminalPersonData, direct)
    }
    return true
  }

  @Override
  void processPersonData(TerminalData terminalData, KeyflexCommunicationPersonData terminalPersonData, boolean direct) {
    // A missing identification is replaced by an empty Identification, so the add and remove
    // helpers never receive null from here.
    Identification identification = terminalPersonData.identification?:new Identification()

    boolean initialize = (terminalPersonData?.todo?.get('initialize') as boolean) == true
    boolean update = (terminalPersonData?.todo?.get('update') as boolean) == true

    if (initialize || update) {
      KeyflexCommunicationPersonAccessSchedule personAccessSchedule = getPersonAccessSchedule(terminalPersonData)
      KeyFlexPersonAccessScheduleEnum keyFlexPersonAccessScheduleEnum = personAccessSchedule?.getKeyFlexPersonAccessScheduleEnum()
      // A null schedule issues nothing, and any value other than NO_ACCESS falls through to adding
      // the identification with mapping '00'.
      switch (keyFlexPersonAccessScheduleEnum) {
        case null:
          break
        case KeyFlexPersonAccessScheduleEnum.NO_ACCESS:
          // Removal happens only for an update without initialize. For example, initialize=false
          // and update=true removes the identification, while initialize=true issues nothing.
          if (initialize != true) {
            removeIdentification(terminalData.terminal, identification, direct)
          }
          break
        case KeyFlexPersonAccessScheduleEnum.GENERAL_ACCESS:
        default:
          addIdentification(terminalData.terminal, identification, '00', terminalPersonData.name, direct)
      }
    }
  }
}
