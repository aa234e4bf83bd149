/*
 * Holds one person's access right to one door under one time plan, as plain properties.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Represents a persons access right to a specific door at a specific time
 */
class AccessRightDto extends Dto{
	int id
	int personId
	/**
	 * The door is keyed by UUID, while person and time plan use int ids.
	 */
	UUID doorGuid
	int timePlanId
	int specialRelayPlanNumber
	int normalRelayplanNumber
	int specialRelay
	int alarmSystem
	int verification
	int antiPassBackBarrier
	int doubleBookingBarrier
	int poolManagementBarrier
}
