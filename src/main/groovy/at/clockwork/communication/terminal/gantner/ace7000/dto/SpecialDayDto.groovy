package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Settings for a special day.
 */
class SpecialDayDto extends Dto {
	/**
	 * date of the special day in format DDMMYYYY.
	 * is used as id.
	 */
	String day
	
	/**
	 * type of this day as defined in gantner (1-9).
	 */
	int dayType
	
	/**
	 * operation mode as defined in gantner (0-19).
	 */
	int doorOperationMode
}
