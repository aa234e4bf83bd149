/*
 * Checks the caption rules: a bare Request carries an empty caption and GetDoorsRequest carries
 * its simple class name. Gson writes that caption into the JSON and fills a GetDoorsResponse's
 * caption and doors list back from JSON, here two empty door objects.
 */
package at.clockwork.communication.terminal.gantner.ace7000

import at.clockwork.communication.terminal.gantner.ace7000.request.GetDoorsRequest
import at.clockwork.communication.terminal.gantner.ace7000.request.Request
import at.clockwork.communication.terminal.gantner.ace7000.response.GetDoorsResponse
import com.google.gson.Gson
import org.junit.Test

class RequestResponseTest {

    @Test
    void eachRequestStampsItsCaptionAndTheResponseReadsItsList() {
        assert new Request().caption == ''
        assert new GetDoorsRequest().caption == 'GetDoorsRequest'
        Gson gson = new Gson()
        assert gson.toJson(new GetDoorsRequest()).contains('"caption":"GetDoorsRequest"')
        GetDoorsResponse response = gson.fromJson('{"caption":"GetDoorsResponse","doors":[{},{}]}', GetDoorsResponse)
        assert response.caption == 'GetDoorsResponse' && response.doors.size() == 2
    }
}
