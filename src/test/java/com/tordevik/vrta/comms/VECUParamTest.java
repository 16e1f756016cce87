/*
 * Checks how VECUParam reads one parameter definition: its name and {info}, its format and type
 * letter, bits, bytes and ;min;max range. It also checks how VECUParams splits a list at commas
 * and builds help text from it.
 */
package com.tordevik.vrta.comms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VECUParamTest {

    @Test
    public void definitionGivesNameInfoTypeBitsAndRange() {
        // A bit width of 8 is expected to fill 1 byte.
        VECUParam speed = new VECUParam("Value", "%d:8 speed{km/h}", 1, 2);
        assertEquals("speed", speed.name());
        assertEquals("km/h", speed.info());
        assertEquals("%d:8", speed.format());
        assertEquals('d', speed.format_type());
        assertEquals(8, speed.bits());
        assertEquals(1, speed.bytes());

        // With no name the prefix and index give "Param2". A ':' with no width is expected to mean
        // 32 bits, and ";1;100" sets the range.
        VECUParam ranged = new VECUParam("Param", "%u:;1;100", 2, 2);
        assertEquals("Param2", ranged.name());
        assertEquals(32, ranged.bits());
        assertEquals(1, ranged.min());
        assertEquals(100, ranged.max());

        // "!4" sets 4 bytes apart from the 16 bits.
        VECUParam packed = new VECUParam("Value", "%u:16!4;0;1000", 1, 1);
        assertEquals(16, packed.bits());
        assertEquals(4, packed.bytes());
        assertEquals(1000, packed.max());

        // For %s the width is a byte length: 20 bytes and no bits.
        VECUParam text = new VECUParam("Value", "%s:20", 1, 1);
        assertEquals("Value", text.name());
        assertEquals(0, text.bits());
        assertEquals(20, text.bytes());

        // A format without '%' that lists words split by '|' is expected as an enum, 'e'.
        assertEquals('e', new VECUParam("Value", "ON|OFF", 1, 1).format_type());
    }

    @Test
    public void paramsSplitAtCommasAndMakeHelp() {
        VECUParams params = new VECUParams("Value", "%d:8 speed{km/h},%f");
        assertEquals(2, params.size());
        // Help gives name[info]=format for each parameter joined by ", ", and the unnamed second
        // one becomes Value2.
        assertEquals("speed[km/h]=%d:8, Value2=%f", params.help());
        assertEquals(0, new VECUParams("Param", "").size());
    }
}
