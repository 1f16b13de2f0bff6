/*
 * Stand-in for the Facebook SDK's FacebookSdk: Facebook login is a sign-in service that cannot be
 * reached here; its host answers the login Intent (see login.LoginManager).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // The context is ignored here; the SDK reads its app id from it.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
