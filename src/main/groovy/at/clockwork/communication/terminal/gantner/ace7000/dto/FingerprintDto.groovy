package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Fingerprint identification for persons or workstations.
 */
class FingerprintDto extends Dto {
	/**
	 * (external) person id to identify time-bookings with
	 */
	int personId
	
	/**
	 * finger type (0-9) as defined by gantner.
	 */
	int fingerType
	
	/**
	 * minutiae points data.
	 */
	byte[] data
}
