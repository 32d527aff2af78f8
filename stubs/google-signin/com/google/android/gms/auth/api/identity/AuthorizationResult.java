// Stand-in for Google Play services' AuthorizationResult (play-services-auth): a granted access
// token, or a pending consent screen. Only what app.type.sync.GoogleDrive calls.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;
    AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The consent screen to show; the stand-in never needs one. */
    public PendingIntent getPendingIntent() {
        return null;
    }

    public boolean hasResolution() {
        return getPendingIntent() != null;
    }
}
