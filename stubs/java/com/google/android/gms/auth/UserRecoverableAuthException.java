/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth).
 * The stand-in GoogleAuthUtil never throws it; the app and google-api-client-android catch it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request that the user can fix on the screen its intent opens.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
