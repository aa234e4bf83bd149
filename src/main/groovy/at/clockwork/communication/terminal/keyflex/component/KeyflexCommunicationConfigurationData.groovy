/*
 * Plain properties with no behaviour of their own, holding what a KeyFlex or TimeFlex terminal is
 * configured with. Counts and limits are ints, switches are booleans, and the two individual
 * control data are texts. The calendar and schedule collections are separate lists of the
 * component classes beside this one.
 */
package at.clockwork.communication.terminal.keyflex.component

/**
 * The configuration a KeyFlex or TimeFlex terminal is loaded with: its settings, its schedules
 * and calendar, and how many schedules, times and persons it holds.
 */
class KeyflexCommunicationConfigurationData {
  int numberOfPersons
  int maxAccessSchedules
  int maxTimesPerAccessSchedule
  int baseYear
  int numberOfImpulse
  int unlockingTime
  int durationOfBeep
  String individualControlData
  String individualControlData2
  int numberOfRelays
  boolean enableTooLongOpenAlarm
  boolean enableDoorControl
  boolean enableUnlockingButton
  boolean saveEachDoorStateChange
  boolean deactivateAntennaIfInputSet
  boolean logInvalidBooking
  boolean saveIllegalEntry
  boolean setRelay2ParallelToRelay1
  boolean activeFromFirstAccess
  boolean activateRelay2
  boolean activateRelay3
  boolean activateRelay4
  boolean activateRelay5
  boolean activateRelay6
  boolean input1ChecksIfAlarmSystemIsReadyToTurnSharply
  boolean isTerminal2DoorAccessSchedule
  boolean showPresentPersons
  boolean showPresentAndAbsentPersons
  boolean checkAlternateBookingType
  /**
   * Every list starts empty rather than null, so code filling the configuration can append at once
   * and code reading it can iterate without a null check.
   */
  List<KeyflexCommunicationCalender2Date> calender2DateList = []
  List<KeyflexCommunicationTerminal2DoorAccessSchedule> terminal2DoorAccessScheduleList = []
  List<KeyflexCommunicationDoorAccessSchedule> doorAccessScheduleList = []
  List<KeyflexCommunicationDoorDayAccessSchedule> doorDayAccessScheduleList = []
  List<KeyflexCommunicationPersonAccessSchedule> personAccessScheduleList = []
  List<KeyflexCommunicationPersonDayAccessSchedule> personDayAccessScheduleList = []
}
