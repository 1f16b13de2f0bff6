/*
 * Stand-in for Google Play services' location.LocationListener: the Play services host program is
 * absent here. Fixes come from Android's LocationManager (see FusedLocationProviderApi).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
