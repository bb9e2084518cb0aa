package com.quavavan.mobi.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags: the forced rate prompt, the first-launch latch with the install time, and the
 * latches of the reminder notifications. Kept in their own SharedPreferences file.
 */
public class AppPreference {

    private static final String PREFS_NAME = "quavavan_app_preference";

    private static final String KEY_FORCE_TO_RATE = "force_to_rate";
    private static final String KEY_ONE_TIME = "one_time";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_MONDAY = "monday";
    private static final String KEY_30 = "day_30";
    private static final String KEY_RATE_US = "rate_us";
    private static final String KEY_ONE_TIME_PUSH = "one_time_push";

    private SharedPreferences mPrefs;

    public AppPreference(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getForceToRate() {
        return mPrefs.getBoolean(KEY_FORCE_TO_RATE, false);
    }

    public void setForceToRate(boolean forceToRate) {
        mPrefs.edit().putBoolean(KEY_FORCE_TO_RATE, forceToRate).apply();
    }

    /**
     * True once the first launch has stored the install time.
     */
    public boolean getOneTime() {
        return mPrefs.getBoolean(KEY_ONE_TIME, false);
    }

    public void setOnetime(boolean oneTime) {
        mPrefs.edit().putBoolean(KEY_ONE_TIME, oneTime).apply();
    }

    /**
     * Install time in ms since the epoch, 0 when never set.
     */
    public long getInstallTime() {
        return mPrefs.getLong(KEY_INSTALL_TIME, 0);
    }

    public void setInstallTime(long installTime) {
        mPrefs.edit().putLong(KEY_INSTALL_TIME, installTime).apply();
    }

    public boolean getMonday() {
        return mPrefs.getBoolean(KEY_MONDAY, false);
    }

    public void setMonday(boolean monday) {
        mPrefs.edit().putBoolean(KEY_MONDAY, monday).apply();
    }

    public boolean get30() {
        return mPrefs.getBoolean(KEY_30, false);
    }

    public void set30(boolean day30) {
        mPrefs.edit().putBoolean(KEY_30, day30).apply();
    }

    /**
     * True once the user has rated the app. Nothing sets it, so it stays false.
     */
    public boolean getRateUs() {
        return mPrefs.getBoolean(KEY_RATE_US, false);
    }

    public boolean getOneTimePush() {
        return mPrefs.getBoolean(KEY_ONE_TIME_PUSH, false);
    }

    public void setOneTimePush(boolean oneTimePush) {
        mPrefs.edit().putBoolean(KEY_ONE_TIME_PUSH, oneTimePush).apply();
    }
}
