// Stand-in for Google Play services' AuthorizationClient (play-services-auth): it grants every
// request at once, as when the user has already consented, with a fresh opaque access token.
// Only what app.type.sync.GoogleDrive calls.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;

public class AuthorizationClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    AuthorizationClient() {}

    /** Grants the request's scopes: the result holds an access token and no resolution. */
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(grant());
    }

    /** The result a consent screen would hand back; here the same grant. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        if (data == null) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        return grant();
    }

    private static AuthorizationResult grant() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("standin.");
        for (byte b : bytes) token.append(String.format("%02x", b));
        return new AuthorizationResult(token.toString());
    }
}
