package com.tordevik.vrta.comms;

import java.io.IOException;

/**
 * A connection to one VECU: its application manager, its device manager and its devices
 */
public class VECUConnection {

    private final IVECULink m_Link;
    private final String m_Alias;
    private final VECUEventListener m_Listener;

    /**
     * Constructor used only internally: connects the link, then registers an event listener
     * with the device manager so that hooked events reach it
     *
     * @param link  Connection to the VECU, not yet connected
     * @param alias Alias the VECU is known by on the VRTA server
     */
    VECUConnection(IVECULink link, String alias) {
        m_Link = link;
        m_Alias = alias;
        m_Link.connect();
        m_Listener = new VECUEventListener(m_Link.activeClientAddress(), m_Link);
        m_Link.sendAction(IVECULink.DM_DEVICE_ID, IVECULink.DM_ACTION_ID_EventRegister,
                Utilities.toMessage(m_Listener.address(), m_Listener.port()));
    }

    /**
     * The alias
     *
     * @return alias
     */
    public final String alias() {
        return m_Alias;
    }

    /**
     * Start the application
     */
    public final void start() {
        m_Link.sendAction(IVECULink.AM_DEVICE_ID, IVECULink.AM_ACTION_ID_Start);
    }

    /**
     * Terminate the application
     */
    public final void terminate() {
        m_Link.sendAction(IVECULink.AM_DEVICE_ID, IVECULink.AM_ACTION_ID_Terminate);
    }

    /**
     * The application state
     *
     * @return "Loaded", "Running" or "Terminated"
     */
    public final String state() {
        return m_Link.readState(IVECULink.AM_DEVICE_ID, IVECULink.AM_EVENT_ID_State);
    }

    /**
     * The devices, as the device manager lists them ("id,name" a line)
     *
     * @return devices keyed by name
     */
    public final DeviceList devices() {
        DeviceList devices = new DeviceList();
        for (String line : Utilities.splitLines(m_Link.readState(IVECULink.DM_DEVICE_ID, IVECULink.DM_EVENT_ID_DeviceList))) {
            String[] id_and_name = line.split(",", 2);
            devices.put(id_and_name[1], new VECUDevice(Integer.parseInt(id_and_name[0]), m_Link, m_Listener));
        }
        return devices;
    }

    /**
     * Stops the event listener and closes the link
     *
     * @throws IOException when the link cannot be closed
     */
    public final void close() throws IOException {
        m_Listener.terminate();
        m_Link.close();
    }
}
