/*
 * Request subtype adding an authentication string, with its caption set during construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

class AuthenticationRequestB extends Request {

    String authenticationString

    @Override
    void setCaptionname() {
        caption = 'AuthenticationRequestB'
    }
}
