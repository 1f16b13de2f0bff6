/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. A line through points on the map.
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Annotation {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float alpha;

    public Polyline(MapboxMap mapboxMap, View mapView, long id, PolylineOptions options) {
        super(mapboxMap, mapView, id);
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        alpha = options.alpha;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * This stub draws the line itself as an anti-aliased stroked path through the projected points
     * on the map view's Canvas. In the Mapbox SDK, polylines are drawn by its native renderer, and
     * Polyline has no such draw method.
     */
    @Override
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * alpha));
        canvas.drawPath(path, paint);
    }
}
