/*
 * Maps string keys to VECUDeviceAction values and adds no behaviour.
 */
package com.tordevik.vrta.comms;

import java.util.HashMap;

public class ActionList extends HashMap<String, VECUDeviceAction> {}
