/*
 * Checks Environment's static tools path. Entries added later are searched first, and an entry's
 * surrounding quotes are stripped when looking for an executable but kept in getPath and
 * pathEnvValue. A name found under no entry comes back unchanged.
 */
package com.tordevik.vrta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvironmentTest {
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @After
    public void clearPath() {
        // The path is static state shared by all tests, so it is cleared after each one.
        Environment.clearPath();
    }

    @Test
    public void toolsPathIsSearchedLatestFirstWithQuotesStripped() throws IOException {
        String older = m_Folder.newFolder("older").getPath();
        String newer = m_Folder.newFolder("newer").getPath();
        Environment.addPath(older);
        Environment.addPath("\"" + newer + "\"");
        assertArrayEquals(new String[] {"\"" + newer + "\"", older}, Environment.getPath());
        // Entries come newest first, joined by ';', ahead of the system PATH.
        assertEquals("\"" + newer + "\";" + older + ";" + System.getenv("PATH"), Environment.pathEnvValue());

        // The entries are joined to the file with a backslash, as on the VRTA's host.
        new File(older + "\\tool.exe").createNewFile();
        // Only the older entry holds tool.exe at this point, so it is found there.
        assertEquals(older + "\\tool.exe", Environment.fullPathToExecutable("tool.exe"));
        new File(newer + "\\tool.exe").createNewFile();
        // Once both entries hold tool.exe, the newer one wins because it was added last.
        assertEquals(newer + "\\tool.exe", Environment.fullPathToExecutable("tool.exe"));
        assertEquals("missing.exe", Environment.fullPathToExecutable("missing.exe"));

        Environment.clearPath();
        assertEquals(0, Environment.getPath().length);
        // With no entries left, pathEnvValue is just the system PATH.
        assertEquals(System.getenv("PATH"), Environment.pathEnvValue());
        assertEquals("tool.exe", Environment.fullPathToExecutable("tool.exe"));
    }
}
