/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play services): the type of
 * Plus.API and Drive.API, given to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
