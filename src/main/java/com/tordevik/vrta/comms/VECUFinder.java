package com.tordevik.vrta.comms;

import java.util.ArrayList;
import java.util.List;

/**
 * This allows interaction with a VRTA server
 */
public class VECUFinder {

	/**
	 * All alias, load, attach and file operations go through this single server connection.
	 */
	private final ServerConnection m_ServerConnection;

	// <editor-fold defaultstate="collapsed" desc="STATIC">
	/**
	 * Load a VECU using the full name and its filename
	 *
	 * @param host     vrta host
	 * @param vecuPath full DLL file path and name to load
	 * @param options  options to pass to VECU
	 * @return valid VECUConnection, or null
	 */
	public static VECUConnection load(String host, String vecuPath, String... options) {
		// Each static helper opens its own server link and closes it before returning. The
		// VECUConnection it returns talks to the VECU port on a separate socket.
		ServerSocketClient server = new ServerSocketClient(host);
		VECUFinder finder = new VECUFinder(new ServerConnection(server));
		VECUConnection vecu =  finder.loadVECU(vecuPath, options);
		server.close();
		return vecu;
	}

	/**
	 * Run a VECU using the full name and its filename - applying the VRTA "-silent" option
	 * unless "-gui" is given.
	 *
	 * @param host     vrta host
	 * @param vecuPath full DLL file path and name to load
	 * @param options  options to pass to VECU
	 * @return valid VECUConnection, or null
	 */
	public static VECUConnection run(String host, String vecuPath, String... options) {
		// Same pattern as load, but without the "-slave" option.
		ServerSocketClient server = new ServerSocketClient(host);
		VECUFinder finder = new VECUFinder(new ServerConnection(server));
		VECUConnection vecu =  finder.runVECU(vecuPath, options);
		server.close();
		return vecu;
	}

	/**
	 * Attach to a running VECU using the full name and filename
	 *
	 * @param host     vrta host
	 * @param vecuPath full DLL file path and name to attach to
	 * @return valid VECUConnection, or null
	 */
	public static VECUConnection attach(String host, String vecuPath) {
		// Same pattern as load, attaching to a VECU that is already running.
		ServerSocketClient server = new ServerSocketClient(host);
		VECUFinder finder = new VECUFinder(new ServerConnection(server));
		VECUConnection vecu =  finder.attachVECU(vecuPath);
		server.close();
		return vecu;
	}
	// </editor-fold>

	/**
	 * Use an existing server connection
	 *
	 * @param serverConnection the link used to manage the VECUs in VRTA
	 */
	public VECUFinder(ServerConnection serverConnection) {
		m_ServerConnection = serverConnection;
	}

	/**
	 * Use a connection to a host
	 *
	 * @param host ipaddress
	 */
	public VECUFinder(String host) {
		ServerSocketClient link = new ServerSocketClient(host);
		m_ServerConnection = new ServerConnection(link);
	}

	/**
	 * Record status
	 *
	 * @return true iff link to host is OK
	 */
	public boolean isConnected() {
		// Guards against a finder constructed with a null connection.
		if (null == m_ServerConnection) {
			return false;
		}
		return m_ServerConnection.connected();
	}

	/**
	 * @param vecuPath full DLL file path and name to load
	 * @param options  options to pass to VECU
	 * @return valid VECUConnection, or null value on fail
	 * Launch a VECU using the full name and its filename, with the "-slave" option
	 */
	public VECUConnection loadVECU(String vecuPath, String... options) {
		// "-slave" is placed first, ahead of the caller's options and the trailing "-silent".
		return launch(vecuPath, "-slave", options);
	}

	/**
	 * @param vecuPath full DLL file path and name to load
	 * @param options  options to pass to VECU
	 * @return valid VECUConnection, or null value on fail
	 * Launch a VECU using the full name and its filename, applying the VRTA "-silent" option
	 * unless "-gui" is given.
	 */
	public VECUConnection runVECU(String vecuPath, String... options) {
		// A null initial option means nothing is put in front of the caller's options.
		return launch(vecuPath, null, options);
	}

	/**
	 * To attach to a VECU this VECU must already be running.
	 *
	 * @param vecuPath the full path and DLL name of the VECU to attach to
	 * @return valid VECUConnection, or null
	 */
	public VECUConnection attachVECU(String vecuPath) {
		return attachTo(vecuPath);
	}

	/**
	 * Once the simulation is loaded, it is not running (i.e. Loaded state). Simulation can be started.
	 *
	 * @param vecu the vecu to start
	 */
	public void startVECU(VECUConnection vecu) {
		vecu.start();
		// Waits up to 2 seconds for "Running". It returns either way and gives no sign of a
		// timeout.
		waitWithTimeout(vecu, "Running", 2.0);
	}

	/**
	 * Stops the VECU and releases it
	 *
	 * @param vecu the vecu to remove
	 */
	public void closeVECU(VECUConnection vecu) {
		// Terminate comes first, because the server only releases a VECU once it has stopped
		// running.
		terminateVECU(vecu);
		releaseVECU(vecu);
	}

	/**
	 * @param fullpath vecu info req
	 * @return array of vecu aliases id
	 */
	public String[] aliasesFor(String fullpath) {
		return m_ServerConnection.aliasesFor(fullpath);
	}

	/**
	 * @return list of loaded aliases for VECUs
	 */
	public String[] loadedAliases() {
		return m_ServerConnection.loadedAliases();
	}

	/**
	 * Attach to VECU using alias name
	 *
	 * @param alias_name recently returned by aliasesFor()
	 * @return VECUConnector to the VECU
	 */
	public VECUConnection attachAlias(String alias_name) {
		return attachToAlias(alias_name);
	}

	/**
	 * Release all aliases
	 *
	 * @param aliases to release
	 */
	public void releaseAliases(String[] aliases) {
		m_ServerConnection.releaseAliases(aliases);
	}

	/**
	 * Release VECU:
	 * The VECU must be in Loaded state or the VRTA will not release it.
	 *
	 * @param vecu the vecu to release
	 */
	public void releaseVECU(VECUConnection vecu) {
		m_ServerConnection.releaseAlias(vecu.alias());
	}

	/**
	 * Terminate a running VECU
	 *
	 * @param vecu the vecu to stop
	 */
	public void terminateVECU(VECUConnection vecu) {
		vecu.terminate();
		// The same silent 2-second wait, this time for "Terminated".
		waitWithTimeout(vecu, "Terminated", 2.0);
	}

	/**
	 * @param path to look for available VECUs in directory specified by path
	 * @return file system information
	 */
	public FileSystemInfo findECUs(String path) {
		return m_ServerConnection.findECUs(path);
	}

	/**
	 * @param path    to look for files in directory specified by path
	 * @param pattern pattern the files must match
	 * @return file system information
	 */
	public FileSystemInfo findFiles(String path, String pattern) {
		return m_ServerConnection.findFiles(path, pattern);
	}

	/**
	 * @param file filepath on the server
	 * @return string contents of the file
	 */
	public String readFile(String file) {
		return m_ServerConnection.readFile(file);
	}

	/**
	 * @param file filepath on the server
	 * @param dest destination filepath
	 * @return the reply of the server
	 */
	public String getFile(String file, String dest) {
		return m_ServerConnection.getFile(file, dest);
	}

	// <editor-fold defaultstate="collapsed" desc="PRIVATE">

	private VECUConnection launch(String vecuPath, String initialOption, String... options) {
		List<String> args = new ArrayList<String>();
		if (initialOption != null)
			args.add(initialOption);

		boolean saw_gui_option = false;

		// Null options are skipped. Example: with "-slave" and {"-x", null}, the args are
		// ["-slave","-x","-silent"]. Adding "-gui" gives ["-slave","-x"].
		for (String opt : options) {
			if (opt != null) {
				// The gui option is not added to the arguments but merely records
				// that the gui will be displayed.
				if (opt.equals("-gui")) {
					saw_gui_option = true;
				} else {
					args.add(opt);
				}
			}
		}

		// The silent option asks that we do not launch the gui
		if (!saw_gui_option) {
			args.add("-silent");
		}

		// The alias is only needed for load and is released straight after. The connection keeps
		// the alias name for later calls such as releaseVECU.
		String alias = m_ServerConnection.createAlias(vecuPath);
		int port = m_ServerConnection.load(alias, args.toArray(new String[0]));
		m_ServerConnection.releaseAlias(alias);

		// A port of 0 means the load failed, so null is returned.
		return port == 0 ? null : new VECUConnection(new VECUSocketClient(m_ServerConnection.host(), port), alias);
	}

	/**
	 * Both alias lists are released before returning. A path containing '/' is retried once with
	 * '\\', and that retry cannot recurse again because no '/' remains.
	 */
	final private VECUConnection attachTo(String vecuPath) {

		// Store the loaded alias list, we'll need it to release the ones we create below
		String[] loaded = m_ServerConnection.loadedAliases();

		// Get aliases for any loaded matching vecuPath
		String[] vecu_aliases = m_ServerConnection.aliasesFor(vecuPath);

		// aliasesFor must return at least one alias, otherwise this index throws.
		String vecu_alias = vecu_aliases[0];
		VECUConnection vecu = null;

		// Create connection for the loaded vecu equal to vecu_alias
		for (String alias : vecu_aliases) {
			if (alias.equals(vecu_alias)) {
				int port = m_ServerConnection.attach(alias);
				vecu = port == 0 ? null : new VECUConnection(new VECUSocketClient(m_ServerConnection.host(), port), alias);
			}
		}

		// Release the vecu aliases
		m_ServerConnection.releaseAliases(vecu_aliases);
		// Release the loaded aliases
		m_ServerConnection.releaseAliases(loaded);

		// Retry with backslashes if nothing was found
		if ((null == vecu) && (vecuPath.contains("/")))
			return attachTo(vecuPath.replace('/', '\\'));
		return vecu;
	}

	final private VECUConnection attachToAlias(String vecu_alias) {

		int port = m_ServerConnection.attach(vecu_alias);
		// A port of 0 from attach gives null rather than a connection.
		return port == 0 ? null : new VECUConnection(new VECUSocketClient(m_ServerConnection.host(), port), vecu_alias);
	}

	/**
	 * Polls vecu.state() repeatedly with no pause until it matches or maxWait seconds pass. For
	 * example, 2.0 allows 2000 ms.
	 */
	private void waitWithTimeout(VECUConnection vecu, String desiredState, double maxWait) {
		final long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < maxWait * 1000) {
			if (vecu.state().equals(desiredState)) {
				break;
			}
		}
	}
	// </editor-fold>
}
