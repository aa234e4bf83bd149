/*
 * Forwards terminal and device events (KeyFlex bookings, event base data, polling, listen data,
 * presence data, door and input states, logs) to the ICommunication listeners registered on a
 * Terminal, a Device or, for logs, the global Communication list, and folds their answers into one
 * value. Every method is static and keeps no state of its own: it fetches a listener list, calls
 * the matching method on each listener in list order, and combines the replies. The methods that
 * save bookings, events, polling, listen, presence, door and input data start at true and drop to
 * false when a listener fails. The list getters concatenate replies, and the data getters keep the
 * last reply. The KeyFlex booking data is the only value also cached on the terminal itself.
 */
package at.clockwork.communication.general.system

import at.clockwork.communication.device.Device
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.enumeration.CommunicationInformationType
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication
import at.clockwork.utility.Log
import groovy.transform.CompileStatic

@CompileStatic
class ExternService
{
  /**
   * This method gets the last KeyFlex booking information.
   * If the terminal holds none, the first communication listener is asked.
   *
   * @param terminal
   */
  public static byte[] getLastKeyFlexBookingInformation(Terminal terminal)
  {
    // The terminal itself may hold the last booking information.
    if ((terminal.getLastBookingInformation()?.size() ?: 0) > 0)
    {
      // Non-empty data cached on the terminal wins over asking a listener; the `?: 0` turns a null
      // array into size 0, so null falls through to the listener lookup.
      return terminal.getLastBookingInformation()
    }

    // Only the first listener is asked here, while the setter below writes to every listener.
    byte[] lastBookingInformation = terminal?.getCommunicationListenerList()?.getAt(0)?.getLastBookingInformation(terminal.getId())
    // Groovy truth treats both null and an empty array as false, so in either case the caller gets
    // a fresh zero-length array, never null.
    return lastBookingInformation ?: new byte[0]
  }

  /**
   * This method sets the last KeyFlex booking information.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param youngestBookingInformation
   */
  public static boolean setLastKeyFlexBookingInformation(Terminal terminal, byte... youngestBookingInformation)
  {
    // Keep the booking information on the terminal as well.
    terminal.setLastBookingInformation(youngestBookingInformation)

    // The terminal copy is stored before any listener is asked, so it stays set even when a
    // listener fails and the result is false; a terminal without listeners reports true.
    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.setLastBookingInformation(terminal.getId(), youngestBookingInformation))
      {
        result = false
        // Returning from an each closure ends only this call, so the remaining listeners are still
        // called; the result simply stays false because nothing sets it back to true.
        return false
      }
    }

    return result
  }

  /**
   * This method gets the last booking id of the device from its first communication listener;
   * null when there is none.
   *
   * @param device
   */
  public static String getLastBookingId(Device device)
  {
    return device?.getCommunicationListenerList() ? device.getCommunicationListenerList().first().getLastBookingIdByDevice(device.getId()) : null
  }

  /**
   * This method saves the event base data of a device.
   * It is handed on to every communication listener of the device;
   * the result is false as soon as one of them fails.
   *
   * @param device
   * @param communicationProcess
   */
  public static boolean saveEventBaseData(Device device, TerminalCommunicationProcess communicationProcess)
  {
    if (communicationProcess.getError())
    {
      return false
    }

    Boolean result = true

    device?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveEventBaseDataByDevice(device.getId(), communicationProcess.getInput()))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the event base data.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param communicationProcess
   */
  public static boolean saveEventBaseData(Terminal terminal, TerminalCommunicationProcess communicationProcess)
  {
    // A process flagged with an error is rejected before any listener sees its input.
    if (communicationProcess.getError())
    {
      return false
    }

    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveEventBaseData(terminal.getId(), communicationProcess.getInput()))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the event base data.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param communicationProcess
   * @param match
   */
  public static boolean saveEventBaseData(Terminal terminal, TerminalCommunicationProcess communicationProcess, byte... match)
  {
    // Same error check and fan-out as the two-argument form, but the match bytes are handed to
    // each listener unchanged.
    if (communicationProcess.getError())
    {
      return false
    }

    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveEventBaseData(terminal.getId(), communicationProcess.getInput(), match))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the event base data.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param input
   * @param type
   */
  public static boolean saveEventBaseData(Terminal terminal, byte[] input, String type)
  {
    // Takes raw input with no communication process, so there is no error check here; an empty
    // listener list yields true.
    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveEventBaseData(terminal.getId(), input, type))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the polling.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param communicationProcess
   */
  public static boolean savePolling(Terminal terminal, TerminalCommunicationProcess communicationProcess)
  {
    if (communicationProcess.getError())
    {
      return false
    }

    Boolean result = true

    // Each listener gets the code and pincode from the details map upper-cased and turned into
    // bytes with the platform default charset; a missing entry becomes null. A missing, null or
    // zero identificationTypeId is passed as 0, e.g. details [code:'ab12'] give the bytes of
    // "AB12", a null pincode and type 0.
    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.savePolling(terminal,
            terminal.getAntenna(),
            ((String) communicationProcess.getDetails().get('code'))?.toUpperCase()?.getBytes(),
            ((String) communicationProcess.getDetails().get('pincode'))?.toUpperCase()?.getBytes(),
            (int) (communicationProcess.getDetails().get('identificationTypeId') ?: 0)
          )
        )
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the event.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param communicationProcess
   */
  public static boolean saveEvent(Terminal terminal, TerminalCommunicationProcess communicationProcess)
  {
    // Listeners receive the whole details map of the process, not its raw input.
    if (communicationProcess.getError())
    {
      return false
    }

    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveEvent(terminal, communicationProcess.getDetails()))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the listen data with the given code.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param communicationProcess
   * @param code
   */
  public static boolean saveListen(Terminal terminal, TerminalCommunicationProcess communicationProcess, String code)
  {
    // Groovy truth already rejects null and the empty string, so nothing is stored and no listener
    // is called.
    if (!code || code.size() == 0)
    {
      return false
    }

    // The code is written into the process's own details map, which is what the listeners receive;
    // it stays in that map after the call returns.
    communicationProcess.getDetails().put('code', code)

    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveListen(terminal, communicationProcess.getDetails()))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the presence or absence data.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param identification
   * @param time
   * @param present
   */
  public static boolean savePresenceAbsenceData(Terminal terminal, Identification identification, long time, boolean present)
  {
    // Each listener gets the terminal id, the identification, the time value and the presence flag
    // unchanged.
    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.savePresenceAbsenceData(terminal.getId(), identification, time, present))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the DoorStateEvent.
   * It is handed on to every communication listener of the event's terminal;
   * the result is false as soon as one of them fails.
   *
   * @param doorStateEvent
   */
  public static boolean saveDoorStateEvent(DoorStateEvent doorStateEvent)
  {
    Boolean result = true

    // The listeners come from the terminal carried by the event rather than from a separate
    // terminal argument.
    doorStateEvent?.getTerminal()?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveDoorStateEvent(doorStateEvent))
      {
        result = false
        return false
      }
    }

    return result
  }

  /**
   * This method saves the InputState.
   * It is handed on to every communication listener of the terminal;
   * the result is false as soon as one of them fails.
   *
   * @param terminal
   * @param pin
   * @param inputState
   */
  public static boolean saveInputState(Terminal terminal, Integer pin, Integer inputState)
  {
    // Each listener gets the terminal id, the terminal's io value, the pin and the input state.
    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveInputState(terminal.getId(), terminal.getIo(), pin, inputState))
      {
        result = false
        return false
      }
    }

    return result
  }

  // Overload without a pin: each listener gets the terminal id, the terminal's io value and the
  // input state, with the same failure handling as the pin variant.
  public static boolean saveInputState(Terminal terminal, Integer inputState)
  {
    Boolean result = true

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication.saveInputState(terminal.getId(), terminal.getIo(), inputState))
      {
        result = false
        return false
      }
    }

    return result
  }

  // Routes a log entry given as a map with the keys terminal, device, communicationInformationType
  // and information. A terminal whose log flag matches the entry's type takes precedence, a device
  // is only considered when the map has no terminal, and the global listeners are the fallback.
  // For example, a WARNING entry whose terminal has the warning flag off and which carries an
  // information text skips both branches and goes to the global listeners.
  public static void log(Map map)
  {
    // Set only inside a listener closure, so it stays false when the matching terminal or device
    // has no listeners, and the entry then falls through to the global listeners.
    Boolean logSent = false

    // Hand the log to the listeners of the terminal if the terminal logs this information type.
    if (map.get('terminal')
      && ((((Terminal) map.get('terminal')).isLogCommunicationInformationTypeOk() && map.get('communicationInformationType') == CommunicationInformationType.OK)
      || (((Terminal) map.get('terminal')).isLogCommunicationInformationTypeInfo() && map.get('communicationInformationType') == CommunicationInformationType.INFO)
      || (((Terminal) map.get('terminal')).isLogCommunicationInformationTypeWarning() && map.get('communicationInformationType') == CommunicationInformationType.WARNING)
      || (((Terminal) map.get('terminal')).isLogCommunicationInformationTypeRepeat() && map.get('communicationInformationType') == CommunicationInformationType.REPEAT)
      || (((Terminal) map.get('terminal')).isLogCommunicationInformationTypeError() && map.get('communicationInformationType') == CommunicationInformationType.ERROR)
      || (((Terminal) map.get('terminal')).isLogCommunicationInformationTypeFatalError() && map.get('communicationInformationType') == CommunicationInformationType.FATALERROR)))
    {
      ((Terminal) map.get('terminal')).getCommunicationListenerList().each { ICommunication iCommunication ->

        iCommunication.log(map)

        // Every listener of the terminal receives the map; the return only ends this closure call.
        logSent = true
        return true
      }
    }

    // Without a terminal, hand it to the listeners of the device if the device logs this information type.
    if (map.get('device')
      && !map.get('terminal')
      && ((((Device) map.get('device')).isLogCommunicationInformationTypeOk() && map.get('communicationInformationType') == CommunicationInformationType.OK)
      || (((Device) map.get('device')).isLogCommunicationInformationTypeInfo() && map.get('communicationInformationType') == CommunicationInformationType.INFO)
      || (((Device) map.get('device')).isLogCommunicationInformationTypeWarning() && map.get('communicationInformationType') == CommunicationInformationType.WARNING)
      || (((Device) map.get('device')).isLogCommunicationInformationTypeRepeat() && map.get('communicationInformationType') == CommunicationInformationType.REPEAT)
      || (((Device) map.get('device')).isLogCommunicationInformationTypeError() && map.get('communicationInformationType') == CommunicationInformationType.ERROR)
      || (((Device) map.get('device')).isLogCommunicationInformationTypeFatalError() && map.get('communicationInformationType') == CommunicationInformationType.FATALERROR)))
    {
      ((Device) map.get('device')).getCommunicationListenerList().each { ICommunication iCommunication ->

        iCommunication.log(map)

        // Same as the terminal branch: every device listener receives the map, and the flag is set
        // only if at least one exists.
        logSent = true
        return true
      }
    }

    // If nothing was sent yet, hand general information to the global listeners.
    if (map.get('information') && !logSent)
    {
      // Requires a non-empty information value by Groovy truth; the global listeners get it
      // without any check of the type flags.
      Communication.getCommunicationListenerList().each { ICommunication iCommunication ->

        iCommunication.log(map)
      }

      // With no listener at all yet, the information goes to stdout, so a start shows its settings.
      if (!Communication.getCommunicationListenerList())
      {
        Log.printToStdout(map.get('information'))
      }
    }
  }

  // True as soon as any listener of the device answers true; every listener is still asked because
  // the return inside each does not stop the loop, and no listeners means false.
  public static boolean isUpdateableImmediate(Device device)
  {
    Boolean result = false

    device?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (iCommunication.isUpdateableImmediate(device.getId()))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Replies of all listeners are concatenated in listener order; a null reply adds nothing, and
  // `+=` builds a new list on each step.
  public static List<TerminalCommunication> getTerminalCommunicationListImmediate(Terminal terminal)
  {
    List<TerminalCommunication> list = []

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      list += iCommunication?.getTerminalCommunicationListImmediate(terminal.getId()) ?: []

      // each ignores the closure's return value, so this line does not affect the iteration.
      return list
    }

    return list
  }

  public static List<TerminalCommunication> getTerminalCommunicationList(Terminal terminal)
  {
    List<TerminalCommunication> list = []

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      list += iCommunication?.getTerminalCommunicationList(terminal.getId()) ?: []

      return list
    }

    return list
  }

  // Asks each listener for -1 instead of the terminal id; the terminal serves only to find the
  // listeners.
  public static List<TerminalCommunication> getACE7000CommunicationListImmediate(Terminal terminal)
  {
    List<TerminalCommunication> list = []

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      list += iCommunication?.getTerminalCommunicationListImmediate(-1) ?: []

      return list
    }

    return list
  }

  // Non-immediate counterpart of the method above, also asking for -1 and concatenating all
  // replies.
  public static List<TerminalCommunication> getACE7000CommunicationList(Terminal terminal)
  {
    List<TerminalCommunication> list = []

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      list += iCommunication?.getTerminalCommunicationList(-1) ?: []

      return list
    }

    return list
  }

  // Concatenates the terminal data of every listener for this terminal id; null replies add
  // nothing.
  public static List<TerminalData> getTerminalDataListFromDevice(Terminal terminal)
  {
    List<TerminalData> list = []

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      list += iCommunication?.getTerminalDataListFromDevice(terminal.getId()) ?: []

      return list
    }

    return list
  }

  // Starts false and turns true when any listener returns false or null (a null listener also
  // yields null through the safe call), so true here means at least one listener did not report
  // success; no listeners gives false.
  public static boolean saveAndRemoveTerminalCommunication(Terminal terminal, TerminalCommunication terminalCommunication)
  {
    Boolean result = false

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication?.saveAndRemoveTerminalCommunication(terminalCommunication))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Same folding as saveAndRemoveTerminalCommunication: true once a listener returns false or
  // null, and every listener is still called.
  public static boolean removeTerminalCommunication(Terminal terminal, TerminalCommunication terminalCommunication)
  {
    Boolean result = false

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication?.removeTerminalCommunication(terminalCommunication))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Same folding: true once a listener returns false or null for this terminal id.
  public static boolean removePersonAccessScheduleMapping(Terminal terminal)
  {
    Boolean result = false

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication?.removePersonAccessScheduleMapping(terminal.getId()))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Same folding: true once a listener returns false or null for the given schedule name and
  // mapping.
  public static boolean savePersonAccessScheduleMapping(Terminal terminal, String personAccessScheduleName, String mappingTo)
  {
    Boolean result = false

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication?.savePersonAccessScheduleMapping(terminal.getId(), personAccessScheduleName, mappingTo))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Every listener of the device is told; nothing is returned or checked.
  public static void heartbeat(Device device)
  {
    device?.getCommunicationListenerList().each { ICommunication iCommunication ->

      iCommunication.heartbeat()
    }
  }

  // Same folding as the remove methods: true once a listener returns false or null.
  public static boolean addTerminalCommunication(Terminal terminal, TerminalCommunication terminalCommunication)
  {
    Boolean result = false

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      if (!iCommunication?.addTerminalCommunication(terminalCommunication))
      {
        result = true

        return true
      }
    }

    return result
  }

  // Each listener's reply overwrites the previous one, so the last listener decides, even when it
  // returns null after an earlier one returned data; no listeners gives null.
  public static TerminalBalanceData getTerminalBalanceData(Terminal terminal, Identification identification)
  {
    TerminalBalanceData terminalBalanceData = null

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      terminalBalanceData = iCommunication?.getTerminalBalanceData(terminal.getId(), identification)

      return terminalBalanceData
    }

    return terminalBalanceData
  }

  // Same last-reply-wins rule as the balance data, with null when there are no listeners.
  public static TerminalPersonData getTerminalPersonData(Terminal terminal, Identification identification)
  {
    TerminalPersonData terminalPersonData = null

    terminal?.getCommunicationListenerList().each { ICommunication iCommunication ->

      terminalPersonData = iCommunication?.getTerminalPersonData(terminal.getId(), identification)

      return terminalPersonData
    }

    return terminalPersonData
  }
}
