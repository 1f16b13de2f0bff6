/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. Something MapboxMap keeps and draws on the map:
 * a marker or a line.
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Canvas;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public abstract class Annotation {
    private final MapboxMap mapboxMap;
    private final View mapView;
    private final long id;

    protected Annotation(MapboxMap mapboxMap, View mapView, long id) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** Takes it off its map. */
    public void remove() {
        mapboxMap.removeAnnotation(id);
    }

    /** Has the map drawn again after a change. */
    protected void update() {
        mapView.postInvalidate();
    }

    /** Draws it on the map view's canvas, placed by the map's projection. */
    public abstract void draw(Canvas canvas, Projection projection);
}
