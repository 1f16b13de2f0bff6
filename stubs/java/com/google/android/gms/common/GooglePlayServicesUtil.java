/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the Play services host program is
 * absent here, so this stand-in is the host and always answers that it is available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No code this stand-in answers can be mended by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * A bare message with OK; Play services' own dialog leads to installing or updating Play
     * services.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
