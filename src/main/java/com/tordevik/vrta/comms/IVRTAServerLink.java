/*
 * Contract for the link to a server that finds, aliases, loads and attaches targets and reads
 * files on its host, exchanging integer codes and string payloads. ServerConnection wraps it,
 * calling connect in its constructor. It converts local names through pathOnHost, fileOnHost or
 * dirOnHost before sending.
 */
package com.tordevik.vrta.comms;

public interface IVRTAServerLink {
    // Command message IDs
    public static final int RTVECUFindECUs = 2000;
    public static final int RTVECUCreateAlias = 2001;
    public static final int RTVECUGetAlias = 2002;
    public static final int RTVECUListAlias = 2003;
    public static final int RTVECUReleaseAlias = 2004;
    public static final int RTVECUVersion = 2005;
    public static final int RTVECULoad = 2006;
    public static final int RTVECUListLoaded = 2007;
    public static final int RTVECUAttach = 2008;
    public static final int RTVECUFindFiles = 2009;
    public static final int RTVECUReadFile = 2010;
    
    // Status message IDs
    public static final int RTVECUAnnounce = 3000;
    public static final int RTVECUTerminating = 3001;
    public static final int RTVECUInvalidMessage = 8000;
    public static final int RTVECUEcho = 9999;
    
    // Error codes for the ECULink
    public static final int RTVECUErr_None = 0x0;
    public static final int RTVECUErr_ECU = 0x1;
    public static final int RTVECUErr_TxInvalid = 0x2;
    public static final int RTVECUErr_RxInvalid = 0x3;
    public static final int RTVECUErr_Loaded = 0x4;
    public static final int RTVECUErr_Aliased = 0x5;
    public static final int RTVECUErr_Load = 0x6;
    public static final int RTVECUErr_Attach = 0x7;
    public static final int RTVECUErr_Path = 0x8;
    public static final int RTVECUErr_NoDel = 0x9;

    boolean connect();
    String send(int code, String params);
    int lastError();
    /**
     * get takes only a code; ServerConnection uses it for the listing commands that need no
     * payload.
     */
    String get(int arg);
    String getHost();
    boolean connected();
    void close();
    String pathOnHost(String path);
    String fileOnHost(String file);
    String dirOnHost(String path);
}
