/*
 * Example of the library against the stand-in in stubs/: finds, loads and starts a VECU, lists
 * its devices, drives its robot and hooks an event, then terminates and closes it.
 *
 * Run it with: java -cp target/classes example/RobotExample.java <host> <VECU file>
 */
import com.tordevik.vrta.comms.DeviceList;
import com.tordevik.vrta.comms.EventHook;
import com.tordevik.vrta.comms.EventList;
import com.tordevik.vrta.comms.ServerConnection;
import com.tordevik.vrta.comms.ServerSocketClient;
import com.tordevik.vrta.comms.VECUConnection;
import com.tordevik.vrta.comms.VECUDevice;
import com.tordevik.vrta.comms.VECUDeviceEvent;
import com.tordevik.vrta.comms.VECUFinder;
import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RobotExample {
    public static void main(String[] args) throws Exception {
        // The path is made absolute so that getParent below gives the VECU file's folder, which
        // findECUs searches; a bare relative name such as "robot.dll" would give a null parent.
        File vecuFile = new File(args[1]).getAbsoluteFile();
        ServerConnection server = new ServerConnection(new ServerSocketClient(args[0]));
        VECUFinder finder = new VECUFinder(server);
        System.out.println("Connected: " + finder.isConnected());
        System.out.println("ECUs: " + Arrays.toString(finder.findECUs(vecuFile.getParent()).Entries));

        VECUConnection vecu = finder.loadVECU(vecuFile.getPath());
        finder.startVECU(vecu);
        System.out.println("State: " + vecu.state());

        DeviceList devices = vecu.devices();
        // Copying into a TreeMap prints the devices sorted by name, whatever order the DeviceList
        // keeps.
        for (String name : new TreeMap<String, VECUDevice>(devices).keySet()) {
            System.out.println("Device " + name);
            // Each devices.get(name).actions() and events() call asks the device manager again,
            // because VECUDevice reads those lists anew on every call.
            for (String action : new TreeMap<String, Object>(devices.get(name).actions()).keySet())
                System.out.println("  Action " + action);
            for (VECUDeviceEvent event : new TreeMap<String, VECUDeviceEvent>(devices.get(name).events()).values())
                System.out.println(event.help("  "));
        }

        // A device list without "Robot" makes get return null, and the next line then throws a
        // NullPointerException.
        VECUDevice robot = devices.get("Robot");
        EventList events = robot.events();
        // Turn is sent before the hook is set, so only the Move below can reach the hook.
        robot.actions().get("Turn").send(90);
        // The latch lets main wait until the listener thread has delivered the first hooked
        // Position.
        final CountDownLatch moved = new CountDownLatch(1);
        events.get("Position").hook(new EventHook() {
            @Override
            public void values(Object... values) {
                System.out.println("Hooked Position at " + time + " ms: " + Arrays.toString(values));
                moved.countDown();
            }
        });
        robot.actions().get("Move").send(3);
        // await gives up after 5 s and returns false without throwing, so the example goes on even
        // if no Position event arrived.
        moved.await(5, TimeUnit.SECONDS);
        // With the server in stubs/, turning 90 degrees and then moving 3 gives x = round(3·cos
        // 90°) = 0.0, y = 3.0 and heading 90, so this prints [0.0, 3.0, 90]; the distance to (4,
        // 0) is then hypot(4, -3) = 5.0.
        System.out.println("Position: " + Arrays.toString(events.get("Position").states()));
        System.out.println("Distance to (4, 0): " + events.get("Distance").state(4, 0));
        events.get("Position").unHook();

        // The server is told to close the VECU first; vecu.close then stops the event listener and
        // closes the VECU link.
        finder.closeVECU(vecu);
        System.out.println("Closed " + vecu.alias());
        vecu.close();
        server.close();
    }
}
