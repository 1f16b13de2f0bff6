package com.zalneren.passengerapp.models;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.service.ServiceConnection;

/**
 * Callbacks for driver, taxi, chat and abort events. Each arrives with the Taxi, State or id it
 * concerns.
 */
public interface OnChangeData {
    public void OnDriverShare(Taxi taxi);

    public void onSetCostChange(ServiceConnection.StructurCost costChange);
    public void onGetTaxiForBarcode(Taxi taxi, State state);
    public void onCantGetDriver();
    public void onRemoveTaxista(String taxiestId, int requestCode);
    public void onNewTaxiRecive(Taxi newTaxi, LatLng mOrigenPlace, State mOrigenState);
    public void onTaxiFromBeacon(Taxi newTaxiBeacon, LatLng mOrigenPlaceBeacon, State mOrigenStateBeacon);
    public void onPreViewFoto(Taxi taxi);
    /**
     * An abort carries both a reason text and an errorCode, plus the id of the taxi concerned.
     */
    public void onReciveAbort(String reason, int errorCode, String taxiId);
    public void onChatReciveForTaxi(ChatMessage chatMessageReceived);
    public void onSendChatTaxi(ChatMessage chatMessageReceived, String driverId);
    public void onCantSendChatTaxi(ChatMessage chatMessage);
    public void onCantConnectWithTaxi(String idTaxista);

    public void onShareDriver(String nombreTaxiFavorite);

    public void onRemoveTaxiFavorite(String nombre);
}
