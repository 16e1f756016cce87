/*
 * Tests VECUFinder and ServerConnection against the local server: echo and connection state, and
 * folder listings. It also covers reading a file larger than one message and the hold count of
 * aliases. Loading, running, attaching, terminating and releasing VECUs are checked through their
 * states and the alias list.
 */
package com.tordevik.vrta.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class VECUFinderTest extends StandInTestBase {
    private String m_VecuPath;

    @Before
    public void makeVECUFile() throws IOException {
        // The server only checks that the file exists, so an empty robot.dll can be loaded.
        m_VecuPath = m_Folder.newFile("robot.dll").getPath();
    }

    private boolean aliasExists(String alias) {
        return Arrays.asList(m_Server.aliases()).contains(alias);
    }

    private void close(VECUConnection vecu) throws IOException {
        m_Finder.closeVECU(vecu);
        vecu.close();
        // Once both the finder and the connection have closed, the alias must be gone from the
        // server.
        assertFalse(aliasExists(vecu.alias()));
    }

    @Test
    public void connectsAndEchoes() {
        assertTrue(new VECUFinder(HOST).isConnected());
        // The blank line inside the text must survive the round trip.
        assertEquals("ping\n\npong", m_Server.echo("ping\n\npong"));
        // A char that is not one byte is sent as '?', and the header counts it once.
        assertEquals("?", m_Server.echo("\uD83D\uDE00"));
        assertEquals(HOST, m_Server.host());
        m_Server.close();
        assertFalse(m_Server.connected());
    }

    @Test
    public void findsECUsAndFiles() throws IOException {
        String dir = m_Folder.getRoot().getPath();
        m_Folder.newFolder("sub");
        m_Folder.newFile("notes.txt");
        FileSystemInfo ecus = m_Finder.findECUs(dir);
        assertEquals(dir, ecus.Path);
        // Drives come from the server's file system roots, which is "/" on a Unix host.
        assertArrayEquals(new String[] {"/"}, ecus.Drives);
        assertArrayEquals(new String[] {"sub"}, ecus.Folders);
        // findECUs matches only "*.dll", so notes.txt shows up only through findFiles with "*.txt"
        // below.
        assertArrayEquals(new String[] {"robot.dll"}, ecus.Entries);
        assertArrayEquals(new String[] {"notes.txt"}, m_Finder.findFiles(dir, "*.txt").Entries);
    }

    @Test
    public void readsAndGetsAFilePastOneMessage() throws IOException {
        // 130001 bytes need three pieces of 60000. The i % 251 pattern makes pieces that are lost,
        // doubled or out of order show in the copy.
        byte[] content = new byte[130001];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i % 251);
        File file = m_Folder.newFile("big.bin");
        Files.write(file.toPath(), content);
        File copy = new File(m_Folder.getRoot(), "copy.bin");
        // One char per byte means the text length equals the file size.
        assertEquals(content.length, m_Finder.readFile(file.getPath()).length());
        m_Finder.getFile(file.getPath(), copy.getPath());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aliasesAreHeldUntilReleased() {
        // createAlias starts the alias with 1 hold, load adds one (2), and releaseAlias drops one
        // (1). aliasesFor then holds the loaded alias (2) and loadedAliases holds it again (3).
        // Releasing it twice leaves 1, so it still exists.
        String alias = m_Server.createAlias(m_VecuPath);
        assertTrue(aliasExists(alias));
        assertEquals("File=robot.dll", m_Server.version(alias)[0]);
        assertTrue(m_Server.load(alias, "-slave") > 0);
        m_Server.releaseAlias(alias);
        assertArrayEquals(new String[] {alias}, m_Finder.aliasesFor(m_VecuPath));
        assertTrue(Arrays.asList(m_Finder.loadedAliases()).contains(alias));
        m_Finder.releaseAliases(new String[] {alias, alias});
        assertTrue(aliasExists(alias));
        // The last hold is the loaded VECU's: releasing it unloads the VECU.
        assertEquals(IVRTAServerLink.RTVECUErr_None, m_Server.releaseAlias(alias));
        assertFalse(aliasExists(alias));
        // The alias is unknown by now, so the server answers RTVECUErr_Aliased.
        assertEquals(IVRTAServerLink.RTVECUErr_Aliased, m_Server.releaseAlias(alias));
    }

    @Test
    public void loadsAndStartsAVECU() throws IOException {
        VECUConnection vecu = m_Finder.loadVECU(m_VecuPath);
        // Without a start the VECU stays Loaded, and startVECU then makes it Running.
        assertEquals("Loaded", vecu.state());
        m_Finder.startVECU(vecu);
        assertEquals("Running", vecu.state());
        close(vecu);
        // The server refuses to alias a missing file, and the static load gives null.
        assertNull(VECUFinder.load(HOST, new File(m_Folder.getRoot(), "missing.dll").getPath()));
    }

    @Test
    public void runsAVECU() throws IOException {
        VECUConnection vecu = VECUFinder.run(HOST, m_VecuPath);
        assertEquals("Running", vecu.state());
        close(vecu);
    }

    @Test
    public void attachesByPathAndByAlias() throws IOException {
        VECUConnection vecu = m_Finder.runVECU(m_VecuPath);
        // By path and by alias the connections reach the same VECU, so a terminate sent through
        // one is seen through the other.
        VECUConnection byPath = VECUFinder.attach(HOST, m_VecuPath);
        VECUConnection byAlias = m_Finder.attachAlias(vecu.alias());
        assertEquals(vecu.alias(), byPath.alias());
        byPath.terminate();
        assertEquals("Terminated", byAlias.state());
        byPath.close();
        byAlias.close();
        close(vecu);
    }

    @Test
    public void releaseIsRefusedWhileRunning() throws IOException {
        VECUConnection vecu = m_Finder.runVECU(m_VecuPath);
        // The first release drops one of the VECU's two holds, from its alias and from its load.
        // Dropping the last one while Running is refused with RTVECUErr_NoDel.
        m_Finder.releaseVECU(vecu);
        assertEquals(IVRTAServerLink.RTVECUErr_NoDel, m_Server.releaseAlias(vecu.alias()));
        m_Finder.terminateVECU(vecu);
        assertEquals("Terminated", vecu.state());
        // Once the VECU is Terminated, the last hold can be released, which removes the alias.
        m_Finder.releaseVECU(vecu);
        assertFalse(aliasExists(vecu.alias()));
        vecu.close();
    }
}
