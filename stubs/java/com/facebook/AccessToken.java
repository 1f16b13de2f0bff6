/*
 * Stand-in for the Facebook SDK's AccessToken: Facebook login is a sign-in service that cannot be
 * reached here. The token string is the one the host handed back (login.LoginManager).
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;

    /**
     * The SDK's constructor also takes application and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
