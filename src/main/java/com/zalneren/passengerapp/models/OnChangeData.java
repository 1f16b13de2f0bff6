/*
 * Callback interface through which a listener learns of taxi and driver events: a shared driver, a
 * cost change, a taxi found by barcode, beacon or as a new arrival (with the origin place and
 * state), a removal or abort, a preview photo, favorites, and chat messages received, sent or
 * failed. It keeps no state and sets no order on its calls.
 */
package com.zalneren.passengerapp.models;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.service.ServiceConnection;

public interface OnChangeData {
    public void OnDriverShare(Taxi taxi);

    public void onSetCostChange(ServiceConnection.StructurCost costChange);
    public void onGetTaxiForBarcode(Taxi taxi, State state);
    public void onCantGetDriver();
    /**
     * causaAbort is passed through as a plain int code, and the interface does not define its
     * values.
     */
    public void onRemoveTaxista(String vehiclekey, int causaAbort);
    public void onNewTaxiRecive(Taxi newTaxi, LatLng mOrigenPlace, State mOrigenState);
    public void onTaxiFromBeacon(Taxi newTaxiBeacon, LatLng mOrigenPlaceBeacon, State mOrigenStateBeacon);
    public void onPreViewFoto(Taxi taxi);
    /**
     * An abort carries the key of the vehicle concerned and the abort cause, plus a message text.
     */
    public void onReciveAbort(String vehiclekey, int causaAbort, String mensaje);
    public void onChatReciveForTaxi(ChatMessage chatMessageReceived);
    public void onSendChatTaxi(ChatMessage chatMessageReceived, String driverId);
    public void onCantSendChatTaxi(ChatMessage chatMessage);
    public void onCantConnectWithTaxi(String mensaje);

    public void onShareDriver(String driverKey);

    public void onRemoveTaxiFavorite(String driverKey);
}
