package at.clockwork.communication.terminal.keyflex.component

/**
 * The door access schedule a KeyFlex terminal keeps its door open by.
 */
class KeyflexCommunicationTerminal2DoorAccessSchedule {
  long id
}
