/*
 * Stand-in for Google Play services' ActivityRecognition: the Play services host program is
 * absent here. The app only names the API when it builds its client.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api<Void> API = new Api<>("ActivityRecognition.API");

    private ActivityRecognition() {
    }
}
