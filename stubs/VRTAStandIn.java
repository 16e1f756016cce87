/*
 * Stand-in for a VRTA server and the VECUs it loads, neither of which can be had on these
 * machines. It plays both, on 127.0.0.1, so that the library's tests and example can run: the
 * server on the fixed port that ServerSocketClient names, each loaded VECU on a port of its own
 * with a device manager, an application manager and one small robot device. It is no VRTA: it
 * loads no code from the VECU files, it only finds, reads and names them.
 *
 * Start it with: java stubs/VRTAStandIn.java
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VRTAStandIn {
    static final int PORT = 17125; // ServerSocketClient.VRTAServerPort
    static final int MAX_DATA = 60000;
    static final int ERR_RX_INVALID = 3, ERR_LOADED = 4, ERR_ALIASED = 5, ERR_LOAD = 6, ERR_ATTACH = 7,
            ERR_PATH = 8, ERR_NO_DEL = 9;
    static final Pattern PIECE = Pattern.compile("\\[(\\d+)\\](.*)", Pattern.DOTALL);
    /** Every request of the server and of all VECUs is answered under this lock. */
    static final Object LOCK = new Object();

    public static void main(String[] args) throws IOException {
        ServerSocket socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        serve(socket, new VRTAStandIn()::reply, new ArrayList<>());
        System.out.println("VRTA stand-in on 127.0.0.1:" + PORT);
    }

    /** A failed request: its reply carries err. */
    static class Failure extends Exception {
        final int err;

        Failure(int err) {
            this.err = err;
        }
    }

    interface Handler {
        String reply(Session session, int type, int device, int id, String content) throws Failure, IOException;
    }

    /** One client connection; on a VECU, also its event listener and the events it hooked. */
    static class Session {
        final Socket socket;
        Socket listener;
        final Set<String> hooks = new HashSet<>();

        Session(Socket socket) {
            this.socket = socket;
        }
    }

    /** Accepts connections and answers each message with the same header, err and content set. */
    static void serve(ServerSocket server, Handler handler, List<Session> sessions) {
        new Thread(() -> {
            while (true) {
                Session session;
                try {
                    session = new Session(server.accept());
                } catch (IOException e) {
                    return;
                }
                synchronized (LOCK) {
                    sessions.add(session);
                }
                new Thread(() -> answer(session, handler, sessions)).start();
            }
        }).start();
    }

    static void answer(Session session, Handler handler, List<Session> sessions) {
        try (Socket socket = session.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                int type = u16(header, 0), device = u16(header, 4), id = u16(header, 6);
                byte[] data = new byte[u16(header, 10)];
                in.readFully(data);
                String content = new String(data, StandardCharsets.ISO_8859_1);
                // ReadFile and VECU read state may be asked for in 60000-char pieces: "[n]request".
                boolean chunkable = type == 2010 || type == 1001;
                Matcher piece = PIECE.matcher(content);
                int index = -1;
                if (chunkable && piece.matches()) {
                    index = Integer.parseInt(piece.group(1));
                    content = piece.group(2);
                }
                String reply;
                int err = 0;
                synchronized (LOCK) {
                    try {
                        reply = handler.reply(session, type, device, id, content);
                    } catch (Failure f) {
                        reply = "";
                        err = f.err;
                    } catch (RuntimeException e) {
                        reply = "";
                        err = ERR_RX_INVALID;
                    }
                }
                if (index >= 0) {
                    int start = Math.min(reply.length(), index * MAX_DATA);
                    reply = reply.substring(start, Math.min(reply.length(), start + MAX_DATA));
                } else if (chunkable && reply.length() > MAX_DATA) {
                    reply = "TooBigForCommsLink";
                }
                write(socket, type, device, id, err, 0, reply);
            }
        } catch (IOException e) {
            synchronized (LOCK) {
                sessions.remove(session);
            }
        }
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) + ((b[offset + 1] & 0xFF) << 8);
    }

    static void put16(byte[] b, int offset, long value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    /** Header and content in one write; time is 4 little-endian bytes at 12. */
    static void write(Socket socket, int type, int device, int id, int err, long time, String content)
            throws IOException {
        byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
        byte[] message = new byte[16 + data.length];
        put16(message, 0, type);
        put16(message, 2, 0x694A);
        put16(message, 4, device);
        put16(message, 6, id);
        put16(message, 8, err);
        put16(message, 10, data.length);
        put16(message, 12, time);
        put16(message, 14, time >> 16);
        System.arraycopy(data, 0, message, 16, data.length);
        synchronized (socket) {
            socket.getOutputStream().write(message);
        }
    }

    // The VRTA server

    /** An alias of a VECU file; the VECU loaded from it, if any, and the holds that keep it. */
    static class Alias {
        final String path;
        int holds = 1;
        Vecu vecu;

        Alias(String path) {
            this.path = path;
        }
    }

    final Map<String, Alias> m_Aliases = new LinkedHashMap<>();
    int m_AliasCount = 0;

    String reply(Session session, int command, int device, int id, String content) throws Failure, IOException {
        switch (command) {
        case 9999:
            return content;
        case 2000:
            return listing(content, "*.dll");
        case 2009:
            int bar = content.lastIndexOf('|');
            return listing(content.substring(0, bar), content.substring(bar + 1));
        case 2010:
            if (!new File(content).isFile())
                throw new Failure(ERR_PATH);
            return new String(Files.readAllBytes(Paths.get(content)), StandardCharsets.ISO_8859_1);
        case 2001:
            if (!new File(content).isFile())
                throw new Failure(ERR_PATH);
            String name = "VECU" + (++m_AliasCount);
            m_Aliases.put(name, new Alias(normal(content)));
            return name;
        case 2002:
            return hold(alias -> alias.vecu != null && alias.path.equals(normal(content)));
        case 2003:
            return String.join("\n", m_Aliases.keySet());
        case 2007:
            return hold(alias -> alias.vecu != null);
        case 2004:
            release(content);
            return "";
        case 2005:
            File file = new File(alias(content, ERR_ALIASED).path);
            return "File=" + file.getName() + "\nSize=" + file.length() + "\nModified="
                    + Instant.ofEpochMilli(file.lastModified());
        case 2006:
            List<String> lines = Arrays.asList(content.split("\n"));
            Alias alias = alias(lines.get(0), ERR_ALIASED);
            if (alias.vecu != null)
                throw new Failure(ERR_LOADED);
            try {
                alias.vecu = new Vecu(lines.contains("-slave") ? "Loaded" : "Running");
            } catch (IOException e) {
                throw new Failure(ERR_LOAD);
            }
            alias.holds++;
            return String.valueOf(alias.vecu.m_Socket.getLocalPort());
        case 2008:
            Alias attached = alias(content, ERR_ATTACH);
            if (attached.vecu == null)
                throw new Failure(ERR_ATTACH);
            return String.valueOf(attached.vecu.m_Socket.getLocalPort());
        default:
            throw new Failure(ERR_RX_INVALID);
        }
    }

    static String normal(String path) {
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    /** The dir, the roots, the sub-folders, a blank line, then the files that match the glob. */
    static String listing(String dir, String glob) throws Failure {
        File[] children = new File(dir).listFiles();
        if (children == null)
            throw new Failure(ERR_PATH);
        Arrays.sort(children);
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        List<String> roots = new ArrayList<>(), lines = new ArrayList<>(), files = new ArrayList<>();
        for (File root : File.listRoots())
            roots.add(root.getPath());
        lines.add(dir);
        lines.add(String.join(",", roots));
        for (File child : children) {
            if (child.isDirectory())
                lines.add(child.getName());
            else if (matcher.matches(Paths.get(child.getName())))
                files.add(child.getName());
        }
        lines.add("");
        lines.addAll(files);
        return String.join("\n", lines);
    }

    Alias alias(String name, int err) throws Failure {
        Alias alias = m_Aliases.get(name);
        if (alias == null)
            throw new Failure(err);
        return alias;
    }

    /** Gives the caller a hold on each alias that matches, and names them. */
    String hold(Predicate<Alias> which) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Alias> entry : m_Aliases.entrySet()) {
            if (which.test(entry.getValue())) {
                entry.getValue().holds++;
                names.add(entry.getKey());
            }
        }
        return String.join("\n", names);
    }

    /** Drops a hold; with none left the alias goes and its VECU is unloaded, unless Running. */
    void release(String name) throws Failure {
        Alias alias = alias(name, ERR_ALIASED);
        if (alias.holds == 1 && alias.vecu != null && alias.vecu.m_State.equals("Running"))
            throw new Failure(ERR_NO_DEL);
        if (--alias.holds == 0) {
            m_Aliases.remove(name);
            if (alias.vecu != null)
                alias.vecu.unload();
        }
    }

    // A loaded VECU

    static final String DEVICES = "0,DeviceManager\n2,ApplicationManager\n3,Robot";
    static final Map<String, String> ACTIONS = Map.of(
            "0", "1,EventRegister,%s address,%u port\n2,HookEvents,%s hooks",
            "2", "1,Start,\n2,Terminate,",
            "3", "1,Move,%f distance\n2,Turn,%d degrees");
    static final Map<String, String> EVENTS = Map.of(
            "0", "1,DeviceList,%s devices\n2,DeviceAction,%s actions(%u device)\n3,DeviceEvents,%s events(%u device)",
            "2", "10,State,%s state",
            "3", "1,Position,%f x,%f y,%d heading\n2,Distance,%f distance(%f x,%f y)\n3,Path,%s points(%u samples)");

    static class Vecu {
        final ServerSocket m_Socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<Session> m_Sessions = new ArrayList<>();
        final long m_Loaded = System.currentTimeMillis();
        String m_State;
        // The robot: where it is and which way it faces, in degrees.
        double m_X, m_Y;
        int m_Heading;

        Vecu(String state) throws IOException {
            m_State = state;
            serve(m_Socket, this::reply, m_Sessions);
        }

        void unload() {
            try {
                m_Socket.close();
                for (Session session : m_Sessions) {
                    session.socket.close();
                    if (session.listener != null)
                        session.listener.close();
                }
            } catch (IOException e) {
            }
        }

        String reply(Session session, int type, int device, int id, String content) throws Failure, IOException {
            switch (type + " " + device + " " + id) {
            case "1000 0 1":
                String[] at = content.split("\n");
                session.listener = new Socket(at[0], Integer.parseInt(at[1]));
                return "";
            case "1000 0 2":
                // "dev=id,id" a line: the whole set of hooked events each time.
                session.hooks.clear();
                for (String line : content.split("\n")) {
                    String[] hooked = line.split("=", 2);
                    for (String event : hooked.length == 2 ? hooked[1].split(",") : new String[0])
                        if (!event.isEmpty())
                            session.hooks.add(hooked[0] + "=" + event);
                }
                return "";
            case "1001 0 1":
                return DEVICES;
            case "1001 0 2":
                return definitions(ACTIONS, content);
            case "1001 0 3":
                return definitions(EVENTS, content);
            case "1000 2 1":
                if (m_State.equals("Loaded"))
                    m_State = "Running";
                return "";
            case "1000 2 2":
                m_State = "Terminated";
                return "";
            case "1001 2 10":
                return m_State;
            case "1000 3 1":
                double distance = Double.parseDouble(content);
                m_X += distance * Math.cos(Math.toRadians(m_Heading));
                m_Y += distance * Math.sin(Math.toRadians(m_Heading));
                positionChanged(distance != 0);
                return "";
            case "1000 3 2":
                int degrees = Integer.parseInt(content);
                m_Heading = Math.floorMod(m_Heading + degrees, 360);
                positionChanged(degrees % 360 != 0);
                return "";
            case "1001 3 1":
                return position();
            case "1001 3 2":
                String[] point = content.split("\n");
                return String.valueOf(round(Math.hypot(Double.parseDouble(point[0]) - m_X,
                        Double.parseDouble(point[1]) - m_Y)));
            case "1001 3 3":
                // The points the robot passes on its next n unit steps, "x,y" a line.
                List<String> points = new ArrayList<>();
                for (int step = 1; step <= Integer.parseInt(content); step++)
                    points.add(round(m_X + step * Math.cos(Math.toRadians(m_Heading))) + ","
                            + round(m_Y + step * Math.sin(Math.toRadians(m_Heading))));
                return String.join("\n", points);
            default:
                throw new Failure(ERR_RX_INVALID);
            }
        }

        static String definitions(Map<String, String> table, String device) throws Failure {
            String definitions = table.get(device.trim());
            if (definitions == null)
                throw new Failure(ERR_RX_INVALID);
            return definitions;
        }

        static double round(double value) {
            return Math.round(value * 1000) / 1000.0;
        }

        String position() {
            return round(m_X) + "\n" + round(m_Y) + "\n" + m_Heading;
        }

        /** Sends the new position to each listener that hooked it (device 3, event 1). */
        void positionChanged(boolean changed) {
            for (Session session : m_Sessions) {
                if (changed && session.listener != null && session.hooks.contains("3=1")) {
                    try {
                        write(session.listener, 1002, 3, 1, 0, System.currentTimeMillis() - m_Loaded, position());
                    } catch (IOException e) {
                        session.listener = null;
                    }
                }
            }
        }
    }
}
