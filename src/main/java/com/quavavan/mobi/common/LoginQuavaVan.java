package com.quavavan.mobi.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login: the server user id, the Google id, name, e-mail and profile-photo URL, and
 * the e-mail of the previous account. Getters return "" for unset values.
 */
public class LoginQuavaVan {

    private static final String PREFS_NAME = "quavavan_login";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_GOOGLE_ID = "google_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_PROFILE = "user_profile";
    private static final String KEY_USER_OLD_EMAIL = "user_old_email";

    private Context mContext;
    private SharedPreferences mPrefs;

    public LoginQuavaVan(Context context) {
        mContext = context;
        mPrefs = getPrefs(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return mPrefs.getString(key, "");
    }

    private void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * True once the server user id is stored.
     */
    public boolean isLoggedIn() {
        return Utility.isNotNull(getUserId());
    }

    public String getUserId() {
        return get(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        put(KEY_USER_ID, userId);
    }

    public String getUserEmail() {
        return get(KEY_USER_EMAIL);
    }

    public void setUserEmail(String userEmail) {
        put(KEY_USER_EMAIL, userEmail);
    }

    public String getUserName() {
        return get(KEY_USER_NAME);
    }

    public void setUserName(String userName) {
        put(KEY_USER_NAME, userName);
    }

    public String getUserProfile() {
        return get(KEY_USER_PROFILE);
    }

    public void setUserProfile(String userProfile) {
        put(KEY_USER_PROFILE, userProfile);
    }

    public String getGoogleId() {
        return get(KEY_GOOGLE_ID);
    }

    public void setGoogleId(String googleId) {
        put(KEY_GOOGLE_ID, googleId);
    }

    public String getUserOldEmail() {
        return get(KEY_USER_OLD_EMAIL);
    }

    public void setUserOldEmail(String userOldEmail) {
        put(KEY_USER_OLD_EMAIL, userOldEmail);
    }

    /**
     * Clears the stored user. The old e-mail stays, so a later login can tell whether the
     * account changed.
     */
    public void logout() {
        logout(mContext);
    }

    /**
     * Clears the stored user. The old e-mail stays, so a later login can tell whether the
     * account changed.
     */
    public static void logout(Context context) {
        getPrefs(context).edit()
                .remove(KEY_USER_ID)
                .remove(KEY_GOOGLE_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_USER_PROFILE)
                .apply();
    }
}
