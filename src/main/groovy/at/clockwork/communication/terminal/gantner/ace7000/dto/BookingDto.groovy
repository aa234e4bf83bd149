/*
 * Holds one recorded badge booking with its card, person, door and controller identifiers as plain
 * properties.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Represents a booking, that has been recorded from the ace7000 server, when a user uses an RFID badge
 * and has been confirmed by the configuration of the terminal
 */
class BookingDto extends Dto{
	long bookingId
	long controllerBID
	/**
	 * The timestamp stays a raw String and is not parsed here.
	 */
	String timestamp
	String code
	int doorNumber
	int personId
	String cardId
	int cardType
	String additionalData
	boolean isEntry
	UUID controllerId
	String sourceAddress
	int controllerNumber
	UUID doorId
	UUID recordId
	String item
	String locationName
	boolean isBatteryBooking
}
