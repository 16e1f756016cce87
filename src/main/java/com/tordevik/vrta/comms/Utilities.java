package com.tordevik.vrta.comms;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers shared by the links and the decoders. Messages carry one byte per char.
 */
class Utilities {

    /**
     * One byte per char (ISO-8859-1); what has no such byte, a surrogate pair included, becomes
     * one '?'
     *
     * @param value text
     * @return bytes
     */
    static byte[] StringToBytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * One char per byte
     *
     * @param data bytes
     * @return text
     */
    static String ByteToString(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * The lines of a reply. Blank lines inside are kept, trailing ones are dropped, and an empty
     * reply gives no lines.
     *
     * @param reply text
     * @return lines
     */
    static String[] splitLines(String reply) {
        if (reply == null || reply.isEmpty())
            return new String[0];
        return reply.split("\r?\n");
    }

    /**
     * The values one per line, e.g. (3, "a") gives "3\na"
     *
     * @param values values to send
     * @return message
     */
    static String toMessage(Object... values) {
        String[] lines = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            lines[i] = String.valueOf(values[i]);
        }
        return join(lines, "\n");
    }

    /**
     * @param parts     strings to join
     * @param separator placed between parts
     * @return joined string
     */
    static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
