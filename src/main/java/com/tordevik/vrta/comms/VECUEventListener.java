package com.tordevik.vrta.comms;

import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief Inherits from IVECUEventHooker. This class registers and stores the events which are sent by the VECU to the client application
 */
class VECUEventListener implements IVECUEventHooker, IAnnounceEvent {

    private final VECUSocketEventListener m_Listener;
    /**
     * The outer key is the device id and the inner key is the event id. Each pair holds at most
     * one hook, and a later add replaces the earlier one.
     */
    private final Map<Integer, Map<Integer, EventHook>> m_DeviceHooks; // contains all hooked devices events per device
    private final IVECULink m_Link;

    /**
     * @brief Constructor of the VECUEventListener. It enables the VECU to send event messages to the given address
     *
     * @param activeClientAddress IP4 Address of an Ethernet device
     * @param link    Connection
     */

    public VECUEventListener(Inet4Address activeClientAddress, IVECULink link) {
        // Passing this means events received on the socket are delivered to eventResponder.
        m_Listener = new VECUSocketEventListener(activeClientAddress, this);
        m_DeviceHooks = new HashMap<Integer, Map<Integer, EventHook>>();
        m_Link = link;
    }

    /**
     * @brief The getter of VECUSocketEventListener address
     *
     * @return IP address of the ethernet device
     */
    @Override
    public final String address() {
        return m_Listener.address();
    }
  
    /**
     * @brief the getter of VECUSocketEventListener port
     *
     * @return port
     */
    @Override
    public final int port() {
        return m_Listener.port();
    }

    /**
     * @brief Stops the SocketEventListener
     */
    @Override
    public final void terminate() {
        m_Listener.terminate();
    }

    /**
     * @brief Adds a hook, replacing any existing hook for the event.
     *
     * @param deviceID Device Id
     * @param eventID  Id
     * @param params   Parameter
     * @param hook     New Hook
     * @return true iff hook added to the event data
     */
    @Override
    public final boolean add(int deviceID, int eventID, VECUParams params, EventHook hook) {

		// If there isn't already an entry for this device
        if (!m_DeviceHooks.containsKey(deviceID)) {
			// Create a map for that device
            Map<Integer, EventHook> eventHooks = new HashMap<Integer, EventHook>();
            m_DeviceHooks.put(deviceID, eventHooks);
        }
		// Add the parameters & hook to the map
        hook.params = params;
        m_DeviceHooks.get(deviceID).put(eventID, hook);
        // Every change resends the complete hooked list to the VECU, not just the difference.
        updateHookedEvents();
        return true;
    }

    /**
     * @brief Gets the hook for a particular event
     *
     * @param deviceID Device Id
     * @param eventID  Id
     * @return event hook
     */
    @Override
    public final EventHook currentHook(int deviceID, int eventID) {
        // Returns null when either the device or the event has no hook.
        return !m_DeviceHooks.containsKey(deviceID) ? null : m_DeviceHooks.get(deviceID).get(eventID);
    }

    /**
     * @brief Removes a hook if it exist
     *
     * @param deviceID Device Id
     * @param eventID  Id
     */
    @Override
    public final void remove(int deviceID, int eventID) {
        // A device map is kept even once it is empty, so that device is still sent with no event
        // ids after it.
        if (m_DeviceHooks.containsKey(deviceID)) {
            m_DeviceHooks.get(deviceID).remove(eventID);
            updateHookedEvents();
        }
    }

    /**
     * @brief Removes all Hooks
     */
    @Override
    public final void removeAll() {
        m_DeviceHooks.clear();
        updateHookedEvents();
    }

    /**
     * @brief eventResponder communicates events messages within the application
     *
     * @param deviceID Device Id
     * @param eventID  Id
     * @param time     Current time on vecu
     * @param datalen  Length of data
     * @param data     Data
     */
    @Override
    public void eventResponder(int deviceID, int eventID, long time, int datalen, String data) {

        // Events for devices or events that are not hooked are dropped without notice.
        Map<Integer, EventHook> device_hook = m_DeviceHooks.get(deviceID);
        if (device_hook == null)
            return;

        EventHook event_hook = device_hook.get(eventID);

        if (event_hook != null) {
            // The time is set before values() is called, so it belongs to the same event as the
            // data.
            event_hook.time = time;
            event_hook.values(objectToArray(EventDecoder.decode(data, event_hook.params)));
        }
    }

    /**
     * Builds one line per device, for example device 3 with events 1 and 7 gives "3=1,7\n".
     * HashMap order is not fixed, and after removeAll the string is empty.
     */
    private void updateHookedEvents() {
        StringBuilder s = new StringBuilder();
        for (Integer deviceid : m_DeviceHooks.keySet()) {
            s.append(deviceid).append("=");
            Map<Integer, EventHook> value = m_DeviceHooks.get(deviceid);

            Object[] eventid = value.keySet().toArray();
            for (int i = 0; i < eventid.length; i++) {
                if (i > 0)
                    s.append(",");
                s.append(eventid[i]);
            }
            s.append("\n");
        }
        m_Link.sendAction(IVECULink.DM_DEVICE_ID, IVECULink.DM_ACTION_ID_HookEvents, s.toString());
    }

    private Object[] objectToArray(Object result) {
        if (result instanceof Object[])
            return (Object[]) result;
        Object[] ret = new Object[1];
        ret[0] = result;
        return ret;
    }
}
