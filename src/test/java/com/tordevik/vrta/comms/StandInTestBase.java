/*
 * Starts the server from stubs/VRTAStandIn.java in its own JVM once per test class and waits until
 * its fixed port accepts connections. Each test then gets a fresh ServerConnection, a VECUFinder
 * and a temporary folder. The connection is closed after every test, and the process is destroyed
 * once the class has run.
 */
package com.tordevik.vrta.comms;

import java.io.IOException;
import java.net.Socket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in VRTA server from stubs/ before the tests of a class, and stops it after;
 * each test gets a connection to it and a folder of its own.
 */
public abstract class StandInTestBase {
    protected static final String HOST = "127.0.0.1";
    /**
     * Static because one server process serves every test of the class.
     */
    private static Process s_StandIn;
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    protected ServerConnection m_Server;
    protected VECUFinder m_Finder;

    @Before
    public void connect() {
        m_Server = new ServerConnection(new ServerSocketClient(HOST));
        m_Finder = new VECUFinder(m_Server);
    }

    @After
    public void close() {
        m_Server.close();
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The source file is run directly by the java launcher. Its stdout is discarded while
        // stderr is inherited, so server errors still show.
        s_StandIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VRTAStandIn.java")
                .inheritIO().redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 151 connection attempts are made, 200 ms apart, which is about 30 s. The last
        // IOException is rethrown when the port never opens.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket(HOST, ServerSocketClient.VRTAServerPort)) {
                return;
            } catch (IOException e) {
                if (tries == 150)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopStandIn() throws InterruptedException {
        s_StandIn.destroy();
        // The test waits for the process to exit, so the port is free before the next class starts
        // its own server.
        s_StandIn.waitFor();
    }
}
