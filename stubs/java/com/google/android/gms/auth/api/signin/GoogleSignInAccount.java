/*
 * Stand-in for Google Play services' GoogleSignInAccount: Google sign-in is a sign-in service
 * whose host program is absent here. The account is what the host handed back (GoogleSignInApi).
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Keeps no email or id, which Play services' account offers.
 */
public final class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String idToken, String displayName, Uri photoUrl) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
