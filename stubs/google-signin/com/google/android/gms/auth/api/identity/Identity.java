// Stand-in for Google Play services' sign-in entry point (com.google.android.gms.auth.api.identity,
// play-services-auth), which can't be had here. Only what app.type.sync.GoogleDrive calls.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

/** The entry point to the authorization client. */
public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }
}
