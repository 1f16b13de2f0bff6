/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. What MapboxMap.addPolyline makes a Polyline from;
 * each line made takes the points and style these options hold at that time.
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = Color.BLACK;
    float alpha = 1;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    /** Pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** 0 (clear) to 1 (opaque). */
    public PolylineOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
