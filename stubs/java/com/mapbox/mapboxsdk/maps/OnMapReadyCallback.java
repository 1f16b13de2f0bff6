/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load.
 */
package com.mapbox.mapboxsdk.maps;

/** Told by MapView.getMapAsync when the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
