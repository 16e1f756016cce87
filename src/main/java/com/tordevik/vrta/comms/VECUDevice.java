package com.tordevik.vrta.comms;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a device of a connected VECU
 */
public class VECUDevice {

    private final int m_ID;
    private final IVECULink m_Link;
    private final IVECUEventHooker m_Hooker;

    /**
     * Constructor used only internally
     *
     * @param id     Device id
     * @param link   Connection
     * @param hooker Place to add hook
     */
    VECUDevice(int id, IVECULink link, IVECUEventHooker hooker) {
        m_ID = id;
        m_Link = link;
        m_Hooker = hooker;
    }

    /**
     * The actions, as the device manager lists them
     *
     * @return actions keyed by name
     */
    public final ActionList actions() {
        ActionList actions = new ActionList();
        for (String[] def : definitions(IVECULink.DM_EVENT_ID_DeviceAction)) {
            actions.put(def[1], new VECUDeviceAction(m_ID, Integer.parseInt(def[0]), m_Link));
        }
        return actions;
    }

    /**
     * The events, as the device manager lists them
     *
     * @return events keyed by name
     */
    public final EventList events() {
        EventList events = new EventList();
        for (String[] def : definitions(IVECULink.DM_EVENT_ID_DeviceEvents)) {
            events.put(def[1], new VECUDeviceEvent(m_ID, Integer.parseInt(def[0]), def[1], def[2], m_Link, m_Hooker));
        }
        return events;
    }

    /**
     * Each line of the reply is "id,name,format"; the format may hold commas itself.
     */
    private List<String[]> definitions(int event) {
        List<String[]> defs = new ArrayList<String[]>();
        for (String line : Utilities.splitLines(m_Link.readState(IVECULink.DM_DEVICE_ID, event, Integer.toString(m_ID)))) {
            defs.add(line.split(",", 3));
        }
        return defs;
    }
}
