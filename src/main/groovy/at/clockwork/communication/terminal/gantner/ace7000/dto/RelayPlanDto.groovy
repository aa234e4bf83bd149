package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Relay plan configuration for the ports on the mms4.
 */
class RelayPlanDto extends Dto {
	
	/**
	 * number of this relay plan (1-9).
	 */
	int planNumber
	
	/**
	 * door id this relay plan belongs to.
	 */
	UUID doorId
	
	/**
	 * number of the door (1-8) on the mms4 board.
	 */
	int doorNumber
	
	/**
	 * optional description for the relay plan.
	 */
	String description
	
	/**
	 * state of the relay associated with the door on the mms4.
	 */
	byte[] relayState
}
