/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. This map draws no logo, attribution, compass or
 * zoom controls and has no tilt, so these settings change nothing.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    /** No attribution is drawn, so it has no margin. */
    public int getAttributionMarginLeft() {
        return 0;
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setAttributionTintColor(int tintColor) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setCompassFadeFacingNorth(boolean compassFadeFacingNorth) {
    }

    public void setCompassGravity(int gravity) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
