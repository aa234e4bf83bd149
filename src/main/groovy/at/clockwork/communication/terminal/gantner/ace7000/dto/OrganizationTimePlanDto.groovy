package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Time plan for organizations.
 */
class OrganizationTimePlanDto extends Dto {
	/**
	 * name of the time plan.
	 */
	String name
	
	/**
	 * list of ids of the locations assigned to the time plan described by this object.
	 */
	List<UUID> locationIds = []
	
	/**
	 * list of special days where the time plan does not apply.
	 */
	List<SpecialDayDto> specialDays = []
}
