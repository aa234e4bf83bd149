/*
 * One person sent to the controller in a SetPersonsRequest, as plain properties.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class PersonDto extends Dto {
	int pid
	String name
	String pin
	int personalNumber
}
