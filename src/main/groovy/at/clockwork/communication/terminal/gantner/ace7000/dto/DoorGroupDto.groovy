/*
 * Holds a named door group with its int offline group id.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Represents a Door Group
 */
class DoorGroupDto extends Dto{
	String name
	int offlineGroupId
}
