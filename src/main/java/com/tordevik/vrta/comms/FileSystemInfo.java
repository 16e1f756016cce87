/*
 * Holds a decoded listing: a path, plus drive, folder and entry names.
 */
package com.tordevik.vrta.comms;

public class FileSystemInfo {
    public String   Path;
    public String[] Drives;
    public String[] Folders;
    public String[] Entries;
}
