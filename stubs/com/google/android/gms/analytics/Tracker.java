/*
 * Stand-in for Google Play services' Tracker (analytics service, not rebuilt). send(hit) keeps a
 * copy of each hit instead of sending it. Readers for tests: getTrackingId(), getSentHits() (copies,
 * in order sent), isAdvertisingIdCollectionEnabled(), isExceptionReportingEnabled().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private volatile boolean advertisingIdCollection;
    private volatile boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public synchronized void send(Map<String, String> params) {
        sentHits.add(new HashMap<String, String>(params));
    }

    // Readers.

    public String getTrackingId() {
        return trackingId;
    }

    public synchronized List<Map<String, String>> getSentHits() {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> hit : sentHits) {
            copy.add(new HashMap<String, String>(hit));
        }
        return copy;
    }

    public boolean isAdvertisingIdCollectionEnabled() {
        return advertisingIdCollection;
    }

    public boolean isExceptionReportingEnabled() {
        return exceptionReporting;
    }
}
