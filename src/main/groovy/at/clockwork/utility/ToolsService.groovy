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

    /**
     * "1" or "true" gives true, other text false, null stays null.
     */
    static Boolean newBoolean(def value) {
        return value == null ? null : (value.toString().trim() == "1" || Boolean.parseBoolean(value.toString().trim()))
    }

    /**
     * The number, left-padded with pad to at least width characters: (7, 3, "0") gives "007".
     */
    static String integerToString(Integer value, Integer width, String pad) {
        return String.valueOf(value).padLeft(width, pad)
    }

    static String longToString(Long value, int width, String pad) {
        return String.valueOf(value).padLeft(width, pad)
    }

    /**
     * Upper-case hex digits, left-padded with pad: (4660, 8, "0") gives "00001234".
     */
    static String longToHexString(Long value, int width, String pad) {
        return Long.toHexString(value).toUpperCase().padLeft(width, pad)
    }

    static Long getLongFromHexString(String hex) {
        try {
            return hex == null ? null : Long.parseLong(hex.trim(), 16)
        }
        catch (NumberFormatException ignored) {
            return null
        }
    }

    static Integer getIntegerFromHexString(String hex) {
        Long value = getLongFromHexString(hex)
        return value == null ? null : value.intValue()
    }

    /**
     * The first length characters, or all of a shorter text.
     */
    static String substringLeft(String text, int length) {
        return text == null ? null : text.substring(0, Math.min(length, text.size()))
    }

    /**
     * The last length characters, or all of a shorter text.
     */
    static String substringRight(String text, int length) {
        return text == null ? null : text.substring(Math.max(0, text.size() - length))
    }

    /**
     * Upper-case hex digits, left-padded with "0" to width: (12, 2) gives "0C".
     */
    static String getHexStringFromInteger(int value, int width) {
        return integerToHexString(value, width, "0")
    }

    /**
     * Two upper-case hex digits a byte: [0x0A, 0x1B] gives "0A1B".
     */
    static String getHexStringFromByteArray(byte[] bytes) {
        return bytes.collect { getHexStringFromInteger(it & 0xff, 2) }.join()
    }

    /**
     * The value of the hex digits, 0 for none or others.
     */
    static int hexToDecimal(String hex) {
        return getIntegerFromHexString(hex) ?: 0
    }

    /**
     * The bytes that the GZIP data packs.
     */
    static byte[] unzip(byte[] bytes) {
        return new java.util.zip.GZIPInputStream(new ByteArrayInputStream(bytes)).bytes
    }

    /**
     * Upper-case hex digits, left-padded with pad: (150, 4, "0") gives "0096".
     */
    static String integerToHexString(int value, int width, String pad) {
        return Integer.toHexString(value).toUpperCase().padLeft(width, pad)
    }

    /**
     * The weekday of the calendar's date, Monday 1 to Sunday 7.
     */
    static int getDayOfWeek(Calendar calendar) {
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    }
}
