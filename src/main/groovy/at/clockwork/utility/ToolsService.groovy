package at.clockwork.utility

/**
 * Conversions of texts, numbers and byte arrays that the terminal services share.
 */
class ToolsService {

    /**
     * The number in value, or null where there is none.
     */
    static Integer newInteger(def value) {
        try {
            return value == null ? null : Integer.valueOf(value.toString().trim())
        }
        catch (NumberFormatException ignored) {
            return null
        }
    }

    static Long newLong(def value) {
        try {
            return value == null ? null : Long.valueOf(value.toString().trim())
        }
        catch (NumberFormatException ignored) {
            return null
        }
    }

    /**
     * "0A1B" gives [0x0A, 0x1B].
     */
    static byte[] getByteArrayFromHexString(String hex) {
        byte[] bytes = new byte[hex.size().intdiv(2)]
        for (int i = 0; i < bytes.size(); i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16)
        }
        return bytes
    }

    static byte[] addByteArrayToByteArray(byte[] first, byte[] second) {
        byte[] bytes = new byte[(first?.size() ?: 0) + (second?.size() ?: 0)]
        if (first) {
            System.arraycopy(first, 0, bytes, 0, first.size())
        }
        if (second) {
            System.arraycopy(second, 0, bytes, first?.size() ?: 0, second.size())
        }
        return bytes
    }

    static boolean equals(byte[] first, byte[] second) {
        return Arrays.equals(first, second)
    }

    /**
     * Doubles each value between the indices from and to (both included).
     */
    static byte[] addDouble(byte[] bytes, byte value, int from, int to) {
        ByteArrayOutputStream result = new ByteArrayOutputStream()
        bytes.eachWithIndex { byte b, int i ->
            result.write(b)
            if (b == value && i >= from && i <= to) {
                result.write(b)
            }
        }
        return result.toByteArray()
    }

    /**
     * Takes back addDouble: a doubled value between the indices from and to stands once.
     */
    static byte[] removeDouble(byte[] bytes, byte value, int from, int to) {
        ByteArrayOutputStream result = new ByteArrayOutputStream()
        int i = 0
        while (i < bytes.size()) {
            result.write(bytes[i])
            if (bytes[i] == value && i >= from && i < to && bytes[i + 1] == value) {
                i++
            }
            i++
        }
        return result.toByteArray()
    }
}
