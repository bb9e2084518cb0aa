/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException (Google Play
 * services auth). Never thrown by the stand-ins; google-api-client-android catches it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request that failed because Google Play services is missing or out of date.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
