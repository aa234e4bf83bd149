/*
 * Holds one door alarm as an int type and an int level.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class DoorAlarmDto extends Dto{
	int type
	int level
}
