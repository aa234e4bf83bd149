/*
 * Links a door UUID to its normal and special relay plan numbers.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class DoorRelayPlanDto extends Dto{
	UUID doorId
	/**
	 * Both plan numbers start at zero until set.
	 */
	int normalRelayPlanNumber = 0
	int specialRelayPlanNumber = 0
}
