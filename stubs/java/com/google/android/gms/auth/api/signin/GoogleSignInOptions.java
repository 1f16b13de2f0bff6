/*
 * Stand-in for Google Play services' GoogleSignInOptions: Google sign-in is a sign-in service
 * whose host program is absent here. What is asked for is up to the host that answers the sign-in
 * Intent, so the options keep nothing.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Ignores the client id, which Play services makes the id token's audience.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
