package at.clockwork.communication.terminal.keyflex.service

import at.clockwork.communication.device.service.DeviceService
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.keyflex.TerminalKeyFlex
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationConfigurationData
import at.clockwork.communication.terminal.keyflex.component.KeyflexCommunicationPersonData
import at.clockwork.communication.terminal.process.KeyFlexCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum
import at.clockwork.utility.ToolsService

import groovy.transform.CompileStatic

@CompileStatic
public class TerminalTimeFlexService extends TerminalKeyFlexService implements ITerminalService {

  /**
   * Queues a READ_EVENTS communication that has no command and only the action-detail XML, then
   * the storage initialisation, and returns whatever prepareUpdating returns for the same data and
   * direct flag.
   */
  public boolean prepareInitializing(TerminalData terminalData, boolean direct) {
    // zunächst ein Kommando "Buchungen lesen" hinzufügen
    Terminal terminal = terminalData.terminal
    TerminalCommunication terminalCommunication = new TerminalCommunication()
    terminalCommunication.terminalId = terminalData.terminal.id
    terminalCommunication.priority = 99
    terminalCommunication.terminalActionDetail = "<root><terminalActionType>READ_EVENTS</terminalActionType><details></details></root>"
    terminalCommunication.output = ""
    // This is queued before initializeStorage is called, so the read request is enqueued ahead of
    // the initialisation and the settings that follow.
    ExternService.addTerminalCommunication(terminal, terminalCommunication)
    KeyflexCommunicationConfigurationData keyflexCommunicationConfigurationData = (KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData
    // dann Terminal initialisieren (Speicher für die konfigurierte Anzahl an Personen)
    initializeStorage(terminalData.terminal, keyflexCommunicationConfigurationData?.numberOfPersons ? keyflexCommunicationConfigurationData.numberOfPersons : 0, false)
    return prepareUpdating(terminalData, direct)
  }

  public boolean prepareUpdating(TerminalData terminalData, boolean direct) {
    // Basis-Einstellungen wie Basisjahr, Steuerdaten, Anzahl der Impulse und Signaldauer festlegen
    deactivatePermanentSending(terminalData.terminal, false)
    KeyflexCommunicationConfigurationData keyflexCommunicationConfigurationData = (KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData
    // Missing or zero settings fall back to 0 through Groovy truth, the same as numberOfImpulse
    // and durationOfBeep below.
    setBaseYear(terminalData.terminal, (keyflexCommunicationConfigurationData?.baseYear ? keyflexCommunicationConfigurationData.baseYear : 0), false)
    setControlData1(terminalData, false)
    setNumberOfImpulse(terminalData.terminal, (keyflexCommunicationConfigurationData?.numberOfImpulse ? keyflexCommunicationConfigurationData.numberOfImpulse : 0), false)
    setDurationOfBeep(terminalData.terminal, (keyflexCommunicationConfigurationData?.durationOfBeep ? keyflexCommunicationConfigurationData.durationOfBeep : 0), false)
    // jetzt Personendaten abarbeiten
    terminalData = setMapping(terminalData, "00", TerminalKeyFlex.GENERAL_ACCESS_IF_ACCESS_SCHEDULE_MEMORY_IS_FULL)
    // Each entry is cast to KeyflexCommunicationPersonData. An entry of another type throws
    // ClassCastException and ends the loop.
    terminalData.terminalPersonDataList.each { terminalPersonData ->
      processPersonData(terminalData, (KeyflexCommunicationPersonData) terminalPersonData, direct)
    }
    return true
  }

  public void processPersonData(TerminalData terminalData, KeyflexCommunicationPersonData terminalPersonData, boolean direct) {
    // An identification that is absent is replaced by an empty Identification, so the commands
    // below are still built. The name and gender fall back to empty strings.
    Identification identification = terminalPersonData?.identification ? terminalPersonData.identification : new Identification()
    String genderString = terminalPersonData?.genderString ? terminalPersonData.genderString : ""
    String name = terminalPersonData?.name ? terminalPersonData.name : ""
    // A missing balance date becomes the current moment, and missing balances become empty
    // strings. These fallbacks feed addIdentificationWithBalances.
    Date dateOfBalance = terminalPersonData.dateOfBalance ? terminalPersonData.dateOfBalance : new Date()
    String balance1 = terminalPersonData.balance1 ? terminalPersonData.balance1 : ""
    String balance2 = terminalPersonData.balance2 ? terminalPersonData.balance2 : ""
    String balance3 = terminalPersonData.balance3 ? terminalPersonData.balance3 : ""
    String balance4 = terminalPersonData.balance4 ? terminalPersonData.balance4 : ""
    KeyflexCommunicationConfigurationData keyflexCommunicationConfigurationData = (KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData
    // Presence is transferred when either display option is on in the configuration. A missing
    // configuration gives false.
    boolean setPresence = keyflexCommunicationConfigurationData?.showPresentPersons || keyflexCommunicationConfigurationData?.showPresentAndAbsentPersons ? true : false
    boolean present = terminalPersonData.present
    boolean initialize = terminalPersonData?.todo?.get("initialize") ? true : false
    boolean update = terminalPersonData?.todo?.get("update") ? true : false
    boolean writeBalances = terminalPersonData?.todo?.get("writeBalances") ? true : false
    // Null when getPersonAccessSchedule returns null or carries no enum. In that case the switch
    // sends nothing for this person.
    KeyFlexPersonAccessScheduleEnum personAccessScheduleEnum = getPersonAccessSchedule(terminalPersonData)?.keyFlexPersonAccessScheduleEnum
    switch (personAccessScheduleEnum) {
      case null:
        break
      case KeyFlexPersonAccessScheduleEnum.NO_ACCESS:
        // During initialisation no removal is sent for a person without access; otherwise the
        // identification is removed.
        if (!initialize)
          removeIdentification(terminalData.terminal, identification, false)
        break
      case KeyFlexPersonAccessScheduleEnum.GENERAL_ACCESS:
      // GENERAL_ACCESS and every other schedule value share this branch. A person flagged for both
      // initialize or update and writeBalances gets two commands, the name first and then the
      // balances.
      default:
        if (initialize || update)
          addIdentificationWithName(terminalData.terminal, identification, genderString, name, false)
        if (writeBalances)
          addIdentificationWithBalances(terminalData.terminal, identification, dateOfBalance, balance1, balance2, balance3, balance4, setPresence, present, false)
        break
    }
  }

  /**
   * Always returns true, including when it returns early because executing was stopped or the
   * terminal's readEvents setting is off.
   */
  public boolean readEvents(Terminal terminal) {
    if (getStopExecuting()) return true
    if (!((TerminalKeyFlex) terminal).readEvents)
      return true
    // Muster leerer Buchungen (emptyBooking1 enthält abwechselnd die ASCII-Zeichen '2' und '0')
    byte[] emptyBooking1 = new byte[20]
    byte[] emptyBooking2 = new byte[20]
    byte[] emptyBooking3 = new byte[20]
    emptyBooking1[0] = (byte)50
    emptyBooking1[1] = (byte)48
    emptyBooking1[2] = (byte)50
    emptyBooking1[3] = (byte)48
    emptyBooking1[4] = (byte)50
    emptyBooking1[5] = (byte)48
    emptyBooking1[6] = (byte)50
    emptyBooking1[7] = (byte)48
    emptyBooking1[8] = (byte)50
    emptyBooking1[9] = (byte)48
    emptyBooking1[10] = (byte)50
    emptyBooking1[11] = (byte)48
    emptyBooking1[12] = (byte)50
    emptyBooking1[13] = (byte)48
    emptyBooking1[14] = (byte)50
    emptyBooking1[15] = (byte)48
    emptyBooking1[16] = (byte)50
    emptyBooking1[17] = (byte)48
    emptyBooking1[18] = (byte)50
    emptyBooking1[19] = (byte)48

    // Every byte set to 0xFF.
    emptyBooking2[0] = (byte)255
    emptyBooking2[1] = (byte)255
    emptyBooking2[2] = (byte)255
    emptyBooking2[3] = (byte)255
    emptyBooking2[4] = (byte)255
    emptyBooking2[5] = (byte)255
    emptyBooking2[6] = (byte)255
    emptyBooking2[7] = (byte)255
    emptyBooking2[8] = (byte)255
    emptyBooking2[9] = (byte)255
    emptyBooking2[10] = (byte)255
    emptyBooking2[11] = (byte)255
    emptyBooking2[12] = (byte)255
    emptyBooking2[13] = (byte)255
    emptyBooking2[14] = (byte)255
    emptyBooking2[15] = (byte)255
    emptyBooking2[16] = (byte)255
    emptyBooking2[17] = (byte)255
    emptyBooking2[18] = (byte)255
    emptyBooking2[19] = (byte)255

    // Every byte set to zero.
    emptyBooking3[0] = 0
    emptyBooking3[1] = 0
    emptyBooking3[2] = 0
    emptyBooking3[3] = 0
    emptyBooking3[4] = 0
    emptyBooking3[5] = 0
    emptyBooking3[6] = 0
    emptyBooking3[7] = 0
    emptyBooking3[8] = 0
    emptyBooking3[9] = 0
    emptyBooking3[10] = 0
    emptyBooking3[11] = 0
    emptyBooking3[12] = 0
    emptyBooking3[13] = 0
    emptyBooking3[14] = 0
    emptyBooking3[15] = 0
    emptyBooking3[16] = 0
    emptyBooking3[17] = 0
    emptyBooking3[18] = 0
    emptyBooking3[19] = 0

    // Marks the newest booking that has already been processed. It is replaced only when
    // saveNewYoungestBookingInformation ends up true.
    byte[] savedYoungestBookingInformation = getLastBookingInformation(terminal)
    byte[] newYoungestBookingInformation = []

    boolean saveNewYoungestBookingInformation = false
    // The first read starts at the youngest position. If it fails or is already at the end,
    // nothing is saved and the stored information is left as it was.
    KeyFlexCommunicationProcess communicationProcess = setToYoungestPositionAndReadBookingAndIncrementPointer(terminal)
    if (!communicationProcess.error &&
      !checkEndOfReadEvents((TerminalKeyFlex) terminal, communicationProcess.input, savedYoungestBookingInformation, emptyBooking1, emptyBooking2, emptyBooking3)) {
      saveEventBaseData(terminal, communicationProcess)
      newYoungestBookingInformation = getYoungestBookingInformation((TerminalKeyFlex) terminal, communicationProcess.input)
      // The pointer of the first booking read. The loop uses it as a stop mark so that it never
      // goes round the memory a second time.
      int pointer = getPointer((TerminalKeyFlex) terminal, communicationProcess) // Pointer auf gesetzte Buchung
      int firstPointer = pointer // Pointer auf erste gelesene Buchung
      // A stop request ends the loop without setting the save flag, so the youngest-booking
      // information is not updated and the next read starts again from the saved state.
      while (!getStopExecuting()) {
        // Before each step, devices configured for immediate update push their data through their
        // DeviceService instance, if one is set.
        if (ExternService.isUpdateableImmediate(terminal?.device)) { // update immediately, if configured
          DeviceService deviceServiceInstance = terminal?.device?.deviceServiceInstance
          if (deviceServiceInstance) {
            deviceServiceInstance.immediateUpdateDatas(terminal)
          }
        }
        // Moves the pointer, then reads the booking at the new position without saving it. Saving
        // happens only after the checks below.
        communicationProcess = incrementPointer(terminal)
        communicationProcess = readBooking(terminal) // nur auslesen, nicht speichern oder verarbeiten
        int newPointer = getPointer((TerminalKeyFlex) terminal, communicationProcess) // Pointer auf gesetzte Buchung
        // Normally the pointer moves down by one; a larger value is taken as a wrap-around.
        // Example: from 10, a new pointer of 9 or 50 passes quietly, but 7 or 10 is logged as
        // invalid.
        if ((newPointer != (pointer - 1)) && // Pointer ungleich 1 unterhalb der aktuellen Position
          (newPointer <= pointer)) { // und nicht größer als zuvor => Pointer ist ungültig
          // Even an invalid pointer is adopted, so the loop carries on from wherever the terminal
          // now points.
          pointer = newPointer // die aktuelle Buchung kann korrekt sein!
          communicationProcess.message = "pointer is invalid"
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          ExternService.log(device: communicationProcess.terminal.device, terminal: communicationProcess.terminal, output: communicationProcess.terminal.device.output, input: communicationProcess.terminal.device.input, // anstelle von communicationProcess.output, communicationProcess.input
            communicationInformationType: communicationProcess.communicationInformationType, deviceActionType: communicationProcess.deviceActionType, terminalActionType: communicationProcess.terminalActionType, message: communicationProcess.message, timestampStart: communicationProcess.timestampStart, timestampEnd: communicationProcess.timestampEnd)
        } else
          pointer = newPointer
        // Coming back to the first pointer means the whole memory was traversed without finding an
        // end marker. This is logged as an error, and the new youngest information is still saved.
        if (pointer == firstPointer) { // wir sind wieder bei der ersten gelesenen Buchung angekommen
          communicationProcess.message = "error: all the memory is read, but there is an error in memory-management"
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          ExternService.log(device: communicationProcess.terminal.device, terminal: communicationProcess.terminal, output: communicationProcess.terminal.device.output, input: communicationProcess.terminal.device.input, // anstelle von communicationProcess.output, communicationProcess.input
            communicationInformationType: communicationProcess.communicationInformationType, deviceType: communicationProcess.deviceActionType, terminalType: communicationProcess.terminalActionType, message: communicationProcess.message, timestampStart: communicationProcess.timestampStart, timestampEnd: communicationProcess.timestampEnd)
          saveNewYoungestBookingInformation = true
          break
        }
        // An error while reading, or a booking recognised as the end, finishes the run and commits
        // the youngest information taken from the first booking.
        if (!communicationProcess.error && !checkEndOfReadEvents((TerminalKeyFlex) terminal, communicationProcess.input, savedYoungestBookingInformation, emptyBooking1, emptyBooking2, emptyBooking3))
          saveEventBaseData(terminal, communicationProcess)
        else {
          saveNewYoungestBookingInformation = true
          break
        }
      }
    }
    // newYoungestBookingInformation is set only when the first read succeeded, and that is the
    // only path that sets this flag.
    if (saveNewYoungestBookingInformation)
      setLastBookingInformation(terminal, newYoungestBookingInformation)
    return true
  }

  /**
  * request control data 1 to setup the terminal: set operating mode
  *
  * @param terminalData the data of the terminal
  * @param direct true, if the communication is done directly
  * @return CommunicationProcess the communication process
  */
  public KeyFlexCommunicationProcess setControlData1(TerminalData terminalData, boolean direct) {
    // Settings missing from the configuration fall back to an empty string, year 0 or false before
    // the four control characters are built.
    KeyflexCommunicationConfigurationData keyflexCommunicationConfigurationData = (KeyflexCommunicationConfigurationData)terminalData.terminalConfigurationData
    String individualControlData = keyflexCommunicationConfigurationData?.individualControlData ? keyflexCommunicationConfigurationData.individualControlData : ""
    int baseYear = keyflexCommunicationConfigurationData?.baseYear ? keyflexCommunicationConfigurationData.baseYear : 0
    boolean showPresentPersons = keyflexCommunicationConfigurationData?.showPresentPersons ? true : false
    boolean showPresentAndAbsentPersons = keyflexCommunicationConfigurationData?.showPresentAndAbsentPersons ? true : false
    boolean checkAlternateBookingType = keyflexCommunicationConfigurationData?.checkAlternateBookingType ? true : false

    // value1 and value2 each end up as a single hex digit, at most 5 and 13 (0xD).
    int value1 = 0x00
    int value2 = 0x00
    int firstWeekDateOfBaseYear = 0

    // start of weekend
    int startOfWeekend = 6

    // clear() resets all fields first, so the calendar stands at 1 January of the base year at
    // midnight before the weekday is computed.
    Calendar cal = Calendar.getInstance()
    cal.clear()
    cal.set(Calendar.YEAR, baseYear)
    cal.set(Calendar.MONTH, 0) // month value January (programmed as 0)
    cal.set(Calendar.DAY_OF_MONTH, 1)
    firstWeekDateOfBaseYear = ToolsService.getDayOfWeek(cal)

    if (showPresentAndAbsentPersons) value1 += 5
    if (showPresentPersons) value2 += 8
    if (checkAlternateBookingType) value2 += 4
    // value2 is 1 plus 8 for present persons plus 4 for alternate booking types. Example: present
    // persons on, present-and-absent on, alternate on gives value1 5 and value2 13, so the
    // characters start "5D", then the weekday digit, then "6".
    value2 ++

    // 4 characters: either the individual control data or built from the settings, the first weekday of the base year and the start of the weekend
    String outputData = individualControlData && (individualControlData.size() >= 4) ? individualControlData.substring(0, 4) :
      Integer.toHexString(value1).toUpperCase().padLeft(1, '0') + Integer.toHexString(value2).toUpperCase().padLeft(1, '0') + Integer.toString(firstWeekDateOfBaseYear).toUpperCase().padLeft(1, '0') + Integer.toString(startOfWeekend).toUpperCase().padLeft(1, '0')

    // An individualControlData of four or more characters replaces the computed value, and only
    // its first four characters are sent. Shorter individual data is ignored.
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    Terminal terminal = terminalData.terminal
    communicationProcess.terminal = terminal
    communicationProcess.terminalCommand = terminalData.terminal.terminalCommands.find {it.cwId == TerminalCommand.KEYFLEX_SET_CONTROL_DATA1}
    // Encoded with the platform default charset, while the other builders in this class use
    // ISO-8859-1.
    communicationProcess.outputData = outputData.getBytes()
    // Direct mode returns the process that communicate returns. Otherwise the unsent process is
    // returned and the bytes are queued as a string.
    if (direct) {
      return communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminalData.terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ? communicationProcess.outputData : new byte[0])
      ExternService.addTerminalCommunication(terminalData.terminal, terminalCommunication)
      return communicationProcess
    }
  }

  /**
  * communicate with Terminal to add an identification to the identificationlist including a name
  *
  * @param terminal the Terminal that is communicating
  * @param identification the identificationKey to add to the identificationlist
  * @param genderString the gender of the Person
  * @param name the name of the person
  */
  KeyFlexCommunicationProcess addIdentificationWithName(Terminal terminal, Identification identification, String genderString, String name, boolean direct) {
    // The raw identification code comes from a fresh TerminalKeyFlexService instance, not from
    // this object.
    String rawDataCode = new TerminalKeyFlexService().getIdentificationRawData(terminal, identification)

    String outputData

    // German umlauts and ß become two ASCII letters before truncation, so the 15-character limit
    // counts the expanded form. Example: "Müller" becomes "Mueller", which has 7 characters.
    name = name.replace('Ä', 'A'+'e')
    name = name.replace('ä', 'a'+'e')
    name = name.replace('Ö', 'O'+'e')
    name = name.replace('ö', 'o'+'e')
    name = name.replace('Ü', 'U'+'e')
    name = name.replace('ü', 'u'+'e')
    name = name.replace('ß', 's'+'s')
    // Names of 15 characters or fewer are kept whole; longer ones lose everything after the 15th
    // character.
    name = name.substring(0, (name.size() < 15) ? name.size() : 15) // truncate the name to 15 characters

    // for female persons the first character is sent increased by 0x80
    if ((genderString.equalsIgnoreCase("FEMALE")) && (name.size() > 2)) {
      // Only names longer than two characters are marked. Example: 'A' (0x41) becomes 0xC1, and
      // that stays a single byte under the ISO-8859-1 encoding used below.
      char firstChar = name.charAt(0)
      firstChar += 0x80; name = name.substring(1); name = "" + firstChar + name
    }

    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.terminal = terminal
    communicationProcess.terminalCommand = terminal.terminalCommands.find {it.cwId == TerminalCommand.KEYFLEX_ADD_IDENTIFICATION_WITH_NAME}
    // The payload is the raw code, then "00", then "N", then the name in double quotes.
    outputData = "" + rawDataCode + "00" + "N" + "\"" + name + "\""
    communicationProcess.outputData = outputData.getBytes("ISO-8859-1")
    if (direct) {
      return communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ? communicationProcess.outputData : new byte[0], "ISO-8859-1")
      // Only the queued variant carries the extra info from getNameInfo.
      terminalCommunication.info = getNameInfo(identification, name)
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }

    /**
     * communicate with Terminal to add an identification to the identificationlist including the balances
     *
     * @param terminal
     *            the Terminal that is communicating
     * @param identification
     *            the identificationKey to add to the identificationlist
     * @param dateOfBalance
     *          balance date
     * @param balance1
     *          balance1 (hh:mm)
     * @param balance2
     *          balance2 (hh:mm)
     * @param balance3
     *          balance3 (hh:mm)
     * @param balance4
     *          balance4 (hh:mm)
     * @param setPresence
     *          true, if the presence is to be transferred
     * @param present
     *          true, if actualy present in process data

     * @return communicationProcess
     */
  KeyFlexCommunicationProcess addIdentificationWithBalances(Terminal terminal, Identification identification, Date dateOfBalance, String balance1 /* hh:mm */, String balance2 /* hh:mm */, String balance3 /* hh:mm */, String balance4 /* hh:mm */, boolean setPresence, boolean present, boolean direct) {
    // The authorisation field sits between the raw code and the "K" marker in the payload.
    String rawDataCode = new TerminalKeyFlexService().getIdentificationRawData(terminal, identification)
    String outputData

    // "01" if the presence is to be transferred and the person is present, otherwise "00"
    String authorisation = setPresence && present ? "01" : "00"

    // Builds the 20 hex characters sent after "K": day, month with sign bits, then four minute
    // values.
    String balances = ""
    // Vorzeichen
    int sign = 0
    int index
    // alle negativen Vorzeichen ermitteln und gleichzeitig alles bis inklusive '-' löschen
    index = balance1.indexOf('-')
    if (index >= 0) {
      sign += (2 ** 4) as int
      balance1 = balance1.substring(index + 1)
    }
    index = balance2.indexOf('-')
    if (index >= 0) {
      sign += (2 ** 5) as int
      balance2 = balance2.substring(index + 1)
    }
    index = balance3.indexOf('-')
    if (index >= 0) {
      sign += (2 ** 6) as int
      balance3 = balance3.substring(index + 1)
    }
    index = balance4.indexOf('-')
    if (index >= 0) {
      sign += (2 ** 7) as int
      balance4 = balance4.substring(index + 1)
    }
    // überprüfen auf Doppelpunkt, wenn kein Doppelpunkt dann keine Doppelpunkt-Stellen, sonst die Stellen (bis der Doppelpunkt)
    int balance1Int = getBalanceIntFromBalanceString(balance1)
    // Each balance, now without its sign, is turned into minutes by
    // getBalanceIntFromBalanceString.
    int balance2Int = getBalanceIntFromBalanceString(balance2)
    int balance3Int = getBalanceIntFromBalanceString(balance3)
    int balance4Int = getBalanceIntFromBalanceString(balance4)
    // Date.date is the day of the month. Date.month counts from 0, so 1 is added.
    balances += ToolsService.integerToHexString(dateOfBalance.date, 2, '0')
    // The sign bits share this byte with the month. Example: March with balance1 and balance3
    // negative gives 3 + 16 + 64 = 83, which is 0x53.
    balances += ToolsService.integerToHexString(dateOfBalance.month + 1 + sign, 2, '0')
    // Each balance becomes a four-character hex field. Example: "2:30" is 150 minutes, which is
    // 0x96.
    balances += ToolsService.integerToHexString(balance1Int, 4, '0')
    balances += ToolsService.integerToHexString(balance2Int, 4, '0')
    balances += ToolsService.integerToHexString(balance3Int, 4, '0')
    balances += ToolsService.integerToHexString(balance4Int, 4, '0')
    
    KeyFlexCommunicationProcess communicationProcess = new KeyFlexCommunicationProcess()
    communicationProcess.terminal = terminal
    communicationProcess.terminalCommand = terminal.terminalCommands.find {it.cwId == TerminalCommand.KEYFLEX_ADD_IDENTIFICATION_WITH_BALANCES}
    // The payload is the raw code, then the authorisation, then "K", then the balance block.
    outputData = "" + rawDataCode + authorisation + "K" + balances
    communicationProcess.outputData = outputData.getBytes("ISO-8859-1")
    if (direct) {
      return communicate(communicationProcess)
    }
    else {
      TerminalCommunication terminalCommunication = new TerminalCommunication()
      terminalCommunication.terminalId = terminal.id
      terminalCommunication.terminalCommand = communicationProcess.terminalCommand
      terminalCommunication.priority = 99
      terminalCommunication.terminalActionDetail = ""
      terminalCommunication.output = new String(communicationProcess.outputData ? communicationProcess.outputData : new byte[0])
      ExternService.addTerminalCommunication(terminal, terminalCommunication)
      return communicationProcess
    }
  }

  /**
   * Used by addIdentificationWithBalances after any '-' has been removed from the string.
   */
  int getBalanceIntFromBalanceString(String balanceString) {
    int balanceInt = 0
    // Only the first colon splits the string into hours and minutes. Example: "1:2" gives 62.
    int index = balanceString.indexOf(':')
    if (index < 0)
      // Without a colon, the whole string is parsed as a single number and not converted; an empty or missing balance gives 0.
      balanceInt = ToolsService.newInteger(balanceString) ?: 0
    else {
      String hhString = balanceString.substring(0, index)
      String mmString = balanceString.substring(index + 1)
      // Hours are multiplied by 60 and the minutes added. Example: "2:30" gives 150.
      balanceInt = ((ToolsService.newInteger(hhString) ?: 0) * 60) + (ToolsService.newInteger(mmString) ?: 0)
    }
    return balanceInt
  }
}
