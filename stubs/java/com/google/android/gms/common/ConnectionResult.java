/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services).
 * startResolutionForResult stands in for Google's account picker. It marks a sign-in as pending
 * on the client (the next connect() takes the first Google account on the device) and starts
 * new Intent("com.google.android.gms.SIGN_IN") with activity.startActivityForResult, so the
 * activity gets onActivityResult(requestCode, ...) when a test answers it (Robolectric:
 * shadowOf(activity).receiveResult(...)). Where no activity handles that intent, it throws
 * IntentSender.SendIntentException, as the real call does when the picker cannot start; the
 * app then reconnects, which signs in.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    private final int statusCode;
    /**
     * The client that failed; it has a resolution when it is set.
     */
    private final GoogleApiClient client;

    public ConnectionResult(int statusCode, GoogleApiClient client) {
        this.statusCode = statusCode;
        this.client = client;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return client != null && statusCode == SIGN_IN_REQUIRED;
    }

    /**
     * Does nothing without a resolution, as the real call.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        client.setSignInPending();
        try {
            activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (statusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : String.valueOf(statusCode))
                + ", hasResolution=" + hasResolution() + "}";
    }
}
