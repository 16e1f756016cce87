/*
 * Runs a fresh VECU from an empty robot.dll for each test and drives it over the library. The
 * tests list its devices, move the robot, hook and unhook its Position event, and feed a listener
 * a message in pieces. They also read a state too large for one message, and expect an unknown
 * event to throw.
 */
package com.tordevik.vrta.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VECUConnectionTest extends StandInTestBase {
    private VECUConnection m_Vecu;
    /**
     * Taken before the VECU is run, so any event time, counted in ms from the VECU's load, can be
     * at most now minus this.
     */
    private long m_Launched;

    @Before
    public void runVECU() throws IOException {
        m_Launched = System.currentTimeMillis();
        // The server only needs the file to exist, so an empty file is enough.
        m_Vecu = m_Finder.runVECU(m_Folder.newFile("robot.dll").getPath());
    }

    @After
    public void closeVECU() throws IOException {
        m_Finder.closeVECU(m_Vecu);
        m_Vecu.close();
    }

    private VECUDevice robot() {
        // Each call asks the device manager again for a new device list.
        return m_Vecu.devices().get("Robot");
    }

    /** A second link to the VECU, as attach gives it. */
    private VECUSocketClient attachedLink() {
        // attach gives the port of the running VECU, and a raw VECUSocketClient on that port
        // reaches calls that VECUConnection does not expose.
        VECUSocketClient link = new VECUSocketClient(HOST, m_Server.attach(m_Vecu.alias()));
        link.connect();
        return link;
    }

    @Test
    public void listsDevicesWithTheirActionsAndEvents() {
        DeviceList devices = m_Vecu.devices();
        assertEquals(new HashSet<String>(Arrays.asList("DeviceManager", "ApplicationManager", "Robot")), devices.keySet());
        assertEquals(new HashSet<String>(Arrays.asList("Move", "Turn")), robot().actions().keySet());
        EventList events = robot().events();
        // The help string names each parameter by the word after its format, so "%f x" becomes
        // "x=%f".
        assertEquals("Event  Position(x=%f, y=%f, heading=%d)", events.get("Position").help(""));
        // Formats inside parentheses are shown as inputs before "->", and the value format comes
        // after it. The argument is a prefix put ahead of the line.
        assertEquals("  Event  Distance((x=%f, y=%f) -> distance=%f)", events.get("Distance").help("  "));
        assertEquals("Running", devices.get("ApplicationManager").events().get("State").state());
    }

    @Test
    public void actionsChangeWhatEventsRead() {
        ActionList actions = robot().actions();
        actions.get("Turn").send(90);
        actions.get("Move").send(10);
        EventList events = robot().events();
        // Turn 90 then Move 10 gives x = round(10·cos 90°) = 0.0, y = 10.0 and heading 90.
        assertArrayEquals(new Object[] {0.0, 10.0, 90}, events.get("Position").states());
        // From (8, 10) to the robot at (0, 10) the distance is 8.0.
        assertEquals(8.0, events.get("Distance").state(8, 10));
    }

    @Test
    public void hookedEventArrivesUntilUnhooked() throws Exception {
        final BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();
        EventHook hook = new EventHook() {
            @Override
            public void values(Object... values) {
                arrived.add(values);
            }
        };
        VECUDeviceEvent position = robot().events().get("Position");
        VECUDeviceAction move = robot().actions().get("Move");
        assertTrue(position.hook(hook));
        // The sleep makes the event's time, in ms since the VECU loaded, at least 50.
        Thread.sleep(50);
        move.send(5);
        // A fresh robot faces 0 degrees, so moving 5 gives (5.0, 0.0, 0).
        assertArrayEquals(new Object[] {5.0, 0.0, 0}, arrived.poll(5, TimeUnit.SECONDS));
        assertTrue(hook.time >= 50 && hook.time <= System.currentTimeMillis() - m_Launched);
        position.unHook();
        move.send(5);
        // After unHook, a second move must bring nothing within 300 ms.
        assertNull(arrived.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void eventSplitAcrossSegmentsArrivesWhole() throws Exception {
        final BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();
        VECUSocketEventListener listener = new VECUSocketEventListener((Inet4Address) InetAddress.getByName(HOST),
                (device, id, time, length, content) -> arrived.add(new Object[] {device, id, time, content}));
        // Type 1002, device 3, event 1, 4 bytes of content, time 0x80000000 ms.
        byte[] message = {(byte) 0xEA, 3, 0x4A, 0x69, 3, 0, 1, 0, 0, 0, 4, 0, 0, 0, 0, (byte) 0x80, '1', '\n', '2', '\n'};
        try (Socket vecu = new Socket(HOST, listener.port())) {
            OutputStream out = vecu.getOutputStream();
            // The 20 bytes go out in pieces of 6, 100 ms apart, so even the 16-byte header arrives
            // split. The listener must gather the pieces before it decodes.
            for (int i = 0; i < message.length; i += 6) {
                out.write(message, i, Math.min(6, message.length - i));
                out.flush();
                Thread.sleep(100);
            }
        }
        // The time 0x80000000 is above Integer.MAX_VALUE and is expected as a long.
        assertArrayEquals(new Object[] {3, 1, 0x80000000L, "1\n2\n"}, arrived.poll(5, TimeUnit.SECONDS));
        listener.terminate();
    }

    @Test
    public void readsAStateTooBigForOneMessage() throws IOException {
        VECUSocketClient link = attachedLink();
        // Path with 10000 unit steps from (0, 0) at heading 0 gives lines "1.0,0.0" to
        // "10000.0,0.0", 108893 chars in all. The server only sends that in "[n]" pieces of 60000
        // chars, so two pieces must be fetched and joined.
        String[] points = Utilities.splitLines(link.readChunkableState(3, 3, "10000"));
        assertEquals(10000, points.length);
        assertEquals("10000.0,0.0", points[9999]);
        link.close();
    }

    @Test
    public void unknownEventIsAnError() throws IOException {
        VECUSocketClient link = attachedLink();
        try {
            // Device 3 has no event 99, so the server answers RTVECURxInvalid and state() throws.
            // No hook is set, so a null hooker is never used.
            new VECUDeviceEvent(3, 99, "Unknown", "%d", link, null).state();
            fail();
        } catch (VECUErrorException e) {
            assertEquals(IVECULink.RTVECURxInvalid, e.err());
        }
        link.close();
    }
}
