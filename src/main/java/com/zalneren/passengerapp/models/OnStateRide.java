/*
 * Callback interface that follows a ride's lifecycle: the initial request, the end of waiting for
 * a driver, confirmation, start with a fare, following the taxi's GPS, end with stop data, cancel,
 * retry and reconnect. It also covers showing driver info and shared rides. It keeps no state, and
 * the order of the calls is left to the caller.
 */
package com.zalneren.passengerapp.models;

import com.google.gson.JsonObject;
import com.zalneren.passengerapp.service.ServiceConnection;

public interface OnStateRide {
    /**
     * cantpasajeros, tipoVehiculo and tipoRide arrive as plain ints. Any units are up to the caller.
     */
    public void onInitialRide(String nota, boolean tipoCarrera, int cantpasajeros, int tipoVehiculo, int tipoRide);
    public void onWaitingTaxistEnd(int tamanoLista);
    public void onStartRide(int tarifa);
    /**
     * The end of a ride is described by a ServiceConnection.StructStop, not by separate values.
     */
    public void onEndRide(ServiceConnection.StructStop structStopRide);
    public void onChangeFilterRide();
    public void onCancelRide(int requestCode);
    public void onConfirmRide(State estado);
    public void onReintentarRide();
    public void onNewRide();
    public void onFallowingTaxi(StructGps structGps, State state);
    public void onReconectRide(String rideId);

    public void onShowInfoTaxista(String vehiclekey, int pickup, String rideid, State estado);

    public void onShowRideShare(Taxi taxi, int pickup, String myRide);

    public void onCantOpenRideShare(String idCarrera);

    /**
     * The shared-ride points arrive as an unparsed Gson JsonObject.
     */
    public void showPointsRideShare(JsonObject responseShowDriverRideShare);
}
