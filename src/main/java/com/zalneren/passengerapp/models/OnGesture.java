/*
 * Callback pair that reports a zoom-in or a zoom-out gesture.
 */
package com.zalneren.passengerapp.models;

public interface OnGesture {
    public void onZoomIn();
    public void onZoomOut();
}
