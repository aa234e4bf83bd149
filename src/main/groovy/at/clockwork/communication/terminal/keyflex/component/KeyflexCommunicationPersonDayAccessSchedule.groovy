package at.clockwork.communication.terminal.keyflex.component

/**
 * A person day schedule of a KeyFlex terminal: its intervals.
 */
class KeyflexCommunicationPersonDayAccessSchedule {
  long id
  List<KeyflexCommunicationScheduleStartEnd> scheduleList = []
}
