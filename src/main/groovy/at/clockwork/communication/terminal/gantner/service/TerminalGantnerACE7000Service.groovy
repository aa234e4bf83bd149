/*
 * Drives a Gantner ACE 7000 access system through the terminal-service interface by sending
 * Gson-serialized JSON requests, framed by 0x02 and 0x03, over the terminal's device and decoding
 * the replies. Each request builder creates a fresh GantnerACE7000CommunicationProcess, attaches
 * the terminal and a request object, and passes it to communicate. communicate assigns a random
 * request id unless the request has one, frames the JSON, drains and logs pending notifications,
 * writes, reads until a trailing 0x03, strips framing, unpacks zipped parts and retries up to the
 * process's maxAttempts.
 * The terminal device's input buffer is the state shared between communicate, its end-of-input
 * closure and the notification drain. A reply reporting loggedIn false triggers authenticate,
 * which answers the challenge with an AuthenticationRequestB before the original request is
 * retried. readEvents fetches a window of bookings after the last stored booking id, and many
 * interface methods return fixed values or null without any exchange.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.enumeration.DeviceActionType
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalAbsenceData
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.TerminalTextData
import at.clockwork.communication.terminal.gantner.ace7000.RijndaelCrypt
import at.clockwork.communication.terminal.gantner.ace7000.dto.AccessRightDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.BlacklistEntryDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DatacarrierDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DayPlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorGroupDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.DoorTimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.FingerprintDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.OrganizationTimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.PersonDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.RelayPlanDto
import at.clockwork.communication.terminal.gantner.ace7000.dto.TimePlanDto
import at.clockwork.communication.terminal.gantner.ace7000.filter.BookingsFilter
import at.clockwork.communication.terminal.gantner.ace7000.filter.DoorControllerFilter
import at.clockwork.communication.terminal.gantner.ace7000.filter.DoorFilter
import at.clockwork.communication.terminal.gantner.ace7000.request.AuthenticationRequestA
import at.clockwork.communication.terminal.gantner.ace7000.request.AuthenticationRequestB
import at.clockwork.communication.terminal.gantner.ace7000.request.GetBookingsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.GetDoorControllersRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.GetDoorsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.Request
import at.clockwork.communication.terminal.gantner.ace7000.request.SetAccessRightsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetBlacklistEntriesRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetCardsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetDayPlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetDoorGroupRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetDoorLoadProgressRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetDoorRelayPlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetDoorTimePlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetFingerprintsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetOrganizationTimePlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetPersonsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetRelayPlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.SetTimePlansRequest
import at.clockwork.communication.terminal.gantner.ace7000.response.AuthenticationResponseA
import at.clockwork.communication.terminal.gantner.ace7000.response.GetDoorsResponse
import at.clockwork.communication.terminal.process.GantnerACE7000CommunicationProcess
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.terminal.service.ITerminalService
import at.clockwork.communication.terminal.service.TerminalService
import at.clockwork.utility.ToolsService

import com.google.gson.FieldNamingStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.lang.reflect.Field

/**
 * Extends TerminalService and implements ITerminalService, declaring no fields of its own, so all
 * per-exchange state lives in the communication process and the terminal's device.
 */
class TerminalGantnerACE7000Service extends TerminalService implements ITerminalService
{
  // Stops at the first terminal whose single-terminal call returns false; that variant returns
  // false, so the loop ends on the first element. The method returns false on every path,
  // including an empty list.
  @Override
  public boolean prepareInitializing(List<TerminalData> terminalDataList, boolean direct)
  {
    for (TerminalData terminalData in terminalDataList)
    {
      if (!prepareInitializing(terminalData, direct))
      {
        return false
      }
    }
    return false
  }

  // Same shape as the list variant of prepareInitializing: it ends at the first false from the
  // single-terminal call and returns false on every path, an empty list included.
  @Override
  public boolean prepareUpdating(List<TerminalData> terminalDataList, boolean direct)
  {
    for (TerminalData terminalData in terminalDataList)
    {
      if (!prepareUpdating(terminalData, direct))
      {
        return false
      }
    }
    return false
  }

  // Returns false without contacting the terminal.
  @Override
  public boolean prepareInitializing(TerminalData terminalData, boolean direct)
  {
    return false
  }

  // Returns false without contacting the terminal.
  @Override
  public boolean prepareUpdating(TerminalData terminalData, boolean direct)
  {
    return false
  }

  // Returns a fresh process that has no request and has never been sent; no state is read from the
  // terminal.
  @Override
  public GantnerACE7000CommunicationProcess requestStates(Terminal terminal)
  {
    return new GantnerACE7000CommunicationProcess()
  }

  // Reports success without inspecting the process or the terminal.
  public boolean processDoorStates(GantnerACE7000CommunicationProcess communicationProcess, Terminal terminal)
  {
    return true
  }

  // Reads bookings from the id ExternService last stored for this device up to 500 ids beyond it,
  // in a single GetBookingsRequest, and passes the whole process to
  // ExternService.saveEventBaseData. Returns true when stopping or when the exchange ran without
  // throwing, and false when no last id exists or an exception occurs.
  @Override
  public boolean readEvents(Terminal terminal)
  {
    // When the inherited stopExecuting flag is set, nothing is read and success is still reported.
    if (stopExecuting)
    {
      return true
    }

    String lastBookingId = ExternService.getLastBookingId(terminal.device)

    // A null id means no booking position is known, so no request is made and failure is reported.
    if (lastBookingId == null)
    {
      return false
    }

    // empty id: read from the first booking on
    if (lastBookingId == "")
    {
      lastBookingId = "0"
    }

    try
    {
      // new Integer throws NumberFormatException for a non-numeric id, which the catch below turns
      // into false. Example: a stored id of "1200" gives the window 1200 to 1700.
      int startBookingId = new Integer(lastBookingId)
      int endBookingId   = startBookingId+500

      GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()

      GetBookingsRequest request = new GetBookingsRequest()
      request.setFilter(new BookingsFilter())
      request.filter.setBookingFrom(startBookingId)
      request.filter.setBookingTo(endBookingId)

      communicationProcess.setTerminal(terminal)
      communicationProcess.setRequest(request)

      // communicate returns the same process with input, information type and error flag filled
      // in; it is saved below whether the exchange succeeded or not.
      communicationProcess = communicate(communicationProcess)

      ExternService.saveEventBaseData(terminal.device, communicationProcess)
    }
    catch (Exception ex)
    {
      // The exception is printed to standard error rather than logged through ExternService, and
      // failure is reported.
      ex.printStackTrace()
      return false
    }

    return true
  }

  // Fetches all doors with an empty DoorFilter and selects the one matching both numbers, which
  // costs one full round trip to the terminal per call.
  public DoorDto getDoorDto(Terminal terminal, long controllerNumber, long doorNumber)
  {
    GantnerACE7000CommunicationProcess doorsCommunicationProcess = getDoorsRequest(terminal, new DoorFilter())

    // The cast holds because getDoorsRequest replaces the process response with a GetDoorsResponse
    // parsed from the raw input.
    GetDoorsResponse getDoorsResponse = (GetDoorsResponse)doorsCommunicationProcess.getResponse()

    return getDoorDto(terminal, getDoorsResponse, controllerNumber, doorNumber)
  }

  // Resolves the door addressed by the terminal's own address inside an already fetched response,
  // so no second request is made.
  public DoorDto getDoorDto(Terminal terminal, GetDoorsResponse getDoorsResponse)
  {
    final DoorDto helpDoorDto = getHelpDoorDto(terminal)
    return getDoorDto(terminal, getDoorsResponse, helpDoorDto.controllerNumber, helpDoorDto.doorNumber)
  }

  public DoorDto getDoorDto(Terminal terminal, GetDoorsResponse getDoorsResponse, long controllerNumber, long doorNumber)
  {
    // Returns the first door whose controller and door numbers both match, or null when none does.
    return getDoorsResponse.doors.find { it.controllerNumber==controllerNumber && it.doorNumber==doorNumber }
  }

  // the terminal address encodes controller number (hundreds) and door number (rest)
  public DoorDto getHelpDoorDto(Terminal terminal)
  {
    DoorDto doorDto = new DoorDto()
    // The cast truncates the quotient, and the remainder gives the door. Example: address 1203
    // gives controller 12 and door 3, and address 7 gives controller 0 and door 7.
    doorDto.setControllerNumber((int)(terminal.address/100))
    doorDto.setDoorNumber((int)(terminal.address%100))

    return doorDto
  }


  // Reports success without sending anything to the terminal.
  @Override
  public boolean setPrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present)
  {
    return true
  }

  // No mapping from raw codes exists here; every code yields null.
  @Override
  public Identification getIdentification(Terminal terminal, String rawDataCode)
  {
    return null
  }

  // Returns null for every identification.
  @Override
  public String getIdentificationRawData(Terminal terminal, Identification identification)
  {
    return null
  }


  // No command is sent; callers receive null instead of a process, so they must check for null
  // before reading a result.
  @Override
  public GantnerACE7000CommunicationProcess sendCommand(Terminal terminal, TerminalCommand terminalCommand, String output)
  {
    return null
  }


  // Returns null without an exchange; bookings are fetched in bulk by readEvents.
  public GantnerACE7000CommunicationProcess readEvent(Terminal terminal, boolean repeat)
  {
    return null
  }

  // Returns null without an exchange.
  public GantnerACE7000CommunicationProcess getAccessState(Terminal terminal)
  {
    return null
  }

  // Returns null without an exchange.
  public GantnerACE7000CommunicationProcess writePrecenseAbsenceState(Terminal terminal, Identification identification, long time, boolean present)
  {
    return null
  }

  // Returns null without an exchange.
  public GantnerACE7000CommunicationProcess getPrecenseAbsenceState(Terminal terminal, Identification identification)
  {
    return null
  }

  // Returns null; no time is read from the terminal.
  @Override
  public GantnerACE7000CommunicationProcess getDateTime(Terminal terminal)
  {
    return null
  }

  // Returns null; the date is not sent.
  @Override
  public GantnerACE7000CommunicationProcess setDateTime(Terminal terminal, Date date)
  {
    return null
  }

  // Ignores every count and returns null.
  public GantnerACE7000CommunicationProcess initializeStorage(Terminal terminal, int numberOfText, int numberOfPersons, int numberOfCostUnits, int numberOfOrders, int numberOfWorkplaces, int numberOfWorkprocesses, int numberOfBookings, int numberOfAbsences, boolean direct)
  {
    return null
  }

  // Returns a new empty list, so a caller iterating the result does nothing.
  public List<GantnerACE7000CommunicationProcess> sendSequence(Terminal terminal, String sequence, boolean direct)
  {
    return new ArrayList<GantnerACE7000CommunicationProcess>()
  }

  // Empty body: person data is not transferred through this path.
  public void processPersonData(TerminalData terminalData, TerminalPersonData terminalPersonData)
  {
  }

  // Returns null; no identification is sent.
  public GantnerACE7000CommunicationProcess addIdentification(Terminal terminal, String number, Identification identification, String name, Date dateOfBalance, String balance1, String balance2, String balance3, String balance4, boolean direct)
  {
    return null
  }

  // Returns null without an exchange.
  public GantnerACE7000CommunicationProcess updatePerson(Terminal terminal, boolean direct)
  {
    return null
  }

  // Empty body: balances are not transferred.
  public void processBalanceData(TerminalData terminalData, TerminalPersonData terminalPersonData)
  {
  }

  // Returns null; no balance is sent.
  public GantnerACE7000CommunicationProcess addBalance(Terminal terminal, Identification identification, Date dateOfBalance, String balance1, String balance2, String balance3, String balance4, boolean direct)
  {
    return null
  }

  // Empty body: absence data is not transferred.
  public void processAbsenceData(TerminalData terminalData, TerminalAbsenceData terminalAbsenceData)
  {
  }

  // Returns null; no absence is sent.
  public GantnerACE7000CommunicationProcess addAbsence(Terminal terminal, String number, String description, boolean direct)
  {
    return null
  }

  // Returns null without an exchange.
  public GantnerACE7000CommunicationProcess updateAbsence(Terminal terminal, boolean direct)
  {
    return null
  }

  // Empty body: texts are not transferred.
  public void processTextData(TerminalData terminalData, TerminalTextData terminalTextData)
  {
  }

  // Returns null; no text is sent.
  public GantnerACE7000CommunicationProcess addText(Terminal terminal, String number, String text, boolean direct)
  {
    return null
  }

  // Reports that no addressing step is needed, which agrees with address() succeeding without any
  // exchange.
  @Override
  public boolean isAddressable()
  {
    return false
  }

  @Override
  public boolean isSetableDateTime()
  {
    return true
  }

  // Succeeds without any exchange with the terminal.
  @Override
  public boolean address(Terminal terminal)
  {
    return true
  }

  // Answers a login challenge. The passed process must hold an AuthenticationResponseA; its
  // authentication string is decrypted, read as UTF-16LE text and sent back in an
  // AuthenticationRequestB that carries the challenge's request id. communicate calls this when a
  // reply says loggedIn is false. The second exchange's process is returned and the original
  // process is not changed here.
  GantnerACE7000CommunicationProcess authenticate(GantnerACE7000CommunicationProcess gantnerACE7000CommunicationProcess)
  {
    AuthenticationRequestB request = new AuthenticationRequestB()
    // RijndaelCrypt is built from the passphrase given here, and the decrypted bytes become the
    // reply string.
    RijndaelCrypt rijndaelCrypt = new RijndaelCrypt("<PASSPHRASE>")
    // Throws ClassCastException if the response is of another type; communicate stores the parsed
    // AuthenticationResponseA just before calling here.
    String responseAuthenticationString = ((AuthenticationResponseA)gantnerACE7000CommunicationProcess.getResponse()).getAuthenticationString()
    byte[] requestBAuthenticationBytes = rijndaelCrypt.decrypt(responseAuthenticationString)

    UUID uuid               = gantnerACE7000CommunicationProcess.getResponse()?.getRequestId()
    // Decoding as little-endian UTF-16 takes two bytes per character, so the bytes 41 00 42 00
    // become "AB".
    String byteString       = new String(requestBAuthenticationBytes, "UTF_16LE")

    request.setId(uuid)
    request.setAuthenticationString(byteString)

    GantnerACE7000CommunicationProcess process = new GantnerACE7000CommunicationProcess()

    Terminal terminal       = gantnerACE7000CommunicationProcess.getTerminal()

    process.setTerminal(terminal)
    process.setRequest(request)

    // The answer goes through the same framing, retry and logging logic as every other request.
    return communicate(process)
  }

  // Sends the finished flag and the transaction id in a SetDoorLoadProgressRequest and returns the
  // completed process.
  GantnerACE7000CommunicationProcess setDoorLoadProgress(Terminal terminal, boolean finished, UUID transactionId)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetDoorLoadProgressRequest request = new SetDoorLoadProgressRequest()
    request.setFinished(finished)
    request.setTransactionId(transactionId)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends the whole person list in one SetPersonsRequest. Every Set builder below follows the same
  // build, attach and communicate pattern and differs only in the request type and the list
  // setter.
  GantnerACE7000CommunicationProcess setPersonsRequest(Terminal terminal, List<PersonDto> personsDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetPersonsRequest request = new SetPersonsRequest()
    request.setPersons(personsDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // The card list is serialized whole into one request, without any splitting into batches.
  GantnerACE7000CommunicationProcess setCardsRequest(Terminal terminal, List<DatacarrierDto> datacarrierDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetCardsRequest request = new SetCardsRequest()
    request.setCards(datacarrierDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Fingerprint templates go out in one request; the process returned tells the caller via its
  // error flag whether the exchange succeeded.
  GantnerACE7000CommunicationProcess setFingerprintsRequest(Terminal terminal, List<FingerprintDto> fingerprintDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetFingerprintsRequest request = new SetFingerprintsRequest()
    request.setFingerprints(fingerprintDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends door groups in one SetDoorGroupRequest.
  GantnerACE7000CommunicationProcess setDoorGroupRequest(Terminal terminal, List<DoorGroupDto> doorGroupDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetDoorGroupRequest request = new SetDoorGroupRequest()
    request.setDoorGroups(doorGroupDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends time plans in one SetTimePlansRequest.
  GantnerACE7000CommunicationProcess setTimePlansRequest(Terminal terminal, List<TimePlanDto> timePlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetTimePlansRequest request = new SetTimePlansRequest()
    request.setTimePlans(timePlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends door time plans in one SetDoorTimePlansRequest.
  GantnerACE7000CommunicationProcess setDoorTimePlansRequest(Terminal terminal, List<DoorTimePlanDto> doorTimePlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetDoorTimePlansRequest request = new SetDoorTimePlansRequest()
    request.setDoorTimePlans(doorTimePlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends day plans in one SetDayPlansRequest.
  GantnerACE7000CommunicationProcess setDayPlansRequest(Terminal terminal, List<DayPlanDto> dayPlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetDayPlansRequest request = new SetDayPlansRequest()
    request.setDayPlans(dayPlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends relay plans in one SetRelayPlansRequest.
  GantnerACE7000CommunicationProcess setRelayPlansRequest(Terminal terminal, List<RelayPlanDto> relayPlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetRelayPlansRequest request = new SetRelayPlansRequest()
    request.setRelayPlans(relayPlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Door relay plans use RelayPlanDto, the same element type as setRelayPlansRequest, but go out
  // under a SetDoorRelayPlansRequest.
  GantnerACE7000CommunicationProcess setDoorRelayPlansRequest(Terminal terminal, List<RelayPlanDto> doorRelayPlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetDoorRelayPlansRequest request = new SetDoorRelayPlansRequest()
    request.setDoorRelayPlans(doorRelayPlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends organization time plans in one SetOrganizationTimePlansRequest.
  GantnerACE7000CommunicationProcess setOrganizationTimePlansRequest(Terminal terminal, List<OrganizationTimePlanDto> organizationTimePlanDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetOrganizationTimePlansRequest request = new SetOrganizationTimePlansRequest()
    request.setOrganizationTimePlans(organizationTimePlanDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends blacklist entries in one SetBlacklistEntriesRequest.
  GantnerACE7000CommunicationProcess setBlacklistEntriesRequest(Terminal terminal, List<BlacklistEntryDto> blacklistEntryDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetBlacklistEntriesRequest request = new SetBlacklistEntriesRequest()
    request.setBlacklistEntries(blacklistEntryDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Sends access rights in one SetAccessRightsRequest.
  GantnerACE7000CommunicationProcess setAccessRightsRequest(Terminal terminal, List<AccessRightDto> accessRightDtoList)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    SetAccessRightsRequest request = new SetAccessRightsRequest()
    request.setAccessRights(accessRightDtoList)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // Unlike getDoorsRequest, the reply is not parsed here; callers read the raw input from the
  // returned process.
  GantnerACE7000CommunicationProcess getDoorControllersRequest(Terminal terminal, DoorControllerFilter doorControllerFilter)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    GetDoorControllersRequest request = new GetDoorControllersRequest()
    request.setFilter(doorControllerFilter)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    return communicate(communicationProcess)
  }

  // After the exchange, the raw input bytes are parsed into a GetDoorsResponse and stored as the
  // process response, so getDoorDto can read the doors list.
  GantnerACE7000CommunicationProcess getDoorsRequest(Terminal terminal, DoorFilter doorFilter)
  {
    GantnerACE7000CommunicationProcess communicationProcess = new GantnerACE7000CommunicationProcess()
    GetDoorsRequest request = new GetDoorsRequest()
    request.setFilter(doorFilter)

    communicationProcess.setTerminal(terminal)
    communicationProcess.setRequest(request)

    communicationProcess = communicate(communicationProcess)

    Gson gson = getGson()
    // Parsing uses the same PascalCase Gson as serialization, so the JSON key Doors fills the
    // doors field.
    communicationProcess.setResponse(gson.fromJson(new String(communicationProcess.getInput()), GetDoorsResponse.class))

    return communicationProcess
  }

  // Runs one request-reply exchange with retries. Each attempt up to getMaxAttempts drains
  // notifications, writes, reads until 0x03, checks framing, unpacks zipped parts, checks login
  // state and sets the CommunicationInformationType. Only REPEAT lets the loop continue, and the
  // error flag is false for OK, INFO and WARNING and true otherwise. An exception inside an
  // attempt is logged and fails the attempt like a failed write or read. An outer exception is
  // logged and the process is returned as it stands.
  public GantnerACE7000CommunicationProcess communicate(GantnerACE7000CommunicationProcess communicationProcess)
  {
  try
  {
      // A random UUID is set once before the loop, so every retry within this call sends the
      // same id; a request that already has one (the answer to a challenge) keeps it.
      if  (communicationProcess.getRequest() instanceof Request && communicationProcess.getRequest().getId() == null)
      {
        communicationProcess.getRequest().setId(UUID.randomUUID())
      }

      // the answer is complete when it ends with 0x03
      Closure closureCheckEndOfInput = { closureCommunicationProcess ->

         byte[] input = closureCommunicationProcess.getTerminal().getDevice().getInput()
         if (input != null && input.size()>1 && input[(input.size()-1)]==Terminal.ETX)
         {
            // Serves as the device read's stop test: input of at least two bytes whose last byte
            // is 0x03 counts as complete, while a lone 0x03 does not.
            return true
         }
         return false
      }

      // The request is serialized once before the loop so that every attempt sends identical JSON,
      // including the id set above.
      Gson gson = getGson()
      String jsonString = gson.toJson(communicationProcess.getRequest())
      // getBytes uses the platform default charset, as do the new String conversions applied to
      // the replies.
      byte[] bytes = jsonString.getBytes()
      communicationProcess.setOutput(bytes)

      // The range runs from 1 to maxAttempts, so with 3 the request can go out three times; a
      // maxAttempts below 1 makes the Groovy range count downward.
      for (Integer attempt in 1..communicationProcess.getMaxAttempts())
      {
        if (attempt>1)
        {
           // Later attempts call initialize on the process and empty the device's input buffer, so
           // bytes left from the failed attempt are not read as this attempt's answer.
           communicationProcess.initialize()
           communicationProcess.getTerminal().getDevice().setInput(new byte[0])
        }

        try
        {
          byte[] output = null
          byte[] input = null

          // frame the request with 0x02 ... 0x03
          if ( attempt==1 && ((output=communicationProcess.getOutput())!=null) && (output.size()>0) )
          {
            // Only the first attempt frames the output; later attempts reuse the framed array
            // already stored on the process. Example: the 7-byte JSON {"A":1} becomes 9 bytes,
            // 0x02, the JSON, then 0x03.
            byte[] unframedOutput = Arrays.copyOf(communicationProcess.getOutput(), communicationProcess.getOutput().size())
            output = new byte[unframedOutput.size()+2]
            communicationProcess.setOutput(output)

            communicationProcess.getOutput()[0] = (byte) Terminal.STX
            System.arraycopy(unframedOutput, 0, communicationProcess.getOutput(), 1, unframedOutput.size())

            communicationProcess.getOutput()[communicationProcess.getOutput().size()-1] = (byte) Terminal.ETX
          }

          // One constant is the read timeout for the actual answer; the other is the answer
          // duration above which an OK result is downgraded to INFO.
          final int TIME_OF_WAITING = 5000
          final int NORMAL_SPAN_OF_TIME = 1000

          input = new byte[0]

          // The notification drain below uses a short wait of 250 so it finishes quickly when
          // nothing is pending.
          int timeOfWaiting = 250

          // log pending notifications before the request is written
          while (true)
          {
             // Each read that leaves the device input non-empty is treated as a notification and
             // logged, with a 500 ms pause before the next read; the first empty read ends the
             // drain, and the request is written only after that.
             communicationProcess.getTerminal().getDevice().getDeviceServiceInstance().read(communicationProcess, timeOfWaiting, closureCheckEndOfInput)
             if (!(communicationProcess.getTerminal().getDevice().getInput() &&
                   communicationProcess.getTerminal().getDevice().getInput()?.size()))
             {
                break
             }

             getNotification(communicationProcess.getTerminal().getDevice().getInput())

             Thread.sleep(500)
          }

          Request request = communicationProcess.getRequest()
          ExternService.log(
            information: "\noutput: caption=${request?.caption}, ${jsonString}, Versuch=${attempt}"
          )

          if (attempt>1)
          {
            ExternService.log(
              information: "    Versuch=${attempt}"
            )
          }
          // Restores the full wait for the actual answer after the short drain reads.
          timeOfWaiting = TIME_OF_WAITING

          // Write failure, read failure and null input each set REPEAT while attempts remain and
          // ERROR on the last attempt, then log the process.
          if (communicationProcess.getTerminal().getDevice().getDeviceServiceInstance().write(communicationProcess.getTerminal(), communicationProcess.getOutput()))
          {
            if (communicationProcess.getTerminal().getDevice().getDeviceServiceInstance().read(communicationProcess, timeOfWaiting, closureCheckEndOfInput))
            {
              if (communicationProcess.getTerminal().getDevice().getInput() != null)
              {
                // The input is cloned so the stripping below does not change the device's own
                // buffer, which is logged later.
                input = Arrays.copyOf(communicationProcess.getTerminal().getDevice().getInput(), communicationProcess.getTerminal().getDevice().getInput().size())

                // no input?
                if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK && ( input==null || input.size()==0 ))
                {
                  // Empty input on an OK process: on the last attempt the device is also flagged
                  // for reconnect, besides the ERROR type.
                  communicationProcess.setMessage("input is empty (attempt ${attempt})")
                  if ( attempt<communicationProcess.getMaxAttempts() )
                  {
                    communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
                  }
                  else
                  {
                    communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)

                    communicationProcess.setDeviceActionType(DeviceActionType.RECONNECT)
                    communicationProcess.getTerminal().getDevice().setReconnect(true)
                  }
                }

                // Both checks act only on an OK process: a missing 0x02 or 0x03 sets REPEAT or
                // ERROR and leaves input as it is; otherwise every leading 0x02 and trailing 0x03
                // byte is stripped.
                input = removeStartCharacter(communicationProcess, input, attempt)
                input = removeEndCharacter(communicationProcess, input, attempt)

                String inputString = new String(input)

                // input is rebuilt from scratch. Only when the whole string starts with *ziped* is
                // each part split at 0x03 0x02 stripped of the marker, Base64-decoded, unzipped
                // and appended. A part that fails to decode is logged and skipped, while the
                // others are still appended.
                input = new byte[0]
                // zipped parts are unpacked and appended to input
                inputString.split("" + (char) Terminal.ETX + (char) Terminal.STX).each {String itInputString ->
                  if (inputString.startsWith("*ziped*"))
                  {
                    itInputString = itInputString.replace("*ziped*","")

                    try
                    {
                      byte[] unzipped = ToolsService.unzip(Base64.getDecoder().decode(itInputString))

                      // The unzipped bytes are appended: 10 existing bytes and 25 unzipped bytes
                      // give 35.
                      input = ToolsService.addByteArrayToByteArray(input, unzipped)
                    }
                    catch (Exception ex)
                    {
                      ExternService.log(
                        information: ex.getMessage().toString()
                      )
                      ExternService.log(
                        information: ex.getStackTrace().toString()
                      )
                      ExternService.log(
                        information: "inputString=${inputString}"
                      )
                    }
                  }
                }
                // The process input is replaced only when the rebuilt input is non-empty and the
                // process is still OK.
                if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK && input.size()>=1)
                {
                  communicationProcess.setInput(input)
                }

                /// No answer in usual time?
                if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK && communicationProcess.getTimestampEnd()-communicationProcess.getTimestampStart()>NORMAL_SPAN_OF_TIME)
                {
                  // INFO still counts as success in the error flag below, and it ends the retry
                  // loop just as OK does.
                  communicationProcess.setMessage("answer-time too long")
                  communicationProcess.setCommunicationInformationType(CommunicationInformationType.INFO)
                }

                // Every reply is parsed as AuthenticationResponseA, whatever the request was, only
                // to read its caption and loggedIn.
                AuthenticationResponseA response = null

                inputString = new String(input)

                if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK || communicationProcess.getCommunicationInformationType()==CommunicationInformationType.INFO)
                {
                  // remove notifications
                  input = removeNotifications(input)

                  // Parsing runs after notifications are cut out, so the remaining JSON is the
                  // reply itself; a parse failure throws into the attempt's catch.
                  response = gson.fromJson(new String(input), AuthenticationResponseA.class)
                }

                // By Groovy truth, a null or empty process input logs the IS EMPTY line.
                if (communicationProcess?.input)
                {
                  ExternService.log(
                    information: "input:  caption=${response?.caption}, ${new String(communicationProcess?.getInput())}"
                  )
                }
                else
                {
                  ExternService.log(
                    information: "input:  caption=${response?.caption}, communicationProcess.input IS EMPTY"
                  )
                }

                // On the last attempt the request ends as ERROR even though the re-login below
                // still runs; with attempts remaining, REPEAT makes the loop resend the original
                // request.
                if (response?.loggedIn == false && response?.caption == "AuthenticationResponseA")
                {
                  // no re-login for the authentication requests themselves
                  if (!(communicationProcess?.getRequest() instanceof AuthenticationRequestA || communicationProcess?.getRequest() instanceof AuthenticationRequestB))
                  {
                    if ( attempt<communicationProcess.getMaxAttempts() )
                    {
                      communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
                    }
                    else
                    {
                      communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
                    }
                  }
                }

                ExternService.log(
                  device: communicationProcess.getTerminal().getDevice(),
                  terminal: communicationProcess.getTerminal(),
                  output: communicationProcess.getTerminal().getDevice().getOutput(),
                  input: communicationProcess.getTerminal().getDevice().getInput(),
                  communicationInformationType: communicationProcess.getCommunicationInformationType(),
                  deviceType: communicationProcess.getDeviceActionType(),
                  terminalType: communicationProcess.getTerminalActionType(),
                  message: communicationProcess.getMessage(),
                  timestampStart: communicationProcess.getTimestampStart(),
                  timestampEnd: communicationProcess.getTimestampEnd()
                )

                // Re-login runs after the log so that the rejected exchange is recorded first.
                // authenticate's own result is discarded, and the next attempt resends the
                // original request.
                if (response?.loggedIn == false && response?.caption == "AuthenticationResponseA")
                {
                  // no re-login for the authentication requests themselves
                  if (!(communicationProcess?.getRequest() instanceof AuthenticationRequestA || communicationProcess?.getRequest() instanceof AuthenticationRequestB))
                  {
                    communicationProcess.setResponse(response)
                    authenticate(communicationProcess)
                  }
                }
              }
              else
              {
                // The read succeeded but the device input is null; this is handled like any other
                // empty answer.
                communicationProcess.setMessage("input is empty (attempt ${attempt})")
                if ( attempt<communicationProcess.getMaxAttempts() )
                {
                  communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
                }
                else
                {
                  communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
                }

                ExternService.log(
                  device: communicationProcess.getTerminal().getDevice(),
                  terminal: communicationProcess.getTerminal(),
                  output: communicationProcess.getTerminal().getDevice().getOutput(),
                  input: communicationProcess.getTerminal().getDevice().getInput(),
                  communicationInformationType: communicationProcess.getCommunicationInformationType(),
                  deviceType: communicationProcess.getDeviceActionType(),
                  terminalType: communicationProcess.getTerminalActionType(),
                  message: communicationProcess.getMessage(),
                  timestampStart: communicationProcess.getTimestampStart(),
                  timestampEnd: communicationProcess.getTimestampEnd()
                )
              }
            }
            else
            {
              // The device read failed or timed out within the wait.
              communicationProcess.setMessage("error at deviceService.read(terminal, ${timeOfWaiting})")
              if ( attempt<communicationProcess.getMaxAttempts() )
              {
                communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
              }
              else
              {
                communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
              }

              ExternService.log(
                device: communicationProcess.getTerminal().getDevice(),
                terminal: communicationProcess.getTerminal(),
                output: communicationProcess.getTerminal().getDevice().getOutput(),
                input: communicationProcess.getTerminal().getDevice().getInput(),
                communicationInformationType: communicationProcess.getCommunicationInformationType(),
                deviceType: communicationProcess.getDeviceActionType(),
                terminalType: communicationProcess.getTerminalActionType(),
                message: communicationProcess.getMessage(),
                timestampStart: communicationProcess.getTimestampStart(),
                timestampEnd: communicationProcess.getTimestampEnd()
              )
            }
          }
          else
          {
            // The device write failed, so nothing was read in this attempt.
            communicationProcess.setMessage("error at write(communicationProcess.terminal, gantnerCommand.output)")
            if ( attempt<communicationProcess.getMaxAttempts() )
            {
              communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
            }
            else
            {
              communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
            }

            ExternService.log(
              device: communicationProcess.getTerminal().getDevice(),
              terminal: communicationProcess.getTerminal(),
              output: communicationProcess.getTerminal().getDevice().getOutput(),
              input: communicationProcess.getTerminal().getDevice().getInput(),
              communicationInformationType: communicationProcess.getCommunicationInformationType(),
              deviceType: communicationProcess.getDeviceActionType(),
              terminalType: communicationProcess.getTerminalActionType(),
              message: communicationProcess.getMessage(),
              timestampStart: communicationProcess.getTimestampStart(),
              timestampEnd: communicationProcess.getTimestampEnd()
            )
          }
        }
        catch (Exception ex)
        {
          // The stack trace is logged and the attempt fails like a failed write or read.
          ExternService.log(
            information: ex.getStackTrace()
          )
          communicationProcess.setCommunicationInformationType(attempt<communicationProcess.getMaxAttempts() ? CommunicationInformationType.REPEAT : CommunicationInformationType.ERROR)
        }

        if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK || communicationProcess.getCommunicationInformationType()==CommunicationInformationType.INFO || communicationProcess.getCommunicationInformationType()==CommunicationInformationType.WARNING)
        {
          communicationProcess.setError(false)
        }
        else
        {
          communicationProcess.setError(true)
        }

        // Only REPEAT starts another attempt; OK, INFO, WARNING and ERROR all end the loop.
        if (communicationProcess.getCommunicationInformationType()!=CommunicationInformationType.REPEAT)
        {
          break
        }
      }
  }
  catch (Exception ex)
  {
    // An outer exception skips any remaining attempts, and the process is returned with whatever
    // state it had reached.
    ExternService.log(
      information: ex.getMessage().toString()
    )
    ExternService.log(
      information: ex.getStackTrace().toString()
    )
  }

    return communicationProcess
  }

  // Checks and strips the start byte. On an OK process, empty input or a first byte other than
  // 0x02 sets REPEAT or ERROR by attempt and returns the input unchanged. Otherwise, including
  // when the process is not OK, all leading 0x02 bytes are removed, so 02 02 7B becomes 7B.
  public byte[] removeStartCharacter(GantnerACE7000CommunicationProcess communicationProcess, byte[] input, int attempt)
  {
    if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK && ( input.size()==0 || input[0] != Terminal.STX ))
    {
      communicationProcess.setMessage("no startcharacter (0x02)")
      if ( attempt<communicationProcess.getMaxAttempts() )
      {
        communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
      }
      else
      {
        communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
      }
    }
    else
    {
      while(input.size()>0 && input[0] == Terminal.STX)
      {
        if (input.size()>1)
        {
          // Groovy range indexing copies bytes 1 to the end into a new array.
          input = input[1..input.size()-1] as byte[]
        }
        else
        {
          input = new byte[0]
        }
      }
    }
    return input
  }

  // Mirror of removeStartCharacter for the end byte: on an OK process a missing trailing 0x03 sets
  // REPEAT or ERROR and leaves the input unchanged; otherwise trailing 0x03 bytes are removed.
  public byte[] removeEndCharacter(GantnerACE7000CommunicationProcess communicationProcess, byte[] input, int attempt)
  {
    if (communicationProcess.getCommunicationInformationType()==CommunicationInformationType.OK && ( input.size()==0 || input[input.size()-1] != Terminal.ETX ))
    {
      communicationProcess.setMessage("no endcharacter (0x03)")
      if ( attempt<communicationProcess.getMaxAttempts() )
      {
        communicationProcess.setCommunicationInformationType(CommunicationInformationType.REPEAT)
      }
      else
      {
        communicationProcess.setCommunicationInformationType(CommunicationInformationType.ERROR)
      }
    }
    else
    {
      while(input.size()>0 && input[input.size()-1] == Terminal.ETX)
      {
        if (input.size()>1)
        {
          // Drops the last byte and repeats while a trailing 0x03 remains, so 7D 03 03 becomes 7D.
          input = input[0..input.size()-2] as byte[]
        }
        else
        {
          input = new byte[0]
        }
      }
    }
    return input
  }

  // cuts every JSON object flagged as notification out of the input and logs it
  public byte[] removeNotifications(byte... input)
  {
    // Works on a String copy and loops until no "IsNotification":true remains or its braces cannot
    // be matched.
    String text = new String(input)

    while (true)
    {
      int index = text.indexOf("\"IsNotification\":true")
      if (index >= 0)
      {
        int startIndex  = 0
        int endIndex    = 0
        int depth       = 0

        // Walks left from the flag, counting { as +1 and } as -1, and stops where opening braces
        // outnumber closing ones. Example: in {"A":{"B":1},"IsNotification":true} the count goes
        // -1 at the inner }, 0 at the inner {, and 1 at the outer {, where the walk stops.
        for (startIndex=index; startIndex>=0; startIndex--)
        {
          if (text[startIndex] == '{')
          {
            depth++
          }
          if (text[startIndex] == '}')
          {
            depth--
          }
          if (depth>0)
          {
            break
          }
        }

        depth = 0
        // Walks right from just after the opening brace with the signs flipped, stopping at the
        // brace that closes the object.
        for (endIndex=startIndex+1; endIndex<text.size(); endIndex++)
        {
          if (text[endIndex] =='{')
          {
            depth--
          }
          if (text[endIndex] =='}')
          {
            depth++
          }
          if (depth>0)
          {
            break
          }
        }
        // When both walks stay inside the string, the object is logged through getNotification and
        // spliced out, keeping the text before and after it.
        if (startIndex>=0 && endIndex<text.size())
        {
          String remainingText = ""
          getNotification(text[startIndex..endIndex])

          if (startIndex>0)
          {
            remainingText += text[0..startIndex-1]
          }
          if (endIndex<text.size()-1)
          {
            remainingText += text[endIndex+1..text.size()-1]
          }
          text = remainingText
        }
        else
        {
          // Braces could not be matched, so the outer loop ends and the flagged text stays in the
          // returned bytes.
          index=-1
        }
      }
      if (index < 0)
      {
        break
      }
    }
    return text.getBytes()
  }


  // Logs notification bytes. Framing is stripped with throwaway processes and attempt 0, so any
  // REPEAT or ERROR set by the checks lands on objects that are then discarded. Only input
  // starting with *ziped* is logged, each part unpacked and passed to the String overload; other
  // input produces no log entry here.
  public void getNotification(byte... input)
  {
    input = removeStartCharacter(new GantnerACE7000CommunicationProcess(), input, 0)
    input = removeEndCharacter(new GantnerACE7000CommunicationProcess(), input, 0)

    String inputString = new String(input)

    inputString.split("" + (char) Terminal.ETX + (char) Terminal.STX).each {String itInputString ->
      if (inputString.startsWith("*ziped*"))
      {
        itInputString = itInputString.replace("*ziped*","")

        try
        {
          byte[] unzipped = ToolsService.unzip(Base64.getDecoder().decode(itInputString))
          // new String(unzipped) selects the String overload, which writes the log entry.
          getNotification(new String(unzipped))
        }
        catch (Exception ex)
        {
          ExternService.log(
            information: ex.getMessage().toString()
          )
          ExternService.log(
            information: ex.getStackTrace().toString()
          )
          ExternService.log(
            information: "inputString=${inputString}"
          )
        }
      }
    }
  }

  // Writes one log line prefixed with Notification=.
  public void getNotification(String notification)
  {
    ExternService.log(
      information: "Notification=${notification}"
    )
  }


  // field names in PascalCase, e.g. userFirstName -> UserFirstName
  Gson getGson()
  {
    // A new Gson is built on every call; setLenient relaxes parsing of loosely formed JSON, and
    // serialization and parsing share the same naming strategy.
    return new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy()
    {
      String translateName(Field f)
      {
        // capitalize upper-cases only the first character, so isNotification becomes
        // IsNotification and the rest of the name is unchanged.
        return f.getName().capitalize()
      }
    }).setLenient().create()
  }

  // Returns false without sending the authority to the terminal.
  @Override
  boolean setAuthority(Terminal terminal, String code, boolean authorized, String name)
  {
    return false
  }

  // Returns false without sending the balances.
  @Override
  boolean setBalances(Terminal terminal, String code, String information)
  {
    return false
  }

  // No polling exchange is made; callers receive null.
  @Override
  TerminalCommunicationProcess polling(Terminal terminal)
  {
    return null
  }

  // Returns false without transferring any firmware.
  @Override
  boolean updateFirmware(Terminal terminal, String firmwareVersion)
  {
    return false
  }

  // Returns null; no reset is sent to the terminal.
  @Override
  TerminalCommunicationProcess reset(Terminal terminal)
  {
    return null
  }

  // Returns null; the device content is not touched.
  @Override
  TerminalCommunicationProcess removeContentOfDevice(Terminal terminal, boolean direct)
  {
    return null
  }

  // Returns null; no command reaches the terminal.
  @Override
  TerminalCommunicationProcess sendDirectTerminalCommand(Terminal terminal)
  {
    return null
  }
}
