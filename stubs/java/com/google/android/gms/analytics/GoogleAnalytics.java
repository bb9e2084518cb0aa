/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics).
 * Nothing is sent anywhere: the trackers it makes keep their hits in memory.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * One shared instance per process, as with the real library.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The tracker configuration xml is not read: the stand-in has nothing to configure.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Nothing to report without a network.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    /**
     * Hits are never queued for sending, so there is nothing to dispatch.
     */
    public void dispatchLocalHits() {
    }
}
