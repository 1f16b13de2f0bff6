/*
 * Stand-in for Google Play services' ConnectionResult: the Play services host program is absent
 * here. Only the success code is answered (see GooglePlayServicesUtil, GoogleApiClient).
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
