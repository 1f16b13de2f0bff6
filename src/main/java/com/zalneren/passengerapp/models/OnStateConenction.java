package com.zalneren.passengerapp.models;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface OnStateConenction {
    public void onStateConnectionGoogleMap();
    /**
     * Online and offline events carry only the connectivity text from NetworkUtil.
     */
    public void onStateOnline(String mensaje);
    public void onStateOffline(String mensaje);
    public void onPositionFromGoogle(LatLng latLngFromCellTower, int requestCodeCellTower);

}
