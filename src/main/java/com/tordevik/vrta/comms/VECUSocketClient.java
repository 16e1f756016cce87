package com.tordevik.vrta.comms;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This consists of common methods used for connecting with the VECU
 */
public class VECUSocketClient implements IVECULink {

    private final String m_VECUAddress;
    private final int m_VECUPort;
    private Socket m_Socket;
    private int m_Timeout;

    /**
     * Construct the communication link, but does not connect or initialise
     *
     * @param vecuAddress address of the vecu
     * @param vecuPort    port the vecu is listening on
     */
    public VECUSocketClient(String vecuAddress, int vecuPort) {
        m_VECUAddress = vecuAddress;
        m_VECUPort = vecuPort;
        setLastError(ERROR_OK);
        // The timeout is in milliseconds and becomes the socket read timeout when connect runs.
        setTimeout(DefaultWaitForReply);
    }

    // <editor-fold defaultstate="collapsed" desc="IVECULink">
    private int m_LastError = 0;

    /**
     * @return the last error as a code
     */
    @Override
    public final int lastError() {
        return m_LastError;
    }

    /**
     * @param value set the last error
     */
    private void setLastError(int value) {
        m_LastError = value;
    }

    private void setTimeout(int t) {
        // VRTA_TIMEOUT_MULTIPLIER scales the default, so 3 turns 15000 into 45000 ms. A value that
        // is unset, cannot be parsed or gives 0 falls back to t.
        m_Timeout = 0;
        String e = System.getenv("VRTA_TIMEOUT_MULTIPLIER");
        if (e != null) {
            try {
                m_Timeout = t * Integer.parseInt(e);
            } catch (Exception i) {
            }
        }
        if (m_Timeout == 0) {
            m_Timeout = t;
        }
    }

    /**
     * CONNECT & DISCONNECT
     */
    @Override
    public final void connect() {
        try {
            InetAddress ip_address = InetAddress.getByName(m_VECUAddress);
            m_Socket = new Socket(ip_address, m_VECUPort);
            // Bounds every blocking read in WaitForReply. When it expires, the failure surfaces as
            // "No reply: ...".
            m_Socket.setSoTimeout(m_Timeout);
            // Small request headers are sent at once rather than held back to be combined.
            m_Socket.setTcpNoDelay(true);
        } catch (Exception e) {
            // Every connection failure, including an unknown host, is reported with this single
            // message.
            throw new RuntimeException("No VECU found");
        }
    }

    /**
     * @brief Used to get the IP4 of the host PC from socket
     */
    @Override
    public final Inet4Address activeClientAddress() {
        // Valid only after connect. It gives the local interface the event listener can pass to
        // the VECU.
        return ((Inet4Address) (m_Socket.getLocalAddress()));
    }

    @Override
    public final void close() throws IOException {
        if (m_Socket != null && m_Socket.isConnected())
            m_Socket.close();
        // Cleared so that any later send throws "Not connected" until connect is called again.
        m_Socket = null;
    }

    // </editor-fold>
    // Writing
    @Override
    public final String sendAction(int device, int action) {
        return sendMessage(PACKET_WRITE, device, action, (String) null);
    }

    @Override
    public final String sendAction(int device, int action, String content) {
        return sendMessage(PACKET_WRITE, device, action, content);
    }

    @Override
    public final String sendAction(int device, int action, byte[] content) {
        return sendMessage(PACKET_WRITE, device, action, content);
    }

    // Reading
    @Override
    public final String readState(int device, int event) {
        // Null content is sent as a header with a content length of 0.
        return readState(device, event, null);
    }

	/**
	 * The actual implementation for sending and receiving data
	 *
	 * @brief Read state from the device
	 *
	 * @param device Device
	 * @param event  Event
	 * @param content Parameter value
	 * @return the read state is returned from the device
	 */
	@Override
	public final String readState(int device, int event, String content) {
		return sendMessage(PACKET_READ, device, event, content);
	}

	/**
	 * @brief Read the state from the device, but considering the message size lmit to transmit a string
	 *
	 * @param device Device
	 * @param event  Event
	 * @param content Content
	 * @return the read state is returned from the device
	 */
	@Override
	public final String readChunkableState(int device, int event, String content) {
		String ret = readState(device, event, content);

		// Chunks are requested with an "[n]" prefix: "[0]X", "[1]X" and so on, until one is
		// shorter than VECUMaxData. For example, 130000 characters arrive as 60000, 60000 and
		// 10000.
		if (ret != null && ret.equals("TooBigForCommsLink")) {
			int index = 0;
			ret = "";
			String part;
			do {
				// content is now [0]X
				part = readState(device, event, "["+index++ + "]"+content);
				// An empty last chunk, when the total is a multiple of VECUMaxData, comes back null.
				if (part == null)
					break;

				// Copy this part to the return data.
				ret += part;

				// and carry on requesting parts of data until we get part.length() less than the chunkable size!
			} while (part.length() == VECUPacketInfo.VECUMaxData);

			return ret;
		} else
			return ret;
	}

	/**
	 * Raw byte content is written as it is, cut to VECUMaxData to match the header length.
	 */
	private String sendMessage(int kind, int device, int action, byte[] content) {
		/* The send message has a fixed format.
		1) the header, using VECU...
		2) The message zero or many bytes
		 */

		if (m_Socket == null)
			throw new RuntimeException("Not connected");
		int content_len = (content == null ? 0 : content.length);
		if (content_len > VECUPacketInfo.VECUMaxData) {
			content_len = VECUPacketInfo.VECUMaxData;
		}

		byte[] hdr = new byte[HEADER_SIZE];

		// The header is 16 bytes, made of eight little-endian 16-bit fields: type, magic, device,
		// id, error, length, time high and time low.
		hdr = intToByteArray(hdr, 0, kind);
		hdr = intToByteArray(hdr, 2, VECUPacketInfo.VECUMessageMagicValue);
		hdr = intToByteArray(hdr, 4, device);
		hdr = intToByteArray(hdr, 6, action);
		hdr = intToByteArray(hdr, 8, 0); // error, on way out is no error
		hdr = intToByteArray(hdr, 10, content_len);
		hdr = intToByteArray(hdr, 12, 0); // Time high
		hdr = intToByteArray(hdr, 14, 0); // Time low

		try {
			m_Socket.getOutputStream().write(hdr);
			if (content_len > 0)
				m_Socket.getOutputStream().write(content, 0, content_len);
		} catch (Exception e) {
			throw new RuntimeException("Send fail");
		}

		return WaitForReply();
	}

	@Override
	public InetAddress localAddress() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	// <editor-fold defaultstate="collapsed" desc="PRIVATE">

	// Package-private: ServerSocketClient sends its commands through this too.
	String sendMessage(int kind, int device, int action, String content) {
		/* The send message has a fixed format.
		1) the header, using VECU...
		2) The message zero or many bytes
		 */

		if (m_Socket == null)
			throw new RuntimeException("Not connected");

		byte[] data = Utilities.StringToBytes(content == null ? "" : content);
		int content_len = data.length;
		if (content_len > VECUPacketInfo.VECUMaxData) {
			content_len = VECUPacketInfo.VECUMaxData;
		}

		byte[] hdr = new byte[HEADER_SIZE];

		hdr = intToByteArray(hdr, 0, kind);
		hdr = intToByteArray(hdr, 2, VECUPacketInfo.VECUMessageMagicValue);
		hdr = intToByteArray(hdr, 4, device);
		hdr = intToByteArray(hdr, 6, action);
		hdr = intToByteArray(hdr, 8, 0); // error, on way out is no error
		hdr = intToByteArray(hdr, 10, content_len);
		hdr = intToByteArray(hdr, 12, 0); // Time high
		hdr = intToByteArray(hdr, 14, 0); // Time low

		try {
			m_Socket.getOutputStream().write(hdr);
			if (content_len > 0) {
				m_Socket.getOutputStream().write(data, 0, content_len);
			}
		} catch (Exception e) {
			throw new RuntimeException("Send fail");
		}

		return WaitForReply();
	}

	/**
	 * int byte number
	 */
	private final int HEADER_SIZE = 16;

	// PACKET TYPES
	private final static int PACKET_READ = 1001;
	private final static int PACKET_WRITE = 1000;

	// ERROR CODES
	private final static int ERROR_OK = 0;

	/**
	 * Default reply timeout in milliseconds, before any environment multiplier is applied.
	 */
	private final int DefaultWaitForReply = 15000;

	/**
	 * Stores the low 16 bits little-endian. For example, 0x694A gives b[offset]=0x4A and
	 * b[offset+1]=0x69. Higher bits are dropped.
	 */
	private static byte[] intToByteArray(byte[] b, int offset, int value) {
		b[offset + 0] = (byte) (value & 0xFF);
		b[offset + 1] = (byte) (value >> 8);
		return b;
	}

	private String WaitForReply() {
		try {
			byte[] hdr = new byte[HEADER_SIZE];

			// Blocks for timeout period
			int hdrlength = m_Socket.getInputStream().read(hdr, 0, HEADER_SIZE);
			// The rest of a header that arrives in more than one segment.
			if (hdrlength > 0)
				hdrlength += m_Socket.getInputStream().readNBytes(hdr, hdrlength, HEADER_SIZE - hdrlength);

			if (hdrlength == 0) {
				return "No reply (Zero data)";
			}

			if (hdrlength != HEADER_SIZE) {
				throw new RuntimeException("RCV Header Error");
			}

			String rcvmsg = null;

			// The body length comes from bytes 10-11, little-endian, so it is at most 65535.
			int datalength = (hdr[10] & 0xFF) + ((hdr[11] & 0xFF) << 8);

			if (datalength > 0) {

				// Copy the rest of data to the array
				byte[] data = new byte[datalength];
				int offset = 0;
				// Loops because a single read can return fewer bytes than were asked for.
				while (datalength > 0) {
					int read = m_Socket.getInputStream().read(data, offset, datalength);
					datalength -= read;
					offset += read;
				}

				// Decode the data
				rcvmsg = Utilities.ByteToString(data);
			}

			// Check error
			int err = (hdr[8] & 0xFF) + ((hdr[9] & 0xFF) << 8);
			if (err != ERROR_OK) {
				throw new VECUErrorException(err);
			}

			// Null when the reply carries no body.
			return rcvmsg;
		} catch (VECUErrorException e1) {
			// Passed on unchanged so err() still reaches the caller. Every other failure is
			// wrapped as "No reply: ...".
			throw e1;
		} catch (IOException e2) {
			throw new RuntimeException("No reply: " + e2.getMessage());
		} catch (RuntimeException e) {
			throw new RuntimeException("No reply: " + e.getMessage());
		}
	}
	// </editor-fold>
}
