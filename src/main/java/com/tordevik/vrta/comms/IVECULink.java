/*
 * Contract for a link to one target. Actions and state reads are addressed by a device id plus a
 * message id, optionally with a text or byte payload, and replies come back as strings. The
 * constants name the command codes, the status codes, three fixed device ids, and per-device
 * action and event ids for the DM and AM devices. The status ids 0x0 to 0x9 match
 * IVRTAServerLink's RTVECUErr_ codes value for value.
 */
package com.tordevik.vrta.comms;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IVECULink {
    // Command message IDs
    public static final int RTVECUAction = 1000;
    public static final int RTVECUReadState = 1001;
    public static final int RTVECUEvent = 1002;
    public static final int RTVECUEventTerminate = 1003;
    
    // Status message IDs for the RTVECULink 
    public static final int RTVECUNone = 0x0;
    public static final int RTVECUECU = 0x1;
    public static final int RTVECUTxInvalid = 0x2;
    public static final int RTVECURxInvalid = 0x3;
    public static final int RTVECULoaded = 0x4;
    public static final int RTVECUAliased = 0x5;
    public static final int RTVECULoad = 0x6;
    public static final int RTVECUAttach = 0x7;
    public static final int RTVECUPath = 0x8;
    public static final int RTVECUNoDel = 0x9;
    
    // Device IDs
    public static final int DM_DEVICE_ID = 0;
    public static final int ICU_DEVICE_ID = 1;
    public static final int AM_DEVICE_ID = 2;
    
    // Device Manager Action IDs
    public static final int DM_ACTION_ID_EventRegister = 1;
    public static final int DM_ACTION_ID_HookEvents = 2;
    public static final int DM_ACTION_ID_ListAll = 3;
    public static final int DM_ACTION_ID_GetDeviceActions = 4;
    public static final int DM_ACTION_ID_GetDeviceEvents = 5;
    public static final int DM_ACTION_ID_GetDeviceInfo = 6;
    
    // Device Manager Event IDs
    public static final int DM_EVENT_ID_DeviceList = 1;
    public static final int DM_EVENT_ID_DeviceAction = 2;
    public static final int DM_EVENT_ID_DeviceEvents = 3;
    public static final int DM_EVENT_ID_DeviceInfo = 4;
    
    // Application (Virtual)Module Manager Action IDs
    public static final int AM_ACTION_ID_Start = 1;
    public static final int AM_ACTION_ID_Terminate = 2;
    public static final int AM_ACTION_ID_Pause = 3;
    public static final int AM_ACTION_ID_Restart = 4;
    public static final int AM_ACTION_ID_Reset = 5;
    public static final int AM_ACTION_ID_GetInfo = 6;
    public static final int AM_ACTION_ID_TestOption = 7;
    public static final int AM_ACTION_ID_ReadOption = 8;
    public static final int AM_ACTION_ID_ReadParam = 9;
    public static final int AM_ACTION_ID_Fair = 10;
    
    // Application (Virtual)Module Event IDs
    public static final int AM_EVENT_ID_Started = 1;
    public static final int AM_EVENT_ID_Paused = 2;
    public static final int AM_EVENT_ID_Restarted = 3;
    public static final int AM_EVENT_ID_Reset = 4;
    public static final int AM_EVENT_ID_Terminated = 5;
    public static final int AM_EVENT_ID_Info = 6;
    public static final int AM_EVENT_ID_Option = 7;
    public static final int AM_EVENT_ID_OptionText = 8;
    public static final int AM_EVENT_ID_ParamText = 9;
    public static final int AM_EVENT_ID_State = 10;
    public static final int AM_EVENT_ID_CoreCount = 11;
    public static final int AM_EVENT_ID_Fair = 12;

    /**
     * sendAction has three forms: no payload, a text payload, or raw bytes. readChunkableState
     * takes the same arguments as the text form of readState.
     */
    void connect();
    String sendAction(int device, int id);
    String sendAction(int device, int id, String params);
    String sendAction(int device, int id, byte[] data);
    String readState(int device, int id);
    String readState(int device, int id, String params);
    String readChunkableState(int device, int id, String params);
    int lastError();
    InetAddress localAddress() throws UnknownHostException;
    Inet4Address activeClientAddress();
    void close() throws IOException;
}
