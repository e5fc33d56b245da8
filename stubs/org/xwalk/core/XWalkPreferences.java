/* Stand-in for the Crosswalk web view engine (a renderer, not rebuilt): the engine-wide boolean
 * preferences. Values are only kept; host-side reader: getValue(String), unset keys read false. */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

    public static synchronized boolean getValue(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }
}
