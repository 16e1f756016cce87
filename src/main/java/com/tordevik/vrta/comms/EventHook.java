/*
 * Callback base whose subclasses receive decoded values, with public time and params.
 */
package com.tordevik.vrta.comms;

public abstract class EventHook {
    public long time;
    public VECUParams params;    
    abstract public void values(Object... values);
}
