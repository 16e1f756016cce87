package com.tordevik.vrta.comms;

/**
 * Represents a VECU exposed action on a connected device
 */
public class VECUDeviceAction {

    private final int m_Device;
    private final int m_ID;
    private final IVECULink m_Link;

    /**
     * Constructor used only internally
     *
     * @param dev  Device id
     * @param id   Action id
     * @param link Connection
     */
    VECUDeviceAction(int dev, int id, IVECULink link) {
        m_Device = dev;
        m_ID = id;
        m_Link = link;
    }

    /**
     * Sends the action, its values one per line
     *
     * @param values parameters for the action
     * @return the reply of the device
     */
    public final String send(Object... values) {
        return m_Link.sendAction(m_Device, m_ID, Utilities.toMessage(values));
    }
}
