/*
 * Turns a reply string into Java values, one per parameter format, by walking the string with a
 * running character offset. The static decode returns the raw string when there are no parameters,
 * a single value for one parameter, and an Object array otherwise. Each decode(int) call consumes
 * its field and advances m_Offset, so fields must be decoded in index order. Numeric and 'e'
 * fields end at the next newline, and 'a' fields are an 8-byte header plus a payload. Other
 * formats read the remaining text as an OptList, a line array or one string.
 */
package com.tordevik.vrta.comms;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EventDecoder {
    static Object decode(String source, VECUParams params) {
        if (params.size() == 0) return source;
        EventDecoder decoder = new EventDecoder(source, params);
        if (params.size() == 1) {
            return decoder.decode(0);
        }
        List<Object> elements = new ArrayList<Object>();
        for (int i = 0; i < params.size(); i++) elements.add(decoder.decode(i));
        return elements.toArray(new Object[0]);
    }
    static Object decodeElement(String source, String format) {
        EventDecoder decoder = new EventDecoder(source, new VECUParams("Test",format));
        return decoder.decode(0);
    }
    private static Object checkLong(BigInteger checklong) {
        // Values below Long.MAX_VALUE become a long; larger ones, such as an unsigned 64-bit
        // 18446744073709551615, stay as BigInteger.
        if (checklong.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0) {
            return checklong.longValue();
        } else return checklong;
    }
    private static Object checkInt(BigInteger checkint) {
        // Values below Integer.MAX_VALUE become an int, and others become a long, so a 32-bit
        // unsigned 4294967295 comes back as a long.
        if (checkint.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) < 0) {
            // unsafe
            return checkint.intValue();
        } else return checkint.longValue();
    }

    private static boolean isOptList(String[] strings) {
        boolean opt_list = false;
        // A single line is never treated as an option list; more lines are one when each holds '='.
        if (strings.length > 1) {
            opt_list = true;
            for (String str : strings) {
                opt_list &= str.contains("=");
            }
        }
        return opt_list;
    }

    /**
     * Splits each line at its first '=' and trims both sides, so "a = b=c" maps "a" to "b=c". A
     * repeated key keeps the last value.
     */
    private static Object decodeOptList(String[] strings) {
        OptList opts = new OptList();
        for(String s : strings) {
            int split = s.indexOf('=');
            opts.put(s.substring(0, split).trim(), s.substring(split+1).trim());
        }
        return opts;
    }


    private static String[] getStringList(String source) {
        // Trimming first drops leading and trailing newlines, and the -1 limit keeps empty lines
        // in between. One pair of surrounding double quotes is removed per line, so "\"x\"\ny"
        // gives [x, y].
        String[] strings = source.trim().split("[\n]",-1);
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (s.startsWith("\"") && s.endsWith("\"")) {
                strings[i] = s.substring(1, s.length()-1);
            }
        }
        return strings;
    }
    
    
    private EventDecoder(String source, VECUParams params) {
        m_Source = source == null ? "" : source;
        m_Offset = 0;
        m_Params = params;
    }
    Object decode(int index) {
        // Returns null for an index past the list, a zero format type, or an offset beyond the end
        // of the source.
        if (index >= m_Params.size()) return null;
        VECUParam param = m_Params.index(index);
        if (param.format_type() == 0) return null;
        if (m_Source.length() < m_Offset) return null;
        char param_type = param.format_type();
        if (param_type == 'a') {
            return decodeBlob();
        }
        String data_as_string = m_Source.substring(m_Offset);
        // The character class splits on a newline and also on an apostrophe, so only the text
        // before the first of these counts as the field.
        String first_element = data_as_string.split("['\n']",2)[0];
        switch (param_type) {
            case 'u':
            case 'd':
            case 'x':
            case 'b':
            case 'f':
                // Skips the field plus its separator: for "12\n34" the first call consumes 3
                // characters, and the next call starts at "34".
                m_Offset += first_element.length() + 1;
                return decodeNumeric(first_element, param);
            case 'e':
                m_Offset += first_element.length() + 1;
                return first_element;
            default:
                break;
        }
        return decodeStringTypes(data_as_string);
    }
    /**
     * Reads an 8-byte header at the offset; bytes 6 and 7 give a little-endian payload length, so
     * 0x10,0x01 means 272. That many bytes are then returned, and any exception during conversion
     * or copying yields null.
     */
    private Object decodeBlob() {
        try {
            byte[] header = Arrays.copyOfRange(Utilities.StringToBytes(m_Source), m_Offset, m_Offset+8);
            m_Offset += 8;
            int datalen = (header[6] & 0xff) + ((header[7] & 0xff) << 8);
            byte[] payload = Arrays.copyOfRange(Utilities.StringToBytes(m_Source), m_Offset, m_Offset+datalen);
            m_Offset+=datalen;
            return payload;
        }catch (Exception ex){}
        return null;
    }
    private Object decodeNumeric(String source, VECUParam param) {
        boolean is64bit = param.bits() > 32;
        switch (param.format_type()) {
        case 'u':
            if (is64bit)
                return checkLong(new BigInteger(source));
            else
                return checkInt(new BigInteger(source));
        case 'd':
            if (is64bit)
                return Long.parseLong(source);
            else
                return Integer.parseInt(source);
        case 'x':
            // The first two characters are dropped as a prefix, so "0x1F" parses "1F" in base 16
            // to 31; 'b' does the same in base 2.
            if (is64bit)
                return checkLong(new BigInteger(source.substring(2), 16));
            else
                return checkInt(new BigInteger(source.substring(2), 16));
        case 'b':
            if (is64bit)
                return checkLong(new BigInteger(source.substring(2), 2));
            else
                return checkInt(new BigInteger(source.substring(2), 2));
        case 'f':
            return Double.parseDouble(source);
        }
        return 0;
    }
    /**
     * Chooses by line shape. Several lines that all hold '=' give an OptList, two lines with an
     * empty second give the raw remainder, and other multi-line text gives a String array; each of
     * these consumes the whole remainder plus one. A single line consumes its own length plus one.
     */
    private Object decodeStringTypes(String source) {
        String[] strings = getStringList(source);
        if (isOptList(strings)) {
            m_Offset+=(source.length() + 1);
            return decodeOptList(strings);
        }
        if ((strings.length == 2) && strings[1].isEmpty()) {
            m_Offset+=(source.length() + 1);
            return source;
        }
        if (strings.length > 1) {
            m_Offset += (source.length() + 1);
            return strings;
        }
        m_Offset += (strings[0].length() + 1);
        return strings[0];
    }



    private final String  m_Source;
    private int m_Offset;
    private final VECUParams m_Params;
}
