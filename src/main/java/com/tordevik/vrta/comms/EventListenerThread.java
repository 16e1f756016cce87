package com.tordevik.vrta.comms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one accepted connection: reads messages from it until a read fails or closeSocket is
 * called.
 */
class EventListenerThread  implements Runnable{
    private final int HEADER_SIZE = 16;
    EventListenerThread(ServerSocket sock, IAnnounceEvent announcer) {
        m_Header = new VECUPacketInfo.VECUMsgHeader();
        m_Announcer = announcer;
        m_serversocket = sock;
    }
    @Override
    public void run() {
        m_Alive = true;
        try {
            // Blocks until a client connects; if accept fails the thread ends without reading.
            m_acceptedSocket = m_serversocket.accept();
        } catch (IOException e1) {
            return;
        }
        while (m_Alive) {
            m_Listening = true;
            waitForNewMessage(m_acceptedSocket);
        }
        while (m_Listening == false) {
            // sleep for some small length of time 
            // or loop completely if you don't care
            // what's going on in this thread as long
            // as it is 'dead' when closing
            try {
                Thread.sleep(0);
            }catch (InterruptedException ex) {}
        }
    }
    /**
     * Header is 16 bytes: device at 4, id at 6, content length at 10, time at 12, all
     * little-endian. Reads wait until the whole header and content have arrived; a header cut
     * short by the end of the stream, or an I/O error, stops the loop.
     */
    private void waitForNewMessage(Socket socket) {
        String rcvmsg;
        try {
            byte[] hdr = new byte[HEADER_SIZE];
            int hdrlength = socket.getInputStream().readNBytes(hdr,0,HEADER_SIZE);
            if(hdrlength != HEADER_SIZE)
            {               
                throw new RuntimeException("RCV Header Error");
            }
            m_Header.Device = getIntVal(hdr, 4);
            m_Header.Id = getIntVal(hdr, 6);
            m_Header.Time = getLongVal(hdr, 12);
            m_Header.ContentLength = getIntVal(hdr, 10);
            // Content length comes from two bytes, so at most 65535.
            byte[] data = new byte[m_Header.ContentLength];
            socket.getInputStream().readNBytes(data, 0, data.length);
            rcvmsg = Utilities.ByteToString(data);
            m_Announcer.eventResponder(m_Header.Device, m_Header.Id, m_Header.Time, m_Header.ContentLength, rcvmsg);
        }catch (IOException ex) {
            m_Alive = false;
        }catch (RuntimeException e) {
            m_Alive = false;
        }
    }
    /**
     * Closing the sockets makes a blocked accept or read throw, which is what ends run.
     */
    final void closeSocket() {
        m_Alive = false;
        try {
            if (m_acceptedSocket != null)
                m_acceptedSocket.close();
            m_serversocket.close();
        }catch (IOException e) {}
    }
    /**
     * Two little-endian bytes: 0x34, 0x12 gives 0x1234.
     */
    private int getIntVal(byte[] hdr, int offset){
        int val = hdr[offset] & 0xff;
        val += (hdr[offset + 1] & 0xff) << 8;
        return val;
    }
    /**
     * Four little-endian bytes.
     */
    private long getLongVal(byte[] hdr, int offset){
        long val = hdr[offset] & 0xff;
        val += (hdr[offset+1] & 0xff) << 8;
        val += (hdr[offset+2] & 0xff) << 16;
        val += (long) (hdr[offset+3] & 0xff) << 24;
        return val; 
    }
    //Must set to false and wait for stop in Thread to know when it's Listening
    private boolean m_Listening;
    private boolean m_Alive = false;
    private final IAnnounceEvent m_Announcer;
    private VECUPacketInfo.VECUMsgHeader m_Header;
    private final ServerSocket m_serversocket;
    private Socket m_acceptedSocket;
}
