package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Settings for a time span.
 */
class TimeSpanDto extends Dto {
	/**
	 * marks the beginning of the time span (format: HH:MM).
	 */
	String timeFrom
	
	/**
	 * marks the end of the time span (format: HH:MM).
	 */
	String timeTo
	
	/**
	 * authentication type identification setting is responsible for.
	 * is used as id together with timeTo
	 * possible values: 
	 * 0 = pin
	 * 1 = card
	 * 2 = biometrics
	 * 3 = card or pin
	 * 4 = card and pin
	 * 5 = card and/or pin
	 */
	int identification = 0
	
	/**
	 * authentication type verification setting is responsible for.
	 * is used as id together with timeTo.
	 * possible values: 
	 * 0 = pin
	 * 1 = card
	 * 2 = biometrics
	 * 3 = card or pin
	 * 4 = card and pin
	 * 5 = card and/or pin
	 */
	int verification = 0
	
	/**
	 * relay plan configuration (1-9).
	 */
	int relayPlan = 0
	
	/**
	 * operation mode as defined in gantner (0-19).
	 */
	int generalOpenMode = 0
	
	/**
	 * suppress alarm daytime setting as defined in gantner (0-19).
	 */
	int suppressAlarmMode = 0
}
