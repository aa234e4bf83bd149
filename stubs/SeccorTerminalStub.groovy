/*
 * Stand-in for a Seccor terminal (the device itself is not rebuilt), so that the example host can
 * be run on this machine. A TCP server on the given port that answers the frames of
 * TerminalSeccorService with the command codes of examples/seccor.groovy:
 *   frame:  STX 0x08, length of the frame, command code, data, checksum
 *   answer: 20 bytes: STX, 0x14, command code, 16 data bytes, checksum
 * The checksum is an 8-bit shift register fed with each byte between STX and checksum, low hex
 * digit first, lowest bit first: shifted right, and xored with 0x8C where the bit that leaves
 * differs from the one fed in. A frame with a wrong checksum goes unanswered.
 * Read events (0x08) is answered with a booking for each card code given on the command line,
 * once (address bytes, hour and minute, card code, 00), or a packet with code 00 when there is
 * none; the persons (0x0B) and access schedules (0x0A) it is sent are kept and printed, the other
 * commands printed, and each frame printed.
 *
 * usage: SeccorTerminalStub.groovy <port> [badLength=<n>] <card code (hex digits)>...
 *   badLength: the n-th answer goes out one byte short
 */

import java.text.SimpleDateFormat

int port = (args ? args[0] : '8000') as int
Map<String, String> options = args.drop(1).findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
List<String> cards = args.drop(1).findAll { !it.contains('=') }
int badLength = (options.badLength ?: '0') as int
int answers = 0
Map<String, String> persons = [:]
Map<Integer, List<String>> plans = [:]
byte[] address = [0, 0] as byte[]

String hex(List<Byte> bytes) { bytes.collect { String.format('%02X', it & 0xff) }.join() }

int checksum(List<Byte> bytes) {
    int sum = 0
    bytes.each { byte b ->
        [b & 0x0f, (b >> 4) & 0x0f].each { int digit ->
            for (int i = 0; i < 4; i++) {
                int feed = (sum ^ (digit >> i)) & 1
                sum = (sum >> 1) ^ (feed ? 0x8C : 0)
            }
        }
    }
    return sum
}

byte[] packet(int code, List<Byte> data) {
    List<Byte> bytes = [(byte) 0x08, (byte) 0x14, (byte) code] + data + ([(byte) 0] * (16 - data.size()))
    return (bytes + [(byte) checksum(bytes[1..18])]) as byte[]
}

String times(List<Byte> bytes) {
    bytes.collect { byte b -> "${hex([(byte) (b & 0x3f)])}:${String.format('%02d', ((b & 0xff) >> 6) * 15)}" }.collate(2)*.join('-').join(' ')
}

ServerSocket server = new ServerSocket(port)
println "Seccor terminal stand-in on port ${port}, bookings ${cards}"
while (true) {
    Socket socket = server.accept()
    println "host connected from ${socket.remoteSocketAddress}"
    try {
        DataInputStream input = new DataInputStream(socket.inputStream)
        for (int stx = input.read(); stx >= 0; stx = input.read()) {
            if (stx != 0x08) {
                println "skipped ${hex([(byte) stx])}"
                continue
            }
            byte[] rest = new byte[Math.max(input.read() - 1, 1)]
            rest[0] = (byte) (rest.size() + 1)
            input.readFully(rest, 1, rest.size() - 1)
            List<Byte> frame = [(byte) 0x08] + (rest as List)
            println "<- ${hex(frame)}"
            if (frame.size() < 4 || (frame[-1] & 0xff) != checksum(frame[1..-2])) {
                println "wrong checksum, not answered"
                continue
            }
            int code = frame[2] & 0xff
            List<Byte> data = frame.size() > 4 ? frame[3..-2] : []
            List<byte[]> answer = [packet(code, [])]
            switch (code) {
                case 0x08:
                    List<Byte> time = new SimpleDateFormat('HHmm').format(new Date()).decodeHex() as List
                    answer = cards.collect { String card -> packet(0x08, (address as List) + time + (card.padLeft(22, '0').decodeHex() as List) + [(byte) 0]) }
                    answer = answer ?: [packet(0x00, [])]
                    println "events: ${cards ?: 'none'}"
                    cards = []
                    break
                case 0x01:
                    String text = hex(data)
                    println "date and time set to 20${text[10..11]}-${text[6..7]}-${text[4..5]} ${text[2..3]}:${text[0..1]} (weekday ${text[8..9]})"
                    break
                case [0x02, 0x03, 0x04, 0x05]:
                    println "${[2: 'plans', 3: 'persons', 4: 'new address', 5: 'read events request'][code]} header: bytes ${hex(data[0..1])}, master code ${hex(data[2..14])}, authorisation ${hex(data[15..15])}"
                    address = data[0..1] as byte[]
                    break
                case 0x06:
                    persons.clear()
                    plans.clear()
                    println "content removed"
                    break
                case 0x07:
                    println "summer/winter time changes (day month year): ${hex(data[0..11]).toList().collate(6)*.join().join(' ')}"
                    break
                case 0x0A:
                    plans.get(data[0] & 0xff, []) << times(data[1..14])
                    println "access schedule ${data[0] & 0xff}: ${plans[data[0] & 0xff].join(' | ')}"
                    break
                case 0x0B:
                    persons[hex(data[1..13]).replaceFirst('^0+', '')] = "function ${hex(data[0..0])}, access schedule ${data[14] & 0xff}"
                    println "persons: ${persons}"
                    break
                default:
                    println "unknown command ${hex([(byte) code])}"
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream()
            answer.each { bytes.write(it) }
            byte[] output = bytes.toByteArray()
            if (++answers == badLength) {
                output = output[0..-2] as byte[]
                println "(answer one byte short)"
            }
            println "-> ${hex(output as List)}"
            socket.outputStream.write(output)
        }
    }
    catch (IOException exception) {
        println "host gone: ${exception.message}"
    }
}
