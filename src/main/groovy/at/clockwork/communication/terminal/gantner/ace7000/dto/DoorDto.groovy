/*
 * Holds a door's identity, location, controller link, int-coded status values and its list of
 * alarms.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Represents a door with all its properties
 */
class DoorDto extends Dto{

	String name
	UUID recordId
	UUID locationId
	UUID doorControllerId
	int doorNumber
	int controllerNumber

	//TODO: Create Enum for int valued properties
	int state
	int info
	int doorLockState
	int doorOpenState
	int doorPermanentState
	int doorMode
	int doorReaderState
	int batteryState
	/**
	 * Each alarm carries its own type and level.
	 */
	List<DoorAlarmDto> alarms
	boolean isVirtual
}
