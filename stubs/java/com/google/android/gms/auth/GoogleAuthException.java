/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth).
 */
package com.google.android.gms.auth;

/**
 * A token request that failed, e.g. for an account that is not on the device.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
