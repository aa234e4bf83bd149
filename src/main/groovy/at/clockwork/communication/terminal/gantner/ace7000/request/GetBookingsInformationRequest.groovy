/*
 * Request subtype carrying no data beyond its caption, set during construction.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

class GetBookingsInformationRequest extends Request {

    @Override
    void setCaptionname() {
        caption = 'GetBookingsInformationRequest'
    }
}
