package at.clockwork.communication.terminal.keyflex.component

/**
 * A door day schedule of a KeyFlex terminal: its intervals.
 */
class KeyflexCommunicationDoorDayAccessSchedule {
  long id
  List<KeyflexCommunicationScheduleStartEnd> scheduleList = []
}
