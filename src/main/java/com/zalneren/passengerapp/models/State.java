/*
 * Each ride state handles the events the ride screen receives: next step, abort, GPS update, stop,
 * connection change, chat message and the two restores. Each handler returns the state to move to,
 * and the visible work goes to a fresh ActionApp instance. Acept and Cost behave the same for
 * every constant and never change state; Acept hands back the state it was given. No handler in
 * this enum returns BEFORECONFIRM, so it is entered only by being assigned directly.
 */
package com.zalneren.passengerapp.models;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.service.ServiceConnection;

/**
 * Ride state machine. Each method handles one event and returns the next state. Several states
 * return null for events they do not handle, so a result must be checked before it replaces the
 * current state. The nextStep chain runs REQUESTINITIAL, STEP_ACEPT, CONFIRM, INICIADA, STOP,
 * and STOP then stays.
 */
public enum State {

    /**
     * Starting state. Only nextStep moves on from here; abort and restoreInfoTaxista stay, and
     * Gps, stop, Conectado and restoreRideShare return null.
     */
    REQUESTINITIAL {
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {
            System.out.println("Websoxket creado Pidiendo carrera,Next step Acept argument = " + mensaje);
            return STEP_ACEPT;
        }

        // Logs but does no ActionApp work here, so vehiclekey and causa have no effect in this
        // state.
        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            System.out.println("I am in Confirm state, Error de Aplicacion argument = " + state.toString());
            return REQUESTINITIAL;
        }

        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            return null;
        }

        @Override
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            return null;
        }

        public State stop(OnStateRide listener,ServiceConnection.StructStop data){
            return null;
        }

        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {
            return null;
        }

        public void textmesage(ChatMessage message, OnStateRide listener,OnChangeData changeData) {

        }

        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            return REQUESTINITIAL;
        }
    }, STEP_ACEPT {
        // Advances to CONFIRM without showing anything.
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {

            System.out.println("Doing Something in Step_ACEPT and jumping into FINAL, argument = " + mensaje);
            new ActionApp();
            return CONFIRM;
        }

        // Removes the driver through RemoverTaxista, passing vehiclekey and causa, and stays in
        // STEP_ACEPT.
        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            System.out.println("I am in Confirm state, Taxista Salio argument = " + state.toString());
            new ActionApp().RemoverTaxista(changeData,vehiclekey, causa);
            return STEP_ACEPT;
        }

        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            return null;
        }

        @Override
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            return null;
        }

        // Shows connect through ShowDesconectado and fragment_error through ShowReintentar.
        // CONFIRM, INICIADA and STOP repeat this, but their next states differ: STEP_ACEPT stays,
        // CONFIRM goes to INICIADA, and INICIADA and STOP go to STOP.
        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {

            ActionApp appAction = new ActionApp();
            appAction.ShowDesconectado( fragmentManager, connect);
            appAction.ShowReintentar( fragmentManager, fragment_error);

            return STEP_ACEPT;
        }

        public void textmesage(ChatMessage message, OnStateRide listener,OnChangeData changeData) {

        }

        @Override
        public State stop(OnStateRide listener,ServiceConnection.StructStop data){ return null;}

        // Keeps the state without displaying the driver info.
        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            return STEP_ACEPT;
        }

    }, BEFORECONFIRM{
        // Does the same work as CONFIRM.nextStep: it confirms the ride and moves to INICIADA.
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {
            System.out.println("I am , argument = " + mensaje);
            new ActionApp().CarreraConfirmada(listener,CONFIRM);
            return INICIADA;
        }

        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            System.out.println("I am in Confirm state, Taxista Salio argument = " + state.toString());
            new ActionApp().RemoverTaxista(changeData,vehiclekey, causa);
            return STEP_ACEPT;
        }

        // Jumps to INICIADA without calling FollowingTaxi, so this fix is not tracked on screen.
        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            return INICIADA;
        }

        // Shows the shared ride and returns CONFIRM; the CONFIRM version of this handler returns
        // INICIADA instead.
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            Log.d("TAG","ESTE ES EL VALOR resotre ");
            new ActionApp().showCarreraCompartida(mTaxi,listener,rideid,driver,vehiclekey,activity);
            return CONFIRM;
        }

        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {
            // Moves to INICIADA without showing any fragment.
            return INICIADA;
        }

        public void textmesage(ChatMessage message, OnStateRide listener,OnChangeData changeData) {

        }

        public State stop(OnStateRide listener,ServiceConnection.StructStop data){return null;}

        // Shows the driver info tagged with CONFIRM and moves to CONFIRM.
        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            Log.d("StateAction","Restaurando carrera en restore info");
            new ActionApp().showInfoTaxista(infoTaxista,listener,CONFIRM);
            return CONFIRM;
        }
    }, CONFIRM {
        // Calls CarreraConfirmada with CONFIRM, then moves to INICIADA.
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {
            System.out.println("I am in CONFIRM SIGUIENTE PASO INICIADA, argument = " + mensaje);
            new ActionApp().CarreraConfirmada(listener,CONFIRM);
            return INICIADA;
        }

        // The state handed to CancelarCarrera is STEP_ACEPT with an empty message, while the value
        // returned as the next state is CONFIRM.
        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            System.out.println("I am in CONFIRM SIGUIENTE PASO INICIADA Taxista Salio, argument = " + state.toString());
            new ActionApp().CancelarCarrera(changeData,vehiclekey, causa,STEP_ACEPT,"");
            return CONFIRM;
        }

        // The first GPS fix after confirmation updates the taxi position with INICIADA and moves
        // the ride to INICIADA.
        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            new ActionApp().FollowingTaxi(listener, data,INICIADA);
            return INICIADA;
        }

        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {
            ActionApp appAction = new ActionApp();
            appAction.ShowDesconectado( fragmentManager, connect);
            appAction.ShowReintentar( fragmentManager, fragment_error);

            return INICIADA;
        }

        // From CONFIRM onward, chat messages reach changeData; REQUESTINITIAL, STEP_ACEPT and
        // BEFORECONFIRM ignore them.
        public void textmesage(ChatMessage message, OnStateRide listener, OnChangeData changeData) {
            new ActionApp().reciveTextMessageFromTaxi(changeData,message);
        }

        @Override
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            Log.d("TAG","Error compartida ");
            new ActionApp().showCarreraCompartida(mTaxi,listener,rideid,driver,vehiclekey,activity);
            return INICIADA;
        }

        public State stop(OnStateRide listener,ServiceConnection.StructStop data){return null;}

        // Shows the driver info tagged with INICIADA and moves there.
        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            Log.d("StateAction","Restaurando carrera en restore info");
            new ActionApp().showInfoTaxista(infoTaxista,listener,INICIADA);
            return INICIADA;
        }
    }, INICIADA {
        // Starts the ride through CarreraIniciada with mTaxi and moves to STOP.
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {
            System.out.println("I am in Iniciada state, argument = " + mensaje);
            new ActionApp().CarreraIniciada(listener,mTaxi);
            return STOP;
        }

        // Cancels with the text "Carrera cancelada por taxista" and stays in INICIADA.
        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            System.out.println("I am in Iniciada state, Error de Aplicacion argument = " + state.toString());
            new ActionApp().CancelarCarrera(changeData,vehiclekey, causa,INICIADA,"Carrera cancelada por taxista");
            return INICIADA;
        }

        // Finishes the ride through CarreraTerminada and returns to REQUESTINITIAL, so a new
        // request can begin.
        public State stop(OnStateRide listener,ServiceConnection.StructStop data){
            new ActionApp().CarreraTerminada(listener,data);
            return REQUESTINITIAL;
        }

        // Keeps following the taxi and moves to STOP, where later fixes keep STOP.
        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            new ActionApp().FollowingTaxi(listener, data,STOP);
            return STOP;
        }

        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {
            ActionApp appAction = new ActionApp();
            appAction.ShowDesconectado( fragmentManager, connect);
            appAction.ShowReintentar( fragmentManager, fragment_error);

            return STOP;
        }

        public void textmesage(ChatMessage message, OnStateRide listener, OnChangeData changeData) {
            new ActionApp().reciveTextMessageFromTaxi(changeData,message);
        }

        @Override
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            return null;
        }

        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            return INICIADA;
        }
    }, STOP{
        // Further nextStep calls keep STOP and do nothing.
        public State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                 OnChangeData changeListener,LatLng mLocation) {
            return STOP;
        }

        // The only abort that forwards state2, as the state given to CancelarCarrera. It then
        // resets to REQUESTINITIAL.
        public State abort(State state, OnChangeData changeData,String vehiclekey, OnStateRide listener,int causa, State state2){
            ActionApp appAction = new ActionApp();
            System.out.println("I am in Iniciada state, Error de Aplicacion argument = " + state.toString());
            appAction.CancelarCarrera(changeData,vehiclekey, causa,state2,"");
            return REQUESTINITIAL;
        }

        // Same as INICIADA.stop: finishes the ride and resets to REQUESTINITIAL.
        public State stop(OnStateRide listener,ServiceConnection.StructStop data){
            new ActionApp().CarreraTerminada(listener,data);
            return REQUESTINITIAL;
        }

        @Override
        public State Gps(OnStateRide listener, StructGps data) {
            new ActionApp().FollowingTaxi(listener, data,STOP);
            return STOP;
        }

        @Override
        public State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect) {
            ActionApp appAction = new ActionApp();
            appAction.ShowDesconectado( fragmentManager, connect);
            appAction.ShowReintentar( fragmentManager, fragment_error);

            return STOP;
        }

        public void textmesage(ChatMessage message, OnStateRide listener, OnChangeData changeData) {
            new ActionApp().reciveTextMessageFromTaxi(changeData,message);
        }

        @Override
        public State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity) {
            return null;
        }

        @Override
        public State restoreInfoTaxista(JsonObject infoTaxista, OnStateRide listener) {
            return STOP;
        }
    };

    /**
     * Fetches the driver's details through ObtenerInformacionDelTaxista and returns the state
     * argument unchanged, so the caller chooses the next state; the receiving constant plays no
     * part.
     */
    public State Acept(OnStateRide listener, ServiceConnection.StructurAccept data, Passenger_Activity activity,
                       OnChangeData changeListener,LatLng mLocation, State state) {

            new ActionApp().ObtenerInformacionDelTaxista(listener, data, activity, changeListener, state, mLocation);
        return state;
    }


    /**
     * Shows the cost view and returns nothing, so it never changes the state.
     */
    public void Cost(OnStateRide listener, ServiceConnection.StructurCost structurCost, OnChangeData changeDatatotal) {
        new ActionApp().showViewCost(structurCost, changeDatatotal, changeDatatotal);
    }


   /**
    * state is used only in the log lines. vehiclekey and causa are passed through to ActionApp.
    */
   public abstract State abort(State state, OnChangeData changeData, String vehiclekey, OnStateRide listener,int causa, State state2);

    public abstract State nextStep(String mensaje, OnStateRide listener, JsonObject mTaxi, Passenger_Activity activity,
                                      OnChangeData changeListener,LatLng mLocation);

    /**
     * Returns null in REQUESTINITIAL and STEP_ACEPT.
     */
    public abstract State Gps(OnStateRide listener, StructGps data);

    /**
     * Non-null only in BEFORECONFIRM (CONFIRM) and CONFIRM (INICIADA).
     */
    public abstract State restoreRideShare(JsonObject mTaxi, OnStateRide listener,String rideid,String vehiclekey,String driver,Passenger_Activity activity);

   /**
    * Only INICIADA and STOP return a state, REQUESTINITIAL in both; every other state returns
    * null.
    */
   public abstract State stop(OnStateRide listener,ServiceConnection.StructStop data);

    /**
     * Returns null only in REQUESTINITIAL.
     */
    public abstract State Conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect);

    /**
     * Acts only in CONFIRM, INICIADA and STOP; it returns no state, so a message never changes the
     * ride state.
     */
    public abstract void textmesage(ChatMessage message, OnStateRide listener,OnChangeData changeData);

    /**
     * Never returns null; each state either stays or moves forward one step.
     */
    public abstract State restoreInfoTaxista(JsonObject infoTaxista,OnStateRide listener);

}
