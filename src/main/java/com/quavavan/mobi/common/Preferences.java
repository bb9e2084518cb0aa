package com.quavavan.mobi.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-user settings (passcode and its flag, login-again flag, last sync time, last opened
 * cabinet) and device-wide display flags (tutorial, coach marks, new-feature notice). Kept in
 * their own SharedPreferences file.
 */
public class Preferences {

    private static final String PREFS_NAME = "quavavan_preferences";

    private static final String KEY_IS_PASSWORD_SET = "is_password_set";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGIN_AGAIN_REQUIRE = "login_again_require";
    private static final String KEY_TUTORIAL_DISPLAY = "tutorial_display";
    private static final String KEY_LAST_UPDATED_ON = "last_updated_on";
    private static final String KEY_LAST_CABINET_ID = "last_cabinet_id";
    private static final String KEY_LAST_CABINET_NAME = "last_cabinet_name";
    private static final String KEY_COACH_MARKS_1 = "coach_marks_1";
    private static final String KEY_COACH_MARKS_2 = "coach_marks_2";
    private static final String KEY_COACH_MARKS_3 = "coach_marks_3";
    private static final String KEY_DISPLAY_NEW_FEATURE = "display_new_feature";

    private SharedPreferences mPrefs;

    public Preferences(Context context) {
        mPrefs = getPrefs(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True while the passcode lock is on.
     */
    public boolean isPasswordSet() {
        return mPrefs.getBoolean(KEY_IS_PASSWORD_SET, false);
    }

    public void setIsPasswordSet(boolean isPasswordSet) {
        mPrefs.edit().putBoolean(KEY_IS_PASSWORD_SET, isPasswordSet).apply();
    }

    /**
     * The stored passcode, "" when none is stored.
     */
    public String getPassword() {
        return mPrefs.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        mPrefs.edit().putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Re-derives the passcode-lock flag from whether a passcode is stored. The screens call it
     * when PasswordActivity returns, so the pin-lock toggle matches what was saved there.
     */
    public void refreshIsPassword() {
        setIsPasswordSet(Utility.isNotNull(getPassword()));
    }

    public boolean isLoginAgainRequire() {
        return mPrefs.getBoolean(KEY_LOGIN_AGAIN_REQUIRE, false);
    }

    public void setLoginAgainRequire(boolean loginAgainRequire) {
        mPrefs.edit().putBoolean(KEY_LOGIN_AGAIN_REQUIRE, loginAgainRequire).apply();
    }

    /**
     * True until the tutorial has been shown once.
     */
    public boolean isTutorialDisplay() {
        return mPrefs.getBoolean(KEY_TUTORIAL_DISPLAY, true);
    }

    public void setTutorialDisplay(boolean tutorialDisplay) {
        mPrefs.edit().putBoolean(KEY_TUTORIAL_DISPLAY, tutorialDisplay).apply();
    }

    /**
     * Time of the last successful sync (Utility.getCurrentDateTime format), "" when there was
     * none. Never null.
     */
    public String getLastUpdatedOn() {
        String value = mPrefs.getString(KEY_LAST_UPDATED_ON, "");
        return value == null ? "" : value;
    }

    public void setLastUpdatedOn(String lastUpdatedOn) {
        mPrefs.edit().putString(KEY_LAST_UPDATED_ON, lastUpdatedOn).apply();
    }

    /**
     * Clears the per-user values: the passcode and its flag, the login-again flag, the last sync
     * time and the last opened cabinet. The display flags stay.
     */
    public void resetAll() {
        mPrefs.edit()
                .remove(KEY_IS_PASSWORD_SET)
                .remove(KEY_PASSWORD)
                .remove(KEY_LOGIN_AGAIN_REQUIRE)
                .remove(KEY_LAST_UPDATED_ON)
                .remove(KEY_LAST_CABINET_ID)
                .remove(KEY_LAST_CABINET_NAME)
                .apply();
    }

    /**
     * Id of the last opened cabinet, "" when none.
     */
    public static String getLastCabinetId(Context context) {
        return getPrefs(context).getString(KEY_LAST_CABINET_ID, "");
    }

    public static String getLastCabinetName(Context context) {
        return getPrefs(context).getString(KEY_LAST_CABINET_NAME, "");
    }

    /**
     * Stores the last opened cabinet; ("", "") clears it.
     */
    public static void setLastCabinet(Context context, String id, String title) {
        getPrefs(context).edit()
                .putString(KEY_LAST_CABINET_ID, id)
                .putString(KEY_LAST_CABINET_NAME, title)
                .apply();
    }

    /**
     * True while the first coach-mark overlay should show.
     */
    public static boolean getCoachMarks1(Context context) {
        return getPrefs(context).getBoolean(KEY_COACH_MARKS_1, true);
    }

    public static void setCoachMarks1(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(KEY_COACH_MARKS_1, show).apply();
    }

    public static boolean getCoachMarks2(Context context) {
        return getPrefs(context).getBoolean(KEY_COACH_MARKS_2, true);
    }

    public static void setCoachMarks2(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(KEY_COACH_MARKS_2, show).apply();
    }

    public static boolean getCoachMarks3(Context context) {
        return getPrefs(context).getBoolean(KEY_COACH_MARKS_3, true);
    }

    public static void setCoachMarks3(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(KEY_COACH_MARKS_3, show).apply();
    }

    /**
     * True until the new-feature notice has been shown.
     */
    public static boolean isDisplayNewFeature(Context context) {
        return getPrefs(context).getBoolean(KEY_DISPLAY_NEW_FEATURE, true);
    }

    /**
     * Set to false by CommonClass.displayNewFeature once the notice is shown.
     */
    public static void setDisplayNewFeature(Context context, boolean display) {
        getPrefs(context).edit().putBoolean(KEY_DISPLAY_NEW_FEATURE, display).apply();
    }
}
