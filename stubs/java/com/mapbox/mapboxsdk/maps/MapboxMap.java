/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. It keeps the camera, zoom limits, markers, lines
 * and listeners the app sets; its MapView draws the markers and lines on a plain background
 * (no tiles). Camera moves take effect at once (no animation). Tests act as the user with
 * simulateScroll and simulateFling, and read the map back with getMarkers and getPolylines.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final MarkerViewManager markerViewManager = new MarkerViewManager();
    final List<Annotation> annotations = new ArrayList<>();
    private long nextId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private double minZoom = 0;
    private double maxZoom = 22;
    private String styleUrl;
    private OnScrollListener onScrollListener;
    private OnFlingListener onFlingListener;

    /** Told after the user drags the map. */
    public interface OnScrollListener {
        void onScroll();
    }

    /** Told after the user flings the map. */
    public interface OnFlingListener {
        void onFling();
    }

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(this, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MarkerViewManager getMarkerViewManager() {
        return markerViewManager;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Kept only: this map draws no tiles. */
    public void setStyleUrl(String url) {
        styleUrl = url;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        setCamera(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        setCamera(cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(cameraPosition, mapView.getWidth(), mapView.getHeight()));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        // durationMs is ignored and the move is immediate, while the SDK eases the camera over
        // that many milliseconds.
        moveCamera(update);
    }

    /** Sets the camera, its zoom kept within the zoom limits. */
    void setCamera(CameraPosition position) {
        cameraPosition = new CameraPosition(position.target, Math.max(minZoom, Math.min(maxZoom, position.zoom)));
        mapView.postInvalidate();
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        MarkerView marker = new MarkerView(this, mapView, nextId++, options);
        annotations.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, mapView, nextId++, options);
        annotations.add(polyline);
        mapView.postInvalidate();
        return polyline;
    }

    /** The marker or line with this id, or null when it is not on the map. */
    public Annotation getAnnotation(long id) {
        for (Annotation annotation : annotations) {
            if (annotation.getId() == id) {
                return annotation;
            }
        }
        return null;
    }

    public void removeAnnotation(long id) {
        annotations.remove(getAnnotation(id));
        mapView.postInvalidate();
    }

    /** Removes every marker and line. */
    public void clear() {
        annotations.clear();
        mapView.postInvalidate();
    }

    /** The markers on the map, oldest first. */
    public List<MarkerView> getMarkers() {
        List<MarkerView> markers = new ArrayList<>();
        for (Annotation annotation : annotations) {
            if (annotation instanceof MarkerView) {
                markers.add((MarkerView) annotation);
            }
        }
        return markers;
    }

    /** The lines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        List<Polyline> polylines = new ArrayList<>();
        for (Annotation annotation : annotations) {
            if (annotation instanceof Polyline) {
                polylines.add((Polyline) annotation);
            }
        }
        return polylines;
    }

    /**
     * A user's drag: the view's centre moves by the given pixels (positive x east, positive y
     * south) and the scroll listener is told.
     */
    public void simulateScroll(float distanceX, float distanceY) {
        moveCenterBy(distanceX, distanceY);
        if (onScrollListener != null) {
            onScrollListener.onScroll();
        }
    }

    /** A user's fling that carries the view's centre by the given pixels; the fling listener is told. */
    public void simulateFling(float distanceX, float distanceY) {
        moveCenterBy(distanceX, distanceY);
        if (onFlingListener != null) {
            onFlingListener.onFling();
        }
    }

    private void moveCenterBy(float distanceX, float distanceY) {
        setCamera(new CameraPosition(projection.fromScreen(mapView.getWidth() / 2.0 + distanceX,
                mapView.getHeight() / 2.0 + distanceY), cameraPosition.zoom));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setOnFlingListener(OnFlingListener listener) {
        onFlingListener = listener;
    }
}
