/*
 * Stand-in for a KeyFlex or TimeFlex terminal (the device itself is not rebuilt), so that the
 * example host can be run on this machine. A TCP server on the given port that answers the frames
 * of TerminalKeyFlexService and its model services with the command codes of examples/keyflex.groovy:
 *   frame:  three STX, address (4 hex digits), command, data, checksum, three ETX
 *   answer: three STX, the same address, answer command and data, checksum, three ETX
 * The checksum is the sum of the character codes before it, modulo 65536, as 4 hex digits; a frame
 * with a wrong checksum goes unanswered.
 * Bookings sit in a ring of 16 slots, one per card code given before "+", the youngest last; each
 * later read (CZ1) first adds one booking of the codes after "+". CZ1 answers the youngest booking
 * and moves the pointer to the one before it (a TimeFlex leaves the pointer on it), CZs answers
 * the booking under the pointer, CZn moves
 * the pointer down by one (0 goes to 15). A booking: address, DZ or Dz, the first 20 characters of
 * the card's 22-character parity form ("2020..." in an empty slot), 01, the time (HHmmss), 0, with
 * timeflex four more 0, then the slot as 4 hex digits. BE answers ME and the input states. The
 * persons, access schedule entries and holidays it is sent are kept and printed, the other commands
 * printed, and each frame printed; after permanent sending is switched on it sends the listen card
 * once, as CA and its parity form.
 *
 * usage: KeyFlexTerminalStub.groovy <port> [timeflex] [inputs=10] [listen=<card>] <card>... [+ <card>...]
 */

int port = (args ? args[0] : '8000') as int
List<String> words = args.drop(1) as List
Map<String, String> options = words.findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
timeflex = 'timeflex' in words
List<String> cards = words.findAll { !it.contains('=') && it != 'timeflex' }
List<String> later = cards.contains('+') ? cards.drop(cards.indexOf('+') + 1) : []
cards = cards.takeWhile { it != '+' }
String inputs = options.inputs ?: '00'
String listenCard = options.listen
Map<String, String> commands = [BP: 'permanent sending on', Bp: 'permanent sending off', BU: 'storage initialised for (hex)', BJ: 'base year',
                                BH: 'number of impulses', BO: 'unlocking time', BB: 'duration of beep', BC: 'control data 1', Bc: 'control data 2',
                                Bf: 'public holidays removed', Bz: 'access schedules removed', By: 'access schedules removed', BD: 'date and time set to',
                                BS: 'address set to', BR: 'additional relais', BL: 'relais', BG: 'amount of debit', BT: 'transistor time']
Map<Integer, String> slots = [:]
int youngest = -1
int pointer = 0
boolean firstRead = true
Map<String, String> persons = [:]
Map<String, List<String>> plans = [:]
List<String> holidays = []

String checksum(String text) { Integer.toHexString(((text.chars as List).sum(0) as int) % 65536).toUpperCase().padLeft(4, '0') }

String frame(String body) { "\u0002\u0002\u0002${body}${checksum(body)}\u0003\u0003\u0003" }

String parity(String card) {
    List<List<Integer>> rows = card.padLeft(10, '0').take(10).collect { String digit ->
        int value = Integer.parseInt(digit, 16)
        int high = value >> 3
        int low = (value & 7) << 1
        [high, low | (Integer.bitCount(high) + Integer.bitCount(low)) % 2]
    }
    rows << [rows.count { it[0] & 1 } % 2, (1..3).sum { int bit -> (rows.count { it[1] >> bit & 1 } % 2) << bit } as int]
    return rows.collect { Integer.toHexString(it[0] + 2) + Integer.toHexString(it[1]) }.join().toUpperCase()
}

String card(String parityForm) {
    (0..<10).collect { int i -> Integer.toHexString((Integer.parseInt(parityForm[2 * i], 16) & 1) << 3 | (Integer.parseInt(parityForm[2 * i + 1], 16) & 0xE) >> 1) }.join().toUpperCase()
}

void book(Map<Integer, String> ring, String code, int slot) { ring[slot] = parity(code).take(20) + '01' + new Date().format('HHmmss') }

String booking(String address, String command, String record, int slot) {
    address + command + (record ?: '20' * 10 + '01000000') + '0' + (timeflex ? '0000' : '') + Integer.toHexString(slot).toUpperCase().padLeft(4, '0')
}

cards.eachWithIndex { String code, int slot -> book(slots, code, slot) }
youngest = cards.size() - 1
ServerSocket server = new ServerSocket(port)
println "KeyFlex${timeflex ? '/TimeFlex' : ''} terminal stand-in on port ${port}, bookings ${cards}, later ${later}"
while (true) {
    Socket socket = server.accept()
    println "host connected from ${socket.remoteSocketAddress}"
    try {
        InputStream input = socket.inputStream
        StringBuilder text = new StringBuilder()
        for (int c = input.read(); c >= 0; c = input.read()) {
            if (c == 2 || (c == 3 && text.length() == 0)) {
                continue
            }
            if (c != 3) {
                text.append((char) c)
                continue
            }
            String body = text.toString()
            text.setLength(0)
            println "<- ${body}"
            if (body.length() < 8 || checksum(body[0..-5]) != body[-4..-1]) {
                println "wrong checksum, not answered"
                continue
            }
            String address = body[0..3]
            String rest = body[4..-5]
            String answer = address + 'M0000'
            if (rest.startsWith('CZ1')) {
                if (!firstRead && later) {
                    book(slots, later.remove(0), youngest = (youngest + 1) % 16)
                }
                firstRead = false
                int slot = Math.max(youngest, 0)
                pointer = timeflex ? slot : (slot + 15) % 16
                answer = booking(address, 'DZ', slots[slot], slot)
                println "youngest booking ${slots[slot] ? card(slots[slot]) : 'none'} (slot ${slot})"
            } else if (rest.startsWith('CZs')) {
                answer = booking(address, 'Dz', slots[pointer], pointer)
                println "booking ${slots[pointer] ? card(slots[pointer]) : 'none'} (slot ${pointer})"
            } else if (rest.startsWith('CZn')) {
                pointer = (pointer + 15) % 16
                answer = address + 'M001D'
            } else if (rest.startsWith('BE')) {
                answer = address + 'ME' + inputs
            } else if (rest.startsWith('BI') || rest.startsWith('BN') || rest.startsWith('BK')) {
                String code = card(rest.substring(2, 24))
                persons[code] = [(persons[code] ?: ''), rest.substring(24)].findAll().join(' / ')
                println "persons: ${persons}"
            } else if (rest.startsWith('Bi')) {
                persons.remove(card(rest.substring(2, 24)))
                println "persons: ${persons}"
            } else if (rest.startsWith('BZ') || rest.startsWith('BY')) {
                String entry = rest.substring(2)
                plans.get(entry[0], []) << "day ${Integer.parseInt(entry[1], 16)} entry ${entry[2]} ${entry[3..4]}:${entry[5..6]}-${entry[7..8]}:${entry[9..10]}"
                println "access schedule ${entry[0]}: ${plans[entry[0]][-1]} (${plans[entry[0]].size()} entries)"
            } else if (rest.startsWith('BF')) {
                holidays << rest.substring(2)
                println "public holidays (number, ddMM, special day): ${holidays}"
            } else if (commands[rest.take(2)]) {
                println "${commands[rest.take(2)]} ${rest.substring(2)}"
                (rest.take(2) == 'Bf' ? holidays : rest.take(2) in ['Bz', 'By'] ? plans : [:]).clear()
            } else {
                println "unknown command ${rest}"
            }
            println "-> ${answer}"
            socket.outputStream.write(frame(answer).getBytes('ISO-8859-1'))
            if (rest.startsWith('BP') && listenCard) {
                sleep(300)
                println "-> listen ${listenCard}"
                socket.outputStream.write(frame(address + 'CA' + parity(listenCard)).getBytes('ISO-8859-1'))
                listenCard = null
            }
        }
    }
    catch (IOException exception) {
        println "host gone: ${exception.message}"
    }
}
