/* Stand-in for the AppsFlyer attribution SDK (a closed service, not reachable from tests):
 * nothing is sent, the tracked events are kept in order. Host-side readers: getTrackedEvents()
 * (each a TrackedEvent with getName() and getValues()); reset() forgets them. */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final List<TrackedEvent> trackedEvents = new ArrayList<TrackedEvent>();

    public static class TrackedEvent {
        private final String name;
        private final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values == null ? null
                    : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
        }

        public String getName() {
            return name;
        }

        /** The event's values as given (copied), or null when none were given. */
        public Map<String, Object> getValues() {
            return values;
        }
    }

    public static synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(new TrackedEvent(eventName, eventValues));
    }

    public static synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<TrackedEvent>(trackedEvents);
    }

    public static synchronized void reset() {
        trackedEvents.clear();
    }
}
