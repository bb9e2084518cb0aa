/*
 * Installs MultiDex, creates the shared AppPreference in the static preferences field during
 * onCreate, and gives every activity one lazily built analytics Tracker.
 */
package com.quavavan.mobi;

import android.app.Application;
import android.support.multidex.MultiDex;

import com.quavavan.mobi.common.AppPreference;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class QuavaVanApplication extends Application {
    private Tracker mTracker;

    /**
     * Static and set in onCreate, so other code can read it only after the application has been
     * created.
     */
    public static AppPreference preferences;

    @Override
    public void onCreate() {
        MultiDex.install(getApplicationContext());
        super.onCreate();

        preferences = new AppPreference(getApplicationContext());
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getAnalyticsTracker() {
        // Synchronized so that concurrent first calls build only one tracker. The tracker is set
        // up from global_tracker with advertising id collection, automatic activity tracking and
        // exception reporting, then reused on every later call.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(true);
        }
        return mTracker;
    }
}
