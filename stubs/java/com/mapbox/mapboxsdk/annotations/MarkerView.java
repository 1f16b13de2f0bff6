/*
 * Stand-in for the Mapbox Android SDK map (com.mapbox.mapboxsdk), for running under Robolectric,
 * where the SDK's native renderer cannot load. A marker on the map: its icon stands with its
 * bottom centre on the position (a plain dot when it has no icon).
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public class MarkerView extends Annotation {
    private LatLng position;
    /**
     * Title, snippet and flat are kept but never drawn: no info window opens on a tap and a flat
     * marker stays upright, unlike the Mapbox SDK.
     */
    private String title;
    private String snippet;
    private Icon icon;
    private boolean flat;
    private float rotation;
    private boolean visible = true;

    public MarkerView(MapboxMap mapboxMap, View mapView, long id, MarkerViewOptions options) {
        super(mapboxMap, mapView, id);
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        flat = options.flat;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        update();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        update();
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /** Degrees clockwise. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        update();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        update();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (!visible || position == null) {
            return;
        }
        PointF point = projection.toScreenLocation(position);
        canvas.save();
        canvas.rotate(rotation, point.x, point.y);
        if (icon != null) {
            Bitmap bitmap = icon.getBitmap();
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(point.x, point.y, 12, paint);
        }
        canvas.restore();
    }
}
