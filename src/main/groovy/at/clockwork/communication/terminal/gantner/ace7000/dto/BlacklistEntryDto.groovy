/*
 * Holds a blocked card, identified by card id and card type, for one door.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Represents a persons card or ID, whose access rights have been expired
 */
class BlacklistEntryDto extends Dto{
	int id

	String cardId
	int cardType
	UUID doorGuid
}
