package com.tordevik.vrta.comms;

/**
 * Represents a VECU exposed event on a connected device
 */
public class VECUDeviceEvent {

  /**
   * Describes one event a device exposes. The name, ids, link and hooker are fixed at
   * construction. The format string is split into to-ECU parameters and from-ECU values.
   */
  private final int m_Device;
  private final int m_ID;
  private final IVECULink m_Link;
  private final IVECUEventHooker m_Hooker;
  private final String m_Name;
  private String m_Format;
  private VECUParams m_ParamsFromECU;
  private VECUParams m_ParamsToECU;

  /**
   * Constructor used only internally
   *
   * @param dev    Device id
   * @param id     Event id
   * @param name   Function name
   * @param format Function format x(y,z)
   * @param link   Connection
   * @param hooker Place to add hook
   */
  VECUDeviceEvent(int dev, int id, String name, String format, IVECULink link, IVECUEventHooker hooker) {
    m_Device = dev;
    m_ID = id;
    m_Name = name;
    // Fills m_Format, m_ParamsToECU and m_ParamsFromECU. The format must not be null, because
    // split is called on it.
    extractFormatInformation(format);
    m_Link = link;
    m_Hooker = hooker;
  }

  /**
   * The event id
   *
   * @return id
   */
  public final int id() {
    return m_ID;
  }

  /**
   * The name
   *
   * @return name
   */
  public final String name() {
    return m_Name;
  }

  /**
   * The format (values from ECU followed by parameters to ECU in brackets)
   *
   * @return format string
   */
  public final String format() {
    return m_Format;
  }

  /**
   * The parameters to the ECU
   *
   * @return parameter definitions
   */
  public final VECUParams params_to_ECU() {
    return m_ParamsToECU;
  }

  /**
   * The parameters from the ECU
   *
   * @return parameter definitions
   */
  public final VECUParams params_from_ECU() {
    return m_ParamsFromECU;
  }

  /**
   * The description for this event hook name & id
   *
   * @return OptList
   */
  public final OptList description() {
    OptList descr = new OptList();
    descr.put("Name", m_Name);
    descr.put("ID", Integer.toString(m_ID));
    return descr;
  }

  /**
   * Requests a Event
   *
   * @return value
   */
  public final Object state() {
    String response = m_Link.readState(m_Device, m_ID);
    // The reply is decoded against the from-ECU definitions. The result may be a single object or
    // an Object[], and states() turns either into an array.
    return EventDecoder.decode(response, m_ParamsFromECU);
  }

  /**
   * Requests a Event (results as an array)
   *
   * @return values
   */
  public final Object[] states() {
    return ObjectToArray(state());
  }

  /**
   * Requests a parameterised Event
   *
   * @param values parameters for the event
   * @return value
   */
  public Object state(Object... values) {
    // All parameters are joined into one message string, which is sent with the event id.
    String message = Utilities.toMessage(values);
    String response = m_Link.readState(m_Device, m_ID, message);
    return EventDecoder.decode(response, m_ParamsFromECU);
  }

  /**
   * Requests a parameterised Event (results as an array)
   *
   * @param values parameters for the event
   * @return values
   */
  public Object[] states(Object... values) {
    return ObjectToArray(state(values));
  }

  /**
   * Hook event (receive event from device when it occurs)
   *
   * @param ehook handler for the event
   * @return true iff add was successful
   */
  public final boolean hook(EventHook ehook) {
    // The hooker receives the from-ECU definitions so that it can decode later event data for this
    // device and event.
    return m_Hooker.add(m_Device, m_ID, m_ParamsFromECU, ehook);
  }

  /**
   * UnHook to stop receiving event messages
   */
  public final void unHook() {
    m_Hooker.remove(m_Device, m_ID);
  }

  /**
   * For UI help
   *
   * @param filler prefix helper string!
   * @return help string
   */
  public String help(String filler) {
    // With no to-ECU params this gives "Event  name(values)". Otherwise it gives "Event
    // name((params) -> values)".
    if (m_ParamsToECU.size() == 0) {
      return String.format("%sEvent  %s(%s)", filler, m_Name, m_ParamsFromECU.help());
    } else {
      return String.format("%sEvent  %s((%s) -> %s)", filler, m_Name, m_ParamsToECU.help(), m_ParamsFromECU.help());
    }
  }

  private void setFormat(String value) {
    m_Format = value;
  }

  private void extractFormatInformation(String format) {
    setFormat(format);

    // from_ecu: the part before the opening bracket
    String from_ecu = format;
    String to_ecu = "";
    String[] splits = format.split("[(]",-1); // -1 includes the empty token "" if the parameter string is between "()"
    // Example: "%d,%s(%h,%h)" gives from "%d,%s" and to "%h,%h". With no '(' or with more than one
    // '(', the whole string is treated as from-ECU values and there are no to-ECU params.
    if (splits.length == 2) {
      from_ecu = splits[0];
      // to_ecu: the part after the opening bracket, without the closing bracket
      to_ecu = splits[1].replace(")", "");
    }

    // Create the parameters
    m_ParamsToECU = new VECUParams("Param", to_ecu);
    // An empty to_ecu string yields zero parameters, which help() uses to choose its short form.
    m_ParamsFromECU = new VECUParams("Value", from_ecu);

  }

  /**
   * A single value is wrapped in a one-element array, so callers always get an array. An Object[]
   * is passed through as it is, and null becomes [null].
   */
  private Object[] ObjectToArray(Object result) {
    if (result instanceof Object[])
      return (Object[])result;
    Object[] ret = new Object[1];
    ret[0] = result;
    return ret;
  }

}
