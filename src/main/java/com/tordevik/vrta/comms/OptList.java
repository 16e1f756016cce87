/*
 * String-to-string map that EventDecoder fills from key=value lines.
 */
package com.tordevik.vrta.comms;

import java.util.HashMap;

public class OptList extends HashMap<String, String> { }
