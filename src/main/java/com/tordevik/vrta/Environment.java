/*
 * Holds process-wide static settings: a root string and a ';'-joined list of tool directories.
 * addPath prepends, so the newest directory comes first in getPath, in the search done by
 * fullPathToExecutable, and ahead of PATH in pathEnvValue.
 */
package com.tordevik.vrta;

import java.io.File;

public class Environment {
    private static String _toolsPath = "";
    public static final String getRtpcRoot() {
            return _rtpcRoot;
    }
    public static final void setRtpcRoot(String rtpcRoot) {
        _rtpcRoot = rtpcRoot;
    }
    public static final void clearPath() {
        _toolsPath = "";
    }
    public static final void addPath(String path) {
        // An empty list takes the path alone, so no stray ';' appears; addPath("a") then
        // addPath("b") gives "b;a".
        if (_toolsPath.equals(""))
            _toolsPath = path;
        else
            _toolsPath = path + ";" + _toolsPath;
    }
    public static final String[] getPath() {
        if (!_toolsPath.equals("")) {
            return _toolsPath.split(";");
        }
        return NO_PATH;
    }
    private static final String[] NO_PATH = new String[0];
    public static final String fullPathToExecutable(String file) {
        // Searches only when no tool path is set or the name does not exist as given. Each
        // unquoted entry is joined to the name with a backslash, and if nothing is found the name
        // comes back unchanged.
        if (_toolsPath.equals("") || !(new File(file)).exists()) {
            String[] locations = getPath();
            for (String path: locations) {
                // Strip quotes from the tools path entries.
                path = path.replaceAll("\"","");
                String attempt = path + "\\" + file;
                if ((new File(attempt)).exists())
                    return attempt;
            }
        }
        return file;
    }
    public static final String pathEnvValue() {
        if (_toolsPath.equals("")) {
            return System.getenv("PATH");
        }
        return _toolsPath + ";" + System.getenv("PATH");
    }
    private static String _rtpcRoot = null;
}
