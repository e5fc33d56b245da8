/* Stand-in for Chromium's base library (native code, not rebuilt): only keeps the suffix that
 * keeps one app's private data directories apart from another's. Host-side reader:
 * getPrivateDataDirectorySuffix(). */
package org.chromium.base;

public class PathUtils {
    private static String privateDataDirectorySuffix;

    public static synchronized void setPrivateDataDirectorySuffix(String suffix) {
        privateDataDirectorySuffix = suffix;
    }

    public static synchronized String getPrivateDataDirectorySuffix() {
        return privateDataDirectorySuffix;
    }
}
