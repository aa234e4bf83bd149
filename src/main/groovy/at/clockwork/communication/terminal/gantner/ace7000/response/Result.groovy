/*
 * Outcome of a response: success and cancel flags, a text and code, and untyped error and warning
 * lists.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

class Result
{
	boolean successful

	boolean cancelled

	String resultText

	int resultCode

	List errors

	List warnings
}
