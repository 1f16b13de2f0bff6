/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. A camera move made by CameraUpdateFactory.
 */
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    /** The camera after this move, from the current one on a map view of the given size in pixels. */
    CameraPosition getCameraPosition(CameraPosition current, int width, int height);
}
