/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.MarkerView;

public final class MarkerViewManager {
    MarkerViewManager() {
    }

    /** Shows or hides the marker (at once: this map does not animate). */
    public void animateVisible(MarkerView markerView, boolean visible) {
        markerView.setVisible(visible);
    }
}
