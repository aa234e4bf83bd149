package at.clockwork.communication.terminal.keyflex.component

/**
 * A door access schedule of a KeyFlex terminal: its name (number) and the day schedule of each
 * day kind.
 */
class KeyflexCommunicationDoorAccessSchedule {
  long id
  String name
  Long mondayKeyflexDoorDayAccessScheduleId
  Long tuesdayKeyflexDoorDayAccessScheduleId
  Long wednesdayKeyflexDoorDayAccessScheduleId
  Long thursdayKeyflexDoorDayAccessScheduleId
  Long fridayKeyflexDoorDayAccessScheduleId
  Long saturdayKeyflexDoorDayAccessScheduleId
  Long sundayKeyflexDoorDayAccessScheduleId
  Long specialDay1KeyflexDoorDayAccessScheduleId
  Long specialDay2KeyflexDoorDayAccessScheduleId
  Long specialDay3KeyflexDoorDayAccessScheduleId
  Long specialDay4KeyflexDoorDayAccessScheduleId
  Long specialDay5KeyflexDoorDayAccessScheduleId
}
