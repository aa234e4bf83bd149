package at.clockwork.communication.terminal.keyflex.component

import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyFlexPersonAccessScheduleEnum

/**
 * A person access schedule of a KeyFlex terminal: its number on the terminal, the mapping it is
 * loaded under and the day schedule of each day kind.
 */
class KeyflexCommunicationPersonAccessSchedule {
  long id
  String number
  Mapping personAccessScheduleMapping
  boolean doLoad
  KeyFlexPersonAccessScheduleEnum keyFlexPersonAccessScheduleEnum
  Long mondayKeyflexPersonDayAccessScheduleId
  Long tuesdayKeyflexPersonDayAccessScheduleId
  Long wednesdayKeyflexPersonDayAccessScheduleId
  Long thursdayKeyflexPersonDayAccessScheduleId
  Long fridayKeyflexPersonDayAccessScheduleId
  Long saturdayKeyflexPersonDayAccessScheduleId
  Long sundayKeyflexPersonDayAccessScheduleId
  Long specialDay1KeyflexPersonDayAccessScheduleId
  Long specialDay2KeyflexPersonDayAccessScheduleId
  Long specialDay3KeyflexPersonDayAccessScheduleId
  Long specialDay4KeyflexPersonDayAccessScheduleId
  Long specialDay5KeyflexPersonDayAccessScheduleId

  /**
   * The terminal schedule number the schedule is mapped to.
   */
  static class Mapping {
    String mappingTo
  }
}
