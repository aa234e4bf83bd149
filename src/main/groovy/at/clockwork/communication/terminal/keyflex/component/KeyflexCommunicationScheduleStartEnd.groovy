package at.clockwork.communication.terminal.keyflex.component

/**
 * One interval of a day schedule, in minutes of the day.
 */
class KeyflexCommunicationScheduleStartEnd {
  int startTime
  int endTime
}
