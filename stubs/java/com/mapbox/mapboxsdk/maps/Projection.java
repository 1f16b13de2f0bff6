/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. Turns points into pixels of the map view and back
 * with the Web Mercator projection, from the camera and the view's size. At zoom z the world is
 * 512 * 2^z pixels wide, its "world" pixels counted from longitude -180 and the northern edge.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final MapboxMap mapboxMap;
    private final View mapView;

    Projection(MapboxMap mapboxMap, View mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    /** The points at the corners of the map view. */
    public VisibleRegion getVisibleRegion() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        return new VisibleRegion(fromScreen(0, 0), fromScreen(width, 0), fromScreen(0, height), fromScreen(width, height));
    }

    /** The pixel of the map view where the point is. */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double x = worldX(latLng.getLongitude(), camera.zoom) - worldX(camera.target.getLongitude(), camera.zoom);
        double y = worldY(latLng.getLatitude(), camera.zoom) - worldY(camera.target.getLatitude(), camera.zoom);
        return new PointF((float) (x + mapView.getWidth() / 2.0), (float) (y + mapView.getHeight() / 2.0));
    }

    /** The point under a pixel of the map view. */
    LatLng fromScreen(double x, double y) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        return fromWorld(worldX(camera.target.getLongitude(), camera.zoom) + x - mapView.getWidth() / 2.0,
                worldY(camera.target.getLatitude(), camera.zoom) + y - mapView.getHeight() / 2.0, camera.zoom);
    }

    public static double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    public static double worldY(double latitude, double zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    public static LatLng fromWorld(double x, double y, double zoom) {
        double size = worldSize(zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    private static double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom);
    }
}
