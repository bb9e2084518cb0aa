/*
 * Stand-in for com.google.android.gms.common.api.Status (Google Play services): the result of
 * Plus.AccountApi.revokeAccessAndDisconnect. The app reads nothing from it.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
