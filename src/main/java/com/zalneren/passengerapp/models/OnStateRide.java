package com.zalneren.passengerapp.models;

import com.google.gson.JsonObject;
import com.zalneren.passengerapp.service.ServiceConnection;

/**
 * Callbacks for the stages of a ride, from start through confirm, follow, cancel and end, and for
 * ride sharing.
 */
public interface OnStateRide {
    /**
     * distance, fare and wait arrive as plain ints. Any units are up to the caller.
     */
    public void onInitialRide(String IDRideSelected, boolean hasReconectForFineTaxi, int distance, int fare, int wait);
    public void onWaitingTaxistEnd(int idCarrera);
    public void onStartRide(int requestCode);
    public void onEndRide(ServiceConnection.StructStop structStopRide);
    public void onChangeFilterRide();
    public void onCancelRide(int requestCode);
    public void onConfirmRide(State nuevoTaxiConfirm);
    public void onReintentarRide();
    public void onNewRide();
    /**
     * Each GPS update comes paired with the ride State it belongs to.
     */
    public void onFallowingTaxi(StructGps structGps, State state);
    public void onReconectRide(String rideId);

    public void onShowInfoTaxista(String idTaxi, int mRequestCodeTaxi, String nombreTaxi, State nuevoTaxiConfirm);

    public void onShowRideShare(Taxi taxi, int requestCode, String myRide);

    public void onCantOpenRideShare(String idCarrera);

    public void showPointsRideShare(JsonObject responseShowDriverRideShare);
}
