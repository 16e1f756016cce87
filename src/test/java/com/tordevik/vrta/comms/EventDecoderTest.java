/*
 * Checks how EventDecoder turns reply text into values. Each comma-separated format decodes one
 * line: a number, a wide unsigned, an enum word, a blob whose length comes from its header, or a
 * %s text that may become an option list or an array of lines.
 */
package com.tordevik.vrta.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import org.junit.Test;

public class EventDecoderTest {

    @Test
    public void valuesDecodeByTypeAndWidth() {
        // The prefixes select the base: 0x1F gives 31 and 0b101 gives 5. The largest 64-bit
        // unsigned value does not fit a long, so it is expected as a BigInteger.
        Object[] values = (Object[]) EventDecoder.decode("42\n0x1F\n0b101\n2.5\n18446744073709551615\nON",
                new VECUParams("Value", "%d,%x,%b,%f,%u:64,ON|OFF"));
        assertArrayEquals(new Object[] {42, 31, 5, 2.5, new BigInteger("18446744073709551615"), "ON"}, values);
        // A plain %u is expected as a long, since 4294967295 is above Integer.MAX_VALUE.
        assertEquals(4294967295L, EventDecoder.decodeElement("4294967295", "%u"));
        // An empty format leaves the reply as it came.
        assertEquals("as sent", EventDecoder.decode("as sent", new VECUParams("Value", "")));
    }

    @Test
    public void stringsBecomeOptionListsOrLines() {
        OptList options = new OptList();
        options.put("a", "1");
        options.put("b", "x=y");
        // Each line splits at its first '=' with spaces trimmed, so "b = x=y" maps b to "x=y".
        assertEquals(options, EventDecoder.decodeElement("a=1\nb = x=y", "%s"));
        assertArrayEquals(new String[] {"one", "two"}, (String[]) EventDecoder.decodeElement("\"one\"\ntwo", "%s"));
        // One line without '=' turns the whole text into plain lines, so "a=1" stays a line.
        assertArrayEquals(new String[] {"one", "a=1"}, (String[]) EventDecoder.decodeElement("one\na=1", "%s"));
        assertEquals("one", EventDecoder.decodeElement("one", "%s"));
    }

    @Test
    public void blobTakesItsLengthFromItsHeaderAndValuesFollowIt() {
        Object[] values = (Object[]) EventDecoder.decode("\0\0\0\0\0\0\3\0a\u00ffc7", new VECUParams("Value", "%a,%d"));
        assertArrayEquals(new byte[] {'a', (byte) 0xff, 'c'}, (byte[]) values[0]);
        assertEquals(7, values[1]);
    }
}
