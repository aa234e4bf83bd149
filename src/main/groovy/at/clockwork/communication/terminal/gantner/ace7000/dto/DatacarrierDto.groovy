/*
 * One card of a person sent to the controller in a SetCardsRequest, as plain properties.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class DatacarrierDto extends Dto {
	int id
	String cardId
	int cardType
	int personId
	int cardVersion
}
