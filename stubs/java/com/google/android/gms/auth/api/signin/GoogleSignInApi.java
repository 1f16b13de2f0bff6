/*
 * Stand-in for Google Play services' GoogleSignInApi: Google sign-in is a sign-in service whose
 * host program is absent here. getSignInIntent asks the host for the sign-in screen with an Intent
 * of action ACTION_SIGN_IN (no activity of this app answers it); the host hands the account back
 * in the result Intent's extras, named by the EXTRA_* constants below, and
 * getSignInResultFromIntent reads them. The id token is whatever the host hands back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    /** Status code of a sign-in that handed back no account (cancelled). */
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Null when there is no result Intent at all. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        // Any result lacking the id token, id and email counts as cancelled here, whatever failed;
        // Play services would report its own failure code.
        if (idToken == null && data.getStringExtra(EXTRA_ID) == null && data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_DISPLAY_NAME),
                photo != null ? Uri.parse(photo) : null);
        return new GoogleSignInResult(account, new Status(0));
    }

    /** Nothing of the account is kept here, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
