/* Stand-in for Chromium's base library (native code, not rebuilt): nothing is extracted, the list
 * of mandatory pak files is only kept. Host-side reader: getMandatoryPaksToExtract(). */
package org.chromium.base;

public class ResourceExtractor {
    private static String[] mandatoryPaks = new String[0];

    public static synchronized void setMandatoryPaksToExtract(String... paths) {
        mandatoryPaks = paths == null ? new String[0] : paths.clone();
    }

    public static synchronized String[] getMandatoryPaksToExtract() {
        return mandatoryPaks.clone();
    }
}
