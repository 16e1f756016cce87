/*
 * Receives each message's device, id, time, length and text content.
 */
package com.tordevik.vrta.comms;

public interface IAnnounceEvent {
    public void eventResponder(int device, int id, long time, int length, String content);
}
