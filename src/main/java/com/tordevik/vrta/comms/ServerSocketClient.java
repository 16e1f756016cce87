package com.tordevik.vrta.comms;

import java.io.IOException;

/**
 * The link to a VRTA server. Each command goes to the server's fixed port with the header that
 * VECUSocketClient writes, the command id as its type and the params as content.
 */
public class ServerSocketClient implements IVRTAServerLink {

    /**
     * The port the VRTA server listens on
     */
    public static final int VRTAServerPort = 17125;

    private final String m_Host;
    private final VECUSocketClient m_Link;
    private boolean m_Connected = false;
    private int m_LastError = RTVECUErr_None;

    /**
     * Construct the link, but does not connect
     *
     * @param host address of the VRTA server
     */
    public ServerSocketClient(String host) {
        m_Host = host;
        m_Link = new VECUSocketClient(host, VRTAServerPort);
    }

    /**
     * @return false where no server answers
     */
    @Override
    public boolean connect() {
        try {
            m_Link.connect();
            m_Connected = true;
        } catch (RuntimeException e) {
            m_Connected = false;
        }
        return m_Connected;
    }

    /**
     * Sends a command; an error reply sets lastError and gives ""
     *
     * @param code   command id
     * @param params content
     * @return the reply, never null
     */
    @Override
    public String send(int code, String params) {
        try {
            String reply = m_Link.sendMessage(code, 0, 0, params);
            m_LastError = RTVECUErr_None;
            return reply == null ? "" : reply;
        } catch (VECUErrorException e) {
            m_LastError = e.err();
            return "";
        }
    }

    @Override
    public int lastError() {
        return m_LastError;
    }

    /**
     * Sends a command that takes no params
     *
     * @param arg command id
     * @return the reply, never null
     */
    @Override
    public String get(int arg) {
        return send(arg, null);
    }

    @Override
    public String getHost() {
        return m_Host;
    }

    @Override
    public boolean connected() {
        return m_Connected;
    }

    @Override
    public void close() {
        try {
            m_Link.close();
        } catch (IOException e) {
        }
        m_Connected = false;
    }

    /**
     * With the server on this machine, paths are the same on both sides
     */
    @Override
    public String pathOnHost(String path) {
        return path;
    }

    @Override
    public String fileOnHost(String file) {
        return file;
    }

    @Override
    public String dirOnHost(String path) {
        return path;
    }
}
