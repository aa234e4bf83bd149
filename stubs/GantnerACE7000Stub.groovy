/*
 * Stand-in for a Gantner ACE 7000 / DC 7200 door controller (the device itself is not rebuilt),
 * so that the example host can be run on this machine. A TCP server on the given port that takes
 * the JSON requests of TerminalGantnerACE7000Service, each framed by 0x02 and 0x03, and answers
 * each in the same frame as "*ziped*" and the Base64 of the GZIP of the JSON response.
 * Until logged in it answers every request with an AuthenticationResponseA whose challenge is a
 * random text (UTF-16LE) encrypted with the passphrase given: AES/CBC/PKCS5Padding keyed by the
 * SHA-256 of the passphrase, the Base64 of the initialisation vector and cipher text. An
 * AuthenticationRequestB that gives the challenge back under the id of the challenged request logs
 * in; any other answer is refused.
 * It serves the doors and the bookings (one per card code) given on its command line, keeps and
 * prints the persons, cards and other data it is sent, prints each request, and after a door
 * command sends a notification.
 *
 * usage: GantnerACE7000Stub.groovy <port> <passphrase> [doors=101,102] <card code>...
 *   doors: controller number times 100 plus door number, for each door
 */

import com.google.gson.Gson

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream

int port = (args ? args[0] : '8000') as int
String passphrase = args.size() > 1 ? args[1] : ''
Map<String, String> options = args.drop(2).findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
List<String> cards = args.drop(2).findAll { !it.contains('=') }
List<Map> doors = (options.doors ?: '101').split(',').collect { String address ->
    [Name: "Door ${address}".toString(), RecordId: UUID.randomUUID().toString(), ControllerNumber: (address as int).intdiv(100), DoorNumber: (address as int) % 100]
}
List<Map> bookings = cards.withIndex().collect { String card, int index ->
    [BookingId: index + 1, Timestamp: new Date().format("yyyy-MM-dd'T'HH:mm:ss"), CardId: card, ControllerNumber: doors[0].ControllerNumber, DoorNumber: doors[0].DoorNumber, IsEntry: true]
}
Map<String, List> received = [:]

String encrypt(String passphrase, String text) {
    byte[] iv = new byte[16]
    new SecureRandom().nextBytes(iv)
    Cipher cipher = Cipher.getInstance('AES/CBC/PKCS5Padding')
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest(passphrase.getBytes('UTF-8')), 'AES'), new IvParameterSpec(iv))
    return Base64.encoder.encodeToString((iv.toList() + cipher.doFinal(text.getBytes('UTF-16LE')).toList()) as byte[])
}

byte[] frame(Map message) {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream()
    new GZIPOutputStream(zipped).withStream { it.write(new Gson().toJson(message).getBytes('UTF-8')) }
    return [(byte) 2] + ('*ziped*' + Base64.encoder.encodeToString(zipped.toByteArray())).bytes.toList() + [(byte) 3] as byte[]
}

ServerSocket server = new ServerSocket(port)
println "ACE 7000 controller stand-in on port ${port}, doors ${doors*.Name}, bookings ${cards}"
while (true) {
    Socket socket = server.accept()
    println "host connected from ${socket.remoteSocketAddress}"
    boolean loggedIn = false
    String challenge = null
    String challengedId = null
    try {
        InputStream input = socket.inputStream
        ByteArrayOutputStream text = new ByteArrayOutputStream()
        for (int b = input.read(); b >= 0; b = input.read()) {
            if (b == 2) {
                text.reset()
                continue
            }
            if (b != 3) {
                text.write(b)
                continue
            }
            Map request = new Gson().fromJson(text.toString('UTF-8'), Map)
            println "<- ${text.toString('UTF-8')}"
            String caption = request.Caption
            Map response = [Caption: caption.replace('Request', 'Response'), Id: UUID.randomUUID().toString(), RequestId: request.Id, IsResponse: true, Result: [Successful: true]]
            List<Map> notifications = []
            if (caption == 'AuthenticationRequestB') {
                loggedIn = challenge != null && request.AuthenticationString == challenge && request.Id == challengedId
                println loggedIn ? 'logged in' : 'log-in refused: wrong answer to the challenge'
                response += [Caption: 'AuthenticationResponseA', LoggedIn: loggedIn, Result: [Successful: loggedIn]]
            }
            else if (!loggedIn || caption == 'AuthenticationRequestA') {
                challenge = UUID.randomUUID().toString()
                challengedId = request.Id
                response += [Caption: 'AuthenticationResponseA', LoggedIn: false, AuthenticationString: encrypt(passphrase, challenge)]
                println 'challenge sent'
            }
            else if (caption == 'GetBookingsRequest') {
                response.Bookings = bookings.findAll { it.BookingId >= request.Filter.BookingFrom && it.BookingId <= request.Filter.BookingTo }
            }
            else if (caption == 'GetDoorsRequest') {
                response.Doors = doors
            }
            else if (caption == 'ControlDoorRequest') {
                Map door = doors.find { it.RecordId == request.DoorId }
                println "door ${door?.Name ?: request.DoorId}: ${request.ControlType}"
                response.Result = [Successful: door != null]
                notifications << [Caption: 'DoorStateChangedNotification', IsNotification: true, DoorId: request.DoorId, DoorLockState: 0]
            }
            else if (caption == 'SetDoorLoadProgressRequest') {
                println "door load ${request.Finished ? 'finished' : 'started'} (transaction ${request.TransactionId})"
            }
            else if (caption.startsWith('Set')) {
                List list = (List) request.find { key, value -> value instanceof List }?.value ?: []
                received[caption] = list
                println "${caption - 'Request'}: ${list ? list.collect { it.findAll { key, value -> key in ['Pid', 'Name', 'CardId', 'PersonId', 'TPID', 'DPID'] }.collectEntries { key, value -> [key, value instanceof Number ? value.longValue() : value] } } : 'none'}"
            }
            socket.outputStream.write(frame(response))
            notifications.each { socket.outputStream.write(frame(it)) }
            println "-> ${new Gson().toJson(response)}${notifications ? " and ${notifications*.Caption}" : ''}"
        }
    }
    catch (IOException exception) {
        println "host gone: ${exception.message}"
    }
}
