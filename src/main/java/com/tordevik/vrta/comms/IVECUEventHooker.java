/*
 * Contract for registering hooks per device and event with their parameter formats, and for
 * querying, removing and terminating them.
 */
package com.tordevik.vrta.comms;

interface IVECUEventHooker {
    String address();
    int port();
    void terminate();
    boolean add(int virtual_device, int event_id, VECUParams params, EventHook hook);
    EventHook currentHook(int virtual_device, int event_id);
    void remove(int virtual_device, int event_id);
    void removeAll();
}
