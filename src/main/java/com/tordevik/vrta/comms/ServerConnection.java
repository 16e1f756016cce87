/*
 * Wraps an IVRTAServerLink. Each method turns its arguments into one command code and a text
 * payload, sends it, and shapes the text reply into strings, arrays, port numbers or a
 * FileSystemInfo. The link is connected in the constructor and then shared by every later call.
 * List replies are split into lines. Directory replies have a fixed layout: the path,
 * comma-separated drives, folders up to an empty line, then entries.
 */
package com.tordevik.vrta.comms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnection {

    public ServerConnection(IVRTAServerLink link) {
        m_Link = link;
        m_Link.connect();
    }
    public String host() {
        return m_Link.getHost();
    }
    public void close() {
        m_Link.close();
    }
    public boolean connected() {
        return m_Link.connected();
    }
    public final String echo(String message) {
        return m_Link.send(IVRTAServerLink.RTVECUEcho,message);
    }
    public FileSystemInfo findECUs(String path) {
        // The directory is converted for the host before sending, and decodeFsInfo parses the
        // reply.
        String actualpath = m_Link.dirOnHost(path);
        String rslt = m_Link.send(IVRTAServerLink.RTVECUFindECUs, actualpath);
        String[] fs_elements = Utilities.splitLines(rslt);
        return decodeFsInfo(fs_elements);
    }

    public String createAlias(String fullpath) {
        String actualpath = m_Link.pathOnHost(fullpath);
        return m_Link.send(IVRTAServerLink.RTVECUCreateAlias, actualpath).trim();
    }

    public String[] aliasesFor(String fullpath) {
        String actualpath = m_Link.pathOnHost(fullpath);
        return Utilities.splitLines(m_Link.send(IVRTAServerLink.RTVECUGetAlias, actualpath));
    }

    public String[] aliases() {
        return Utilities.splitLines(m_Link.get(IVRTAServerLink.RTVECUListAlias));
    }

    public int releaseAlias(String alias) {
        m_Link.send(IVRTAServerLink.RTVECUReleaseAlias, alias);
        return m_Link.lastError();
    }
    public int releaseAliases(String ... aliases) {
        // Each alias is sent in turn, and the value returned is the link's error code after the
        // last send.
        for (String alias: aliases)
            m_Link.send(IVRTAServerLink.RTVECUReleaseAlias, alias);
        return m_Link.lastError();
    }

    public String[] version(String alias) {
        return Utilities.splitLines(m_Link.send(IVRTAServerLink.RTVECUVersion, alias));
    }

    public int load(String alias, String... args) {
        // The payload is the alias followed by one argument per line, so load("a","-x") sends
        // "a\n-x". A reply that is not an integer gives port 0.
        StringBuilder msg = new StringBuilder(alias);
        for(String arg : args) {
            msg.append("\n");
            msg.append(arg);
        }
        String reply = m_Link.send(IVRTAServerLink.RTVECULoad,msg.toString()).trim();
        int port;
        try {
            port = Integer.parseInt(reply);
        } catch (Exception e) {port = 0;}
        return port;
    }

    public int attach(String alias) {
        // A non-numeric reply gives port 0, as in load.
        String reply = m_Link.send(IVRTAServerLink.RTVECUAttach, alias).trim();
        int attachedPort;
        try {
            attachedPort = Integer.parseInt(reply);
        } catch(Exception E) {attachedPort = 0;}
        return attachedPort;
    }

    public String[] loadedAliases() {
        return Utilities.splitLines(m_Link.get(IVRTAServerLink.RTVECUListLoaded));
    }

    public FileSystemInfo findFiles(String path, String pattern) {
        String actualpath = m_Link.dirOnHost(path);
        // The directory and the pattern travel in one payload joined by '|'.
        String response = m_Link.send(IVRTAServerLink.RTVECUFindFiles,actualpath+"|"+pattern);
        String[] fs_elements = Utilities.splitLines(response);
        return decodeFsInfo(fs_elements);
    }

    public String readFile(String file) {
        String actualfile = m_Link.fileOnHost(file);
        String ret = m_Link.send(IVRTAServerLink.RTVECUReadFile, actualfile);
        // A "TooBigForCommsLink" reply switches to chunked reads, where each request prefixes
        // "[n]" to the path with n counting from 0. Parts are appended until one is shorter than
        // VECUPacketInfo.VECUMaxData, so a file that is an exact multiple of that size ends only
        // on an extra empty chunk.
        if (ret != null && ret.equals("TooBigForCommsLink")) {
            int index = 0;
            ret = "";
            String part;
            do {
                part = m_Link.send(IVRTAServerLink.RTVECUReadFile, "["+(index++)+"]"+actualfile);
                ret += part;
            }
            while (part.length() == VECUPacketInfo.VECUMaxData);
            return ret;
        } 
        return ret;
    }

    /**
     * Reads through readFile and writes the text's bytes to dest. Write and close errors are only
     * logged, while a destination that cannot be opened changes the returned text to "Whoops".
     */
    public String getFile(String file, String dest) {
        String ret = readFile(file);
        // Write ret to a file with name dest
        File f = new File(dest);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            try {
                fos.write(Utilities.StringToBytes(ret));
            }catch (IOException ex) {
                Logger.getLogger(ServerConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                fos.close();
            }catch (IOException ex) {
                Logger.getLogger(ServerConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }catch (FileNotFoundException ex) {
            ret = "Whoops";
        }
        return ret;
    }
    
    private final IVRTAServerLink m_Link;
    private static FileSystemInfo decodeFsInfo(String[] elements) {
        int elements_count = elements.length;
        FileSystemInfo fs_info = new FileSystemInfo();
        fs_info.Path = elements[0];
        fs_info.Drives = elements[1].split(",");
        int index = 2;
        String el;
        List<String> folders = new ArrayList<String>();
        while (index < elements_count) {
            el = elements[index++];
            if (el==null || el.isEmpty()) break;
            folders.add(el);
        }
        List<String> entries = new ArrayList<String>();
        while (index < elements_count) {
            el = elements[index++];
            if (el==null || el.isEmpty()) break;
            entries.add(el);
        }
        fs_info.Folders = folders.toArray(new String[0]);
        fs_info.Entries = entries.toArray(new String[0]);
        return fs_info;
    }
}
