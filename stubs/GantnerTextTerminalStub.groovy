/*
 * Stand-in for a Gantner terminal on the text protocol (500, 600, 1015, 1022, 1032, 3100, NDI 4;
 * the device itself is not rebuilt), so that the example host can be run on this machine. A TCP
 * server on the given port that answers the frames of TerminalGantnerService:
 *   host:     "#", command (2), address (3), data, checksum (2 hex digits), CR
 *   terminal: "!", command (2), address (3), data or answer code, checksum, CR
 * The checksum is the sum of the characters between the start character and the checksum, modulo
 * 256. A frame with a wrong checksum is answered with code 98, one for another address not at all.
 * It serves a booking for each card code given on the command line ("63" gives the current one,
 * "61" takes it as read and gives the next one, "96" when there is none), answers "89" with the
 * door state digits given, answers the addressing (0x16 with ACK, "00" and "A0" to address "000"),
 * keeps and prints the persons, balances, texts and absences it is sent, and prints each frame.
 *
 * usage: GantnerTextTerminalStub.groovy <port> [address=1] [doors=1000] [snr=...] [badChecksum=<n>] <card code>...
 *   doors: the four hex digits of alarms, not autonomic and the two not saved messages
 *   badChecksum: the n-th reply goes out with a wrong checksum
 */

int port = (args ? args[0] : '8000') as int
Map<String, String> options = args.drop(1).findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
List<String> cards = args.drop(1).findAll { !it.contains('=') }.toList()
String address = (options.address ?: '1').padLeft(3, '0')
String doors = options.doors ?: '1000'
int badChecksum = (options.badChecksum ?: '0') as int
int replies = 0
int booking = 0
Date start = new Date()
List<String> bookings = cards.collect { String code -> '1' + start.format('yyMMdd') + code.padLeft(11, '0') + start.format('HHmm') }
Map<String, String> persons = [:], texts = [:], absences = [:]

Closure<String> checksum = { String text -> Integer.toHexString(text.chars.inject(0) { int sum, char c -> sum + (int) c } % 256).toUpperCase().padLeft(2, '0') }

println "Gantner text terminal stand-in on port ${port}, address ${address}, doors ${doors}, bookings ${bookings}"
new ServerSocket(port).withCloseable { ServerSocket server ->
  while (true) {
    Socket socket = server.accept()
    println "host connected from ${socket.remoteSocketAddress}"
    InputStream input = socket.inputStream
    OutputStream output = socket.outputStream
    Closure send = { String command, String data ->
      String body = command + address + data
      String sum = ++replies == badChecksum ? (checksum(body) == '00' ? '01' : '00') : checksum(body)
      println "-> !${body}${sum}" + (replies == badChecksum ? '   (wrong checksum)' : '')
      output.write(('!' + body + sum + '\r').bytes)
      output.flush()
    }
    StringBuilder frame = new StringBuilder()
    try {
      for (int b = input.read(); b >= 0; b = input.read()) {
        if (b == 0x16 && frame.length() == 0) {
          println '<- 0x16 (addressing)'
          output.write(6)
          continue
        }
        if (b != 13) {
          frame.append((char) b)
          continue
        }
        String text = frame.toString().dropWhile { it != '#' }
        frame.setLength(0)
        println "<- ${text}"
        if (text.size() < 8) {
          continue
        }
        String command = text[1..2], to = text[3..5], data = text.size() > 8 ? text[6..-3] : ''
        if (to != address && to != '000') {
          continue
        }
        if (checksum(text[1..-3]) != text[-2..-1]) {
          send(command, '98')
          continue
        }
        switch (command) {
          case '63':
            send(command, booking < bookings.size() ? bookings[booking] : '96')
            break
          case '61':
            booking = Math.min(booking + 1, bookings.size())
            send(command, booking < bookings.size() ? bookings[booking] : '96')
            break
          case '89':
            send(command, doors)
            break
          case '00':
          case 'A0':
            if (command == '00' || data[0..9] == (options.snr ?: '').padLeft(10, '0')) {
              address = data[(command == '00' ? 0 : 10)..(command == '00' ? 2 : 12)]
              println "address set to ${address}"
            }
            send(command, '00')
            break
          case '20':
            persons[data[8..18]] = "number ${data[0..7]} card ${data[8..18]} name '${data[21..50].trim()}' balances ${data[61..88].split().join(' ')} of ${data[89..-1]}"
            println "person ${persons[data[8..18]]}"
            send(command, '00')
            break
          case '73':
            println "balances of card ${data[0..10]}: ${data[11..38].split().join(' ')} of ${data[39..-1]}"
            send(command, '00')
            break
          case '10':
            texts[data[0..2]] = data[4..43].trim()
            println "text ${data[0..2]} '${texts[data[0..2]]}'"
            send(command, '00')
            break
          case '48':
            absences[data[0..1]] = data[2..17].trim()
            println "absence ${data[0..1]} '${absences[data[0..1]]}'"
            send(command, '00')
            break
          case '22':
            println "persons kept: ${persons.values()}"
            send(command, '00')
            break
          case '49':
            println "texts kept: ${texts}, absences kept: ${absences}"
            send(command, '00')
            break
          case '01':
            println "storage layout ${data}"
            send(command, '00')
            break
          case '03':
            println "date and time set to 20${data[0..1]}-${data[2..3]}-${data[4..5]} ${data[7..8]}:${data[9..10]}:${data[11..12]} (weekday ${data[6]})"
            send(command, '00')
            break
          case 'FC':
            println 'reset'
            send(command, '00')
            break
          default:
            send(command, '99')
        }
      }
    }
    catch (IOException exception) {
      println "connection ended: ${exception.message}"
    }
    socket.close()
    println 'host disconnected'
  }
}
