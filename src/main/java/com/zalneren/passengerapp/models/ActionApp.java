/*
 * Turns ride events and server lookups into callbacks on the app's listener interfaces. One set of
 * mutable fields (host, token, endpoint URLs, ride and vehicle ids, position, fare, distance
 * bundle, and the ride-share and barcode flags) is overwritten by each entry point and read later
 * by the asynchronous Retrofit callbacks. A taxi lookup starts from an accepted ride, a ride-share
 * payload or a taxi session code, then runs driver details first and vehicle details second, each
 * success filling a one-entry list. ListadeTaxista merges that pair into a Taxi and hands it to
 * OnChangeData or OnStateRide depending on isRideShare and barcodeB. Separate request flows add
 * drivers to favorites or the blacklist, fetch a favorite driver, and sync the frequent-places
 * list by etag and lastupdate through PreferensActivity. An AsyncTask checks the stored last ride,
 * and helpers turn directions JSON into distance and time bundles.
 */
package com.zalneren.passengerapp.models;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.ApiServer;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.MainApp;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.service.ServiceConnection;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single instance carries state between calls. An entry point such as
 * ObtenerInformacionDelTaxista, showCarreraCompartida or getSessionTaxiForUnit must run before the
 * chained handlers, which read mContext, token, host and the URLs from fields. Starting a second
 * lookup before the first answers overwrites those fields while the first is still in flight.
 */
public class ActionApp {

    public static final String LOG_TAG = ActionApp.class.getSimpleName();
    /**
     * Chooses the final callback in ListadeTaxista: BARCODE_RIDE (1) goes to onGetTaxiForBarcode,
     * BEACON_RIDE (2) to onTaxiFromBeacon, and anything else to onNewTaxiRecive. Within this class
     * only getSessionTaxiForUnit assigns it, so it keeps its last value across later lookups. It
     * also limits several error callbacks in consumeDataSessionTaxi and
     * consumerDetailDriverResponse to the barcode case.
     */
    public int barcodeB =0;
    public static String TAG = ActionApp.class.getSimpleName();
    /**
     * Message for onCantConnectWithTaxi when a taxi-session 400 body matches
     * Constants.ERRORVEHICLEREFERENCE in the barcode case.
     */
    private static String TAXI_FUERA_SERVICIO = "El taxista esta fuera de servicio...";
    /**
     * Driver half of a lookup: consumeDataDriver replaces it with a new one-entry list, and
     * ListadeTaxista pairs it by index with Arrayvehicle and then clears both.
     */
    ArrayList<Taxi> Arraydriver;
    private double longitud;
    /**
     * Set to true by showCarreraCompartida and to false by ObtenerInformacionDelTaxista and
     * getSessionTaxiForUnit. While true, the driver and vehicle handlers report failures to
     * listenerRide.onCantOpenRideShare, and ListadeTaxista skips the distance step and sends its
     * result to onShowRideShare. In that state consumeDataSessionTaxi also skips its 401, 500 and
     * default callbacks, though a 401 still clears the session.
     */
    private boolean isRideShare = false;
    public interface onScannBeacon{

        void onCheckBeacon(String taxipiquera);
        void onGetDataFromBeacon(String dataxiJson);
    }

    /**
     * Last directions response as org.json, set to null and then refilled by
     * GetDistanciaTaxista2.consumeDirection.
     */
    private JSONObject jsonObjectRsulTime = null;
    /**
     * Vehicle half of a lookup, replaced with a one-entry list by consumeDataVehicle or
     * consumeDataVehicleRideShare and cleared by ListadeTaxista.
     */
    ArrayList<Taxi> Arrayvehicle;
    private PreferensActivity preferensActivity;
    private MarkerOptions markeroption;
    LatLng destinolat;
    /**
     * Values of barcodeB that select the barcode and beacon callbacks; any other value selects
     * neither.
     */
    private static final int BARCODE_RIDE=1;
    private static final int BEACON_RIDE = 2;
    private MapInfo mMapInfo;
    private double lat;
    /**
     * Server base from PreferensActivity.GetHost, prefixed to every endpoint path. It also
     * replaces the fixed origin at the start of image URLs returned by the server.
     */
    private CharSequence host;

    private Bitmap mbitmap;
    private String token;
    private String vehicleid;
    private String driverKey;
    private String urlvehicle;

    private String urldriver;
    /** Repeats of the driver request for this lookup, after a transport failure or a 400. */
    private int reintentos = 0;
    private static final int MAX_REINTENTOS = 3;
    private String imeidevice;
    private String rideid;
    OnChangeData listenerdatachanged;
    /**
     * Pickup value from the ride-share payload, 0 until one supplies it; a later payload without
     * "pickup" leaves the earlier value, which goes unchanged to onShowRideShare.
     */
    private int pickup =0;
    Context mContext;

    /**
     * Arrival-time text: whole minutes from the accepted ride's ETA, or the directions time text
     * from a "tiempovalue" bundle, or " 0 min" when the straight-line distance is zero.
     */
    private String duration;
    /**
     * Estimated cost from the accepted ride, stored in the driver entry and read back from it by
     * ListadeTaxista.
     */
    private int tarifa = 0;
    /**
     * Distance source for ListadeTaxista, in one of two shapes. From ObtenerInformacionDelTaxista
     * it holds only an int "distanciavalue" in meters. From GetDistanciaTaxista2 it holds a
     * "tiempovalue" string and a double "distanciavalue". ListadeTaxista tells the two apart by
     * whether "tiempovalue" is present, and reads each shape with its own getter.
     */
    private Bundle mbundleDistancia = null;
    OnLoginListener onLoginListener;
    OnStateRide listenerRide;
    /**
     * Passenger origin from ObtenerInformacionDelTaxista; while it is null, ListadeTaxista leaves
     * the distance text empty.
     */
    private LatLng OrigenLat;
    Passenger_Activity mActiviy;


    /**
     * Reads the fare from the ride JSON's "cost" field and reports it through onStartRide. A null
     * ride, or one without "cost", reports 0; for {"cost": 85} the listener gets 85.
     */
    public void CarreraIniciada(OnStateRide listener, JsonObject carrera){
        int tarifa_carrera=0;
        if (carrera!=null){
            if (carrera.has("cost")){
                tarifa_carrera = carrera.get("cost").getAsInt();
                Log.d(TAG,"ESTE ES EL VALOR DEL COSTO "+tarifa_carrera);
            }
        }
        listener.onStartRide(tarifa_carrera);
    }

    public void CarreraTerminada(OnStateRide listener, ServiceConnection.StructStop result){

        listener.onEndRide(result);
    }
    public void RemoverTaxista(OnChangeData listener, String vehiclekey, int causaAbort){

        listener.onRemoveTaxista(vehiclekey, causaAbort);
    }

    /**
     * Forwards the vehicle key, abort cause and message to onReciveAbort.
     */
    public void CancelarCarrera(OnChangeData listener, String vehiclekey, int causaAbort, State step, String mensaje){
        listener.onReciveAbort(vehiclekey, causaAbort, mensaje);
    }
    public void CarreraConfirmada(OnStateRide listener, State typeInfo){

        listener.onConfirmRide(typeInfo);
    }

    /**
     * Starts the driver-then-vehicle lookup for a ride the server accepted. The work is posted
     * with runOnUiThread, so the fields are filled and the driver request enqueued on the UI
     * thread, possibly after this method returns. Because isRideShare is cleared here,
     * ListadeTaxista later reports the merged Taxi to ondatachanged.
     */
    public void ObtenerInformacionDelTaxista( OnStateRide listener, final ServiceConnection.StructurAccept jsonresult, final Activity context, OnChangeData ondatachanged, final State typeinfo, LatLng origen){
        listenerdatachanged = ondatachanged;
        OrigenLat = origen;
        mContext = context;
        isRideShare=false;
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A fresh PreferensActivity is kept in the field; the 401 handlers of
                // consumeDataDriver and consumeDataVehicle reuse it to clear the stored token.
                preferensActivity = new PreferensActivity();

                rideid = jsonresult.getRideid();
                lat = jsonresult.getLat();
                longitud = jsonresult.getLon();
                driverKey = jsonresult.getDriverid();
                vehicleid = jsonresult.getVehicleid();
                token = preferensActivity.Getsession(context);
                host = preferensActivity.GetHost(context);
                tarifa = jsonresult.getEstcost();
                urldriver  =null;
                urlvehicle = null;
                int tiempo = jsonresult.getEta();
                // A negative ETA leaves both mbundleDistancia and duration as an earlier lookup
                // set them.
                if (tiempo >= 0){
                    mbundleDistancia = new Bundle();
                    int distancia = jsonresult.getDistance();
                    mbundleDistancia.putInt("distanciavalue",distancia);
                    // Whole minutes by integer division: an ETA of 150 s gives 2 and "2 min", and
                    // anything under 60 s gives "0 min".
                    int minutos = (tiempo / 60);

                    duration = String.valueOf(minutos) +" "+"min";
                }

                host = preferensActivity.GetHost(context);
                // with a session token the detailed endpoints are used
                if (!"".equals(token)) {
                     urldriver = host + "/c1/driver/" + driverKey + "/details";
                     urlvehicle = host + "/c1/vehicle/" + vehicleid + "/details";
                }else {
                     urldriver = host + "/c1/driver/" + driverKey;
                     urlvehicle = host + "/c1/vehicle/" + vehicleid;
                }
                 // Only the driver request is sent here; on success consumeDataDriver sends the
                 // vehicle request with the urlvehicle set above.
                 getDriverInformation(urldriver);

            }
        });

    }

    /**
     * Requests driver details at the given URL with "Bearer " plus the current token; an empty
     * token makes the header "Bearer " alone. The token is read when each request is built, so
     * repeats issued after a 401 carry the cleared token. Responses go to consumeDataDriver.
     * mContext must be set first, since the API client comes from its application context cast to
     * MainApp.
     */
    void getDriverInformation(final String driverurl){

        MainApp mApp = (MainApp) mContext.getApplicationContext();
        ApiServer connectionApp = mApp.getConnetionApp();
        Call<JsonObject> call = connectionApp.getDriverInformation(driverurl, "Bearer "+token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response != null){
                    consumeDataDriver(response);
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The 400 branches of consumeDataDriver and consumeDataVehicle spend this same
                // counter. Post-increment lets the values 0, 1 and 2 through, so three repeats are
                // allowed in all. Once they are spent, only a ride share gets a callback; other
                // flows just log.
                if (t!=null && reintentos++ < MAX_REINTENTOS){
                    // A transport failure re-issues the same request with the same URL and token,
                    // up to MAX_REINTENTOS times for this lookup.
                    getDriverInformation(driverurl);
                } else if (isRideShare && listenerRide!=null) {
                    listenerRide.onCantOpenRideShare("");
                }
                Log.d(TAG,"Error al obtener informacion de conductor");

            }
        });
    }

    /**
     * Handles a driver-detail response. On 200 it stores the driver entry and then requests the
     * vehicle, so the vehicle is fetched only after a driver succeeds and Arraydriver is filled
     * before ListadeTaxista runs. Other codes follow the switch below.
     */
    private void consumeDataDriver(Response<JsonObject> response) {
        boolean result = response.code() == 200 ? true:false;
        if (result){
            JsonObject json = response.body();
            // The driver entry is built and the vehicle request chained with or without a session
            // token; after a 401 the plain endpoints answer with an empty one.
            String picDriver =null;

            // The picture is taken only when smallImages is present, not JSON null, and a
            // non-empty array. The first element's toString is its JSON text with the quotes
            // included, so the quotes are stripped before the fixed origin prefix is swapped for
            // host. A URL starting with that prefix thus ends up pointing at the configured
            // server.
            if ((json.has("smallImages")) && ((!json.get("smallImages").toString().equals("null")))
                    && json.get("smallImages").getAsJsonArray().size() > 0) {
               picDriver = json.get("smallImages").getAsJsonArray().get(0).toString();
               picDriver = picDriver.replaceAll("\"", "");
               picDriver = picDriver.replace("http://0.0.0.0:8000", host);
            }
           // name is read without a presence check, so a 200 body must carry it.
           String  driver = json.get("name").getAsString();
            // A new list each time, so a lookup holds only this one driver.
            Arraydriver= new ArrayList<Taxi>();

            // The fare from the accepted ride is carried here. ListadeTaxista reads driverkey,
            // driver, driverImg, piquera and the fare back from this entry.
            Taxi datataxis = new Taxi(driverKey, "", driver, "", "", null, null, vehicleid, rideid, lat, longitud, null, null, null, null, imeidevice, null, null, picDriver, false, tarifa);
            Arraydriver.add(datataxis);
            getVehicleInformation(urlvehicle);


        }else {

            int status= response.code();
            // check response status here
            switch (status) {
                case 400:
                    // In a ride share, a 400 ends the lookup with onCantOpenRideShare and no
                    // repeat. Otherwise the error body decides: with no body the flow stops
                    // without a callback, and a body that can't be read is compared as an empty
                    // string.
                    if (!isRideShare) {
                        String cadena = "";
                        if (response.errorBody() != null) {
                            try {
                                cadena = response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A body equal to Constants.invalid_key ends the flow silently. Any
                            // other 400 repeats the driver request, up to MAX_REINTENTOS times.
                            if (cadena.trim().equals(Constants.invalid_key)) {
                                return;
                            }
                            if (reintentos++ < MAX_REINTENTOS) {
                                getDriverInformation(urldriver);
                            }

                        }
                    }else {
                        if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    }
                    // BAD REQUEST
                    Log.d(TAG, "Lo sentimos ocurrio un error" );
                    break;
                // Both URLs lose their /details suffix, the stored token and client id are
                // blanked, and the driver request is sent again with an empty bearer token. This
                // repeat does not touch reintentos. The later vehicle response then skips its
                // picture, because the token is empty.
                case 401:
                    urldriver = urldriver.replace("/details","");
                    urlvehicle = urlvehicle.replace("/details","");
                    preferensActivity.SaveToken("Token","",mContext);
                    preferensActivity.setClientId("clientid","",mContext);
                    token = "";
                    getDriverInformation(urldriver);
                    break;
                // Other codes end a ride share with onCantOpenRideShare; any other flow only logs.
                default:
                    if (isRideShare){
                        if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    }
                    Log.d(TAG, "Lo sentimos ocurrio un error" );
                    // UNKNOWN RESPONSE

                    break;

            }

        }

    }

    /**
     * Requests vehicle details with the current bearer token, and responses go to
     * consumeDataVehicle. A transport failure is only logged: there is no repeat and no listener
     * is told.
     */
    void getVehicleInformation(final String vehicleurl){

        MainApp mApp = (MainApp) mContext.getApplicationContext();
        ApiServer connectionApp = mApp.getConnetionApp();
        Call<JsonObject> call = connectionApp.getVehicleInformation(vehicleurl, "Bearer "+token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response!=null){
                    consumeDataVehicle(response);
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                if (t!=null){
                    Log.e(TAG,"Fallo busqueda de vehicle information "+t.toString());
                }

            }
        });
    }

    /**
     * Handles a vehicle-detail response. On 200 it builds the vehicle entry and calls
     * ListadeTaxista with STEP_ACEPT, which pairs it with the driver entry stored earlier. plate
     * and unit are read without presence checks, so a 200 body must carry both.
     */
    private void consumeDataVehicle(Response<JsonObject> response) {

        boolean result = response.code() == 200 ? true:false;
        if (result){

            JsonObject json = response.body();
            String plate = json.get("plate").getAsString();
            String unit = json.get("unit").getAsString();
            Arrayvehicle= new ArrayList<Taxi>();
            String pictaxi =null;
            // The vehicle picture is used only while a token is present, so after the 401 fallback
            // clears it the entry has no picture even if the server sends one.
            if ((json.has("smallImages")) && (!token.equals(""))
                    && (json.get("smallImages") !=null)
                    && (json.get("smallImages").isJsonArray())
                    && json.get("smallImages").getAsJsonArray().size() > 0){

                pictaxi = json.get("smallImages").getAsJsonArray().get(0).toString();
                pictaxi = pictaxi.replaceAll("\"","");
                pictaxi = pictaxi.replace("http://0.0.0.0:8000", host);
            }


            // The fare is 0 here because ListadeTaxista takes the fare from the driver entry, not
            // this one.
            Taxi taxis =  new Taxi("","","",unit,plate,null, null,
                    vehicleid, rideid, lat, longitud,null,null,
                    null,
                    null, imeidevice,null,null, pictaxi,false,0);
            Arrayvehicle.add(taxis);
            ListadeTaxista(State.STEP_ACEPT);

        }else {

            int status= response.code();
            // check response status here
            switch (status) {
                // A 400 on the vehicle restarts from the driver request, unless the body equals
                // Constants.invalid_key, up to MAX_REINTENTOS times.
                case 400:


                    String cadena = "";
                    if (response.errorBody() != null) {
                        try {
                            cadena = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (cadena.trim().equals(Constants.invalid_key)) {
                            return;
                        }
                        if (reintentos++ < MAX_REINTENTOS) {
                            getDriverInformation(urldriver);
                        }
                    }

                    // BAD REQUEST
                    break;
                // Clears the stored token and client id and retries the vehicle on the plain
                // endpoint with an empty bearer token.
                case 401:

                    // UNAUTHORIZED
                    preferensActivity.SaveToken("Token","",mContext);
                    preferensActivity.setClientId("clientid","",mContext);
                    urlvehicle = urlvehicle.replace("/details","");
                    token = "";

                    getVehicleInformation(urlvehicle);
                    break;
                // 404, 500 and other codes are only logged, and the lookup ends without a listener
                // callback.
                case 404:
                    Log.e(TAG,"ERROR 404 VEHICLE");
                    // NOT FOUND
                    break;
                case 500:
                    Log.e(TAG,"ERROR 500 VEHICLE");
                    // SERVER SIDE ERROR
                    break;
                default:
                    // UNKNOWN RESPONSE
                    break;

            }

        }
    }

    /**
     * Merges each driver entry with the vehicle entry at the same index into one Taxi with
     * distance and time text, clears both lists, and dispatches the last Taxi built. The loop runs
     * over Arraydriver's size and indexes Arrayvehicle with the same i, so the vehicle list must
     * be at least as long; as filled here, each holds one entry. Because the lists are cleared, a
     * second call without a new lookup logs and dispatches nothing.
     */
    void ListadeTaxista(State tipoMensaje){

        String driver="";
        String plate = "";
        String unit= "";
        String origen ="";
        String vehiclekey="";
        Bitmap vehicleImg=null;
        Bitmap driverImg = null;
        String imagenFromFirebase ="";
        Taxi datataxis = null;
        String distancia = "";
        // A local fare that shadows the field, so the value dispatched is the one stored in the
        // driver entry.
        int tarifa =0;


        if ((Arraydriver!=null) && (Arrayvehicle!=null)) {
            if ((Arrayvehicle.size() > 0 &&
                    (Arraydriver.size() > 0))){
                for (int i = 0; i < Arraydriver.size(); i++) {

                    if (Arraydriver.get(i).driver!=null){
                        Log.d(LOG_TAG,"Taxista ");
                    }
                    String driverkey = Arraydriver.get(i).driverkey;
                    driver = Arraydriver.get(i).driver;
                    plate = Arrayvehicle.get(i).plate;
                    unit = Arrayvehicle.get(i).unit;
                    origen = Arrayvehicle.get(i).piquera;
                    vehiclekey = Arrayvehicle.get(i).vehiclekey;
                    vehicleImg = Arrayvehicle.get(i).vehicleImg;
                    driverImg = Arraydriver.get(i).driverImg;
                    // This value comes from the driver entry's piquera, while origen above comes
                    // from the vehicle entry's.
                    imagenFromFirebase = Arraydriver.get(i).piquera;
                    tarifa = Arraydriver.get(i).getTarifa();
                    // destinolat is the taxi's own position; both entries carry the same lat and
                    // longitud fields.
                    destinolat = new LatLng(Arrayvehicle.get(i).lat,Arrayvehicle.get(i).longitud);
                    distancia = "";
                    // The distance text is computed only outside a ride share and when the origin
                    // is known; otherwise it stays empty.
                    if (!isRideShare) {
                        if (OrigenLat != null) {
                            if (mbundleDistancia != null) {
                                // Without "tiempovalue", the bundle came from the ETA path and
                                // holds meters as an int: 2340 gives 2.34 and "2.3 km". The
                                // pattern "##.#" has no required integer digit, so 500 m prints as
                                // ".5 km". The decimal separator follows the default locale.
                                if (mbundleDistancia.get("tiempovalue") == null){
                                    int distanciavalue = 0;
                                    distanciavalue = mbundleDistancia.getInt("distanciavalue");
                                    DecimalFormat df = new DecimalFormat("##.#");
                                    double v = distanciavalue / 1000.0;
                                    distancia = df.format(v) + ' ' + "km";
                                }
                                else {
                                    // Directions bundle: the stored time text replaces duration,
                                    // and the distance is read as a double in meters, so 12600.0
                                    // shows as "12.6 km".
                                    duration = mbundleDistancia.getString("tiempovalue");
                                    if (mbundleDistancia.get("distanciavalue") != null) {
                                        double d = mbundleDistancia.getDouble("distanciavalue");
                                        DecimalFormat df = new DecimalFormat("##.#");
                                        double v = d / 1000;

                                        distancia = df.format(v) + ' ' + "km";
                                    }
                                }

                            } else {
                                // With no bundle, the straight-line distance in meters between
                                // origin and taxi comes from Location.distanceTo. A taxi latitude
                                // or longitude of exactly zero counts as no position and leaves
                                // the text empty.
                                if (lat != 0.0 && longitud != 0) {
                                    Location origenLoc = new Location("point A");
                                    origenLoc.setLatitude(OrigenLat.getLatitude());
                                    origenLoc.setLongitude(OrigenLat.getLongitude());
                                    Location driverLoc = new Location("point B");
                                    driverLoc.setLatitude(lat);
                                    driverLoc.setLongitude(longitud);
                                    float distancevalue = origenLoc.distanceTo(driverLoc);
                                    DecimalFormat df = new DecimalFormat("##.#");
                                    double v = distancevalue / 1000;
                                    distancia = df.format(v) + ' ' + "km";
                                    // Only a zero distance overrides duration; otherwise the
                                    // earlier value stays.
                                    if (distancevalue == 0) {
                                        duration = " 0 min";
                                    }

                                } else {
                                    distancia = "";
                                }


                            }

                        }
                    }
                    datataxis = new Taxi(driverkey, origen, driver, unit, plate, driverImg, vehicleImg, vehiclekey, rideid, lat, longitud, duration, null, distancia, null, imeidevice, null, null, imagenFromFirebase, false, tarifa);

                }
                // Both lists are emptied whether or not a Taxi was built, so the next call needs a
                // fresh driver and vehicle lookup.
                Arrayvehicle.clear();
                Arraydriver.clear();

            }else {

                Arrayvehicle.clear();
                Arraydriver.clear();
                Log.d(LOG_TAG,"Algun arraylist no es mayor que 0"+" driver "+Arraydriver.size()+ " veicle "+Arrayvehicle.size());
            }

    }else {
            Log.d(LOG_TAG,"Algun arraylist null");


        }
        if (datataxis!=null){
             if (!isRideShare) {
                 Log.d(LOG_TAG, "AComunicando actividad "+barcodeB);
                 // Outside a ride share the target follows barcodeB. listenerdatachanged must be
                 // set, and the entry points that clear isRideShare assign it.
                 if (barcodeB ==BARCODE_RIDE) {
                     listenerdatachanged.onGetTaxiForBarcode(datataxis, tipoMensaje);
                 }else if (barcodeB == BEACON_RIDE) {
                     listenerdatachanged.onTaxiFromBeacon(datataxis,destinolat, tipoMensaje);

                 }else {

                     Log.d(LOG_TAG, "New Taxi Recive");
                     listenerdatachanged.onNewTaxiRecive(datataxis, destinolat, tipoMensaje);
                 }
            }else {

                 // In a ride share the result goes to listenerRide with the pickup from the
                 // payload; without a listener nothing is reported.
                 if (listenerRide!=null){
                    listenerRide.onShowRideShare(datataxis, pickup, "ola");
                 }
            }
        }
    }

    void FollowingTaxi(OnStateRide listener,StructGps gps, State typeState){

        listener.onFallowingTaxi(gps, typeState);
    }

    /**
     * Removes the disconnected fragment with a close transition, only when it is visible.
     * commitAllowingStateLoss lets this run even after the activity has saved its state.
     */
    void ShowDesconectado(FragmentManager fm, Fragment desconectadofrag ){

        if (desconectadofrag!=null) {
            if (desconectadofrag.isVisible()) {
                fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(desconectadofrag).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Puts the retry fragment into containerdetailraid only when it is neither visible nor already
     * added, so repeated calls leave a showing fragment alone. The fragment's own tag is reused
     * for the transaction.
     */
    void ShowReintentar(FragmentManager fmanager, Fragment inforefrag){

        if (inforefrag!=null){
            if ((!inforefrag.isVisible())&& (!inforefrag.isAdded())){

                fmanager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containerdetailraid, inforefrag, inforefrag.getTag()).commitAllowingStateLoss();
                Log.d(LOG_TAG,"Se mostro el fragment reintentar ");
            }else {

                Log.d(LOG_TAG,"No se mostro el fragment reconect ");
            }
        }
    }

    /**
     * Reports the taxi's vehicleid, pickup and rideid, then its position. vehicleid is required,
     * pickup defaults to 0 and rideid to "". The position is read from "lat" and "longitud" and is
     * sent only when both are present and not JSON null.
     */
    void showInfoTaxista(JsonObject jsontaxista,OnStateRide rideListener, State proccess)
    {

        String vehicleid = jsontaxista.get("vehicleid").getAsString();
        int pickup = jsontaxista.has("pickup") ? jsontaxista.get("pickup").getAsInt():0;
        String rideid = jsontaxista.has("rideid") ?jsontaxista.get("rideid").getAsString() :"";
        rideListener.onShowInfoTaxista(vehicleid,pickup,rideid,proccess);
        if (jsontaxista.has("lat") && jsontaxista.has("longitud")
                && (!jsontaxista.get("lat").isJsonNull()) && (!jsontaxista.get("longitud").isJsonNull())) {
            // Either coordinate being exactly 0.0 drops the update, not only both: lat 19.4 with
            // lon 0.0 is never sent.
            double lat = jsontaxista.get("lat").getAsDouble();
            double lon = jsontaxista.get("longitud").getAsDouble();

            StructGps structGps = new StructGps();
            structGps.setLat(lat);
            structGps.setLon(lon);
            // A position of 0.0/0.0 is taken as none and not passed to onFallowingTaxi.
            if (lat != 0.0 && lon != 0.0) {
                LatLng taxista = new LatLng(jsontaxista.get("lat").getAsDouble(), jsontaxista.get("longitud").getAsDouble());
                 rideListener.onFallowingTaxi(structGps, State.CONFIRM);
            }
        }

    }

    /**
     * Entry point for a ride share. Inside runOnUiThread it stores host, token, listener, pickup
     * and rideid, sends the destination points from the payload's "req" object, and follows the
     * taxi when a position is given. It then runs the driver-then-vehicle lookup with isRideShare
     * set, so failures and the final Taxi go to listenerRide. The /details endpoints are used
     * whatever the token holds.
     */
    public void showCarreraCompartida(final JsonObject rideshare, OnStateRide listener, String rideid, String driver,String vehiclekey, Passenger_Activity activity) {
        mContext = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                preferensActivity  = new PreferensActivity();
                host = preferensActivity.GetHost(activity);
                urlvehicle = host + "/c1/vehicle/" + vehiclekey + "/details";
                urldriver = host +"/c1/driver/"+driver+"/details";
                Log.e(TAG,"Esta es la url "+urldriver);
                token = preferensActivity.Getsession(activity);
                mActiviy = activity;
                 listenerRide = listener;
                 if (rideshare.has("pickup")){
                     pickup = rideshare.get("pickup").getAsInt();
                 }
                 if (rideshare.has("rideid")){
                     ActionApp.this.rideid = rideshare.get("rideid").getAsString();
                 }
                 JsonObject jsondest = rideshare.getAsJsonObject("req");
                listener.showPointsRideShare(jsondest);
                if (rideshare.has("lat") && rideshare.has("lon")
                        && (!rideshare.get("lat").isJsonNull()) && (!rideshare.get("lon").isJsonNull())) {
                    // These locals shadow the fields lat and longitud; the fields keep the earlier
                    // lookup's values and go into the Taxi entries.
                    double latitud = rideshare.get("lat").getAsDouble();
                    double longitud = rideshare.get("lon").getAsDouble();
                    // A position of 0.0/0.0 is taken as none and skips the follow update.
                    if (latitud != 0.0 && longitud != 0.0) {
                        LatLng taxista = new LatLng(rideshare.get("lat").getAsDouble(), rideshare.get("lon").getAsDouble());
                        StructGps structGps = new StructGps();
                        structGps.setLon(taxista.getLongitude());
                        structGps.setLat(taxista.getLatitude());
                        listener.onFallowingTaxi(structGps,State.CONFIRM);

                    }
                }
                // Set before the driver request, so every handler in the chain already routes to
                // listenerRide.
                isRideShare = true;

                getDriverInformation(urldriver);
            }
        });
     }



    /**
     * Sends the driver key in a DriverDelete body to /c1/addFavorite and reports through
     * OptionCodeResponse, or through CantAddFavorite on transport failure. The context argument
     * itself is cast to MainApp, unlike the detail lookups that call getApplicationContext(), so
     * it must be the MainApp instance. The argument also shadows the mContext field, which stays
     * unchanged.
     */
    public  void  agregarConductorFavoritoIon(Context mContext, final String driverkey, final OnChangeDataAutoComplete listenerComplete){

        JSONObject favorit = new JSONObject();
        DriverDelete driverDelete = new DriverDelete();
        driverDelete.driver_key = driverkey;
        preferensActivity = new PreferensActivity();
        token = preferensActivity.Getsession(mContext);
        host = preferensActivity.GetHost(mContext);
        String addedfavoriteurl =host+"/c1/addFavorite";
        MainApp mApp = (MainApp) mContext;
        ApiServer connectionApp = mApp.getConnetionApp();
        Call<ResponseBody> call = connectionApp.addTolist(addedfavoriteurl, "Bearer "+token, driverDelete);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response!=null){
                    int responsecode = response.code();
                    OptionCodeResponse(responsecode,listenerComplete,driverkey);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                    if (t!=null){
                        Log.e(TAG,"Error add favorite "+t.toString());
                    }
                listenerComplete.CantAddFavorite(null,"No se pudo agregar el taxista a favoritos... ");
            }
        });
    }

    /**
     * Same request pattern against /c1/addToBlacklist: results go through
     * consumeResponseAddBlacklist, and transport failures to onCantAddToBlacklist. The context
     * must itself be the MainApp instance.
     */
    public void agregaraBlackList(Context context, final String driverkey, final OnChangeDataAutoComplete listenerComplete) {

        preferensActivity = new PreferensActivity();
        token = preferensActivity.Getsession(context);
        host = preferensActivity.GetHost(context);
        String addedblacklisturl =host+"/c1/addToBlacklist";
        MainApp mApp = (MainApp) context;
        ApiServer connectionApp = mApp.getConnetionApp();
        DriverDelete drivedeledata = new DriverDelete();
        drivedeledata.driver_key = driverkey;
        Call<ResponseBody> call = connectionApp.addTolist(addedblacklisturl, "Bearer "+token, drivedeledata);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response!=null){

                    consumeResponseAddBlacklist(response, listenerComplete,driverkey);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t!=null){
                    Log.e(TAG,"Error "+t.toString());
                }
                listenerComplete.onCantAddToBlacklist(null,"No se logro excluir el conductor...");
            }
        });

    }

    /**
     * Hands the code to OptionCodeResponseBackList with the body or null; the code alone decides
     * the callback.
     */
    private void consumeResponseAddBlacklist(Response<ResponseBody> response, OnChangeDataAutoComplete listenerComplete, String driverKey ) {
        int responsecode = response.code();
        if (response.body() != null) {
            OptionCodeResponseBackList(responsecode, listenerComplete, response.body(), driverKey);
        } else {
            OptionCodeResponseBackList(responsecode, listenerComplete, null, driverKey);
        }

    }

    /**
     * Maps a favorite request's status code to a callback. 200 and 400 both report the driver as
     * added, and 500 and all other codes report failure. 401 calls onLoginListener, which must
     * have been set by setListenerOnStateConnection or an entry point that assigns it.
     */
    public  void  OptionCodeResponse(int responsecode, final OnChangeDataAutoComplete listenerChangeAutocomplete, final String driverkey) {
        switch (responsecode) {

            case 200:
                listenerChangeAutocomplete.onDriverAddFavorite(driverkey);
                break;

            case 400:
                listenerChangeAutocomplete.onDriverAddFavorite(driverkey);
                // BAD REQUEST
                break;
            case 401:
                // UNAUTHORIZED
                onLoginListener.OnAuthorizationError();
                break;

            case 500:

                // SERVER SIDE ERROR
                listenerChangeAutocomplete.CantAddFavorite(null,"No se pudo agregar el taxista a favoritos... ");
                break;
            default:


                listenerChangeAutocomplete.CantAddFavorite(null,"No se pudo agregar el taxista a favoritos... ");
                // UNKNOWN RESPONSE
                break;

        }
    }

    /**
     * Blacklist counterpart of OptionCodeResponse, with the same mapping: 200 and 400 count as
     * added, 401 goes to onLoginListener, and the rest count as failure.
     */
    public void OptionCodeResponseBackList(int responsecode, OnChangeDataAutoComplete listenerChangeAutocomplete, ResponseBody driver, String driverkey) {

        switch (responsecode) {

            case 200:
                listenerChangeAutocomplete.onDriverAddToBlackList(driverkey);
                break;
            case 400:
                listenerChangeAutocomplete.onDriverAddToBlackList(driverkey);
                break;
            case 401:
                // UNAUTHORIZED
                onLoginListener.OnAuthorizationError();
                break;
            case 500:
                listenerChangeAutocomplete.onCantAddToBlacklist(null,"No se logro excluir el conductor...");
                break;
            default:
                // UNKNOWN RESPONSE
                listenerChangeAutocomplete.onCantAddToBlacklist(null,"No se logro excluir el conductor... ");
                break;

        }
    }

    public void setListenerOnStateConnection(OnLoginListener onStateConnection) {
        onLoginListener = onStateConnection;
    }

    /**
     * Looks up the taxi session for a unit code at /c1/taxiSession/<code>; a 200 supplies the
     * driver and vehicle keys that start the driver-then-vehicle lookup. barcodeB is stored for
     * the final dispatch and the error callbacks, and riseData only silences the transport-failure
     * callback. An existing PreferensActivity is reused. OrigenLat is not touched, so
     * ListadeTaxista measures distance from whatever origin an earlier accepted ride left.
     */
    public void getSessionTaxiForUnit(final String taxiUnitPiqueras, final Context context, final OnLoginListener listener, final OnChangeData dataChanged, int mbarcodeBeac, final boolean riseData) {

        this.mContext = context;
        MainApp mApp = (MainApp) mContext.getApplicationContext();
        final ApiServer connectionApp = mApp.getConnetionApp();
        isRideShare = false;
        barcodeB = mbarcodeBeac;

        if (preferensActivity ==null){
            preferensActivity = new PreferensActivity();
        }
        host = preferensActivity.GetHost(context);
        this.mContext = context;
        token = preferensActivity.Getsession(context);
        onLoginListener = listener;
        listenerdatachanged = dataChanged;
        String urltaxiSession = host + "/c1/taxiSession/" + taxiUnitPiqueras;
        Call<JsonObject> call = connectionApp.getSessionTaxi(urltaxiSession, "Bearer " + token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null) {
                    consumeDataSessionTaxi(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                if (t!=null){

                    Log.e(TAG,"Error al obtener Session del taxi trow "+t.toString());
                    if (!riseData) {
                        listenerdatachanged.onCantConnectWithTaxi("No se pudo asociar con el taxista..");
                    }
                }
            }
        });
    }

    /**
     * Handles the taxi-session response. On 200 the lookup starts only when both keys are
     * non-empty; an empty key ends it with no callback. imei is read unconditionally and kept for
     * the Taxi entries.
     */
    private void consumeDataSessionTaxi(Response<JsonObject> response) {

        int status= response.code();
        // check response status here
        switch (status) {

            case 200:

                Gson gson = new Gson();
                JsonObject result = response.body();
                String driverKey =  result.get("driverKey").getAsString();
                String vehicleKey = result.get("vehicleKey").getAsString();
                if (!"".equals(driverKey) && !"".equals(vehicleKey)){
                    this.driverKey = result.get("driverKey").getAsString();

                    this.vehicleid = result.get("vehicleKey").getAsString();
                    this.urldriver = host + "/c1/driver/" + this.driverKey + "/details";
                    this.urlvehicle = host + "/c1/vehicle/" + this.vehicleid + "/details";
                    this.imeidevice = result.get("imei").getAsString();
                    getDriverInformation(this.urldriver);
                }

                break;

            // A 400 reaches the listener only in the barcode case. The error body picks the
            // message: a match with ERRORTAXIFUERASESSION gives a fixed text, a match with
            // ERRORVEHICLEREFERENCE gives TAXI_FUERA_SERVICIO, and anything else, or no body,
            // gives an empty message. The second comparison trims only the constant, not the body.
            case 400:
                String cadenaResponseOncantGet = "";
                if (response.errorBody() != null){

                    try {
                        cadenaResponseOncantGet = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d(LOG_TAG,"No se puede recuperar la información del taxista..."+cadenaResponseOncantGet);
                    if (Constants.ERRORTAXIFUERASESSION.trim().equals(cadenaResponseOncantGet.trim())){
                        if(barcodeB==BARCODE_RIDE) {
                            listenerdatachanged.onCantConnectWithTaxi("No se puede recuperar la información del taxista...");
                        }

                    }else if (Constants.ERRORVEHICLEREFERENCE.trim().equals(cadenaResponseOncantGet)){
                        if(barcodeB==BARCODE_RIDE) {
                            listenerdatachanged.onCantConnectWithTaxi(TAXI_FUERA_SERVICIO);
                        }

                    }else {
                        if(barcodeB==BARCODE_RIDE) {
                            listenerdatachanged.onCantConnectWithTaxi("");
                        }
                    }


                }else {
                    Log.d(LOG_TAG,"Esta null ");
                    if(barcodeB==BARCODE_RIDE) {
                        listenerdatachanged.onCantConnectWithTaxi("");
                    }
                }

                // BAD REQUEST
                break;
            // The stored session is cleared in every case; the authorization error is raised only
            // outside a ride share.
            case 401:

                preferensActivity.SaveSession("",mContext);
                if (!isRideShare) {
                    onLoginListener.OnAuthorizationError();
                }
                break;
            case 500:
                if (!isRideShare) {
                    listenerdatachanged.onCantConnectWithTaxi("");
                }
                // SERVER SIDE ERROR
                break;
            default:
                if (!isRideShare) {
                    listenerdatachanged.onCantConnectWithTaxi("");
                }
                // UNKNOWN RESPONSE
                break;

        }

    }

    /**
     * Forwards a non-null cost structure to listener; a null one is ignored.
     */
    public void showViewCost(ServiceConnection.StructurCost structurCost, OnChangeData listener, OnChangeData onChangeCost) {

        if (structurCost!=null) {
            listener.onSetCostChange(structurCost);
        }

    }



    /**
     * Reads distance and time from a matrix-style reply, where the top-level status and
     * rows[0].elements[0].status must both equal Constants.OKk. From distance it stores the
     * "distancia" text and int "distanciavalue"; from duration it stores the "tiempo" text; each
     * only when that object exists. Any other shape, empty rows or elements, or a null argument
     * gives null. These keys differ from the "tiempovalue" that ListadeTaxista looks for.
     */
    private Bundle procesarDistancia(JsonObject destinojson){

        if (destinojson!=null){
            if ((destinojson.has("status")) && (destinojson.get("status").getAsString().trim().equals(Constants.OKk))
                    && (destinojson.has("rows"))){

                JsonArray rowArrayJson = destinojson.getAsJsonArray("rows");
                if (rowArrayJson.size() > 0) {
                    rowArrayJson = rowArrayJson.get(0).getAsJsonObject().getAsJsonArray("elements");
                    if (rowArrayJson.size() > 0) {
                        JsonObject jsondraccion = rowArrayJson.get(0).getAsJsonObject();
                        if ((jsondraccion.has("status")) && (jsondraccion.get("status").getAsString().equals(Constants.OKk))) {

                            JsonObject jsondUistanciaMap = jsondraccion.getAsJsonObject("distance");
                            JsonObject jsontiempoOrigen = jsondraccion.getAsJsonObject("duration");
                            Gson gson = new Gson();
                            Bundle bundle = new Bundle();
                            MapInfo.ElementsMapDistancia distanciaElemento;
                            if (jsondUistanciaMap!=null) {
                                 distanciaElemento = gson.fromJson(jsondUistanciaMap.toString(), MapInfo.ElementsMapDistancia.class);
                                 bundle.putString("distancia", distanciaElemento.text);
                                 bundle.putInt("distanciavalue",distanciaElemento.value);
                            }

                            MapInfo.ElementeMapDuracion duracionElemento;
                            if (jsontiempoOrigen!=null){

                                duracionElemento = gson.fromJson(jsontiempoOrigen.toString(), MapInfo.ElementeMapDuracion.class);
                                bundle.putString("tiempo", duracionElemento.text);

                            }
                            return bundle;

                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Reads the first leg of the first route: its duration text and its distance value in meters.
     * Every letter s is removed from the time text, so "12 mins" becomes "12 min" and "1 hours 5
     * mins" becomes "1 hour 5 min". A missing key or empty array raises JSONException, which is
     * logged and gives null. The result has the "tiempovalue" shape that ListadeTaxista checks
     * for.
     */
    Bundle GetDistanciaPorLatLng(JSONObject jsonObjectPruntosPackete) {

        JSONArray routes = null;
        try {

            routes = jsonObjectPruntosPackete.getJSONArray("routes");
            JSONObject route = routes.getJSONObject(0);
            JSONArray legs = route.getJSONArray("legs");
            JSONObject leg = legs.getJSONObject(0);
            JSONObject duracionTiempo = leg.getJSONObject("duration");

            JSONObject distanciaTiempo = leg.getJSONObject("distance");
            String durationVlue = duracionTiempo.getString("text");

            double distanciavalue = distanciaTiempo.getDouble("value");

            Bundle bundleDistancia = new Bundle();
            if (durationVlue != null && durationVlue.contains("s")) {

                bundleDistancia.putString("tiempovalue",durationVlue.replace("s",""));


            }else {
                bundleDistancia.putString("tiempovalue",durationVlue);

            }
            bundleDistancia.putDouble("distanciavalue", distanciavalue);

            return bundleDistancia;

        } catch (JSONException e) {

            Log.d(LOG_TAG,"Esto es distancia por latitud "+e.toString());
            e.printStackTrace();

        }



        return null;

    }

    /**
     * Passes a chat message on only when it is non-null and carries a ride id.
     */
    public void reciveTextMessageFromTaxi(OnChangeData listener, ChatMessage message ) {
        if ( message!=null) {
            if (message.getRideId() !=null){
                listener.onChatReciveForTaxi(message);
            }
        }
    }

    /**
     * Requests vehicle details for a ride share; without mContext it only logs. Responses go to
     * consumeDataVehicleRideShare, and a transport failure ends the ride share with
     * onCantOpenRideShare.
     */
    void getVehiculoInformationRideShare(final String vehicleurl){

        if (mContext !=null){
            MainApp mApp = (MainApp) mContext.getApplicationContext();
            ApiServer connectionApp = mApp.getConnetionApp();
            Log.d(TAG,"Buscando ride SHARE ");
            Call<JsonObject> call = connectionApp.getVehicleInformation(vehicleurl, "Bearer "+token);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    if (response!=null){
                        consumeDataVehicleRideShare(response);
                    }


                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                    if (t!=null){
                        Log.e(TAG,"Fallo busqueda de vehicle information Key "+t.toString());
                    }
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");

                }
            });
        }else {

            Log.e(TAG,"Buscando ride SHARE NULL CONTEXT ");
        }
    }

    /**
     * On 200 it stores a vehicle entry and then runs the driver request. consumeDataDriver in turn
     * requests the vehicle again through getVehicleInformation, whose success replaces
     * Arrayvehicle before ListadeTaxista runs. Every other code ends the ride share with
     * onCantOpenRideShare.
     */
    private void consumeDataVehicleRideShare(Response<JsonObject> response) {

        boolean result = response.code() == 200 ? true:false;
        if (result){

            JsonObject json = response.body();
            String plate = json.get("plate").getAsString();
            String unit = json.get("unit").getAsString();
            Arrayvehicle= new ArrayList<Taxi>();
            String dataVehcilePhoto = null;
            // The photo is taken only with a token and a non-empty smallImages array, with quotes
            // stripped and the origin swapped for host as in the driver handler.
            if ((!token.equals("") && (json.has("smallImages"))&&(!json.get("smallImages").toString().equals("null"))) && (json.get("smallImages").isJsonArray())
                    && json.get("smallImages").getAsJsonArray().size() > 0){
                dataVehcilePhoto = json.get("smallImages").getAsJsonArray().get(0).toString();

                dataVehcilePhoto = dataVehcilePhoto.replaceAll("\"", "");
                dataVehcilePhoto = dataVehcilePhoto.replace("http://0.0.0.0:8000", host);

            }

            Taxi Taxis =  new Taxi("","","",unit,plate,null, null,
                    vehicleid, rideid, lat, longitud,null,null,
                    null,
                    null, imeidevice,null,null, "",false,0);

            Arrayvehicle.add(Taxis);

            Taxi taxisVehicle1 = null;
            if (Arrayvehicle.get(0).plate!=null){
                taxisVehicle1 =  new Taxi("",dataVehcilePhoto,"",unit,plate,null, null,
                        vehicleid, rideid, lat, longitud,null,null,
                        null,
                        null, imeidevice,null,null, "",false,0);
            }
            getDriverInformation(urldriver);

        }else {

            int status= response.code();
            // check response status here
            switch (status) {
                case 400:
                    // BAD REQUEST
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;
                case 401:
                    // UNAUTHORIZED

                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;
                case 404:
                    // NOT FOUND
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;
                case 500:
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;
                case 502:
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;

                default:
                    // UNKNOWN RESPONSE
                    if (listenerRide!=null)
                        listenerRide.onCantOpenRideShare("");
                    break;

            }

        }
    }

    /**
     * Builds a one-line device report with the Android release, manufacturer, model, message and
     * position, then logs and returns it. There is no space before "Marca" or "lng:", so release R
     * gives "Android RMarca ..." and the position reads "lat: 1.5lng: 2.5". actualLatLoc must be
     * non-null.
     */
    public String getDatosCelphone(String message, LatLng actualLatLoc) {
        String whichversionname=Build.VERSION.CODENAME;
        String release_version=Build.VERSION.RELEASE;
        String fabricante = Build.MANUFACTURER;
        String modeloMovil = Build.MODEL;
        String dataString = "";
        dataString += "Android "+release_version
                +"Marca "+fabricante
                +" Modelo "+modeloMovil
                +" Message: "+message
                + " Posicion : "
                + "lat: "+actualLatLoc.getLatitude()+ "lng: "
                + actualLatLoc.getLongitude();
        Log.d(LOG_TAG,dataString);
        return  dataString;
    }

    /**
     * Opens the system share chooser with a link that carries queryautocomplete as the f query
     * parameter, which Uri.Builder encodes. The link's site depends on the stored host: the two
     * staging hosts map to one site and the two production constants to another. Any other host
     * shares an empty text.
     */
    public void shareDriver(String queryautocomplete, Context context) {

        preferensActivity = new PreferensActivity();
        Intent sharaIntent = new Intent(Intent.ACTION_SEND);
        sharaIntent.setType("text/plain");
        String shareBody = "";

        if ((preferensActivity.GetHost(context).trim().equals("http://staging-backend.example"))
                || (preferensActivity.GetHost(context).trim().equals("https://staging-backend.example"))){

            Uri.Builder uri = new Uri.Builder();
            uri.scheme("http").authority("test.taxiapp.example").path("/")
                    .appendQueryParameter("f",queryautocomplete);

            shareBody =uri.build().toString();

        }else if ((preferensActivity.GetHost(context).trim().equals(Constants.HOSTPRODUC))
                || (preferensActivity.GetHost(context).trim().equals(Constants.PRODUCIONTYOVOY))){
            Uri.Builder uri = new Uri.Builder();
            uri.scheme("http").authority("app.taxiapp.example").path("/")
                    .appendQueryParameter("f",queryautocomplete);

            shareBody =uri.build().toString();

        }


        String titulo = context.getResources().getString(R.string.compartir);
        sharaIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        context.startActivities(new Intent[]{Intent.createChooser(sharaIntent,titulo)});

    }


     /**
      * Returns the stored favorite places as Ubicacion objects, or null when the stored text is
      * empty. That text must be a JSON array: it is parsed once into a JsonArray and again by Gson
      * into the returned list.
      */
     public ArrayList<Ubicacion> getListadeLugaresFavoritos(Context context)
     {
         preferensActivity = new PreferensActivity();
         mContext = context;
         String JsonInserted = preferensActivity.getListadodeLugaresFavoritos(mContext);
         if (!JsonInserted.isEmpty()) {
             ArrayList<Ubicacion> listlugaresFavoritos = new ArrayList<Ubicacion>();
             Gson gson = new Gson();
             JsonParser parser = new JsonParser();
             JsonArray Jsonlugares = new JsonArray();
             String stlugares = preferensActivity.getListadodeLugaresFavoritos(mContext);
             JsonElement lugaresJsonelement = parser.parse(stlugares);
             Jsonlugares = lugaresJsonelement.getAsJsonArray();
             Type type = new TypeToken<ArrayList<Ubicacion>>() {
             }.getType();
             listlugaresFavoritos = gson.fromJson(stlugares, type);

             return listlugaresFavoritos;
         }

         return null;
     }

    /**
     * Fetches one driver's details from /c1/driver/<driver>/details and reports them through
     * OnDriverShare. The context must itself be the MainApp instance.
     */
    public void getDataFavoriteDriverIon(final Context context, final String driver, final  OnChangeData Listenerupdatesession,final OnLoginListener loginListener) {


         listenerdatachanged = Listenerupdatesession;
         onLoginListener = loginListener;
         mContext = context;
         preferensActivity = new PreferensActivity();
         host = preferensActivity.GetHost(context);
         token = preferensActivity.Getsession(context);
         urldriver = host +"/c1/driver/"+driver+"/details";
        MainApp mApp = (MainApp) context;
        ApiServer connectionApp = mApp.getConnetionApp();
        Call<JsonObject> call = connectionApp.getDriverInformation(urldriver, "Bearer "+token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response!=null){

                    consumerDetailDriverResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if ( t!=null){
                    Log.e(TAG,"Error favorites "+t.toString());
                }
                listenerdatachanged.onCantGetDriver();
            }
        });
    }

    private void consumerDetailDriverResponse(Response<JsonObject> response) {

        int responsecode= response.code();
        switch (responsecode) {

            case 200:

                JsonObject result = response.body();
                String picDriver = null;
                if (result.has("smallImages") && !result.get("smallImages").toString().equals("null"))
                {

                    if (result.get("smallImages").getAsJsonArray().size() > 0) {
                        picDriver = result.get("smallImages").getAsJsonArray().get(0).toString();
                        picDriver = picDriver.replaceAll("\"", "");
                        picDriver = picDriver.replace("http://0.0.0.0:8000", host);
                    }else {
                        picDriver = null;
                    }
                }else {
                    picDriver = null;
                }
                String  driver = result.get("name").getAsString();
                // The Taxi takes its name and picture from this response. Its driverKey,
                // vehicleid, rideid, position and imei come from fields an earlier lookup left,
                // not from the driver argument.
                Taxi datataxis = new Taxi(driverKey, "", driver, "", "", null, null, vehicleid, rideid, lat, longitud, null, null, null, null, imeidevice, null, null, picDriver,false,0);
                listenerdatachanged.OnDriverShare(datataxis);

                break;

            // 400, 404 and 500 reach onCantGetDriver only in the barcode case; 401 and any other
            // code always do.
            case 400:

                if (barcodeB==BARCODE_RIDE) {
                    listenerdatachanged.onCantGetDriver();
                }

                // BAD REQUEST
                break;
            case 401:
                // UNAUTHORIZED
                onLoginListener.OnAuthorizationError();
                listenerdatachanged.onCantGetDriver();
                break;
            case 404:
                if (barcodeB==BARCODE_RIDE) {
                    listenerdatachanged.onCantGetDriver();
                }
                // NOT FOUND
                break;
            case 500:
                if (barcodeB==BARCODE_RIDE) {
                    listenerdatachanged.onCantGetDriver();
                }

                // SERVER SIDE ERROR
                break;
            default:
                listenerdatachanged.onCantGetDriver();
                // UNKNOWN RESPONSE
                break;

        }
    }

    /**
     * Stores the context, which consumeDataFrecuentListAdd needs to save lastupdate, and starts
     * the upload.
     */
    public   void AgregarFavoritoAsync(Context context,OnFavoritePlace listenerFavoriteLugares, OnLoginListener onStateConnection) {
        mContext = context;
        PutFrecuentPlaceList(context, listenerFavoriteLugares, onStateConnection);

    }

    /**
     * Uploads the stored places list with its stored lastupdate to /c1/client/list/puntoss through
     * putFrecuentList. When the stored text is null, getLastFrecuentLocation gives null and that
     * becomes the body. The context must itself be the MainApp instance.
     */
    public void PutFrecuentPlaceList(final Context context, final OnFavoritePlace listenerLugaresFav, OnLoginListener onStateConnection) {
        onLoginListener = onStateConnection;
        preferensActivity = new PreferensActivity();
        host = preferensActivity.GetHost(context);
        String url = host + "/c1/client/list/puntoss";
        token = preferensActivity.Getsession(context);
        String listadodeLugaresFavoritos = preferensActivity.getListadodeLugaresFavoritos(context);
        int lastupdate = preferensActivity.getLastUpdateLugares(context);
        CustomModelList customModelList = getLastFrecuentLocation(lastupdate,listadodeLugaresFavoritos);

        MainApp mApp = (MainApp) context;
        ApiServer connectionApp = mApp.getConnetionApp();
        Call<JsonObject> call = connectionApp.putFrecuentList(url, "Bearer "+token,customModelList);
        call.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {

                if (response != null) {

                    consumeDataFrecuentListAdd(response,listenerLugaresFav);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if (t!=null){
                    Log.e(TAG,"Error cuando se hizo put en el servidor "+t.toString());
                }

                listenerLugaresFav.onCantGetFavoritePlace();
            }
        });
    }

    /**
     * Handles the upload reply. 200 stores the server's lastupdate with no success callback, 409
     * asks for an update, and 401 raises the authorization error. 304, 400, 404, 500 and other
     * codes report onCantSetFavoritePlace.
     */
    private void consumeDataFrecuentListAdd(Response<JsonObject> response, OnFavoritePlace listenerLugaresFav) {

        int responsecode= response.code();
        switch (responsecode) {
            case 200:

                    JsonObject json = response.body();
                    // The reply must carry lastupdate as a number; it replaces the stamp that the
                    // next upload sends.
                    int lastupdate = json.get("lastupdate").getAsInt();
                    preferensActivity.setLastUpdateLugares("lastupdateListaLugares",lastupdate,mContext);
                break;
            case 304:

                    listenerLugaresFav.onCantSetFavoritePlace();

                break;

            case 404:

                listenerLugaresFav.onCantSetFavoritePlace();
                break;
            case 409:

                listenerLugaresFav.onShouldUpdate();
                break;
            case 401:
                // UNAUTHORIZED
                onLoginListener.OnAuthorizationError();
                break;
            case 400:
                // BAD REQUEST
                listenerLugaresFav.onCantSetFavoritePlace();

                break;

            case 500:

                listenerLugaresFav.onCantSetFavoritePlace();

                break;
            default:

                listenerLugaresFav.onCantSetFavoritePlace();
                // UNKNOWN RESPONSE
                break;

        }
    }

    /**
     * Wraps the places parsed from json and the given stamp in a CustomModelList for the upload; a
     * null json gives null.
     */
    CustomModelList getLastFrecuentLocation(int lastUpdate, String json) {

        Gson gson = new Gson();
        ArrayList<Ubicacion> listalugares;
        if (json!=null) {
            Type type = new TypeToken<ArrayList<Ubicacion>>() {
            }.getType();
            listalugares = gson.fromJson(json, type);

            CustomModelList customModelList = new CustomModelList(listalugares, lastUpdate);
            customModelList.lastupdate = lastUpdate;
            return customModelList;
        }else {

            return null;
        }

    }

    /**
     * Fetches the places list. mAddlist 1 merges it with the stored list and uploads the result; 0
     * replaces the stored list and reports it.
     */
    public void GetLugarFrecuentesAsync(Context context, OnFavoritePlace listenerFavoriteLugares, int mAddlist, OnLoginListener onStateConnection) {
        onLoginListener = onStateConnection;
        getFrecuentPlaceList(context, listenerFavoriteLugares,mAddlist);

    }

    /**
     * Merges server and stored places, dropping duplicates through a HashSet. What counts as a
     * duplicate rests on Ubicacion's equals and hashCode. HashSet order is unspecified, so the
     * merged list may come back in any order.
     */
    private  JsonArray procesarList(String jsonAnterior, JsonArray jsonActualNew) {

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Ubicacion>>() {}.getType();
        ArrayList<Ubicacion> arrayanterior = gson.fromJson(jsonAnterior, type);
        ArrayList<Ubicacion> arrayactual =gson.fromJson(jsonActualNew.toString(), type);

        arrayactual.addAll(arrayanterior) ;
        // merge both lists without duplicates
        Set<Ubicacion> hs = new HashSet<>(arrayactual);
        arrayactual = new ArrayList<>(hs);

        JsonArray jsonlistaactualizada = gson.toJsonTree(arrayactual).getAsJsonArray();
        Log.d(LOG_TAG,"Este es el valor  agregado en la nueva lista "+jsonlistaactualizada.toString());
        return jsonlistaactualizada;

    }

    /**
     * Requests the places list with the stored etag, or an empty string, so the server can answer
     * 304. The stored list is read here, before sending, and that copy is what the response
     * handler merges.
     */
    void getFrecuentPlaceList(final Context context, final OnFavoritePlace listenerFavorites, int mAddlist) {

        MainApp mApp = (MainApp) context;
        this.mContext = context;
        ApiServer connectionApp = mApp.getConnetionApp();
        preferensActivity = new PreferensActivity();
        host = preferensActivity.GetHost(context);
        String url = host + "/c1/client/list/puntoss";
        String etagResponse = "";
        token = preferensActivity.Getsession(mContext);
        String etag = preferensActivity.getEtagLugares(context);
        String listadeLugaresFavArchivo = preferensActivity.getListadodeLugaresFavoritos(context);
        if (etag.equals("")) {

              etagResponse= "";
        }else {
            etagResponse = etag;
        }
        Call<CustomModelList> call = connectionApp.getFrecuentPlaceList(url,"Bearer "+token,etagResponse);
        call.enqueue(new Callback<CustomModelList>() {
            @Override
            public void onResponse(Call<CustomModelList> call, Response<CustomModelList> response) {

                if (response!=null){

                    consumeDataFrecuentPlaceList(response,mAddlist,listadeLugaresFavArchivo,listenerFavorites);

                    // On Success
                }
            }

            @Override
            public void onFailure(Call<CustomModelList> call, Throwable t) {

                if (t !=null){
                    Log.e(LOG_TAG,"Error al obtener lista de puntos "+t.toString());
                }
                listenerFavorites.onCantGetFavoritePlace();

            }
        });



    }

    /**
     * Handles the places-list reply. On 200 with items, mode 1 merges them into the stored list
     * when that list is non-empty and then uploads; mode 0 overwrites the stored list. lastupdate
     * and the new etag are then always stored, and only mode 0 reports the items. Modes other than
     * 0 and 1 overwrite the list without a callback. 204, 304, 409 and 401 get their own
     * callbacks, and the rest report onCantGetFavoritePlace.
     */
    private void consumeDataFrecuentPlaceList(Response<CustomModelList> response, int Addlist, String listadeLugaresFavArchivo, OnFavoritePlace listenerLugaresFav) {
        int responsecode= response.code();
        switch (responsecode) {
            case 200:
                // The etag header may be absent; whatever get returns is stored as it is.
                String etagnew = response.headers().get("etag");
                CustomModelList responseCustomList = response.body();
                int lastupdate = responseCustomList.getLastupdate();
                JsonArray resultingArray = null;
                JsonArray jsonresponse = null;
                Gson    gsonBuilder = new GsonBuilder().create();
                if (responseCustomList.getItems() != null) {
                    jsonresponse = gsonBuilder.toJsonTree(responseCustomList.getItems()).getAsJsonArray();
                    if (Addlist == 1) {
                        // With no stored list nothing is merged or saved to the list, yet
                        // lastupdate is stored and the upload still starts.
                        if (!listadeLugaresFavArchivo.equals("")) {
                            resultingArray  = procesarList(listadeLugaresFavArchivo,jsonresponse);
                            preferensActivity.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS,resultingArray.toString(), mContext);
                        }else {
                            Log.d(LOG_TAG,"");
                        }
                        // The PUT sends the stored lastupdate, so the server's is stored first.
                        preferensActivity.setLastUpdateLugares("lastupdateListaLugares",lastupdate,mContext);
                        AgregarFavoritoAsync(mContext,listenerLugaresFav, onLoginListener);

                    }else {

                        preferensActivity.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS, jsonresponse.toString(), mContext);
                    }
                }
                // Stored again after the upload has started; the upload already read the value
                // saved just above.
                preferensActivity.setLastUpdateLugares("lastupdateListaLugares",lastupdate,mContext);
                preferensActivity.seteEtagLugares("etag_lugaresFrecuentes", etagnew, mContext);
                if ((Addlist==0) && (listenerLugaresFav!=null)){
                    listenerLugaresFav.ongetFavoritePlace(responseCustomList.getItems(),Addlist );
                }

                // On Success
                break;
            case 204:
                listenerLugaresFav.onNotMethod();
                break;
            case 304:
                // On NOT Changes
                listenerLugaresFav.onNotChangeList();
                break;

            case 404:
                listenerLugaresFav.onCantGetFavoritePlace();
                break;
            case 409:
                listenerLugaresFav.onShouldUpdate();
                break;
            case 401:
                // UNAUTHORIZED
                onLoginListener.OnAuthorizationError();
                break;
            case 400:
                // BAD REQUEST
                listenerLugaresFav.onCantGetFavoritePlace();

                break;

            case 500:

                listenerLugaresFav.onCantGetFavoritePlace();
                break;
            default:

                listenerLugaresFav.onCantGetFavoritePlace();
                // UNKNOWN RESPONSE
                break;

        }

    }

    /**
     * Callbacks for vehicle-type lookups: unchanged by etag, a new list, or failure.
     */
    public interface TipoVehicluosListener {
        void onNotChangeEtag();
        void onGettypeVehicle(ArrayList<TipoVehiculo> arraytipovehiculo);
        void onCantGetVehicleType();
    }

    public interface listenerRemoveTaxi {

        void removeFromBlackList(Taxi taxi);
    }

    /**
     * Callbacks for favorite-places requests; ongetFavoritePlace receives the list and the mode it
     * was fetched with.
     */
    public interface OnFavoritePlace {

        void ongetFavoritePlace(ArrayList<Ubicacion> lugaresFavoritos, int observa);
        void onCantSetFavoritePlace();
        void onNotChangeList();
        void onShouldUpdate();
        void onCantGetFavoritePlace();
        void onNotMethod();

        void onRemoveFavoritePlace(Ubicacion removeFavorite, ArrayList<Ubicacion> removefavorite);
    }

    /**
     * Starts an AsyncTask that compares the ride number stored in preferences with the server's
     * record; the result comes back through listener.
     */
    public void checkLastRideClient(Context context, String etag, onCheckLastRide listener, Activity activity) {
        final HistorialCarrerasAsync carrerasAsync = new HistorialCarrerasAsync(context, listener, etag,activity);
        carrerasAsync.execute();

    }

    public interface onChekUpdateApp {
        void onShouldUpdateApp();
        void onCantCheckUpdate();
    }

    /**
     * consumeCheckLastRide reports through onEqualsRide, onDiferentRide, onRideCancelForTaxi and
     * onCantCheckLastRide.
     */
    public interface onCheckLastRide {
        void onEqualsRide(int cost);
        void onDiferentRide();
        void onCantCheckLastRide();
        void onRideCancelForTaxi();
        void onGetLastRide();
    }

    /**
     * Shows a cancelable progress dialog, then requests /c1/ride/<stored ride number> with the
     * bearer token. doInBackground only enqueues the call and returns at once; the outcome arrives
     * through the Retrofit callback, which dismisses the dialog before reporting. As an inner
     * class, its constructor also overwrites the outer preferensActivity, host and token.
     */
    class HistorialCarrerasAsync extends AsyncTask<Void, Void, Response<HistorialCarreras>> {
        Context contextApp;
        Response<HistorialCarreras> mresponseRide;
        String mride = "";
        private final ApiServer mConnectionApp;
        String url = "";
        onCheckLastRide mlistenerCheckRide;
        Activity mActivity;
        ProgressDialog mprogresDialog;
        HistorialCarreras mrideRecord;

        public HistorialCarrerasAsync(Context context, onCheckLastRide listener, String mferifyride, Activity activity) {

            preferensActivity = new PreferensActivity();
            host = preferensActivity.GetHost(context);
            token = preferensActivity.Getsession(context);

            this.contextApp = context;
            // contextApp itself is cast to MainApp, so checkLastRideClient needs the MainApp
            // instance as its context.
            mConnectionApp = ((MainApp) this.contextApp).getConnetionApp();
            mride = preferensActivity.getNUmeroDeCarrera(context);
            mlistenerCheckRide = listener;
            url = host + "/c1/ride/" + mride;
            mActivity = activity;
            // The dialog is bound to the activity argument, which must be non-null and able to
            // show a window.
            mprogresDialog = new ProgressDialog(mActivity);
            mprogresDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            mprogresDialog.setMessage(contextApp.getString(R.string.verificandoRide));
            mprogresDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    HistorialCarrerasAsync.this.cancel(true);
                }
            });
            mprogresDialog.show();
        }

        @Override
        protected Response<HistorialCarreras> doInBackground(Void... voids) {

            Call<HistorialCarreras> apiServerCall = mConnectionApp.getCheckLastRide(url, "Bearer " + token);
            apiServerCall.enqueue(new Callback<HistorialCarreras>() {
                @Override
                public void onResponse(Call<HistorialCarreras> call, Response<HistorialCarreras> response) {

                    if (response != null){
                        try {
                            consumeCheckLastRide(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(Call<HistorialCarreras> call, Throwable t) {

                    if (mprogresDialog!=null){
                        mprogresDialog.dismiss();
                    }
                    if (t!=null){
                        Log.e(TAG,"Occurrio un error al comparar la carrera ");
                    }
                    mlistenerCheckRide.onCantCheckLastRide();
                }
            });
            return mresponseRide;
        }

        /**
         * Dismisses the dialog first, then maps the reply. A 200 with a body is judged by its
         * result string below; a 200 without a body, and every other code, report
         * onCantCheckLastRide. The declared IOException is caught by the callback and only
         * printed.
         */
        private void consumeCheckLastRide(Response<HistorialCarreras> response) throws IOException {
            if (mprogresDialog!=null){
                mprogresDialog.dismiss();
            }

            int code = response.code();
            switch (code) {

                case 200:

                    if (response.body() !=null){
                        mrideRecord = response.body();
                    }else {
                        mrideRecord = null;
                    }
                    if (mrideRecord !=null) {

                        Log.d(LOG_TAG,"Estas son las carreras a comparar "+mrideRecord.getResult()+ " ----  "+mride);
                        // An empty result string means the stored ride is the one the server still
                        // holds, and its cost is passed on. Any other result names what became of
                        // the ride: aborted by the driver, or another state.
                        if (!mrideRecord.getResult().equals("")) {

                            String resultado = mrideRecord.getResult();
                            // Any result containing "abort", such as "aborted", counts as
                            // cancelled by the taxi; getResult must return non-null here.
                            if (resultado.contains("abort")) {

                                mlistenerCheckRide.onRideCancelForTaxi();
                            }else {
                                Log.d(TAG,"Este es eL 0");
                                mlistenerCheckRide.onDiferentRide();
                            }
                        } else {
                            Log.d(TAG,"Este es eL 2");
                            mlistenerCheckRide.onEqualsRide(mrideRecord.getMcost());
                        }
                    }else {
                        Log.d(TAG,"Este es eL 3");
                        mlistenerCheckRide.onCantCheckLastRide();
                    }

                    break;
                case 404:
                    // NOT FOUND
                    mlistenerCheckRide.onCantCheckLastRide();

                    break;
                case 400:
                    // BAD REQUEST
                    mlistenerCheckRide.onCantCheckLastRide();
                    break;

                case 401:
                    // UNAUTHORIZED
                    mlistenerCheckRide.onCantCheckLastRide();
                    break;
                case 500:

                    mlistenerCheckRide.onCantCheckLastRide();
                    // SERVER SIDE ERROR
                    break;

                default:

                    mlistenerCheckRide.onCantCheckLastRide();

                    // UNKNOWN RESPONSE
                    break;

            }

        }
    }

    public void getClienteMe(final Context context, final OnChangeDataAutoComplete listener, final Activity activity) {
    }

    /**
     * Holder shaped like {"results": {"replies": [...], "query": {...}}, "status": ...}, which
     * Gson fills through its private fields when deserializing. getRepliesCount and getQueryId
     * need results and the nested objects to be present.
     */
    class QueryRepliesContainer {

        private Result results;
        private String status;

        private class Result {

            private List<Replies> replies;
            private Query query;

            private class Query {

                private String query;
                private String name;
                private String id;

            }

            private class Replies {

                private String reply;
                private String replied_on;
                private String add_date;
                private String replied_by;

            }


        }


        public String getStatus() {
            return status;
        }

        public int getRepliesCount() {
            return results.replies.size();
        }

        public String getQueryId() {
            return results.query.id;
        }

    }

    /**
     * Fetches a directions route and turns it into the "tiempovalue" bundle that ListadeTaxista
     * prefers. Its fields are initialized from mContext when the task is constructed, so mContext
     * must already be set. doInBackground only enqueues the call for urls[0] and returns an empty
     * string at once.
     */
    private class GetDistanciaTaxista2 extends AsyncTask<String, Void, String> {
        MainApp mMainApp = (MainApp) mContext.getApplicationContext();
        ApiServer mAppConnection = mMainApp.getConnetionApp();

        public GetDistanciaTaxista2() {
        }

        @Override
        protected String doInBackground(String... urls) {

            Call<JsonObject> call = mAppConnection.getDetailRoute(urls[0]);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    if (response != null){
                        consumeDirection(response);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                    if (t!=null){
                        Log.e(TAG,"Distnacia error "+t.toString());
                    }
                }
            });
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        /**
         * Converts the Gson body to an org.json object through its text and stores
         * GetDistanciaPorLatLng's result in mbundleDistancia. A route that GetDistanciaPorLatLng
         * can't read stores null, so ListadeTaxista falls back to the straight-line distance. A
         * null body leaves mbundleDistancia unchanged.
         */
        private void consumeDirection(Response<JsonObject> response) {
            jsonObjectRsulTime = null;
            if (response.body() != null) {
                try {
                    jsonObjectRsulTime = new JSONObject(response.body().toString());
                    mbundleDistancia = GetDistanciaPorLatLng(jsonObjectRsulTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
