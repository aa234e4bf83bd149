/*
 * Stand-in for a Gantner ST 370 terminal (the device itself is not rebuilt), so that
 * ClockworkCommunicationRunner can be run on this machine. A TCP server on the given port that
 * speaks the request/response frame of TerminalGantnerNTG_PTimeService: ESC STX, flags, length,
 * command (2 bytes), request/response byte (0x80 = response), transaction number (flag 0x08), data,
 * CRC-16, ESC ETX, with ESC doubled between them.
 * It answers the host's requests (device info, connection test, get/set date); once the host has
 * asked its first question (or 3 s after it connects), it sends for each card code given on the
 * command line a booking request and an offline booking, then a balance query for the first card,
 * one at a time, and prints every frame and each reply.
 *
 * usage: GantnerST370Stub.groovy <port> <card code>...
 */

import java.nio.charset.StandardCharsets
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

final int ESC = 0x1B, STX = 0x02, ETX = 0x03
final byte[] BOOKING_REQUEST = [0x41, 0x00], OFFLINE_BOOKING = [0x41, 0x10], BALANCES_REQUEST = [0x41, 0x11]
final byte[] READ_DEVICE_INFO = [0x35, 0x00], TEST_CONNECTION = [0x06, 0x00], SET_DATE = [0x00, 0x03], GET_DATE = [0x00, 0x04]

int port = (args ? args[0] : '8226') as int
List<String> cards = args ? args.drop(1).toList() : []
long dateOffset = 0L                         // difference to this machine's clock set by SET_DATE
int transaction = 0

// CRC-16, reflected polynomial 0x8408, preset 0xFFFF, complemented; low byte goes first
Closure<byte[]> crc = { byte[] data ->
  int value = 0xFFFF
  data.each { byte b ->
    value ^= (b & 0xff)
    8.times { value = (value & 1) ? (value >>> 1) ^ 0x8408 : value >>> 1 }
  }
  value = ~value & 0xffff
  return [value & 0xff, value >> 8] as byte[]
}

Closure<byte[]> frame = { byte[] command, boolean response, Integer transactionNumber, byte[] data ->
  ByteArrayOutputStream body = new ByteArrayOutputStream()
  body.write(transactionNumber != null ? 0x08 : 0)
  body.write(data.size())
  body.write(command)
  body.write(response ? 0x80 : 0)
  if (transactionNumber != null) {
    body.write(transactionNumber >> 8); body.write(transactionNumber & 0xff)
  }
  body.write(data)
  body.write(crc(body.toByteArray()))
  ByteArrayOutputStream out = new ByteArrayOutputStream()
  out.write(ESC); out.write(STX)
  body.toByteArray().each { byte b -> out.write(b); if (b == ESC) out.write(b) }
  out.write(ESC); out.write(ETX)
  return out.toByteArray()
}

Closure<String> hex = { byte[] bytes -> bytes.collect { String.format('%02X', it & 0xff) }.join(' ') }

// reads one frame and undoes the ESC doubling; null at the end of the stream
Closure<byte[]> readFrame = { InputStream input ->
  ByteArrayOutputStream out = new ByteArrayOutputStream()
  int previous = -1
  while (true) {
    int b = input.read()
    if (b < 0) return null
    if (out.size() == 0 && b != ESC) continue
    if (b == ESC && previous == ESC && out.size() > 2) { previous = -1; continue }
    if (previous == ESC && b == ETX && out.size() > 2) { out.write(b); return out.toByteArray() }
    out.write(b)
    previous = b
  }
}

println "Gantner ST 370 stand-in listening on port ${port}, cards ${cards}"
new ServerSocket(port).withCloseable { ServerSocket server ->
  while (true) {
    Socket socket = server.accept()
    println "host connected from ${socket.remoteSocketAddress}"
    SynchronousQueue<byte[]> replies = new SynchronousQueue<>()
    SynchronousQueue<Boolean> started = new SynchronousQueue<>()
    OutputStream output = socket.outputStream
    Closure send = { byte[] bytes -> synchronized (output) { output.write(bytes); output.flush() } }

    Thread sender = Thread.start {
      started.poll(3, TimeUnit.SECONDS)          // after the host's first question, if it asks one
      List<List> requests = []
      cards.each { requests << ['booking request', BOOKING_REQUEST, ";1;;;${it};1;".toString()] }
      cards.each { requests << ['offline booking', OFFLINE_BOOKING, ";1;${new Date().format('yyyyMMddHHmmss')};;${it};1;".toString()] }
      if (cards) requests << ['balance query', BALANCES_REQUEST, "1;${cards[0]};1".toString()]
      requests.each { String name, byte[] command, String data ->
        Thread.sleep(500)
        byte[] out = frame(command, false, ++transaction, data.getBytes(StandardCharsets.UTF_8))
        println "-> ${name} ${data}: ${hex(out)}"
        send(out)
        byte[] reply = replies.poll(70, TimeUnit.SECONDS)
        println reply == null ? "<- no reply to the ${name}" :
            "<- reply to the ${name}: ${new String(reply, 9, reply[3] & 0xff, StandardCharsets.UTF_8)}"
      }
    }

    try {
      byte[] input
      while ((input = readFrame(socket.inputStream)) != null) {
        byte[] body = input[2..input.size() - 5] as byte[]
        boolean crcOk = Arrays.equals(crc(body), input[input.size() - 4..input.size() - 3] as byte[])
        println "<- ${hex(input)}${crcOk ? '' : ' (wrong checksum)'}"
        if (!crcOk) continue
        byte[] command = input[4..5] as byte[]
        if (input[6] & 0x80) {
          replies.offer(input, 5, TimeUnit.SECONDS)
          continue
        }
        byte[] data = new byte[0]
        int dataStart = (input[2] & 0x08) ? 9 : 7
        byte[] received = input[dataStart..<dataStart + (input[3] & 0xff)] as byte[]
        if (Arrays.equals(command, READ_DEVICE_INFO)) {
          data = 'ST 370;stand-in;1.0'.bytes
        } else if (Arrays.equals(command, GET_DATE)) {
          Calendar now = Calendar.instance
          now.timeInMillis += dateOffset
          int year = now.get(Calendar.YEAR)
          data = [year & 0xff, year >> 8, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                  (now.get(Calendar.DAY_OF_WEEK) + 5) % 7, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                  now.get(Calendar.SECOND)] as byte[]
        } else if (Arrays.equals(command, SET_DATE) && received.size() == 8) {
          Calendar set = Calendar.instance
          set.set((received[0] & 0xff) + ((received[1] & 0xff) << 8), received[2] - 1, received[3], received[5], received[6], received[7])
          dateOffset = set.timeInMillis - System.currentTimeMillis()
          println "   date set to ${set.time}"
        } else if (!Arrays.equals(command, TEST_CONNECTION)) {
          println '   unknown command, not answered'
          continue
        }
        byte[] out = frame(command, true, (input[2] & 0x08) ? ((input[7] & 0xff) << 8) + (input[8] & 0xff) : null, data)
        println "-> ${hex(out)}"
        send(out)
        started.offer(true)
      }
    } catch (IOException exception) {
      println "connection error: ${exception.message}"
    }
    println 'host disconnected'
    sender.interrupt()
    socket.close()
  }
}
