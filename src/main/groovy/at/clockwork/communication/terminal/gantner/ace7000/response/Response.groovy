/*
 * Common base for the response types here: caption, result, message-kind flags, own and request
 * UUIDs, and timeout settings.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

class Response
{
	String caption

	Result result

	boolean isLoginCommand

	boolean isAuditCommand

	boolean isResponse

	boolean isNotification

	UUID id

	UUID requestId

	int customTimeout

	int customTimeoutStrategy
}
