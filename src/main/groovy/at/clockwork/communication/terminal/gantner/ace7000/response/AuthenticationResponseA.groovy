/*
 * Response carrying a login-state flag and an authentication string alongside the inherited
 * fields.
 */
package at.clockwork.communication.terminal.gantner.ace7000.response

class AuthenticationResponseA extends Response
{
	boolean loggedIn

	String authenticationString
}
