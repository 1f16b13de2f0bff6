/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. The app only declares a field of this type; it
 * builds its markers with MarkerViewOptions.
 */
package com.mapbox.mapboxsdk.annotations;

public class MarkerOptions {
}
