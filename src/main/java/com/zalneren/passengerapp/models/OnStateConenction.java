package com.zalneren.passengerapp.models;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface OnStateConenction {
    public void onStateConnectionGoogleMap();
    /**
     * Online and offline events name the taxi only by its id.
     */
    public void onStateOnline(String idTaxi);
    public void onStateOffline(String idTaxi);
    public void onPositionFromGoogle(LatLng latLngFromCellTower, int requestCodeCellTower);

}
