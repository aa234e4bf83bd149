/*
 * Drives a KeyFlex terminal over a framed text protocol. Every request goes through communicate().
 * It places the four-hex-digit terminal address, the command, the data and a four-hex-digit
 * checksum between three STX and three ETX characters. It then writes and reads through the device
 * service, lets checkInput() strip and validate the reply, and retries while the status is REPEAT.
 * Directive methods send at once when direct, and otherwise queue the same command and data with
 * ExternService. readEvents() saves bookings from the youngest onward until it meets an empty slot
 * or the booking remembered from the last run, then remembers the new youngest. Card codes are
 * converted to and from a 22-character parity form.
 */
package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.door.DoorState
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.enumeration.DeviceActionType
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.IdentificationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.keyflex.TerminalKeyFlex
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonAccessSchedule
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.terminal.service.TerminalService
import at.clockwork.communication.general.system.ExternService
import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyflexCalendarDayEnum
import at.clockwork.utility.ToolsService

import groovy.transform.CompileDynamic
import groovy.transform.CompileStatic

/**
 * This implementationclass contains business-logic for a terminal <br>
 */
@CompileStatic
class TerminalKeyFlexService extends TerminalService implements ITerminalService {

  /**
   * Returns false for every list. The loop stops at the first element whose single-item
   * preparation reports false, and the closing return is false as well, so an empty list also
   * yields false.
   */
  boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct) {
    for (TerminalData terminalData : terminalDataList) {
      if (!prepareInitializing(terminalData, direct)) {
        return false
      }
    }
    return false
  }
  /**
   * Same shape as the list version of prepareInitializing: both exits return false, so callers get
   * false whatever the list holds.
   */
  boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct) {
    for (TerminalData terminalData : terminalDataList) {
      if (!prepareUpdating(terminalData, direct)) {
        return false
      }
    }
    return false
  }

  /**
   * Nothing is prepared for a single terminal; the false result also ends the list version after
   * its first element.
   */
  boolean prepareInitializing(TerminalData terminalData, boolean direct) {
    return false
  }
  /**
   * Same for updating: no work is done and false is returned.
   */
  boolean prepareUpdating(TerminalData terminalData, boolean direct) {
    return false
  }

  void processPersonData(TerminalData terminalData, TerminalPersonData terminalPersonData, boolean direct) {
    // Falls back to a new Identification when the data map or its 'identification' entry is
    // missing, so the conversion below always has an object to work on.
    Identification identification = (Identification) terminalPersonData?.data?.get('identification') ?: new Identification()

    boolean initialize = ((Map) terminalPersonData?.data?.get('todo'))?.get('initialize') as boolean
    boolean update = ((Map) terminalPersonData?.data?.get('todo'))?.get('update') as boolean
    boolean writeBalances = ((Map) terminalPersonData?.data?.get('todo'))?.get('writeBalances') as boolean

    // Only an initialize or update request leads to a command; otherwise the terminal is not
    // contacted for this person.
    if (initialize || update) {
      // getPersonAccessScheduleData keeps the values of the last entry in the list, so with
      // several schedules only the last one decides the action.
      List personAccessScheduleList = (List) terminalPersonData?.data?.get ('personAccessScheduleList')
      Map personAccessScheduleMap = getPersonAccessScheduleData(personAccessScheduleList)
      // Each action has two cases, the plain name and the enum constant, so the map value matches
      // whether it was stored as a String or as KeyFlexPersonAccessScheduleEnum.
      switch (personAccessScheduleMap.get('personAccessScheduleEnum')) {
        // An empty schedule list leaves the enum null, and this case sends nothing.
        case null:
          break
        case 'NO_ACCESS':
        case KeyFlexPersonAccessScheduleEnum.NO_ACCESS:        // device-action remove
          // NO_ACCESS removes the card's raw code from the terminal instead of adding it.
          removeIdentification(terminalData.terminal, identification, direct)

          break
        case 'GENERAL_ACCESS':
        case KeyFlexPersonAccessScheduleEnum.GENERAL_ACCESS:        // device-action add
          // The two-character code is appended to the 22-character raw card data by
          // addIdentification; GENERAL_ACCESS and INDIVIDUAL both send '00'.
          addIdentification(terminalData.terminal, identification, '00', direct)

          break
        case 'OFFICE_FUNCTION':
        case KeyFlexPersonAccessScheduleEnum.OFFICE_FUNCTION:        // device-action add
          // OFFICE_FUNCTION is the only schedule that sends '01'.
          addIdentification(terminalData.terminal, identification, '01', direct)

          break
        case 'INDIVIDUAL':
        case KeyFlexPersonAccessScheduleEnum.INDIVIDUAL:           // device-action add
          addIdentification(terminalData.terminal, identification, '00', direct)

          break
      }
    }
  }

  /**
   * Persons of the models with access schedules: an individual schedule sends the authorisation of
   * the terminal schedule it is mapped to (general access '00' while it is not loaded), the other
   * kinds as the data-map form above.
   */
  void processPersonData(TerminalData terminalData, KeyflexCommunicationPersonData terminalPersonData, boolean direct) {
    KeyflexCommunicationPersonAccessSchedule personAccessSchedule = getPersonAccessSchedule(terminalPersonData)
    if (personAccessSchedule.keyFlexPersonAccessScheduleEnum != KeyFlexPersonAccessScheduleEnum.INDIVIDUAL) {
      processPersonData(terminalData, (TerminalPersonData) terminalPersonData, direct)
    } else if (terminalPersonData.todo?.get('initialize') || terminalPersonData.todo?.get('update')) {
      KeyflexCommunicationPersonAccessSchedule mapped = ((KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData)?.personAccessScheduleList?.find { it.id == personAccessSchedule.id }
      addIdentification(terminalData.terminal, terminalPersonData.identification ?: new Identification(), mapped?.doLoad ? getAuthorisation(mapped.personAccessScheduleMapping.mappingTo) : '00', direct)
    }
  }

  /**
   * Reports that the terminal needs no separate addressing step; address() below does nothing and
   * returns false.
   */
  boolean isAddressable() {
    return false
  }
  /**
   * Reports that date and time can be written; setDateTime() below does that with the BD command.
   */
  boolean isSetableDateTime() {
    return true
  }
  /**
   * No addressing is performed; false is returned without contacting the device.
   */
  boolean address(Terminal terminal) {
    return false
  }

  /**
   * @see ITerminalService
   */
  boolean startListen(Terminal terminal) {
    // Sends the permanent-sending directive at once (direct is true) instead of queuing it; the
    // returned process object becomes the boolean result through Groovy truth.
    return activatePermanentSending(terminal, true)
  }
  /**
   * @see ITerminalService
   */
  boolean stopListen(Terminal terminal) {
    // Mirror of startListen: the deactivate directive is sent at once, and the process object
    // becomes the boolean result.
    return deactivatePermanentSending(terminal, true)
  }
  /**
   * @see ITerminalService
   */
  boolean listen(Terminal terminal) {
    // Waits up to 2000 ms for a frame sent by the terminal without a request and logs whatever
    // arrived. When a card code can be parsed from it, that code goes to ExternService.saveListen,
    // whose result is returned; otherwise the result is false.
    int timeForWaiting = 2000      // in ms
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)

    // The end-of-input check accepts the buffer once it has at least eight bytes, ends with ETX
    // and contains this terminal's address anywhere; until then the read keeps waiting.
    Closure closureCheckEndOfInput = { closureCommunicationProcess ->
      byte[] input = ((KeyFlexCommunicationProcess) closureCommunicationProcess).terminal.device.input
      if (input != null && input.size() >= 8 && input[input.size() - 1] == Terminal.ETX) {
        // The address string comes from the service instance of the process's terminal; for
        // address 26 it is "001A".
        String terminalAddressString = ((TerminalKeyFlexService) ((KeyFlexCommunicationProcess) closureCommunicationProcess).terminal.terminalServiceInstance).getTerminalAddressString((KeyFlexCommunicationProcess) closureCommunicationProcess)
        String inputString = new String(input)
        // indexOf searches the whole buffer, so the address need not stand at the start of the
        // frame.
        if (inputString.indexOf(terminalAddressString) >= 0) { // terminaladdress in input is equal
          return true
        }
      }
      return false
    }

    // Only a read is done here; nothing is written to the terminal before it.
    communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeForWaiting, closureCheckEndOfInput)

    // log device.read to CW-Log
    ExternService.log(device: terminal.device,
                      terminal: terminal,
                      output: "listen".getBytes(),
                      input: communicationProcess.terminal.device.input,
                      communicationInformationType: CommunicationInformationType.OK,
                      deviceActionType: null,
                      timestampStart: new Date().getTime(),
                      message: "TerminalKeyFlexService.read()")

    // A copy of the device buffer is handed to the parser, so its slicing works on its own array.
    Identification identification = getIdentificationFromListen(terminal, communicationProcess.terminal.device.input?.clone() as byte[])
    // A null identification (no STX, no ETX after it, or fewer than 22 characters after "CA") ends
    // with false and nothing is saved.
    if (identification) {
      return ExternService.saveListen(terminal, communicationProcess, identification.code)
    }

    return false
  }
  /**
   * requests the access state and saves the door states as a door-state-event <br>
   */
  KeyFlexCommunicationProcess requestStates(Terminal terminal) {
    // A stop request returns an empty process without talking to the device.
    if (getStopExecuting()) return new KeyFlexCommunicationProcess()
    // Door states are only polled when at least one of the two inputs is enabled on the terminal;
    // otherwise an empty process comes back.
    if (!terminal.isInput1 && !terminal.isInput2) return new KeyFlexCommunicationProcess()

    // getAccessState sends BE and, on success, puts the characters at positions 6 and 7 of the
    // stripped reply into details.opto1 and details.opto2.
    KeyFlexCommunicationProcess communicationProcess = getAccessState(terminal)

    if (!communicationProcess.error) {
      // The event stores the whole stripped reply as text and is saved even when no input reads
      // "1", so such a poll still produces an event without door states.
      DoorStateEvent doorStateEvent = new DoorStateEvent(terminal: terminal, date: new Date(), data: new String(communicationProcess.input))
      // An input adds a door state only when it is enabled on the terminal and its character is
      // exactly "1"; input 1 maps to X24.
      if (terminal.isInput1 && communicationProcess.details.opto1.equals("1")) {
        DoorState doorState = new DoorState(cwID: DoorState.X24)
        doorStateEvent.addToDoorStates(doorState)
      }
      // Input 2 maps to X25 under the same rule.
      if (terminal.isInput2 && communicationProcess.details.opto2.equals("1")) {
        DoorState doorState = new DoorState(cwID: DoorState.X25)
        doorStateEvent.addToDoorStates(doorState)
      }

      ExternService.saveDoorStateEvent(doorStateEvent)
    }

    return communicationProcess
  }
  /**
   * read all bookings from the terminal <br>
   */
  boolean readEvents(Terminal terminal) {
    // A stop request reports success without reading anything, so the caller treats the run as
    // finished.
    if (getStopExecuting()) return true

    // readEvents is a flag on TerminalKeyFlex; when it is false nothing is read and true is still
    // returned.
    if (!((TerminalKeyFlex) terminal).readEvents) return true

    // Three 20-byte patterns that the code field of a booking (bytes 6 to 25 of the stripped
    // reply) may show for an empty slot; checkEndOfReadEvents stops reading when any of them
    // matches.
    byte[] emptyBooking1 = new byte[20]
    emptyBooking1[0] = 0x32
    emptyBooking1[1] = 0x30
    emptyBooking1[2] = 0x32
    emptyBooking1[3] = 0x30
    emptyBooking1[4] = 0x32
    emptyBooking1[5] = 0x30
    emptyBooking1[6] = 0x32
    emptyBooking1[7] = 0x30
    emptyBooking1[8] = 0x32
    emptyBooking1[9] = 0x30
    emptyBooking1[10] = 0x32
    emptyBooking1[11] = 0x30
    emptyBooking1[12] = 0x32
    emptyBooking1[13] = 0x30
    emptyBooking1[14] = 0x32
    emptyBooking1[15] = 0x30
    emptyBooking1[16] = 0x32
    emptyBooking1[17] = 0x30
    emptyBooking1[18] = 0x32
    emptyBooking1[19] = 0x30
    byte[] emptyBooking2 = new byte[20]
    emptyBooking2[0] = (byte) 0xFF
    emptyBooking2[1] = (byte) 0xFF
    emptyBooking2[2] = (byte) 0xFF
    emptyBooking2[3] = (byte) 0xFF
    emptyBooking2[4] = (byte) 0xFF
    emptyBooking2[5] = (byte) 0xFF
    emptyBooking2[6] = (byte) 0xFF
    emptyBooking2[7] = (byte) 0xFF
    emptyBooking2[8] = (byte) 0xFF
    emptyBooking2[9] = (byte) 0xFF
    emptyBooking2[10] = (byte) 0xFF
    emptyBooking2[11] = (byte) 0xFF
    emptyBooking2[12] = (byte) 0xFF
    emptyBooking2[13] = (byte) 0xFF
    emptyBooking2[14] = (byte) 0xFF
    emptyBooking2[15] = (byte) 0xFF
    emptyBooking2[16] = (byte) 0xFF
    emptyBooking2[17] = (byte) 0xFF
    emptyBooking2[18] = (byte) 0xFF
    emptyBooking2[19] = (byte) 0xFF
    byte[] emptyBooking3 = new byte[20]
    emptyBooking3[0] = 0x00
    emptyBooking3[1] = 0x00
    emptyBooking3[2] = 0x00
    emptyBooking3[3] = 0x00
    emptyBooking3[4] = 0x00
    emptyBooking3[5] = 0x00
    emptyBooking3[6] = 0x00
    emptyBooking3[7] = 0x00
    emptyBooking3[8] = 0x00
    emptyBooking3[9] = 0x00
    emptyBooking3[10] = 0x00
    emptyBooking3[11] = 0x00
    emptyBooking3[12] = 0x00
    emptyBooking3[13] = 0x00
    emptyBooking3[14] = 0x00
    emptyBooking3[15] = 0x00
    emptyBooking3[16] = 0x00
    emptyBooking3[17] = 0x00
    emptyBooking3[18] = 0x00
    emptyBooking3[19] = 0x00

    // The identifying bytes of the youngest booking stored by the previous run. Reading stops when
    // the same booking shows up again, so bookings already stored are not read a second time.
    byte[] savedYoungestBookingInformation = getLastBookingInformation(terminal)
    // Stays empty unless the first booking is read and is not an end marker.
    byte[] newYoungestBookingInformation = new byte[0]
    // Set only where the walk ends because memory was exhausted, a read failed or an end marker
    // was reached. A stop request leaves it false, so the old mark is kept and the next run starts
    // from it again.
    boolean saveNewYoungestBookingInformation = false

    //***** first booking ****************************************************************
    KeyFlexCommunicationProcess communicationProcess = setToYoungestPositionAndReadBookingAndIncrementPointer(terminal)

    // The first booking comes from CZ1. If that read fails or the booking is already an end
    // marker, nothing is saved, the loop is skipped and the old mark stays.
    if (!communicationProcess.error && !checkEndOfReadEvents((TerminalKeyFlex) terminal, communicationProcess.input, savedYoungestBookingInformation, emptyBooking1, emptyBooking2, emptyBooking3)) {
      saveEventBaseData(terminal, communicationProcess)
      // Remembered now but stored only after the loop, so an interrupted run does not move the
      // mark past bookings it never reached.
      newYoungestBookingInformation = getYoungestBookingInformation((TerminalKeyFlex) terminal, communicationProcess.input)

      //***** each next booking ****************************************************************
      int pointer                       // the last generation
      int newPointer                    // the next generation
      int firstPointer                  // this is the value up to checking for the first
      // Pointers are four hex characters at bookingPointerStart (default 35) of each reply; the
      // first value is kept to notice when the walk comes back round to where it began.
      pointer = getPointer((TerminalKeyFlex) terminal, communicationProcess)
      firstPointer = pointer

      // Each round reads the booking under the pointer, checks how the pointer moved, stops on an
      // end condition, saves the booking and then sends CZn to advance. The stop flag is checked
      // before every round.
      while (!getStopExecuting()) {
        // check if device has to be immediate be updated
        if (ExternService.isUpdateableImmediate(terminal?.device)) {
          // A device flagged for immediate update gets immediateUpdateDatas() called between two
          // bookings instead of after the whole read.
          DeviceService service = terminal?.device?.deviceServiceInstance
          if (service) {
            service.immediateUpdateDatas(terminal)
          }
        }

        // read next booking
        communicationProcess = readBooking(terminal)

        // get the new pointer
        // check the new pointer (if is increased)
        newPointer = getPointer((TerminalKeyFlex) terminal, communicationProcess)
        // The pointer counts as moved when it drops by exactly one or rises. For pointer 0x0010,
        // replies of 0x000F or 0x0011 pass, while 0x0010 or 0x000E are logged as invalid.
        if (newPointer == pointer - 1 || newPointer > pointer) {
          pointer = newPointer
        } else {
          // An invalid pointer is still taken over and reading goes on; only a log entry records
          // it.
          pointer = newPointer
          communicationProcess.message = "pointer is invalid"
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR

          ExternService.log(device: communicationProcess.terminal.device,
                            terminal: communicationProcess.terminal,
                            output: communicationProcess.terminal.device.output,
                            input: communicationProcess.terminal.device.input,
                            communicationInformationType: communicationProcess.communicationInformationType,
                            deviceActionType: communicationProcess.deviceActionType,
                            terminalActionType: communicationProcess.terminalActionType,
                            message: communicationProcess.message,
                            timestampStart: communicationProcess.timestampStart,
                            timestampEnd: communicationProcess.timestampEnd)
        }

        // check the firstPointer, the end of the memory is reached too
        if (pointer == firstPointer) {
          // Getting back to firstPointer means every slot was read without meeting an end marker;
          // this is logged as an error, but the youngest booking is still stored as the new mark.
          communicationProcess.message = "error: all the memory is read, but there is an error in memory-management"
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR

          ExternService.log(device: communicationProcess.terminal.device,
                            terminal: communicationProcess.terminal,
                            output: communicationProcess.terminal.device.output,
                            input: communicationProcess.terminal.device.input,
                            communicationInformationType: communicationProcess.communicationInformationType,
                            deviceType: communicationProcess.deviceActionType,
                            terminalType: communicationProcess.terminalActionType,
                            message: communicationProcess.message,
                            timestampStart: communicationProcess.timestampStart,
                            timestampEnd: communicationProcess.timestampEnd)

          saveNewYoungestBookingInformation = true
          break
        }

        // A failed read or an end marker (an empty slot or the booking stored last time) ends the
        // walk; the booking that triggered the end is not saved.
        if (communicationProcess.error || checkEndOfReadEvents((TerminalKeyFlex) terminal, communicationProcess.input, savedYoungestBookingInformation, emptyBooking1, emptyBooking2, emptyBooking3)) {
          saveNewYoungestBookingInformation = true
          break
        }

        // Saved together with a match made of its date/time and pointer bytes, see getMatch.
        saveEventBaseData(terminal, communicationProcess)

        // increment pointer, pointer to the next booking
        communicationProcess = incrementPointer(terminal)
      }
    }

    // Stores the youngest booking of this run as the stop mark for the next run. It stays false
    // when the first read failed or the walk was stopped from outside.
    if (saveNewYoungestBookingInformation) {
      setLastBookingInformation(terminal, newYoungestBookingInformation)
    }

    // Always reports success; read errors only show up in the log.
    return true
  }

  /**
   * process the precense-absence state <br>
   */
  boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present) {
    // Presence state is not sent to this terminal; the call logs a notice and reports success.
    ExternService.log(information: "TerminalKeyFlexService.checkPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present): not implented")
    return true
  }
  /**
   * set the user-name at the terminal <br>
   */
  boolean setAuthority(Terminal terminal, String code, boolean authorized, String name) {
    // No user name is written; a notice is logged and true is returned.
    ExternService.log(information: "TerminalKeyFlexService.setAuthority(Terminal terminal, String code, String username): not implented")
    return true
  }
  /**
   * set the balances (like food-balance) to the terminal <br>
   */
  boolean setBalances(Terminal terminal, String code, String information) {
    // Balances are not written either; the same notice-and-true behaviour applies.
    ExternService.log(information: "TerminalKeyFlexService.setBalances(Terminal terminal, String code, String information): not implented")
    return true
  }

  // Internals
  // =================================================================================================================
  Identification getIdentificationFromListen(Terminal terminal, byte... inputBytes) {
    // Extracts a card code from a raw listen buffer; null or empty input gives null.
    if (!inputBytes || inputBytes.size() == 0) return null
    // Drops bytes before the first STX; if only a single non-STX byte remains, there is no frame
    // and null comes back.
    while (inputBytes.size() > 0 && inputBytes[0] != Terminal.STX) {
      if (inputBytes.size() > 1) {
        inputBytes = inputBytes[1..(inputBytes.size() - 1)] as byte[]
      } else {
        return null
      }
    }
    // Searches from index 1 for the first ETX; a buffer without one reaches the final return and
    // gives null.
    for (int i = 1; i < inputBytes.size(); i++) {
      if (inputBytes.size() > 1) {
        if (inputBytes[i] == Terminal.ETX) {
          // Keeps the frame up to and including that ETX, so bytes of any following frame are
          // ignored.
          inputBytes = inputBytes[0..i] as byte[]

          // ISO-8859-1 maps each byte to one char, so string positions equal byte positions.
          String input = new String(inputBytes, "ISO-8859-1")
          // The 22 characters right after "CA" are taken as the raw card code.
          int index = input.indexOf("CA") + 2 // skip "CA"
          // No marker, or fewer than 22 characters after it, means there is no complete code, and
          // null is returned.
          if (index < 2 || input.size() < index + 22) return null

          String rawDataCode = input.substring(index, index + 22)
          // The terminal is passed on only so the decoded identification can carry its
          // identification type.
          return getIdentification(terminal, rawDataCode)
        }
      } else {
        return null
      }
    }

    return null
  }

  /**
   * returns the identification from the rawdata <br>
   */
  Identification getIdentification(Terminal terminal, String rawDataCode) {
    // Turns 22 raw characters into a ten-hex-digit code, reversing getIdentificationRawData.
    Identification identification = new Identification()

    // set identificationTypes
    if (terminal.identificationTypes != null && terminal.identificationTypes.size() > 0) {
      // The terminal's first identification type is attached; if the terminal has none, the type
      // stays unset.
      identification.identificationType = terminal.identificationTypes.get(0)
    }

    String code = ''     // the identification
    Integer identificationTypeCwID = identification?.identificationType?.cwID ?: 0
    switch (identificationTypeCwID) {
      case IdentificationType.PROXY24:
      case IdentificationType.PROXY40:
      case IdentificationType.MIFARE_CLASSIC_UNIQUE:
      case IdentificationType.MIFARE_DESFIRE_UNIQUE:
      case IdentificationType.LEGIC_UNIQUE:
      case IdentificationType.LEGIC_GANTNER:
      case IdentificationType.LEGIC_CLOCKWORK:
      case IdentificationType.BLUETOOTH_LOW_ENERGY:
      case IdentificationType.PIN:
      case IdentificationType.SECCOR:
      case IdentificationType.KEYFLEX_SECCOR:
        break
    }

    // Only exactly 22 characters are decoded; any other length, or null, yields the code
    // '0000000000'.
    if (rawDataCode?.size() == 22) {
      for (int i = 0; i < 20; i += 2) {
        // Each of the first ten character pairs gives one hex digit: bit 0 of the first character
        // becomes bit 3, and bits 1 to 3 of the second become bits 0 to 2. Parity bits and the
        // final pair are ignored.
        int higherByte = ToolsService.getIntegerFromHexString(rawDataCode.substring(i, i + 1)) & 0x01
        int lowerByte = ToolsService.getIntegerFromHexString(rawDataCode.substring(i + 1, i + 1 + 1)) & 0x0e

        // Example: pair "3B" gives 3 & 1 = 1 and 0xB & 0xE = 0xA, so value = 8 + 5 = 13, the digit
        // "d".
        int value = (higherByte << 3) + (lowerByte >> 1)

        code += Integer.toHexString(value)
      }
      // Integer.toHexString writes lower-case letters, so the code is raised to upper case before
      // it is stored.
      code = code.toUpperCase()
    } else {
      code = '0000000000'
    }

    identification.code = code

    return identification
  }
  /**
   * returns the raw-data of an identification <br>
   */
  String getIdentificationRawData(Terminal terminal, Identification identification) {
    String rawDataCode = ""
    Integer identificationTypeCwID = identification?.identificationType?.cwID ?: 0
    switch (identificationTypeCwID) {
      case IdentificationType.PROXY24:
      case IdentificationType.PROXY40:
      case IdentificationType.MIFARE_CLASSIC_UNIQUE:
      case IdentificationType.MIFARE_CLASSIC_UNIQUE:
      case IdentificationType.LEGIC_UNIQUE:
      case IdentificationType.LEGIC_GANTNER:
      case IdentificationType.LEGIC_CLOCKWORK:
      case IdentificationType.BLUETOOTH_LOW_ENERGY:
      case IdentificationType.PIN:
      case IdentificationType.SECCOR:
      case IdentificationType.KEYFLEX_SECCOR:
        break
    }

    // Builds the 22-character raw form that addIdentification and removeIdentification send. The
    // code is forced to ten characters: "ABC" becomes "0000000ABC", and only the first ten
    // characters of a longer code are kept.
    String code = identification.code
    //the identification has got 10 characters
    if (code.size() < 10) {
      code = code.padLeft(10, "0")
    }
    if (code.size() > 10) {
      code = code.substring(0, 10)
    }
    rawDataCode = ""

    // Rows 0 to 9 hold one code digit each, and row 10 holds column parity. Column 0 keeps the
    // digit's bit 3; column 1 keeps bits 0 to 2 shifted up by one, leaving bit 0 free for row
    // parity.
    int[][] daten = new int[11][2]
    int i, j, k = 0

    for (i = 0; i < 10; i++) {
      // Integer.decode throws NumberFormatException for a character that is not a hex digit, so
      // the code must be hexadecimal.
      daten[i][0] = 0x00 + Integer.decode("0x" + code.substring(i, i + 1))
      daten[i][1] = 0x00 + daten[i][0]
    }
    daten[10][0] = 0
    daten[10][1] = 0

    // The masks and shifts split each digit; for example D (1101) ends with column 0 = 1 and
    // column 1 = 0xA (1010).
    for (i = 0; i < 10; i++) {
      daten[i][0] = daten[i][0] & 0x8
      daten[i][1] = daten[i][1] & 0x7
    }

    for (i = 0; i < 10; i++) {
      daten[i][0] = daten[i][0] >> 3
      daten[i][1] = daten[i][1] << 1
    }

    // Row parity counts the one bits of both columns. When the count is odd, bit 0 of column 1 is
    // set, so every row has an even number of ones. For D the count is 1 + 2 = 3, and column 1
    // becomes 0xB.
    for (i = 0; i < 10; i++) {
      k = 0
      for (j = 0; j < 4; j++) {
        if ((daten[i][0] & (2 ** j)) > 0) {
          k++
        }
        if ((daten[i][1] & (2 ** j)) > 0) {
          k++
        }
      }
      if (k == 1 || k == 3 || k == 5 || k == 7) {
        daten[i][1]++
      }
    }

    // Column parity counts, across the ten rows, how often each of the four data bits is set.
    int bit1 = 0
    int bit2 = 0
    int bit3 = 0
    int bit4 = 0
    for (i = 0; i < 10; i++) {
      if ((daten[i][1] & (2 ** 1)) > 0) {
        bit1++
      }
      if ((daten[i][1] & (2 ** 2)) > 0) {
        bit2++
      }
      if ((daten[i][1] & (2 ** 3)) > 0) {
        bit3++
      }
      if ((daten[i][0] & (2 ** 0)) > 0) {
        bit4++
      }
    }

    // After the loop i is 10, so these lines write row 10. An odd count sets that column's bit in
    // the parity row, making every column count even.
    if (bit1 == 1 || bit1 == 3 || bit1 == 5 || bit1 == 7 || bit1 == 9) {
      daten[i][1] = daten[i][1] + 2
    }
    if (bit2 == 1 || bit2 == 3 || bit2 == 5 || bit2 == 7 || bit2 == 9) {
      daten[i][1] = daten[i][1] + 4
    }
    if (bit3 == 1 || bit3 == 3 || bit3 == 5 || bit3 == 7 || bit3 == 9) {
      daten[i][1] = daten[i][1] + 8
    }
    if (bit4 == 1 || bit4 == 3 || bit4 == 5 || bit4 == 7 || bit4 == 9) {
      daten[i][0] = daten[i][0] + 1
    }

    // Adding 2 to column 0 of every row, the parity row included, makes that character 2 or 3;
    // getIdentification reads only its bit 0, which the addition leaves unchanged.
    for (i = 0; i < 11; i++) {
      daten[i][0] = daten[i][0] + 2
    }

    // Every value is below 16, so each cell adds one hex character, and 11 rows of 2 give 22
    // characters; digit D becomes the pair "3B", which getIdentification turns back into "D".
    for (i = 0; i < 11; i++) {
      rawDataCode += Integer.toHexString(daten[i][0])
      rawDataCode += Integer.toHexString(daten[i][1])
    }

    //identification with 22 characters
    rawDataCode = rawDataCode.toUpperCase()

    return rawDataCode
  }

  /**
   * checks the end of reading the events of the terminal <br>
   */
  boolean checkEndOfReadEvents(TerminalKeyFlex terminal, byte[] input, byte[] savedYoungestBookingInformation,
                               byte[] emptyBooking1, byte[] emptyBooking2, byte... emptyBooking3) {
    // Returns true, ending the read, when the reply is missing or shorter than 26 bytes, because
    // the code field at 6 to 25 could not be checked.
    if (input == null || input.size() < 26) return true

    boolean endOfReadEvents = false

    // Bytes 6 to 25 of the stripped reply, right after the four address and two reply-command
    // characters.
    byte[] codeInformation = input[6..25] as byte[]
    // A stored mark is compared only when it is non-empty; an equal youngest-booking slice means
    // this booking was read in an earlier run.
    if (savedYoungestBookingInformation != null && savedYoungestBookingInformation.size() > 0 && ToolsService.equals(getYoungestBookingInformation(terminal, input), savedYoungestBookingInformation)) {              // booking is identically
      endOfReadEvents = true
    } else if (ToolsService.equals(codeInformation, emptyBooking1)) {
      endOfReadEvents = true
    } else if (ToolsService.equals(codeInformation, emptyBooking2)) {
      endOfReadEvents = true
    } else if (ToolsService.equals(codeInformation, emptyBooking3)) {
      endOfReadEvents = true
    }

    return endOfReadEvents
  }
  /**
   * save the event-data
   */
  boolean saveEventBaseData(Terminal terminal, KeyFlexCommunicationProcess communicationProcess) {
    // The match bytes are passed, together with the process, to ExternService.saveEventBaseData.
    byte[] match = getMatch(terminal, communicationProcess)
    return ExternService.saveEventBaseData(terminal, communicationProcess, match)
  }
  /**
   * get the information to create a match byte[] -array <br>
   * e.g. date + time + pointer <br>
   */
  byte[] getMatch(Terminal terminal, KeyFlexCommunicationProcess communicationProcess) {
    // Returns an empty array when there is no input, or when the input ends before the end of the
    // pointer field.
    if (!communicationProcess.input) return new byte[0]

    // All four offsets come from the terminal configuration and index the stripped reply, where
    // positions 0 to 3 are the address.
    int bookingPointerStart = ((TerminalKeyFlex) terminal).bookingPointerStart
    int bookingPointerSize = ((TerminalKeyFlex) terminal).bookingPointerSize
    int dateTimeStart = ((TerminalKeyFlex) terminal).dateTimeStart
    int dateTimeSize = ((TerminalKeyFlex) terminal).dateTimeSize

    int neccesarySize = bookingPointerStart + bookingPointerSize
    if (communicationProcess.input.size() < neccesarySize) return new byte[0]

    // date, time, pointer
    byte[] match = ToolsService.addByteArrayToByteArray(communicationProcess.input[dateTimeStart..(dateTimeStart + dateTimeSize - 1)] as byte[],
                                                        communicationProcess.input[bookingPointerStart..(bookingPointerStart + bookingPointerSize - 1)] as byte[])
    // The result is the date/time bytes followed by the pointer bytes; with a 4-byte pointer field
    // and, say, 10 date/time bytes, 14 bytes come back.
    return match
  }

  /**
   * Returns the information to compare 2 bookings <br>
   * to decide if the booking is already saved <br>
   */
  byte[] getLastBookingInformation(Terminal terminal) {
    // The mark is read from, and written back to, ExternService, keyed by the terminal.
    return ExternService.getLastKeyFlexBookingInformation(terminal)
  }
  void setLastBookingInformation(Terminal terminal, byte... youngestBookingInformation) {
    ExternService.setLastKeyFlexBookingInformation(terminal, youngestBookingInformation)
  }
  byte[] getYoungestBookingInformation(TerminalKeyFlex terminal, byte... input) {
    // Configured values of 0 or null fall back to 6 and 33, so by default the slice covers bytes 6
    // to 38.
    int start = terminal?.lastBookingInformationStart ?: 6
    int size = terminal?.lastBookingInformationSize ?: 33
    // The input must be longer than start + size; with the defaults it needs at least 40 bytes,
    // otherwise an empty array is returned.
    if (input != null && input.size() > start + size) {
      return input[start..(start + size - 1)] as byte[]
    }
    return new byte[0]
  }

  /**
   * get the current booking-pointer <br>
   */
  int getPointer(TerminalKeyFlex terminal, KeyFlexCommunicationProcess communicationProcess) {
    int pointer = 0
    // Defaults of 35 and 4 apply when the terminal leaves start or size at 0 or null.
    int start = terminal?.bookingPointerStart ?: 35
    int size = terminal?.bookingPointerSize ?: 4
    try {
      // The pointer is sent as hex text; "001F" becomes 31.
      String sPointer = new String(communicationProcess.input[start..(start + size - 1)] as byte[])
      pointer = ToolsService.getIntegerFromHexString(sPointer)
    } catch (Exception e) {
      ExternService.log(information: e.stackTrace)
    }

    return pointer
  }

  /**
   * sends any command. uses terminalCommand if possible <br>
   * a terminalCommand contains e.g. an output <br>
   */
  KeyFlexCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output) {
    // The command text of terminalCommand is put before the given output, and the whole string
    // goes out as the command part with empty data.
    if (terminalCommand) {
      output = terminalCommand.command + output
    }

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminalCommand
    // ISO-8859-1 keeps one byte per character, the same charset communicate() uses to turn the
    // parts back into text for the frame and checksum.
    communicationProcess.outputCommand = output.getBytes("ISO-8859-1")
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  /**
   * get the state of the accessing (state of the inputs) <br>
   */
  KeyFlexCommunicationProcess getAccessState(Terminal terminal) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    // The TerminalCommand is found by its cwId. If one is found, communicate() replaces
    // expectedInputCommands with its own list and uses its timeout.
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_GET_ACCESS_STATE }
    communicationProcess.outputCommand = "BE".getBytes()
    communicationProcess.expectedInputCommands = ["ME"]
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    if (!communicationProcess.error) {
      // After checkInput strips the frame, positions 0 to 3 hold the address and 4 to 5 the reply
      // command "ME", so the two input states sit at 6 and 7; a shorter reply is turned into an
      // error.
      if (communicationProcess.input.size() >= 7) {
        communicationProcess.details.opto1 = new String(communicationProcess.input[6..6] as byte[])
        communicationProcess.details.opto2 = new String(communicationProcess.input[7..7] as byte[])
      } else {
        communicationProcess.error = true
      }
    }

    return communicationProcess
  }
  KeyFlexCommunicationProcess setToYoungestPositionAndReadBookingAndIncrementPointer(Terminal terminal) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_GET_FIRST_BOOKING }
    // CZ1 is sent as the command, and a DZ reply is expected unless the stored TerminalCommand
    // brings other expectations; readEvents uses this for the first booking only.
    communicationProcess.outputCommand = "CZ1".getBytes()
    communicationProcess.expectedInputCommands = ["DZ"]
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  KeyFlexCommunicationProcess incrementPointer(Terminal terminal) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_GET_NEXT_BOOKING_POINTER }
    // CZn is sent after each saved booking in readEvents; the reply is expected to begin with
    // "M001D".
    communicationProcess.outputCommand = "CZn".getBytes()
    communicationProcess.expectedInputCommands = ["M001D"]
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  KeyFlexCommunicationProcess readBooking(Terminal terminal) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_GET_BOOKING }
    // CZs reads the booking under the pointer; the expected reply command is lower-case "Dz",
    // unlike the upper-case "DZ" after CZ1.
    communicationProcess.outputCommand = "CZs".getBytes()
    communicationProcess.expectedInputCommands = ["Dz"]
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  /**
   * get the current date and time of the terminal <br>
   */
  KeyFlexCommunicationProcess getDateTime(Terminal terminal) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_GET_DATE_TIME }
    // No reply command is expected, so checkInput skips the answer-code check for this request.
    communicationProcess.outputCommand = "Bd".getBytes()
    communicationProcess.expectedInputCommands = []
    communicationProcess.outputData = new byte[0]

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  /**
   * put the date and time to terminal <br>
   */
  KeyFlexCommunicationProcess setDateTime(Terminal terminal, Date date) {
    Calendar cal = Calendar.getInstance()
    cal.setTime(date)
    // Builds day.month.year hour:minute with two-digit fields and a four-digit year;
    // Calendar.MONTH counts from 0, hence the + 1. Seconds are not sent.
    String dateTime = sprintf("%02d.%02d.%04d %02d:%02d", [cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)])

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_DATE_TIME }
    // Upper-case BD carries the text as data, unlike the lower-case Bd that reads the time.
    communicationProcess.outputCommand = "BD".getBytes()
    communicationProcess.expectedInputCommands = []
    communicationProcess.outputData = dateTime.getBytes()

    communicationProcess = communicate(communicationProcess)

    return communicationProcess
  }
  /**
   * the directive causes that the terminal is put into "permanent-sending-mode" <br>
   */
  KeyFlexCommunicationProcess activatePermanentSending(Terminal terminal, boolean direct) {
    // Like the other directives, no outputCommand is set, so communicate() takes the command text
    // of the TerminalCommand found by cwId; if none is found, the frame holds only the address and
    // data.
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_ACTIVATE_PERMANTENT_SENDING }
    keyFlexCommunicationProcess.outputData = new byte[0]
    // When direct, the directive is sent now and the answered process is returned; otherwise it is
    // queued with priority 99, and the returned process has not been sent.
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      // The queued output holds only the data part as text, which is empty here; the command
      // travels as the TerminalCommand reference.
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive deactivate the permanent-sending <br>
   */
  KeyFlexCommunicationProcess deactivatePermanentSending(Terminal terminal, boolean direct) {
    // Same flow as activatePermanentSending, with the deactivate command and empty data.
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_DEACTIVATE_PERMANTENT_SENDING }
    keyFlexCommunicationProcess.outputData = new byte[0]
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive initialize the storage for the given amount of persons <br>
   */
  KeyFlexCommunicationProcess initializeStorage(Terminal terminal, int amountPersons, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_INITIALIZE_STORAGE }
    // The person count goes out as four upper-case hex digits, so 300 becomes "012C"; padLeft
    // never truncates, so counts above 0xFFFF give more characters.
    keyFlexCommunicationProcess.outputData = (Integer.toHexString(amountPersons).toUpperCase().padLeft(4, '0')).getBytes()
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the base-year <br>
   */
  KeyFlexCommunicationProcess setBaseYear(Terminal terminal, int baseYear, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_BASE_YEAR }
    // The base year is written in decimal, not hex, padded to four digits; toUpperCase has no
    // effect on digits.
    keyFlexCommunicationProcess.outputData = (Integer.toString(baseYear).toUpperCase().padLeft(4, '0')).getBytes()
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the number of impulses <br>
   */
  KeyFlexCommunicationProcess setNumberOfImpulse(Terminal terminal, int numberOfImpulse, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_NUMBER_OF_IMPULSE }
    // Four hex digits: 10 impulses become "000A".
    keyFlexCommunicationProcess.outputData = (Integer.toHexString(numberOfImpulse).toUpperCase().padLeft(4, '0')).getBytes()
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the unlocking-time <br>
   */
  KeyFlexCommunicationProcess setUnlockingTime(Terminal terminal, int unlockingTime, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_UNLOCKING_TIME }
    // Seconds are multiplied by 100 and sent in hex, so 5 seconds becomes 500 and is sent as
    // "01F4".
    keyFlexCommunicationProcess.outputData = (Integer.toHexString(unlockingTime * 100).toUpperCase().padLeft(4, '0')).getBytes() // in 1/100 sec -> * 100
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the length of the accousting-beep <br>
   */
  KeyFlexCommunicationProcess setDurationOfBeep(Terminal terminal, int durationOfBeep, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_DURATION_OF_BEEP }
    // Same scaling: 2 becomes 200, sent as "00C8".
    keyFlexCommunicationProcess.outputData = (Integer.toHexString(durationOfBeep * 100).toUpperCase().padLeft(4, '0')).getBytes() // in 1/100 sec -> * 100
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the relais <br>
   */
  KeyFlexCommunicationProcess setRelais(Terminal terminal, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_RELAIS }
    // Only the command is sent, with an empty data part.
    keyFlexCommunicationProcess.outputData = new byte[0]
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the amount of the debit <br>
   */
  KeyFlexCommunicationProcess setAmountOfDebit(Terminal terminal, int debitAmount, boolean direct) {
    KeyFlexCommunicationProcess keyFlexCommunicationProcess = new KeyFlexCommunicationProcess()
    keyFlexCommunicationProcess.terminal = terminal
    keyFlexCommunicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_AMOUNT_OF_DEBIT }
    // Four hex digits: 250 becomes "00FA".
    keyFlexCommunicationProcess.outputData = (Integer.toHexString(debitAmount).toUpperCase().padLeft(4, '0')).getBytes()
    if (direct) {
      return communicate(keyFlexCommunicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = keyFlexCommunicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(keyFlexCommunicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return keyFlexCommunicationProcess
    }
  }
  /**
   * directive set the control-data1 of the terminal <br>
   */
  @CompileDynamic
  KeyFlexCommunicationProcess setControlData1(TerminalData terminalData, boolean direct) {
    // Builds the four-character control word 1 from configuration entries; missing entries default
    // to base year 0, one relay and all flags off.
    String individualControlData = (String) terminalData.terminalConfigurationData?.individualControlData ?: ''
    int baseYear = (int) (terminalData.terminalConfigurationData?.baseYear ?: 0)
    int numberOfRelays = (int) (terminalData.terminalConfigurationData?.numberOfRelays ?: 1)
    boolean enableTooLongOpenAlarm = terminalData.terminalConfigurationData?.enableTooLongOpenAlarm ?: false
    boolean enableDoorControl = terminalData.terminalConfigurationData?.enableDoorControl ?: false
    boolean enableUnlockingButton = terminalData.terminalConfigurationData?.enableUnlockingButton ?: false
    boolean saveEachDoorStateChange = terminalData.terminalConfigurationData?.saveEachDoorStateChange ?: false
    boolean deactivateAntennaIfInputSet = terminalData.terminalConfigurationData?.deactivateAntennaIfInputSet ?: false
    boolean isTerminal2DoorAccessSchedule = terminalData.terminalConfigurationData?.isTerminal2DoorAccessSchedule ?: false
    boolean logInvalidBooking = terminalData.terminalConfigurationData?.logInvalidBooking ?: false

    // value1 and value2 collect flags as bits 0 to 3, so each stays in 0..15 and fits one hex
    // digit.
    int value1 = 0
    int value2 = 0

    int firstWeekDateOfBaseYear = 0
    int startOfWeekend = 6

    //Day of Week
    Calendar cal = Calendar.getInstance()
    // clear() zeroes the time fields, so the weekday is computed for midnight of the first day of
    // the base year.
    cal.clear()
    cal.set(baseYear, 0, 1)
    // ToolsService.getDayOfWeek supplies the third character; its numbering is defined there.
    firstWeekDateOfBaseYear = ToolsService.getDayOfWeek(cal)

    //data
    if (numberOfRelays <= 1) {
      // Bit 0 is set for one relay or fewer, and stays clear for more relays.
      value1 = value1 + 1
    }
    if (enableTooLongOpenAlarm) {
      value1 = value1 + 2
    }
    if (enableDoorControl) {
      value1 = value1 + 4
    }
    if (enableUnlockingButton) {
      value1 = value1 + 8
    }

    // Second digit: bit 0 saveEachDoorStateChange, bit 1 deactivateAntennaIfInputSet, bit 2
    // isTerminal2DoorAccessSchedule, bit 3 logInvalidBooking.
    if (saveEachDoorStateChange) {
      value2 = value2 + 1
    }
    if (deactivateAntennaIfInputSet) {
      value2 = value2 + 2
    }
    if (isTerminal2DoorAccessSchedule) {
      value2 = value2 + 4
    }
    if (logInvalidBooking) {
      value2 = value2 + 8
    }

    String outputData = ""
    // A configured individual word of at least four characters replaces the computed one and is
    // cut to four; a shorter one is ignored.
    if (individualControlData && individualControlData.size() >= 4) {
      outputData = individualControlData.substring(0, 0 + 4)
    } else {
      // Example: one relay and door control give value1 = 1 + 4 = 5, and saveEachDoorStateChange
      // gives value2 = 1, so the word is "51", the weekday digit and the fixed weekend start "6".
      // padLeft(1) never adds characters here.
      outputData = Integer.toHexString(value1).toUpperCase().padLeft(1, '0') +
          Integer.toHexString(value2).toUpperCase().padLeft(1, '0') +
          Integer.toString(firstWeekDateOfBaseYear).toUpperCase().padLeft(1, '0') +
          Integer.toString(startOfWeekend).toUpperCase().padLeft(1, '0')
    }

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.setTerminal(terminal)
    // Looked up on the terminal inside terminalData; the terminal's address frames the request as
    // in every other directive.
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_CONTROL_DATA1 }
    communicationProcess.outputData = outputData.getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminalData.terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminalData.terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * directive set the control-data2 of the terminal <br>
   */
  @CompileDynamic
  KeyFlexCommunicationProcess setControlData2(TerminalData terminalData, boolean direct) {
    String individualControlData2 = (String) terminalData.terminalConfigurationData?.individualControlData2 ?: ''
    boolean saveIllegalEntry = terminalData.terminalConfigurationData?.saveIllegalEntry ?: false
    boolean setRelay2ParallelToRelay1 = terminalData.terminalConfigurationData?.setRelay2ParallelToRelay1 ?: false
    boolean activeFromFirstAccess = terminalData.terminalConfigurationData?.activeFromFirstAccess ?: false

    // Only the fourth digit carries flags; the first three are always "0" unless an individual
    // word overrides them.
    int value1 = 0
    int value2 = 0
    int value3 = 0
    int value4 = 0

    //data
    if (saveIllegalEntry) {
      value4 = value4 + 1
    }
    if (setRelay2ParallelToRelay1) {
      value4 = value4 + 2
    }
    if (activeFromFirstAccess) {
      value4 = value4 + 4
    }

    String outputData = ""
    // As in setControlData1, an individual word of four or more characters wins and is cut to
    // four.
    if (individualControlData2 && individualControlData2.size() >= 4) {
      outputData = individualControlData2.substring(0, 0 + 4)
    } else {
      outputData = Integer.toHexString(value1).toUpperCase().padLeft(1, '0') +
          Integer.toHexString(value2).toUpperCase().padLeft(1, '0') +
          Integer.toHexString(value3).toUpperCase().padLeft(1, '0') +
          Integer.toHexString(value4).toUpperCase().padLeft(1, '0')
    }

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_CONTROL_DATA2 }
    communicationProcess.outputData = outputData.getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminalData.terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminalData.terminal, terminalCommunication)
      return communicationProcess
    }
  }

  /**
   * add the identification <br>
   */
  KeyFlexCommunicationProcess addIdentification(Terminal terminal, Identification identification, String authorisation, boolean direct) {
    // A fresh service instance does the conversion; getIdentificationRawData reads only the
    // identification's code.
    String rawDataCode = new TerminalKeyFlexService().getIdentificationRawData(terminal, identification)

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_ADD_IDENTIFICATION }
    // The data is the 22-character raw code followed by the two-character authorisation, 24
    // characters in all.
    communicationProcess.outputData = (rawDataCode + authorisation).getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * add the identification of a named person; the name is not sent, the command has no field for it <br>
   */
  KeyFlexCommunicationProcess addIdentification(Terminal terminal, Identification identification, String authorisation, String name, boolean direct) {
    return addIdentification(terminal, identification, authorisation, direct)
  }
  /**
   * remove the identification <br>
   */
  KeyFlexCommunicationProcess removeIdentification(Terminal terminal, Identification identification, boolean direct) {
    // Removal sends the 22-character raw code alone, without an authorisation.
    String rawDataCode = new TerminalKeyFlexService().getIdentificationRawData(terminal, identification)
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_REMOVE_IDENTIFICATION }
    communicationProcess.outputData = rawDataCode.getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * sets a new address to the terminal <br>
   */
  KeyFlexCommunicationProcess setAddress(Terminal terminal, int address, boolean direct) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_ADDRESS }
    // The frame is still built with the terminal's current address, because communicate() reads
    // terminal.address; the new address travels in the data part.
    communicationProcess.outputCommand = "BS".getBytes()
    communicationProcess.expectedInputCommands = ["M0014"]
    // The new address is sent as four hex digits; 17 becomes "0011".
    communicationProcess.outputData = Integer.toHexString(address).toUpperCase().padLeft(4, '0').getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * sets the output of an additional relais <br>
   */
  KeyFlexCommunicationProcess additionalRelais(Terminal terminal, int relais, boolean direct) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_ADDITIONAL_RELAIS }
    // The relay number is sent zero-based after "000": relay 1 gives "0000", and relay 12 gives
    // "00011" with five characters.
    communicationProcess.outputData = ("000" + "${relais - 1}").getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * sets the transistor time <br>
   */
  KeyFlexCommunicationProcess setTransistorTime(Terminal terminal, int time, boolean direct) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_SET_TRANSISTOR_TIME }
    // Four hex digits with no scaling, unlike the unlocking time.
    communicationProcess.outputData = (Integer.toHexString(time).toUpperCase().padLeft(4, '0')).getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * removes all public holidays <br>
   */
  KeyFlexCommunicationProcess removePublicHolidays(Terminal terminal, boolean direct) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_REMOVE_PUBLIC_HOLIDAYS }
    // A fixed data block of eight zeros, sent unchanged each time.
    communicationProcess.outputData = ("00000000").getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * adds a public holiday: its number, day and month, and the special day (1 to 5) it counts as <br>
   * (eight characters, the form that removePublicHolidays clears with zeros)
   */
  KeyFlexCommunicationProcess addPublicHoliday(TerminalData terminalData, Date date, KeyflexCalendarDayEnum keyflexCalendarDayEnum, Integer number, boolean direct) {
    Terminal terminal = terminalData.terminal
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_ADD_PUBLIC_HOLIDAY }
    communicationProcess.outputData = (ToolsService.integerToString(number ?: 0, 2, "0") + (date ? date.format("ddMM") : "0000") +
        ToolsService.integerToString((keyflexCalendarDayEnum?.ordinal() ?: 0) + 1, 2, "0")).getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }
  /**
   * sends one holiday without a date (number 0, added) for each special day, so that the terminal
   * has all of them <br>
   */
  void sendMinimumPublicHolidays(TerminalData terminalData, boolean direct) {
    for (KeyflexCalendarDayEnum keyflexCalendarDayEnum in KeyflexCalendarDayEnum.values()) {
      addPublicHoliday(terminalData, null, keyflexCalendarDayEnum, 0, direct)
    }
  }
  /**
   * maps each individual person access schedule to a schedule of the terminal, from "01" up to
   * the configuration's maxAccessSchedules and below the general access number; the others are
   * mapped to the general access number and not loaded (mode GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL,
   * the mode every caller passes). The mappings are saved through ExternService. <br>
   */
  TerminalData setMapping(TerminalData terminalData, String generalAccessNumber, int mode) {
    KeyflexCommunicationConfigurationData data = (KeyflexCommunicationConfigurationData) terminalData.terminalConfigurationData
    if (!data) return terminalData
    ExternService.removePersonAccessScheduleMapping(terminalData.terminal)
    int number = 1
    int generalAccess = ToolsService.getIntegerFromHexString(generalAccessNumber)
    for (KeyflexCommunicationPersonAccessSchedule personAccessSchedule in data.personAccessScheduleList) {
      if (personAccessSchedule.keyFlexPersonAccessScheduleEnum != KeyFlexPersonAccessScheduleEnum.INDIVIDUAL) continue
      personAccessSchedule.doLoad = number <= data.maxAccessSchedules && number < generalAccess
      String mappingTo = personAccessSchedule.doLoad ? ToolsService.getHexStringFromInteger(number++, 2) : generalAccessNumber
      ExternService.savePersonAccessScheduleMapping(terminalData.terminal, personAccessSchedule.number ?: "${personAccessSchedule.id}".toString(), mappingTo)
      personAccessSchedule.personAccessScheduleMapping = new KeyflexCommunicationPersonAccessSchedule.Mapping(mappingTo: mappingTo)
    }
    return terminalData
  }
  /**
   * the person's access schedule: the kind and id of the last entry of data.personAccessScheduleList <br>
   */
  KeyflexCommunicationPersonAccessSchedule getPersonAccessSchedule(KeyflexCommunicationPersonData terminalPersonData) {
    Map personAccessScheduleMap = getPersonAccessScheduleData((List) terminalPersonData?.data?.get('personAccessScheduleList'))
    return new KeyflexCommunicationPersonAccessSchedule(id: (long) personAccessScheduleMap.personAccessScheduleId,
        keyFlexPersonAccessScheduleEnum: (KeyFlexPersonAccessScheduleEnum) personAccessScheduleMap.personAccessScheduleEnum)
  }
  /**
   * the authorisation sent with the identification of a person whose access schedule is mapped to
   * the given schedule number; the models with access schedules override it <br>
   */
  String getAuthorisation(String personAccessScheduleNumber) {
    return '00'
  }
  /**
   * the info kept with a queued identification that carries a name <br>
   */
  String getNameInfo(Identification identification, String name) {
    return "${identification?.code ?: ''} ${name}".toString()
  }

  /**
   * removes the access schedules <br>
   */
  KeyFlexCommunicationProcess removeAccessSchedules(TerminalData terminalData, boolean direct) {
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.setTerminal(terminal)
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find { TerminalCommand it -> it.cwId == TerminalCommand.KEYFLEX_MAX2_REMOVE_ACCESS_SCHEDULES }
    // A fixed data block of eleven characters, sent unchanged each time.
    communicationProcess.outputData = ("10000000000").getBytes()

    if (direct) {
      return communicate(communicationProcess)
    } else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminalData.terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ?: new byte[0])

      ExternService.addTerminalCommunication(terminalData.terminal, terminalCommunication)
      return communicationProcess
    }
  }

  /**
   * Communicates with the terminals <br>
   *
   * how does it work: <br>
   * 1. takes output and terminalCommand and generate the final output <br>
   * 2. wait a little time <br>
   * 3. sends (write) the rawData <br>
   * 4. wait a little time <br>
   * 5. receive the rawData <br>
   */
  KeyFlexCommunicationProcess communicate(KeyFlexCommunicationProcess communicationProcess) {
    // Tries up to maxAttempts times; a new attempt starts only when the previous one ended with
    // status REPEAT.
    for (Integer attempt in 1..communicationProcess.maxAttempts) {
      // From the second attempt on, initialize() is called on the process before the frame is
      // rebuilt.
      if (attempt > 1) {
        communicationProcess.initialize()
      }

      try {
        // 1. let's go, declare the closureCheckEndOfInput
        Closure closureCheckEndOfInput = { closureCommunicationProcess ->
          byte[] input = ((KeyFlexCommunicationProcess) closureCommunicationProcess).terminal.device.input
          if (input != null && input.size() >= 8 && input[input.size() - 1] == Terminal.ETX) {
            // Same end-of-input rule as in listen: at least eight bytes, last byte ETX, and this
            // terminal's address somewhere in the buffer.
            String terminalAddressString = ((TerminalKeyFlexService) ((KeyFlexCommunicationProcess) closureCommunicationProcess).terminal.terminalServiceInstance).getTerminalAddressString((KeyFlexCommunicationProcess) closureCommunicationProcess)
            String inputString = new String(input)
            if (inputString.indexOf(terminalAddressString) >= 0) { // terminaladdress in input is equal
              return true
            }
          }
          return false
        }

        // 2. generate the address which is in hex (two bytes = four characters)
        String terminalAddressString = getTerminalAddressString(communicationProcess)
        // Missing command or data parts become empty arrays so the frame can be joined below.
        if (!communicationProcess.outputCommand) {
          communicationProcess.outputCommand = new byte[0]
        }
        if (!communicationProcess.outputData) {
          communicationProcess.outputData = new byte[0]
        }
        // Without an explicit outputCommand, the command text of the TerminalCommand is used; the
        // directive methods rely on this.
        if (communicationProcess.terminalCommand && communicationProcess.outputCommand.size() == 0) {
          communicationProcess.outputCommand = communicationProcess.terminalCommand.command.getBytes()
        }
        // basedata is address, command and data; the checksum covers exactly this text, and
        // checkInput recomputes it the same way on the reply.
        String basedata = terminalAddressString + new String(communicationProcess.outputCommand, "ISO-8859-1") + new String(communicationProcess.outputData, "ISO-8859-1")
        // Example: address 1 and command BE with no data give basedata "0001BE"; the character
        // codes add up to 328 = 0x148, so the frame is three STX, "0001BE0148" and three ETX.
        byte[] output = ('' + (char) Terminal.STX + (char) Terminal.STX + (char) Terminal.STX +
            basedata +        // the output (command and data)
            getChecksum(basedata) +  // a checksum (four bytes)
            (char) Terminal.ETX + (char) Terminal.ETX + (char) Terminal.ETX).getBytes("ISO-8859-1")

        communicationProcess.output = output

        // 2. timeOfWaiting in ms
        int timeOfWaiting = 5000
        // A found TerminalCommand overrides both the default 5000 ms timeout and any
        // expectedInputCommands the caller set.
        if (communicationProcess.terminalCommand) {
          timeOfWaiting = communicationProcess.terminalCommand.timeout
          List expectedInputCommands = communicationProcess.terminalCommand.expectedInputCommands
          communicationProcess.expectedInputCommands = expectedInputCommands
        }
        // Pauses of 100 ms come before writing and again before reading.
        Thread.sleep(100)

        // 3. write the output to the terminal
        if (communicationProcess.terminal.device.deviceServiceInstance.write(communicationProcess.terminal, communicationProcess.output)) {
          Thread.sleep(100)

          // 3. ... and read the input from the terminal
          if (communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeOfWaiting, closureCheckEndOfInput)) {
            // Commands or data containing "BXR" skip checkInput. The raw buffer, delimiters
            // included, becomes the input, and the status is set to INFO, which counts as success
            // below.
            if (new String(communicationProcess.outputCommand).indexOf("BXR") >= 0 || new String(communicationProcess.outputData).indexOf("BXR") >= 0) {
              communicationProcess.error = false
              communicationProcess.communicationInformationType = CommunicationInformationType.INFO
              // get the input
              byte[] input = communicationProcess.terminal.device.input.clone() as byte[]
              // save inputRawData, inputData, input
              communicationProcess.inputRawData = input[0..(input.size() - 1)] as byte[]
              communicationProcess.inputData = input[0..(input.size() - 1)] as byte[]
              communicationProcess.input = input

              ExternService.log(device: communicationProcess.terminal.device,
                                terminal: communicationProcess.terminal,
                                output: communicationProcess.terminal.device.output,
                                input: communicationProcess.terminal.device.input,
                                communicationInformationType: communicationProcess.communicationInformationType,
                                deviceType: communicationProcess.deviceActionType,
                                terminalType: communicationProcess.terminalActionType,
                                message: communicationProcess.message,
                                timestampStart: communicationProcess.timestampStart,
                                timestampEnd: communicationProcess.timestampEnd)
            } else {
              // Every other reply is stripped and validated by checkInput, which sets message and
              // status and logs the exchange.
              communicationProcess = checkInput(communicationProcess, true, attempt)
            }
          } else {
            // A read that returns false is retried while attempts remain and is marked ERROR on
            // the last one.
            communicationProcess.message = "error at deviceService.read(terminal, ${timeOfWaiting})"
            if (attempt < communicationProcess.maxAttempts) {
              communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
            } else {
              communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
            }

            ExternService.log(device: communicationProcess.terminal.device,
                              terminal: communicationProcess.terminal,
                              output: communicationProcess.terminal.device.output,
                              input: communicationProcess.terminal.device.input,
                              communicationInformationType: communicationProcess.communicationInformationType,
                              deviceType: communicationProcess.deviceActionType,
                              terminalType: communicationProcess.terminalActionType,
                              message: communicationProcess.message,
                              timestampStart: communicationProcess.timestampStart,
                              timestampEnd: communicationProcess.timestampEnd)
          }
        } else {
          // A failed write is handled the same way: REPEAT while attempts remain, ERROR on the
          // last.
          communicationProcess.message = "error at write(communicationProcess.terminal, keyFlexCommand.output)"
          if (attempt < communicationProcess.maxAttempts) {
            communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
          } else {
            communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          }

          ExternService.log(device: communicationProcess.terminal.device,
                            terminal: communicationProcess.terminal,
                            output: communicationProcess.terminal.device.output,
                            input: communicationProcess.terminal.device.input,
                            communicationInformationType: communicationProcess.communicationInformationType,
                            deviceType: communicationProcess.deviceActionType,
                            terminalType: communicationProcess.terminalActionType,
                            message: communicationProcess.message,
                            timestampStart: communicationProcess.timestampStart,
                            timestampEnd: communicationProcess.timestampEnd)
        }
      } catch (Exception e) {
        // An exception is printed and logged, and fails the attempt like a failed write or read.
        e.printStackTrace()
        ExternService.log(information: e.stackTrace)
        communicationProcess.communicationInformationType = attempt < communicationProcess.maxAttempts ? CommunicationInformationType.REPEAT : CommunicationInformationType.ERROR
      }

      // OK, INFO and WARNING count as success; any other status, REPEAT included, marks the
      // process as failed.
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK ||
          communicationProcess.communicationInformationType == CommunicationInformationType.INFO ||
          communicationProcess.communicationInformationType == CommunicationInformationType.WARNING) {
        communicationProcess.error = false
      } else {
        communicationProcess.error = true
      }

      // Only REPEAT continues the loop; the range ends it after maxAttempts in any case.
      if (communicationProcess.communicationInformationType != CommunicationInformationType.REPEAT) {
        break
      }
    }

    return communicationProcess
  }

  /**
   * checks input
   * @param communicationProcess
   * @param logCommunication
   * @param attempt
   */
  KeyFlexCommunicationProcess checkInput(KeyFlexCommunicationProcess communicationProcess, boolean logCommunication, int attempt) {
    // Replies slower than this many milliseconds get status INFO, which communicate() still treats
    // as success.
    int normalSpanOfTime = 1000
    byte[] input = new byte[0]

    // Each check below runs only while the status is still OK, so the first failed check sets
    // message and status, and later checks are skipped.
    if (communicationProcess.terminal.device.input != null) {
      // Works on a copy, so the stripping leaves device.input as it was for the log at the end.
      input = communicationProcess.terminal.device.input.clone() as byte[]

      // input = empty
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input == null || input.size() == 0)) {
        // An empty buffer is retried; on the last attempt it is marked ERROR and the device is
        // flagged for reconnecting.
        communicationProcess.message = "input is empty (attempt ${attempt})"

        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          communicationProcess.deviceActionType = DeviceActionType.RECONNECT
          communicationProcess.terminal.device.reconnect = true
        }
      }

      // skip the characters before the STX
      while (input.size() > 0 && input[0] != Terminal.STX) {
        // Leading bytes are dropped one by one until STX; a buffer without STX ends up empty.
        if (input.size() > 1) {
          input = input[1..(input.size() - 1)] as byte[]
        } else {
          input = new byte[0]
        }
      }

      // does start not with the STX?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input.size() == 0 || input[0] != Terminal.STX)) {
        // No STX found: REPEAT while attempts remain, otherwise ERROR.
        communicationProcess.message = "no startcharacter (STX)"
        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      } else {
        // all STX at the beginnig are deleted
        while (input.size() > 0 && input[0] == Terminal.STX) {
          // All leading STX bytes are removed, so index 0 is the first address character.
          if (input.size() > 1) {
            input = input[1..(input.size() - 1)] as byte[]
          } else {
            input = new byte[0]
          }
        }
      }

      // skip the characters after the ETX
      while (input.size() > 0 && input[input.size() - 1] != Terminal.ETX) {
        // Trailing bytes after the last ETX are dropped the same way.
        if (input.size() > 1) {
          input = input[0..(input.size() - 2)] as byte[]
        } else {
          input = new byte[0]
        }
      }

      // does end not with the ETX?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input.size() == 0 || input[input.size() - 1] != Terminal.ETX)) {
        // No ETX found: REPEAT while attempts remain, otherwise ERROR.
        communicationProcess.message = "no endcharacter (ETX)"
        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      } else {
        // all ETX after the end are deleted
        while (input.size() > 0 && input[input.size() - 1] == Terminal.ETX) {
          // All trailing ETX bytes are removed, so the last four characters are the checksum.
          if (input.size() > 1) {
            input = input[0..(input.size() - 2)] as byte[]
          } else {
            input = new byte[0]
          }
        }
      }

      // is answercode (expected) is there?
      byte[] inputCommand = new byte[0]
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK) {

        // Defaults set before the answer-code search: no command, and data taken from right after
        // the address.
        communicationProcess.inputCommand = new byte[0]
        communicationProcess.inputRawData = input[0..(input.size() - 1)] as byte[]
        communicationProcess.inputData = input[4..<(input.size() - 4)] as byte[]
        communicationProcess.input = input

        String expectedInputCommand
        // Tries each expected reply command in order; the first that matches at position 4 sets
        // inputCommand and limits inputData to the part after the command. For "ME" the data
        // starts at position 6.
        for (Object o : communicationProcess.expectedInputCommands) {
          expectedInputCommand = (String) o

          // A null entry is treated as empty and never matches, because a match needs a non-empty
          // command.
          if (!expectedInputCommand) {
            expectedInputCommand = ""
          }
          // An entry is compared only when the reply can hold address, command and checksum: 4 +
          // its length + 4 characters.
          if (input.size() >= 8 + expectedInputCommand.size()) {
            inputCommand = input[4..(4 + expectedInputCommand.size() - 1)] as byte[]
            if (ToolsService.equals(inputCommand, expectedInputCommand.getBytes()) && expectedInputCommand.size() > 0) {
              communicationProcess.inputCommand = input[4..(4 + expectedInputCommand.size() - 1)] as byte[]
              communicationProcess.inputRawData = input[0..(input.size() - 1)] as byte[]
              communicationProcess.inputData = input[(4 + expectedInputCommand.size())..<(input.size() - 4)] as byte[]
              communicationProcess.input = input
              break
            } else {
              inputCommand = new byte[0]
            }
          }
        }
      }

      // answer is too short?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && input.size() < 8 + inputCommand.size()) {
        // Without a matched command a reply needs at least 8 characters, four for the address and
        // four for the checksum; with one, the command's length is added.
        communicationProcess.message = "answer is too short"
        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      }

      // right terminalAddress?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK) {
        // The reply must come from the addressed terminal: its first four characters must equal
        // this terminal's hex address, so address 26 expects "001A".
        String terminalAddressString = getTerminalAddressString(communicationProcess)
        String receivingTerminalAddressString = new String(input[0..3] as byte[])

        if (!receivingTerminalAddressString.equals(terminalAddressString)) {
          communicationProcess.message = "receiving terminaladdress is different"
          if (attempt < communicationProcess.maxAttempts) {
            communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
          } else {
            communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          }
        }
      }

      // right checksum?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK) {
        // The last four characters must equal the checksum over everything before them; for a
        // stripped reply "0001BE0148", the sum over "0001BE" is 0x148, which matches.
        String receivingChecksumString = new String(input[(input.size() - 4)..(input.size() - 1)] as byte[])
        String receivingGeneratedChecksumString = getChecksum(new String(input[0..(input.size() - 5)] as byte[]))

        if (!receivingChecksumString.equals(receivingGeneratedChecksumString)) {
          communicationProcess.message = "checksum is wrong"
          if (attempt < communicationProcess.maxAttempts) {
            communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
          } else {
            communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          }
        }
      }

      // answercode is valid (expected)?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK
          && communicationProcess.expectedInputCommands.size() > 0
          && (!ToolsService.equals(communicationProcess.inputCommand, inputCommand) || inputCommand.size() == 0)) {
        // When expected commands exist, the reply is rejected unless one of them matched above.
        communicationProcess.message = "answercode is invalid"
        if (attempt < communicationProcess.maxAttempts) {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        } else {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      }

      // answer-time too long?
      if (communicationProcess.communicationInformationType == CommunicationInformationType.OK &&
          (communicationProcess.timestampEnd - communicationProcess.timestampStart > normalSpanOfTime)) {
        // A slow reply only gets a message and INFO; the data is kept and counts as valid.
        communicationProcess.message = "answer-time too long"
        communicationProcess.communicationInformationType = CommunicationInformationType.INFO
      }

      // log input/output/...
      if (logCommunication) {
        // The log gets device.output and device.input as they were, not the stripped copy.
        ExternService.log(device: communicationProcess.terminal.device,
                          terminal: communicationProcess.terminal,
                          output: communicationProcess.terminal.device.output,
                          input: communicationProcess.terminal.device.input,
                          communicationInformationType: communicationProcess.communicationInformationType,
                          deviceType: communicationProcess.deviceActionType,
                          terminalType: communicationProcess.terminalActionType,
                          message: communicationProcess.message,
                          timestampStart: communicationProcess.timestampStart,
                          timestampEnd: communicationProcess.timestampEnd)
      }
    } else {
      // A null input buffer is handled like an empty one, but the last attempt does not set the
      // reconnect flag.
      communicationProcess.message = "input is empty (attempt: ${attempt})"
      if (attempt < communicationProcess.maxAttempts) {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      } else {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
      }

      // log input/output/...
      if (logCommunication) {
        ExternService.log(device: communicationProcess.terminal.device,
                          terminal: communicationProcess.terminal,
                          output: communicationProcess.terminal.device.output,
                          input: communicationProcess.terminal.device.input,
                          communicationInformationType: communicationProcess.communicationInformationType,
                          deviceType: communicationProcess.deviceActionType,
                          terminalType: communicationProcess.terminalActionType,
                          message: communicationProcess.message,
                          timestampStart: communicationProcess.timestampStart,
                          timestampEnd: communicationProcess.timestampEnd)
      }
    }

    // The process object that came in is returned with its status, message and parsed parts set.
    return communicationProcess
  }
  /**
   * returns the checksum over the transfered data <br>
   * @param basedata
   */
  String getChecksum(String basedata) {
    // Adds up the character codes of the text, keeps the low 16 bits and writes them as four
    // upper-case hex digits.
    int len = basedata?.size() ?: 1
    int checksum = 0

    for (Integer i in 0..(len - 1)) {
      checksum += basedata.charAt(i)
    }

    // A sum above 65535 wraps; 70000 becomes 4464, written "1170".
    checksum = checksum % 65536 // 16 bits

    return Integer.toHexString(checksum).toUpperCase().padLeft(4, "0")
  }

  Map getPersonAccessScheduleData(List personAccessScheduleList) {
    // Returns the enum and id of the last list entry; each pass overwrites the values from earlier
    // entries.
    KeyFlexPersonAccessScheduleEnum keyFlexPersonAccessScheduleEnum = null
    long personAccessScheduleId = 0
    Map personAccessScheduleMap = null

    // An empty list leaves the enum null and the id 0, which processPersonData treats as nothing
    // to send.
    for (Object o : personAccessScheduleList) {
      personAccessScheduleMap = (Map) o

      // A null entry also yields a null enum and id 0, through the null-safe access.
      keyFlexPersonAccessScheduleEnum = (KeyFlexPersonAccessScheduleEnum) personAccessScheduleMap?.get('keyFlexPersonAccessScheduleEnum')
      personAccessScheduleId = (long) (personAccessScheduleMap?.get('keyflexPersonAccessScheduleId') ?: 0)
    }

    // processPersonData reads the 'personAccessScheduleEnum' key of this map to choose the
    // command.
    return [personAccessScheduleEnum: keyFlexPersonAccessScheduleEnum, personAccessScheduleId: personAccessScheduleId]
  }

  /**
   * Returns the terminaladdress of the current device as a string <br>
   */
  String getTerminalAddressString(KeyFlexCommunicationProcess communicationProcess) {
    // Gives the address as four upper-case hex digits, so 26 becomes "001A". It starts every
    // request frame and every valid reply; addresses above 0xFFFF give more than four characters.
    return Integer.toHexString(communicationProcess.terminal.address).toUpperCase().padLeft(4, '0')
  }

  /** @see ITerminalService */
  KeyFlexCommunicationProcess polling(Terminal terminal) { return null }

  /** @see ITerminalService */
  boolean updateFirmware(Terminal terminal, String firmwareVersion) { return false }

  /** @see ITerminalService */
  TerminalCommunicationProcess reset(Terminal terminal) {return null}

  /** @see ITerminalService */
  TerminalCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct) {return null}

  /** @see ITerminalService */
  TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal) {return null}
}
