/*
 * Binds a server socket on the given local IPv4 address and passes it to a listener thread started
 * during construction. The bound port and address can be read at any time, and terminate closes
 * the socket through the listener.
 */
package com.tordevik.vrta.comms;

import java.net.Inet4Address;
import java.net.ServerSocket;

class VECUSocketEventListener
{
    public VECUSocketEventListener(Inet4Address localAddress, IAnnounceEvent announcer)
    {
        m_ServerSocket = GetListenerSocket(localAddress);
        m_ListenerThread = new EventListenerThread(m_ServerSocket, announcer);
        m_Thread = new Thread(m_ListenerThread);
        m_Thread.start();
    }
    public final int port()
    {
        return m_ServerSocket.getLocalPort();
    }
    public final String address()
    {
        String addr = m_ServerSocket.getInetAddress().toString();
        return addr.replaceFirst("/", "");
    }
    public final void terminate()
    {
        m_ListenerThread.closeSocket();
        m_Thread=null;
    }
    // Binds to the first free port in the range, trying each in turn
    private ServerSocket GetListenerSocket(Inet4Address localAddress)
    {
        int port = 49152;
        // Tries ports 49152 through 49179, which is 28 ports, each with a backlog of one pending
        // connection.
        while(port < 49180)
        {
            try
            {
                return new ServerSocket(port, 1, localAddress);
            }
            catch(Exception e)
            {
                port++;
            }
        }
        // Reached only after every port in the range has failed.
        throw new RuntimeException("Cannot listen");
    }
    private final ServerSocket m_ServerSocket;
    private final EventListenerThread m_ListenerThread;
    private Thread m_Thread;
}
