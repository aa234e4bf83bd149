/*
 * Holds a numbered day plan made of a list of time spans.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class DayPlanDto extends Dto{
	int dPID
	List<TimeSpanDto> timeSpans
}
