// Stands in for Google Play services' Identity API (the result of an authorization).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    /** Stand-in: the extra of a result Intent that carries the access token. */
    static final String EXTRA_ACCESS_TOKEN = "com.google.android.gms.auth.api.identity.ACCESS_TOKEN";

    private final String accessToken;

    AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The stand-in never needs a consent screen, so no result carries one. */
    public PendingIntent getPendingIntent() {
        return null;
    }

    public boolean hasResolution() {
        return getPendingIntent() != null;
    }
}
