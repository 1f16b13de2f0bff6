/*
 * Stand-in for the Facebook SDK's LoginManager: Facebook login is a sign-in service that cannot be
 * reached here. logInWithReadPermissions asks the host for its login screen with an Intent of
 * action ACTION_LOGIN, started for result with REQUEST_CODE (no activity of this app answers it).
 * The host hands the login back in the result Intent's extras, named by the EXTRA_* constants
 * below; the activity passes the result to its CallbackManager, which calls the registered
 * FacebookCallback: onSuccess with the access token on RESULT_OK, onCancel on RESULT_CANCELED,
 * onError when RESULT_OK brings no token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    public static final String EXTRA_PICTURE_URL = "picture_url";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * The permissions go unused; the SDK's login asks the user for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
            callback.onError(new FacebookException("Login gave no access token (result " + resultCode + ")"));
            return;
        }
        AccessToken accessToken = new AccessToken(token);
        AccessToken.setCurrentAccessToken(accessToken);
        // A profile is set only when a name comes back; the SDK fetches the profile from the Graph
        // API after login.
        if (data.hasExtra(EXTRA_FIRST_NAME) || data.hasExtra(EXTRA_LAST_NAME)) {
            String picture = data.getStringExtra(EXTRA_PICTURE_URL);
            Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_FIRST_NAME),
                    data.getStringExtra(EXTRA_LAST_NAME), picture != null ? Uri.parse(picture) : null));
        }
        // The result carries no granted or declined permissions, which the SDK's result also
        // holds.
        callback.onSuccess(new LoginResult(accessToken));
    }
}
