/*
 * Request subtype whose only behaviour is setting its caption during construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

class AuthenticationRequestA extends Request {

    @Override
    void setCaptionname() {
        caption = 'AuthenticationRequestA'
    }
}
