/*
 * A ScaleGestureDetector calls onScaleBegin and onScaleEnd around each pinch. The span saved at
 * the start is compared with the span at the end, giving one listener call per gesture, never one
 * per step.
 */
package com.zalneren.passengerapp.models;

import android.view.ScaleGestureDetector;

/**
 * Avisa al final de cada gesto de pellizco sobre el mapa si fue para acercar o para alejar.
 */
public class MyGestureMap extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private OnGesture mlistenerGesture;
    private float mSpanInicial;

    public MyGestureMap(OnGesture listener) {
        mlistenerGesture = listener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on with the gesture; the saved span is what
        // onScaleEnd compares against.
        mSpanInicial = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Fingers 200 px apart at the start and 350 at the end give onZoomIn; 350 to 200, or no
        // change at all, give onZoomOut. The listener is called without a null check.
        if (detector.getCurrentSpan() > mSpanInicial) {
            mlistenerGesture.onZoomIn();
        } else {
            mlistenerGesture.onZoomOut();
        }
    }
}
