/*
 * Talks to a Gantner terminal over a framed byte protocol. Each message is ESC STX, a flags byte,
 * a data-length byte, a two-byte command, a request/response byte, optional fields, user data, a
 * CRC-16 and ESC ETX, with inner ESC bytes doubled. Outgoing commands (device info, connection
 * test, get/set date) are packed into GantnerCommunicationProcess objects and passed to
 * communicate, which writes the frame, reads the reply through the device service and validates it
 * with checkInput, retrying while the result type is REPEAT. listen works the other way round: it
 * waits for a request from the terminal (offline booking, booking request, balance query), stores
 * or looks up data through ExternService and writes a response frame. Both directions share crc16
 * for checksums and closureCheckEndOfInput for recognising a complete frame, while most other
 * terminal-service operations return null or false without contacting the device.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.enumeration.DeviceActionType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.process.GantnerCommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.terminal.service.TerminalService
import at.clockwork.utility.ToolsService

import groovy.transform.CompileStatic

import java.nio.charset.StandardCharsets

@CompileStatic
class TerminalGantnerNTG_PTimeService extends TerminalService implements ITerminalService
{
  // Values for checkInput's serviceType: REQUEST makes checkInput reject frames whose byte 6 has
  // bit 0x80 set, and RESPONSE, passed by communicate, adds no direction check.
  static final int REQUEST = 1
  static final int RESPONSE = 2

  // Two-byte command codes written to frame bytes 4 and 5 and compared in listen against the
  // received inputCommand; the same code is used both for the terminal's request and for the reply
  // to it.
  static final byte[] BOOKING_REQUEST = [0x41, 0x00] as byte[]
  static final byte[] OFFLINE_BOOKING = [0x41, 0x10] as byte[]

  static final byte[] BALANCES_REQUEST = [0x41, 0x11] as byte[]

  static final byte[] READ_DEVICE_INFO = [0x35, 0x00] as byte[]

  static final byte[] TEST_CONNECTION = [0x06, 0x00] as byte[]

  // SET_DATE carries eight data bytes, while GET_DATE, READ_DEVICE_INFO and TEST_CONNECTION are
  // sent with an empty payload.
  static final byte[] SET_DATE = [0x00, 0x03] as byte[]
  static final byte[] GET_DATE = [0x00, 0x04] as byte[]



  // End-of-frame test passed to the device service's read together with the timeout; it looks at
  // terminal.device.input and answers true only when the bytes start with ESC STX and end with ESC
  // ETX, returning false at the first mismatch.
  Closure closureCheckEndOfInput =
  { closureCommunicationProcess ->
    // Ende des String erreicht?
    byte[] input = ((GantnerCommunicationProcess) closureCommunicationProcess).terminal.device.input
    int size = input.size()

    if (input[0] != (byte) Terminal.ESC)
    {
      return false
    }

    if (input[1] != (byte) Terminal.STX)
    {
      return false
    }

    if (input[size - 2] != (byte) Terminal.ESC)
    {
      return false
    }

    if (input[size - 1] != (byte) Terminal.ETX)
    {
      return false
    }

    return true
  }



  // Runs the device-info exchange once per terminal; initialized is set and true returned whatever
  // readDeviceInfo reported, so later calls skip the exchange even if the first one failed.
  @Override
  boolean initialize(Terminal terminal)
  {
    if ((terminal.initialized))
    {
      return true
    }

    ExternService.log information: 'TerminalGantnerNTG_PTimeService.initialize()'

    readDeviceInfo(terminal)

    terminal.initialized = true

    return true
  }



  // Sends SET_DATE with eight data bytes in this order: year low, year high, month 1-12, day of
  // month, weekday, hours, minutes, seconds; a null date returns null without sending anything.
  @Override
  TerminalCommunicationProcess setDateTime(Terminal terminal, Date date)
  {
    if (!date)
    {
      return null
    }

    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()

    communicationProcess.terminal = terminal
    communicationProcess.outputCommand = SET_DATE
    communicationProcess.outputData = new byte[8]

    // Date.day is 0 for Sunday, so subtracting one makes Monday 0 and the wrap turns Sunday's -1
    // into 6.
    int day = date.day - 1
    if (day < 0)
    {
      day += 7
    }

    // The year goes out little-endian: a year whose padded hex form is 07D0 gives byte 0 = 0xD0
    // and byte 1 = 0x07.
    String yearInHex = Integer.toHexString(date.year + 1900).padLeft(4, '0').toUpperCase()

    byte yearLow = ToolsService.getByteArrayFromHexString(yearInHex[2..3])[0]
    communicationProcess.outputData[0] = yearLow

    byte yearHigh = ToolsService.getByteArrayFromHexString(yearInHex[0..1])[0]
    communicationProcess.outputData[1] = yearHigh

    // java.util.Date months are 0-based, so one is added to send 1 for January.
    communicationProcess.outputData[2] = (byte) (date.month + 1)
    communicationProcess.outputData[3] = (byte) date.date
    communicationProcess.outputData[4] = (byte) day
    communicationProcess.outputData[5] = (byte) date.hours
    communicationProcess.outputData[6] = (byte) date.minutes
    communicationProcess.outputData[7] = (byte) date.seconds

    return (communicate(communicationProcess))
  }



  // Requests device info with an empty payload; the reply is validated and logged by communicate,
  // and this method reads nothing further from it.
  TerminalCommunicationProcess readDeviceInfo(Terminal terminal)
  {
    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()

    communicationProcess.terminal = terminal
    communicationProcess.outputCommand = READ_DEVICE_INFO
    communicationProcess.outputData = new byte[0]

    return (communicate(communicationProcess))
  }



  // Empty-payload connection test; listen also calls it when no request arrived during its wait.
  TerminalCommunicationProcess testConnection(Terminal terminal)
  {
    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()

    communicationProcess.terminal = terminal
    communicationProcess.outputCommand = TEST_CONNECTION
    communicationProcess.outputData = new byte[0]

    return (communicate(communicationProcess))
  }



  // Returns null without contacting the terminal, as do polling, sendCommand, reset,
  // removeContentOfDevice and sendDirectTerminalCommand.
  @Override
  TerminalCommunicationProcess requestStates(Terminal terminal)
  {
    return null
  }



  // Returns false without contacting the terminal, as do setPrecenseAbsenceState, setAuthority,
  // setBalances, address and updateFirmware.
  @Override
  boolean readEvents(Terminal terminal)
  {
    return false
  }



  @Override
  boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present)
  {
    return false
  }



  @Override
  boolean setAuthority(Terminal terminal, String code, boolean authorized, String name)
  {
    return false
  }



  @Override
  boolean setBalances(Terminal terminal, String code, String information)
  {
    return false
  }



  @Override
  TerminalCommunicationProcess polling(Terminal terminal)
  {
    return null
  }



  // Both identification conversions return null here; listen builds identifications through
  // GantnerIdentificationService instead.
  @Override
  Identification getIdentification(Terminal terminal, String rawDataCode)
  {
    return null
  }



  @Override
  String getIdentificationRawData(Terminal terminal, Identification identification)
  {
    return null
  }



  @Override
  TerminalCommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output)
  {
    return null
  }



  // Sends GET_DATE with no data; when checkInput accepts the reply its payload is left in the
  // returned process's inputData, undecoded.
  @Override
  TerminalCommunicationProcess getDateTime(Terminal terminal)
  {
    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()

    communicationProcess.terminal = terminal
    communicationProcess.outputCommand = GET_DATE
    communicationProcess.outputData = new byte[0]

    return (communicate(communicationProcess))
  }



  // Callers learn that this terminal cannot be addressed, while isSetableDateTime reports that its
  // clock can be set.
  @Override
  boolean isAddressable()
  {
    return false
  }



  @Override
  boolean isSetableDateTime()
  {
    return true
  }



  @Override
  boolean address(Terminal terminal)
  {
    return false
  }



  @Override
  boolean updateFirmware(Terminal terminal, String firmwareVersion)
  {
    return false
  }



  // Passes each element to the single-item overload and stops at the first one that yields false;
  // an empty list also returns false.
  @Override
  boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct)
  {
    for (TerminalData terminalData : terminalDataList)
    {
      if (!prepareInitializing(terminalData, direct))
      {
        return false
      }
    }

    return false
  }



  // Same pattern as the list form of prepareInitializing, using the single-item prepareUpdating.
  @Override
  boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct)
  {
    for (TerminalData terminalData : terminalDataList)
    {
      if (!prepareUpdating(terminalData, direct))
      {
        return false
      }
    }

    return false
  }



  // The single-item forms return false, so the list forms stop after their first element.
  @Override
  boolean prepareInitializing(TerminalData terminalData, boolean direct)
  {
    return false
  }



  @Override
  boolean prepareUpdating(TerminalData terminalData, boolean direct)
  {
    return false
  }



  /***
   * communicate() sendet zuerst ein Kommando (innerhalb des communicationProcess) an das Terminal
   * und liest anschließend die Antwort aus und überprüft sie; bei REPEAT wird es erneut versucht
   * @param communicationProcess communicationProcess.outputCommand und communicationProcess.outputData müssen gesetzt sein
   * @return communicationProcess
   */
  GantnerCommunicationProcess communicate(GantnerCommunicationProcess communicationProcess)
  {
    // Each pass is one full build/write/read/check cycle; the loop ends as soon as the result type
    // is anything but REPEAT.
    for (Integer attempt in 1..communicationProcess.maxAttempts)
    {
      if (attempt > 1)
      {
        // Before a retry the process's initialize() is called; the frame is rebuilt below from
        // outputCommand and outputData on every pass, so those two must still be set after that
        // call.
        communicationProcess.initialize()
      }

      try
      {
        // Kommando zum Terminal schicken

        int capacity = 2 + 5 + communicationProcess.outputData.size() + 2 + 2
        // Capacity is ESC STX (2), then flags, length, the command pair and the request/response
        // byte (5), then the data, CRC (2) and ESC ETX (2). An empty payload gives 11 bytes and
        // SET_DATE gives 19, before ESC doubling.
        communicationProcess.output = new byte[capacity]

        communicationProcess.output[0] = (byte) Terminal.ESC
        communicationProcess.output[1] = (byte) Terminal.STX
        // Flags byte 0 means no optional fields, so user data starts at index 7; byte 6 = 0x00
        // below marks the frame as a request.
        communicationProcess.output[2] = 0
        // The length byte holds only the payload size, and the cast keeps its low eight bits.
        communicationProcess.output[3] = (byte) communicationProcess.outputData.size()
        communicationProcess.output[4] = communicationProcess.outputCommand[0]
        communicationProcess.output[5] = communicationProcess.outputCommand[1]
        communicationProcess.output[6] = 0x00
        if (communicationProcess.outputData.size() > 0)
        {
          System.arraycopy(communicationProcess.outputData, 0, communicationProcess.output, 7, communicationProcess.outputData.size())
        }
        communicationProcess.output[communicationProcess.output.size() - 2] = (byte) Terminal.ESC
        communicationProcess.output[communicationProcess.output.size() - 1] = (byte) Terminal.ETX

        // The CRC covers indices 2 to size-5, everything between ESC STX and the CRC field; ESC
        // ETX is already written but lies outside that range.
        int crc16 = crc16(communicationProcess.output[2..communicationProcess.output.size() - 1 - 4] as byte[])

        // The CRC is stored before the ESC bytes between index 2 and the third-last byte are
        // doubled, which leaves the delimiters single. The checksum therefore covers the unescaped
        // bytes, which is what checkInput checks after removing the doubles.
        communicationProcess.output[communicationProcess.output.size() - 4] = (byte) ((crc16 & 0xff00) >> 8)
        communicationProcess.output[communicationProcess.output.size() - 3] = (byte) (crc16 & 0x00ff)

        // ESC's verdoppeln
        communicationProcess.output = ToolsService.addDouble(communicationProcess.output, (byte) Terminal.ESC, 2,
            communicationProcess.output.size() - 1 - 2)

        // read may wait up to 5000 ms; an accepted reply whose process timestamps are more than
        // 1000 ms apart is downgraded from OK to INFO.
        int timeOfWaiting = 5000
        int normalSpanOfTime = 1000

        // Writing and reading go through the device's service instance; read receives the whole
        // process and the end-of-frame closure, and the received bytes are then taken from
        // terminal.device.input.
        if (communicationProcess.terminal.device.deviceServiceInstance.write(communicationProcess.terminal,
            communicationProcess.output))
        {
          if (communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeOfWaiting,
              closureCheckEndOfInput))
          {
            if (communicationProcess.terminal.device.input != null)
            {
              // checkInput returns the same process with its type and message set and, on success,
              // inputCommand and inputData filled in.
              communicationProcess = checkInput(communicationProcess, RESPONSE, attempt)

              // Only an OK reply can become INFO, and INFO still counts as success when the error
              // flag is set below.
              if (communicationProcess.communicationInformationType == CommunicationInformationType.OK &&
                  communicationProcess.timestampEnd - communicationProcess.timestampStart > normalSpanOfTime)
              {
                communicationProcess.message = 'answer-time too long'
                communicationProcess.communicationInformationType = CommunicationInformationType.INFO
              }

              ExternService.log device: communicationProcess.terminal.device,
                               terminal: communicationProcess.terminal,
                               output: communicationProcess.terminal.device.output,
                               input: communicationProcess.terminal.device.input,
                               communicationInformationType: communicationProcess.communicationInformationType,
                               deviceType: communicationProcess.deviceActionType,
                               terminalType: communicationProcess.terminalActionType,
                               message: communicationProcess.message,
                               timestampStart: communicationProcess.timestampStart,
                               timestampEnd: communicationProcess.timestampEnd
            }
            else
            {
              communicationProcess.message = "input is empty (attempt ${attempt})"
              // Every failure branch here follows one rule: REPEAT while attempts remain and ERROR
              // on the last one, so the loop retries only through this type.
              if (attempt < communicationProcess.maxAttempts)
              {
                communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
              }
              else
              {
                communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
              }

              ExternService.log device: communicationProcess.terminal.device,
                               terminal: communicationProcess.terminal,
                               output: communicationProcess.terminal.device.output,
                               input: communicationProcess.terminal.device.input,
                               communicationInformationType: communicationProcess.communicationInformationType,
                               deviceType: communicationProcess.deviceActionType,
                               terminalType: communicationProcess.terminalActionType,
                               message: communicationProcess.message,
                               timestampStart: communicationProcess.timestampStart,
                               timestampEnd: communicationProcess.timestampEnd
            }
          }
          else
          {
            communicationProcess.message = "error at deviceService.read(terminal, ${timeOfWaiting})"
            if (attempt < communicationProcess.maxAttempts)
            {
              communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
            }
            else
            {
              communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
            }

            ExternService.log device: communicationProcess.terminal.device,
                             terminal: communicationProcess.terminal,
                             output: communicationProcess.terminal.device.output,
                             input: communicationProcess.terminal.device.input,
                             communicationInformationType: communicationProcess.communicationInformationType,
                             deviceType: communicationProcess.deviceActionType,
                             terminalType: communicationProcess.terminalActionType,
                             message: communicationProcess.message,
                             timestampStart: communicationProcess.timestampStart,
                             timestampEnd: communicationProcess.timestampEnd
          }
        }
        else
        {
          communicationProcess.message = 'error at write(communicationProcess.terminal, gantnerCommand.output)'
          if (attempt < communicationProcess.maxAttempts)
          {
            communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
          }
          else
          {
            communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
          }

          ExternService.log device: communicationProcess.terminal.device,
                           terminal: communicationProcess.terminal,
                           output: communicationProcess.terminal.device.output,
                           input: communicationProcess.terminal.device.input,
                           communicationInformationType: communicationProcess.communicationInformationType,
                           deviceType: communicationProcess.deviceActionType,
                           terminalType: communicationProcess.terminalActionType,
                           message: communicationProcess.message,
                           timestampStart: communicationProcess.timestampStart,
                           timestampEnd: communicationProcess.timestampEnd
        }
      }
      catch (Exception exception)
      {
        // An exception logs the stack trace and fails the attempt like a failed write or read.
        ExternService.log information: exception.stackTrace
        communicationProcess.communicationInformationType = attempt < communicationProcess.maxAttempts ? CommunicationInformationType.REPEAT : CommunicationInformationType.ERROR
      }

      // error is false exactly for OK, INFO and WARNING and true for every other type, REPEAT
      // included.
      if (communicationProcess.communicationInformationType != CommunicationInformationType.OK &&
          communicationProcess.communicationInformationType != CommunicationInformationType.INFO &&
          communicationProcess.communicationInformationType != CommunicationInformationType.WARNING)
      {
        communicationProcess.error = true
      }
      else
      {
        communicationProcess.error = false
      }

      if (communicationProcess.communicationInformationType != CommunicationInformationType.REPEAT)
      {
        return communicationProcess
      }
    }

    // Reached only when the final pass still ended with REPEAT.
    return communicationProcess
  }



  @Override
  TerminalCommunicationProcess reset(Terminal terminal)
  {
    return null
  }



  @Override
  TerminalCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct)
  {
    return null
  }



  @Override
  TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal)
  {
    return null
  }



  // Waits up to 60 s for a request frame from the terminal and answers it. A frame of at least 11
  // bytes is checked as a request and dispatched by its command. If nothing usable arrives, the
  // connection is tested and updateDatas runs with true and then false, and that last result is
  // returned. Every other path returns false, including a request that was answered successfully.
  @Override
  boolean listen(Terminal terminal)
  {
    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()
    communicationProcess.terminal = terminal

    // attempt stays 0, so checkInput types any failure as REPEAT whenever maxAttempts is positive;
    // listen itself never retries and simply returns.
    int attempt = 0

    try
    {
      int timeOfWaiting = 60000
      int normalSpanOfTime = 1000

      // Fewer than 11 bytes, the smallest valid frame, is treated like a timeout and sends control
      // to the idle branch.
      if (communicationProcess.terminal.device.deviceServiceInstance.read(communicationProcess, timeOfWaiting,
          closureCheckEndOfInput) &&
          communicationProcess.terminal.device.input.size() >= 11)
      {
        communicationProcess = checkInput(communicationProcess, REQUEST, attempt)

        // sendTransactionNumber decides whether the reply carries the request's two transaction
        // bytes; both address sizes stay 0 in this method, so they change neither capacity nor
        // data offset.
        boolean sendTransactionNumber = false
        int sourceAddressSize = 0
        int destinationAddressSize = 0

        // INFO, such as a slow answer, is accepted here as well as OK.
        if (communicationProcess.communicationInformationType == CommunicationInformationType.OK ||
            communicationProcess.communicationInformationType == CommunicationInformationType.INFO)
        {
          if (ToolsService.equals(communicationProcess.inputCommand, OFFLINE_BOOKING))
          {
            // Command Offlinebuchung?

            communicationProcess.outputCommand = OFFLINE_BOOKING
            // An offline booking is acknowledged with the single data byte 0x30, the ASCII
            // character 0.
            communicationProcess.outputData = [0x30] as byte[]
            // 1.Byte: Offline-Vormerker: 0 = offline, 1 = online_vorgemerkt
            sendTransactionNumber = true
            // input is replaced by OFFLINE; followed by the request's user data before
            // saveEventBaseData reads the process; if that call returns false, listen returns
            // false without replying.
            communicationProcess.input = ToolsService.addByteArrayToByteArray("OFFLINE;".getBytes(), communicationProcess.inputData)

            // neue oder bestehende ZkKommen-Person speichern
            if  (!ExternService.saveEventBaseData(terminal, communicationProcess))
            {
              return false
            }
          }
          else if (ToolsService.equals(communicationProcess.inputCommand, BOOKING_REQUEST))
          {
            // Command Buchungsanforderung?

            String[] elements = new String(communicationProcess.inputData).split(';')

            // The booking request's user data is separated by semicolons. At least six fields are
            // needed because fields 1, 4 and 5 feed the identification lookup, and Java's split
            // drops trailing empty fields, so they do not count. With fewer fields listen returns
            // false without a reply.
            if (elements.size() < 6)
            {
              return false
            }

            Identification identification = GantnerIdentificationService.getIdentification(terminal, elements[1],
                elements[4], elements[5])

            TerminalPersonData terminalPersonData = ExternService.getTerminalPersonData(terminal, identification)
            // The person's name from the looked-up data, or the default, becomes the fourth reply
            // field; the safe-navigation calls send a null identification result or a missing map
            // to the default.
            String name = 'unbekannt'
            if (terminalPersonData?.data?.get('name'))
            {
              name = terminalPersonData?.data?.get('name') as String
            }

            communicationProcess.outputCommand = BOOKING_REQUEST
            // The reply is UTF-8 encoded, so a non-ASCII name takes more bytes than characters,
            // and that byte count is what goes into the frame's length byte.
            communicationProcess.outputData = "0;;;${name};;;;;;;;;;".getBytes(StandardCharsets.UTF_8)
            // 1.Elem: Buchungsstatus: 0 = Allow 1 = Deny
            // 2.Elem: Buchungsart: leer = Buchung 1 = Zutritt 2 = Zeit
            // 3.Elem: Typ der Identifikation: leer = Unbekannt 1 = Kartenbuchung
            // 4.Elem: Kundenspezifischer Text
            // 5.Elem: Abteilungen
            sendTransactionNumber = true

            // saveListen runs only when an identification was found; the event data below is saved
            // either way.
            if (identification)
            {
              ExternService.saveListen terminal, communicationProcess, identification.code
            }

            // As in the offline case, input is rewritten with an ONLINE; prefix so
            // saveEventBaseData receives it with the raw request fields.
            communicationProcess.input = ToolsService.addByteArrayToByteArray("ONLINE;".getBytes(),
                communicationProcess.inputData)

            // neue oder bestehende ZkKommen-Person speichern
            if (!ExternService.saveEventBaseData(terminal, communicationProcess))
            {
              return false
            }
          }
          else if (ToolsService.equals(communicationProcess.inputCommand, BALANCES_REQUEST))
          {
            // Command Saldoabfrage?

            String[] elements = new String(communicationProcess.inputData).split(';')

            // Balance queries need three fields, all passed to the identification lookup; with
            // fewer, listen returns false without answering.
            if (elements.size() < 3)
            {
              return false
            }

            Identification identification = GantnerIdentificationService.getIdentification(terminal, elements[0],
                elements[1], elements[2])

            TerminalBalanceData terminalBalanceData = ExternService.getTerminalBalanceData(terminal, identification)

            // Missing balance data yields the text unbekanntes Datum and empty balances rather
            // than an error.
            String fdate = ((Date) terminalBalanceData?.data?.get('date'))?.format('dd.MM.yyyy') ?: 'unbekanntes Datum'
            // Each of the ten balance fields is built the same way: the text, then ': ', then the
            // value. Text A with value 12 gives 'A: 12', a value alone gives '12', and neither
            // gives an empty field.
            String balance1 = terminalBalanceData?.data?.get('balanceText1') ? terminalBalanceData?.data?.get('balanceText1') as String : ''
            if (balance1)
            {
              balance1 += ': '
            }
            balance1 += terminalBalanceData?.data?.get('balanceValue1') ? terminalBalanceData?.data?.get('balanceValue1') as String : ''
            String balance2 = terminalBalanceData?.data?.get('balanceText2') ? terminalBalanceData?.data?.get('balanceText2') as String : ''
            if (balance2)
            {
              balance2 += ': '
            }
            balance2 += terminalBalanceData?.data?.get('balanceValue2') ? terminalBalanceData?.data?.get('balanceValue2') as String : ''
            String balance3 = terminalBalanceData?.data?.get('balanceText3') ? terminalBalanceData?.data?.get('balanceText3') as String : ''
            if (balance3)
            {
              balance3 += ': '
            }
            balance3 += terminalBalanceData?.data?.get('balanceValue3') ? terminalBalanceData?.data?.get('balanceValue3') as String : ''
            String balance4 = terminalBalanceData?.data?.get('balanceText4') ? terminalBalanceData?.data?.get('balanceText4') as String : ''
            if (balance4)
            {
              balance4 += ': '
            }
            balance4 += terminalBalanceData?.data?.get('balanceValue4') ? terminalBalanceData?.data?.get('balanceValue4') as String : ''
            String balance5 = terminalBalanceData?.data?.get('balanceText5') ? terminalBalanceData?.data?.get('balanceText5') as String : ''
            if (balance5)
            {
              balance5 += ': '
            }
            balance5 += terminalBalanceData?.data?.get('balanceValue5') ? terminalBalanceData?.data?.get('balanceValue5') as String : ''
            String balance6 = terminalBalanceData?.data?.get('balanceText6') ? terminalBalanceData?.data?.get('balanceText6') as String : ''
            if (balance6)
            {
              balance6 += ': '
            }
            balance6 += terminalBalanceData?.data?.get('balanceValue6') ? terminalBalanceData?.data?.get('balanceValue6') as String : ''
            String balance7 = terminalBalanceData?.data?.get('balanceText7') ? terminalBalanceData?.data?.get('balanceText7') as String : ''
            if (balance7)
            {
              balance7 += ': '
            }
            balance7 += terminalBalanceData?.data?.get('balanceValue7') ? terminalBalanceData?.data?.get('balanceValue7') as String : ''
            String balance8 = terminalBalanceData?.data?.get('balanceText8') ? terminalBalanceData?.data?.get('balanceText8') as String : ''
            if (balance8)
            {
              balance8 += ': '
            }
            balance8 += terminalBalanceData?.data?.get('balanceValue8') ? terminalBalanceData?.data?.get('balanceValue8') as String : ''
            String balance9 = terminalBalanceData?.data?.get('balanceText9') ? terminalBalanceData?.data?.get('balanceText9') as String : ''
            if (balance9)
            {
              balance9 += ': '
            }
            balance9 += terminalBalanceData?.data?.get('balanceValue9') ? terminalBalanceData?.data?.get('balanceValue9') as String : ''
            String balance10 = terminalBalanceData?.data?.get('balanceText10') ? terminalBalanceData?.data?.get('balanceText10') as String : ''
            if (balance10)
            {
              balance10 += ': '
            }
            balance10 += terminalBalanceData?.data?.get('balanceValue10') ? terminalBalanceData?.data?.get('balanceValue10') as String : ''

            communicationProcess.outputCommand = BALANCES_REQUEST
            // The ten balances follow a status 0 and the date and are followed by five empty
            // fields; getBytes() here uses the platform default charset, unlike the UTF-8 booking
            // reply.
            communicationProcess.outputData = "0;$fdate;$balance1;$balance2;$balance3;$balance4;$balance5;$balance6;$balance7;$balance8;$balance9;$balance10;;;;;".getBytes()
            sendTransactionNumber = true
          }
          else
          {
            // Any other command is left unanswered and returns false.
            return false
          }

          // zu sendender String
          // benötigte Länge errechnen
          int capacity = 2 + 5 + communicationProcess.outputData.size() + 2 + 2 // esc stx {2} command {2} length output esc etx

          // The reply uses the same 11-byte skeleton as communicate; a transaction number adds two
          // bytes and moves user data from index 7 to 9.
          int indexUserdata = 7
          if (sendTransactionNumber)
          {
            capacity += 2
            indexUserdata += 2
          }

          capacity += destinationAddressSize
          capacity += sourceAddressSize

          indexUserdata += destinationAddressSize
          indexUserdata += sourceAddressSize

          communicationProcess.output = new byte[capacity] // zu sendender String

          communicationProcess.output[0] = (byte) Terminal.ESC
          communicationProcess.output[1] = (byte) Terminal.STX
          communicationProcess.output[2] = 0
          communicationProcess.output[3] = (byte) communicationProcess.outputData.size()
          communicationProcess.output[4] = communicationProcess.outputCommand[0]
          communicationProcess.output[5] = communicationProcess.outputCommand[1]

          // 0x80 in byte 6 marks this frame as a response, the bit that checkInput's REQUEST check
          // rejects.
          communicationProcess.output[6] = (byte) 0x80
          if (sendTransactionNumber)
          {
            // Flag 0x08 announces the two transaction bytes, copied from bytes 7 and 8 of
            // terminal.device.input; checkInput handles the same flag by adding two bytes to the
            // expected length.
            communicationProcess.output[2] = 0x08
            communicationProcess.output[7] = communicationProcess.terminal.device.input[7]
            communicationProcess.output[8] = communicationProcess.terminal.device.input[8]
          }

          if (communicationProcess.outputData.size() > 0)
          {
            System.arraycopy(communicationProcess.outputData, 0, communicationProcess.output, indexUserdata,
                communicationProcess.outputData.size())
          }

          // crc
          int crc16 = crc16(communicationProcess.output[2..communicationProcess.output.size() - 1 - 4] as byte[])
          // CRC over bytes 2 to size-5 as in communicate; ESC ETX is written afterwards but lies
          // outside that range, and ESC doubling again follows the checksum.
          communicationProcess.output[communicationProcess.output.size() - 4] = (byte) ((crc16 & 0xff00) >> 8)
          communicationProcess.output[communicationProcess.output.size() - 3] = (byte) (crc16 & 0x00ff)

          communicationProcess.output[communicationProcess.output.size() - 2] = (byte) Terminal.ESC
          communicationProcess.output[communicationProcess.output.size() - 1] = (byte) Terminal.ETX

          // ESC's verdoppeln
          communicationProcess.output = ToolsService.addDouble(communicationProcess.output, (byte) Terminal.ESC, 2,
              communicationProcess.output.size() - 1 - 2)

          // After the reply is written, terminal.device.input is run through checkInput again and
          // logged, and this path also returns false.
          if (communicationProcess.terminal.device.deviceServiceInstance.write(communicationProcess.terminal,
              communicationProcess.output))
          {
            if (communicationProcess.terminal.device.input != null)
            {
              communicationProcess = checkInput(communicationProcess, REQUEST, attempt)

              if (communicationProcess.communicationInformationType == CommunicationInformationType.OK &&
                  communicationProcess.timestampEnd - communicationProcess.timestampStart > normalSpanOfTime)
              {
                communicationProcess.message = 'answer-time too long'
                communicationProcess.communicationInformationType = CommunicationInformationType.INFO
              }

              ExternService.log device: communicationProcess.terminal.device,
                               terminal: communicationProcess.terminal,
                               output: communicationProcess.terminal.device.output,
                               input: communicationProcess.terminal.device.input,
                               communicationInformationType: communicationProcess.communicationInformationType,
                               deviceType: communicationProcess.deviceActionType,
                               terminalType: communicationProcess.terminalActionType,
                               message: communicationProcess.message,
                               timestampStart: communicationProcess.timestampStart,
                               timestampEnd: communicationProcess.timestampEnd

              return false
            }
            else
            {
              communicationProcess.message = "input is empty (attempt ${attempt})"
              if (attempt < communicationProcess.maxAttempts)
              {
                communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
              }
              else
              {
                communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
              }

              ExternService.log device: communicationProcess.terminal.device,
                               terminal: communicationProcess.terminal,
                               output: communicationProcess.terminal.device.output,
                               input: communicationProcess.terminal.device.input,
                               communicationInformationType: communicationProcess.communicationInformationType,
                               deviceType: communicationProcess.deviceActionType,
                               terminalType: communicationProcess.terminalActionType,
                               message: communicationProcess.message,
                               timestampStart: communicationProcess.timestampStart,
                               timestampEnd: communicationProcess.timestampEnd

              return false
            }
          }
          else
          {
            // A failed write is typed REPEAT or ERROR from attempt 0, logged, and listen returns
            // false.
            communicationProcess.message = "error at deviceService.read(terminal, ${timeOfWaiting})"
            if (attempt < communicationProcess.maxAttempts)
            {
              communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
            }
            else
            {
              communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
            }

            ExternService.log device: communicationProcess.terminal.device,
                             terminal: communicationProcess.terminal,
                             output: communicationProcess.terminal.device.output,
                             input: communicationProcess.terminal.device.input,
                             communicationInformationType: communicationProcess.communicationInformationType,
                             deviceType: communicationProcess.deviceActionType,
                             terminalType: communicationProcess.terminalActionType,
                             message: communicationProcess.message,
                             timestampStart: communicationProcess.timestampStart,
                             timestampEnd: communicationProcess.timestampEnd

            return false
          }
        }
        else
        {
          // A request that checkInput did not accept is logged with a fixed message and receives
          // no reply.
          ExternService.log device: communicationProcess.terminal.device,
                           terminal: communicationProcess.terminal,
                           output: communicationProcess.terminal.device.output,
                           input: communicationProcess.terminal.device.input,
                           communicationInformationType: communicationProcess.communicationInformationType,
                           deviceType: communicationProcess.deviceActionType,
                           terminalType: communicationProcess.terminalActionType,
                           message: 'listen: input is not OK!',
                           timestampStart: communicationProcess.timestampStart,
                           timestampEnd: communicationProcess.timestampEnd

          return false
        }
      }
      else
      {
        // No usable request within the wait: the connection is tested, then updateDatas runs with
        // true and then false, and the second result is returned.
        testConnection(terminal)
        updateDatas(terminal, true)
        return updateDatas(terminal, false)
      }
    }
    catch (Exception exception)
    {
      // Any exception inside listen is logged and turns into false.
      ExternService.log information: exception.stackTrace

      return false
    }
  }



  // Validates the frame in terminal.device.input step by step. Each check runs only while the type
  // is still OK, so the first failure sets the message. Failures become REPEAT while attempt is
  // below maxAttempts and ERROR otherwise. On success it fills inputCommand, inputRawData,
  // inputData and input from the unescaped frame, and the process is changed in place and
  // returned.
  GantnerCommunicationProcess checkInput(GantnerCommunicationProcess communicationProcess, int serviceType, int attempt)
  {
    // Working on a clone leaves terminal.device.input untouched; the unescaped copy reaches the
    // process's input only on success.
    byte[] input = (byte[]) communicationProcess.terminal.device.input.clone()

    // The empty-input check applies only while the type is OK; on the last attempt it also marks
    // the device for reconnect.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input == null || input.size() == 0))
    {
      // Inputlänge?

      communicationProcess.message = "input is empty (attempt ${attempt})"
      if (attempt < communicationProcess.maxAttempts)
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      }
      else
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        communicationProcess.deviceActionType = DeviceActionType.RECONNECT
        communicationProcess.terminal.device.reconnect = true
      }
    }

    // Doubled ESC bytes are collapsed before any length, delimiter or CRC check, so every offset
    // below refers to the unescaped frame.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK)
    {
      // doppelte ESC's entfernen
      input = ToolsService.removeDouble(input, (byte) Terminal.ESC, 2, input.size() - 1 - 2)
    }

    // 11 bytes is the frame skeleton with no optional fields and no data.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && input.size() < 11)
    {
      // Inputlänge?

      communicationProcess.message = 'answer is too short (< minimal answer - 11 bytes)'
      if (attempt < communicationProcess.maxAttempts)
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      }
      else
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
      }
    }

    // Flags in byte 2: bits 0x80/0x40 and bits 0x20/0x10 each encode an optional field of 0, 1, 2
    // or 4 bytes (neither bit set, low bit only, high bit only, both), and 0x08 adds two
    // transaction bytes. Each one moves the user-data start and raises the expected length.
    int indexUserdata = 7
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK)
    {
      int expectedInputLength = 11
      if ((input[2] & 0x80) == 0 && (input[2] & 0x40) > 0)
      {
        expectedInputLength++
        indexUserdata++
      }

      if ((input[2] & 0x80) > 0 && (input[2] & 0x40) == 0)
      {
        expectedInputLength = expectedInputLength + 2
        indexUserdata = indexUserdata + 2
      }

      if ((input[2] & 0x80) > 0 && (input[2] & 0x40) > 0)
      {
        expectedInputLength = expectedInputLength + 4
        indexUserdata = indexUserdata + 4
      }

      if ((input[2] & 0x20) == 0 && (input[2] & 0x10) > 0)
      {
        expectedInputLength++
        indexUserdata++
      }

      if ((input[2] & 0x20) > 0 && (input[2] & 0x10) == 0)
      {
        expectedInputLength = expectedInputLength + 2
        indexUserdata = indexUserdata + 2
      }

      if ((input[2] & 0x20) > 0 && (input[2] & 0x10) > 0)
      {
        expectedInputLength = expectedInputLength + 4
        indexUserdata = indexUserdata + 4
      }

      if ((input[2] & 0x08) > 0)
      {
        expectedInputLength = expectedInputLength + 2
        indexUserdata = indexUserdata + 2
      }

      // For example, flags 0x08 with length byte 3 give 11 + 2 + 3 = 16 expected bytes, with user
      // data at indices 9 to 11.
      expectedInputLength += input[3] & 0xFF

      if (input.size() != expectedInputLength)
      {
        communicationProcess.message = 'answerlength is not ok'
        if (attempt < communicationProcess.maxAttempts)
        {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        }
        else
        {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      }
    }

    // The delimiters are checked on the unescaped frame.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && (input[0] != (byte) Terminal.ESC ||
        input[1] != (byte) Terminal.STX ||
        input[input.size() - 2] != (byte) Terminal.ESC ||
        input[input.size() - 1] != (byte) Terminal.ETX))
    {
      // Protokoll überprüfen

      communicationProcess.message = 'protocol is not ok'
      if (attempt < communicationProcess.maxAttempts)
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      }
      else
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
      }
    }

    // For REQUEST, byte 6 must have bit 0x80 clear; a frame with that bit set is rejected as a
    // response.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && serviceType == REQUEST && (input[6] & 0x80) != 0)
    {
      // command ist Antwort, es sollte aber eine Anfrage sein?

      communicationProcess.message = "command is not a request [${input[6]}]"
      if (attempt < communicationProcess.maxAttempts)
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
      }
      else
      {
        communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
      }
    }

    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK && serviceType == RESPONSE && (input[6] & 0x80) == 0)
    {
      // command ist Anfrage, es sollte aber eine Antwort sein?
    }

    // The CRC is recomputed over bytes 2 to size-5 and compared with the two bytes before ESC ETX,
    // high byte of crc16's result first, the same way frames are built.
    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK)
    {
      // crc überprüfen
      int crc16 = crc16(input[2..input.size() - 1 - 4] as byte[])

      if (input[input.size() - 4] != (byte) ((crc16 & 0xff00) >> 8) || input[input.size() - 3] != (byte) (crc16 & 0x00ff))
      {
        communicationProcess.message = 'checksum is wrong'
        if (attempt < communicationProcess.maxAttempts)
        {
          communicationProcess.communicationInformationType = CommunicationInformationType.REPEAT
        }
        else
        {
          communicationProcess.communicationInformationType = CommunicationInformationType.ERROR
        }
      }
    }

    if (communicationProcess.communicationInformationType == CommunicationInformationType.OK)
    {
      // Userdaten holen

      communicationProcess.inputCommand = input[4..5] as byte[]
      // inputRawData is the whole unescaped frame; inputData is the input[3]-byte payload from the
      // offset computed above and stays empty when the length is 0.
      communicationProcess.inputRawData = input[0..input.size() - 1] as byte[]
      communicationProcess.inputData = new byte[0]

      if ((input[3] & 0xFF) > 0)
      {
        communicationProcess.inputData = input[indexUserdata..indexUserdata + (input[3] & 0xFF) - 1] as byte[]
      }

      communicationProcess.input = input
    }

    return communicationProcess
  }



  // Bitwise CRC-16 with the reflected polynomial 0x8408, start value 0xFFFF and a final
  // complement, returned with its two bytes swapped. Callers store bits 15-8 of the result first,
  // so the low byte of the CRC goes on the wire first. An empty array leaves 0xFFFF, whose
  // complement 0x0000 stays 0 after the swap.
  int crc16(byte... data)
  {
    int POLYNOMIAL = 0x8408
    int PRESET_VALUE = 0xFFFF
    int CRC_value = PRESET_VALUE

    int i = 0
    while (i < data.length)
    {
      // & binds tighter than ^, so each byte is masked to 0..255 before it is folded into the low
      // bits of the register.
      CRC_value = CRC_value ^ data[i] & 0xff
      int j = 0
      while (j < 8)
      {
        if ((CRC_value & 0x01) != 0)
        {
          CRC_value = (CRC_value >>> 1) ^ POLYNOMIAL
        }
        else
        {
          CRC_value = CRC_value >>> 1
        }
        j++
      }
      i++
    }

    CRC_value = ~CRC_value
    CRC_value = CRC_value & 0xffff
    // The swap exchanges the two bytes, so a complemented value of 0x1234 is returned as 0x3412.
    CRC_value = ((CRC_value & 0x00ff) << 8) + ((CRC_value & 0xff00) >> 8)

    return CRC_value
  }

}
