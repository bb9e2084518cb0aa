/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics).
 * It keeps the settings and hits it is given in memory and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private boolean advertisingIdCollection, autoActivityTracking, exceptionReporting;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keeps a copy of the hit, with the current screen name under "&cd" as the real tracker adds it.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        this.exceptionReporting = enabled;
    }
}
