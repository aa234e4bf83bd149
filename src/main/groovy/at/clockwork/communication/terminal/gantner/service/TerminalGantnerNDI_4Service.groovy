/*
 * Handles a Gantner NDI_4 terminal through its door status rather than booking events.
 * getAccessState sends command "89" with data "00" through the inherited communicate call. On an
 * 11-byte reply it stores bytes 5 to 8 as text-derived values in the process details.
 * processDoorStates reads those details, so it needs a prior successful getAccessState. It turns
 * each low bit of alarmMessage, inputs and relays into a DoorState on one saved DoorStateEvent.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.door.DoorState
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.process.GantnerCommunicationProcess
import at.clockwork.utility.ToolsService

class TerminalGantnerNDI_4Service extends TerminalGantnerService {

  /**
   * Reports success without reading anything from the terminal.
   */
  @Override
  public boolean readEvents(Terminal terminal) {
    // Not to be implemented
    return true
  }

  @Override
  public GantnerCommunicationProcess getAccessState(Terminal terminal) {
    GantnerCommunicationProcess communicationProcess = new GantnerCommunicationProcess()
    communicationProcess.terminal = terminal
    byte[] command = "89".getBytes()
    communicationProcess.outputCommand = command
    byte[] data = "00".getBytes()
    communicationProcess.outputData = data
    communicationProcess = communicate(communicationProcess)

    if (!communicationProcess.error) {
      // For an integer, `in 11` tests equality with 11, so a reply of any other length marks the
      // process as failed.
      if (communicationProcess.input.size() in 11) {
        // Each one-byte range becomes a String before conversion, so the terminal sends these
        // fields as characters.
        communicationProcess.details.alarmMessage = ToolsService.newInteger(new String(communicationProcess.input[5..5] as byte[]))
        communicationProcess.details.inputs = ToolsService.newInteger(new String(communicationProcess.input[6..6] as byte[]))
        communicationProcess.details.relays = ToolsService.newInteger(new String(communicationProcess.input[7..7] as byte[]))
        communicationProcess.details.notUsed = new String(communicationProcess.input[8..8] as byte[])
      } else {
        communicationProcess.error = true
      }
    }
    return communicationProcess
  }

  public boolean processDoorStates(GantnerCommunicationProcess communicationProcess, Terminal terminal) {
    DoorStateEvent event = new DoorStateEvent()
    event.terminal = terminal
    event.date = new Date()
    event.data = new String(communicationProcess.input)
    // Only bits 0x1 and 0x2 of each value are checked, so alarmMessage 3 adds X18 and X19, while 4
    // adds nothing.
    if ((communicationProcess.details['alarmMessage'] & 0x1) == 1) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X18
      event.addToDoorStates(state)
    }
    if ((communicationProcess.details['alarmMessage'] & 0x2) == 2) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X19
      event.addToDoorStates(state)
    }

    if ((communicationProcess.details['inputs'] & 0x1) == 1) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X20
      event.addToDoorStates(state)
    }
    if ((communicationProcess.details['inputs'] & 0x2) == 2) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X21
      event.addToDoorStates(state)
    }

    if ((communicationProcess.details['relays'] & 0x1) == 1) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X22
      event.addToDoorStates(state)
    }
    if ((communicationProcess.details['relays'] & 0x2) == 2) {
      DoorState state = new DoorState()
      state.cwID = DoorState.X23
      event.addToDoorStates(state)
    }
    // The event is saved even when no bit is set, and it keeps the raw reply in data.
    ExternService.saveDoorStateEvent(event)
    return true
  }

}
