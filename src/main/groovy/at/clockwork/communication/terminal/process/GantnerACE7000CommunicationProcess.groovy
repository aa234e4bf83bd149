package at.clockwork.communication.terminal.process

import at.clockwork.communication.terminal.gantner.ace7000.request.Request
import at.clockwork.communication.terminal.gantner.ace7000.response.Response

/**
 * An exchange with a Gantner ACE 7000 controller: the JSON request sent and the response read.
 */
class GantnerACE7000CommunicationProcess extends TerminalCommunicationProcess {
    Request request
    Response response
}
