/*
 * Runs the passenger's taxi ride as an Android service that the main activity both starts and
 * binds through ServiceBinder. After binding, the activity hands its listeners to Config.
 * ProcesarCarrera then opens a websocket to the stored event host. Each text frame is parsed with
 * Gson and passed to selectOption by its "msgtype": it advances the State held in _estadoapp and
 * calls the listeners, or, while no connection listener is registered, saves the confirm, abort or
 * stop so that restaurarCarrera can replay it later. Ride data is kept in PreferensActivity
 * storage, so onCreate can reconnect to a ride saved less than five hours ago or wipe it. The
 * service also posts ride and chat notifications, runs in the foreground while the activity is
 * minimized, and asks a remote endpoint whether a newer app version exists.
 */
package com.zalneren.passengerapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.MainApp;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StructGps;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.WebSoketCon;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started with START_STICKY so the system recreates it, and bound for direct calls: the binder
 * returns this same instance, so callers use the public methods below on the thread they are on.
 */
public class ServiceConnection extends Service {


    private static final String LOG_TAG = ServiceConnection.class.getSimpleName();
    PreferensActivity preferensActivity;
    String host="";
    /**
     * Reconnect mode. At 0, the next confirm starts a new ride through nextStep; at 1, it restores
     * an existing ride through restoreInfoTaxista or restoreRideShare. optionReconect,
     * optionService, carreraCompartida and setReconnect raise it, and desconectar and
     * restoreEstadoApp put it back to 0.
     */
    public int estadoreconect=0;
    String protocolo;
    private MainApp mMainApp;
    private Notification mNotificationApp;
    /**
     * Escuchador que le informa a la actividad el estado de la carrera
     */
    private static OnStateRide onStateRidelistener = null;

    /*escuchador para cambios de datos*/
    public static OnChangeData onchangeDatalistener = null;
    /**
     * Current ride state. Most State calls return the following state, which is assigned back
     * here. It can still be null before optionReconect, sendMessage, setEstadoApp or a server
     * message sets it, which is why several handlers test for null.
     */
    State _estadoapp;
    private static OnLoginListener onloguinlistener = null;


    private Notification mnotification;
    /**
     * When true, a restored confirm goes through restoreRideShare instead of restoreInfoTaxista,
     * and driver chat messages raise no notification.
     */
    private boolean mCarreraCompartida = false;

    /*escuchador para el estado del servicio*/
    static WebSoketCon listenerWebSocketConnection = null;

    /**
     * Set to 1 when the first accept is handled; later accepts go to the other branch in
     * selectOption.
     */
    private int contadorAcept = 0;
    /**
     * Set by ChangeModeService; while true, an accepting driver and incoming driver messages raise
     * notifications.
     */
    private boolean isMinimizada = false;
    private int mprueba = 0;
    /**
     * Latest confirm message, and an abort kept while no connection listener is registered;
     * restaurarCarrera replays both when the activity comes back.
     */
    private JsonObject mjsonConfirm = null, mjsonAbort = null;
    /**
     * Parsed abort and stop saved for restaurarCarrera; the stop is kept only when it arrives with
     * no listener.
     */
    StructurAccept taxiAbort = null;
    StructStop taxiStop = null;
    /**
     * Set to 1 once a stop message arrives; restaurarCarrera then replays the stop rather than the
     * confirm.
     */
    private int mStop = 0;
    /**
     * Driver ids of accepted offers. The list is created only in Config, so Config must run before
     * an accept is handled or restoreEstadoApp is called.
     */
    private ArrayList<String> mstringKey;
    private String numerCarrera;
    private String vehicleid;
    /**
     * Static, so it outlives the instance; it holds the last non-null origin passed to
     * ProcesarCarrera and is handed to nextStep and Acept.
     */
    static LatLng origenLat = null;
    /**
     * Replaced from the stored chat history each time a driver message arrives, then extended and
     * written back.
     */
    private ArrayList<ChatMessage> mlisadeChat = new ArrayList<>();
    private Taxi mCurrentTaxi = null;
    /**
     * Number of chat notifications (op 1) since restoreEstadoApp, used to turn the text into a
     * message count.
     */
    private int mmCount = 0;

    static JSONObject mjsonRedireq;
    /**
     * Stored by Config and used as the Context for several preference writes and for notification
     * PendingIntents.
     */
    private static Passenger_Activity mcontext;

    private ActionApp.onChekUpdateApp mlistenerCheckUpdate;

    private String[] events = new String[3];
    /**
     * True from the start of a connection attempt until it fails, the socket closes, or
     * desconectar runs. Together with the webSocket null check, it keeps ProcesarCarrera from
     * opening a second connection while one is pending.
     */
    private boolean pidiendo = false;
    private int mcontt = 0;

    /**
     * Receives the activity's listeners and context. The listener fields are static, so every
     * instance of the service shares the values stored here. It also creates the driver id list
     * and the preference helper, then starts the asynchronous update check, which needs mMainApp
     * set just above.
     */
    public void Config(OnLoginListener onloguinlistener, OnStateRide onStateRidelistener, OnChangeData onchangeDatalistener, WebSoketCon listenerWebSocketConnection, JSONObject mjsonRedireq, Passenger_Activity mcontext,ActionApp.onChekUpdateApp mListenerCheckUpdate) {
        this.onloguinlistener = onloguinlistener;
        this.onStateRidelistener = onStateRidelistener;
        this.onchangeDatalistener = onchangeDatalistener;
        this.listenerWebSocketConnection = listenerWebSocketConnection;
        this.mjsonRedireq = mjsonRedireq;
        this.mcontext = mcontext;
        this.mstringKey = new ArrayList<>();
        this.preferensActivity = new PreferensActivity();
        this.mlistenerCheckUpdate = mListenerCheckUpdate;
        mMainApp = (MainApp) getApplication();

        cheUpdatePlayStore();
    }



    private HandlerThread serviceThread;


    private Gson gson;




    @Override
    public void onCreate() {

        // Messages posted by onStartCommand are handled on this thread's looper, not on the main
        // thread.
        this.serviceThread = new HandlerThread("ServiceApp",
                -1);
        this.serviceThread.start();
        this.serviceLooper = serviceThread.getLooper();
        this.serviceHandler = new ServiceHandler(serviceLooper);
        preferensActivity = new PreferensActivity();
        gson = new Gson();
        // A ride saved less than five hours ago is resumed from the saved state name; an older one
        // is wiped along with every notification.
        boolean tiempoVencido=revisarTiemporReconeccion();
        if(!tiempoVencido){
            optionReconect(preferensActivity.getStateApp(getApplicationContext()));
        }else{
            limpiarPreference();
        }



    }

    /**
     * Cancels every notification this app posted and blanks each stored ride field. The reconnect
     * timestamp goes back to 0, so revisarTiemporReconeccion reports false afterwards.
     */
    private void limpiarPreference() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        preferensActivity.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL,"",getApplicationContext());
        preferensActivity.saveStateRide("saveride","",getApplicationContext());
        preferensActivity.setTaxiSeleccionado(Constants.TAXISELECCIONADO,"",getApplicationContext());
        preferensActivity.setPuntosdeCarrera(Constants.PUNTOSDECARRERA,"",getApplicationContext());
        preferensActivity.setStateApp("stateapp","",getApplicationContext());
        preferensActivity.setListSelectitem("LISTSELECT","",getApplicationContext());
        preferensActivity.setChatList(Constants.CHATHISTORY,"",getApplicationContext());
        preferensActivity.setPolyLineRoute("polylineroute","",getApplicationContext());
        preferensActivity.setLastCost("COST","",getApplicationContext());
        preferensActivity.setTiempoReconnect("tiemporeconectar",0L,getApplicationContext());

    }

    /**
     * Called when the socket opens and no connection listener is registered. For a saved CONFIRM
     * or BEFORECONFIRM it sets the state to CONFIRM, turns on reconnect mode and resends the saved
     * ride JSON. For STOP it does the same with STOP, or reports onConnError when there is no
     * socket. STEP_ACEPT, any other state, and an empty or malformed saved ride do nothing.
     */
    private void optionService() {
        String lastState = preferensActivity.getStateApp(getApplicationContext());
        JSONObject jsonObject = null;
        // An empty saved ride leaves jsonObject null, so the switch below is skipped entirely.
        if (!preferensActivity.getStateRide(getApplicationContext()).isEmpty()) {
            try {
                jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject != null) {
            switch (lastState) {
                case "CONFIRM":
                case "BEFORECONFIRM":
                    _estadoapp = State.CONFIRM;
                    try {
                        jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        this.estadoreconect = 1;
                        if (webSocket != null)
                            webSocket.send(jsonObject.toString());

                    }else
                        this.estadoreconect=0;
                    break;
                case "STOP":
                    try {
                        jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
                        // Reconnect mode is raised before the resend, so a confirm that answers it
                        // takes the restore path in selectOption.
                        this.estadoreconect=1;
                    } catch (JSONException e) {
                        this.estadoreconect=0;
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        _estadoapp= State.STOP;
                        if(webSocket!=null){
                            webSocket.send(jsonObject.toString());
                        }else {
                            if(listenerWebSocketConnection!=null)
                                listenerWebSocketConnection.onConnError("error ", _estadoapp);
                        }

                    }else
                        this.estadoreconect = 0;

                    break;
                case "STEP_ACEPT":
                    break;
                default:

                    break;
            }
        }
    }


    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    final WebSocket.PongCallback mpongCallback = new WebSocket.PongCallback() {
        @Override
        public void onPongReceived(String s) {


        }
    };

    /**
     * Passes the start id and the "something" extra to serviceHandler. Its handleMessage is empty,
     * so starting the service only keeps it alive. After a START_STICKY restart the intent can be
     * null, which is why it is checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent.getStringExtra("something");
            serviceHandler.sendMessage(msg);
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Only while minimized; op 0 gives the notification its own id 0 and the person icon.
     */
    public void showNotification(Taxi taxi) {
        if (isMinimizada) {
            mostrarNotificacion("ZalneRen", taxi.getDriver() + " " + getString(R.string.acepto_carrera), 0, taxi.getPiquera());
        }
    }




    /**
     * Handler bound to serviceThread's looper; messages reach it but handleMessage does nothing
     * with them.
     */
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void setReconnectPrueba() {
             mprueba=1;
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * Replays to a returning activity what arrived while no listener was registered. With an open
     * socket and a CONFIRM or BEFORECONFIRM state, it replays a saved stop if there is one;
     * otherwise it replays a saved abort and then the saved confirm. In STOP it replays a saved
     * abort. Without an open socket it reconnects through optionReconect, using the current
     * state's string form as the saved-state name.
     */
    public void restaurarCarrera() {

        if (webSocket != null && webSocket.isOpen())
            if (_estadoapp == State.CONFIRM || _estadoapp == State.BEFORECONFIRM) {

                // Both branches set STOP before replaying taxiStop to the ride listener.
                if (mStop == 1) {
                    if (_estadoapp == null)
                        _estadoapp = State.STOP;
                    else {
                        _estadoapp = State.STOP;
                    }
                    _estadoapp.stop(onStateRidelistener, taxiStop);
                } else {
                    if (mjsonAbort != null && taxiAbort != null) {
                        // The state is forced to INICIADA before the abort is applied; the abort
                        // uses the vehicleid field, not the local variable declared next.
                        _estadoapp = State.INICIADA;
                        _estadoapp = _estadoapp.abort(_estadoapp, onchangeDatalistener, vehicleid, onStateRidelistener, taxiAbort.cause, _estadoapp);
                        String vehicleid = preferensActivity.getVehicleId(getApplicationContext());
                        // The local vehicleid, read from preferences, hides the field. If it
                        // equals the aborting vehicle, the confirm is not restored. For example,
                        // stored "v7" with abort "v7" returns here, while abort "v9" goes on to
                        // restore the confirm.
                        if (vehicleid != null && taxiAbort.vehicleid != null)
                            if (!vehicleid.isEmpty() && taxiAbort.vehicleid.equals(vehicleid))
                                return;
                    }
                    // After a restart mjsonConfirm is empty, so the copy saved by selectOption
                    // under "jsonReconect" is used instead.
                    if (mjsonConfirm == null) {
                        String json = preferensActivity.getJsonReconnectConfirm(getApplicationContext());
                        if (!json.equals(""))
                            mjsonConfirm = gson.fromJson(json, JsonObject.class);
                    }

                    if (mjsonConfirm != null) {
                        if (!mCarreraCompartida) {
                            _estadoapp = _estadoapp.restoreInfoTaxista(mjsonConfirm, onStateRidelistener);
                        } else {
                            _estadoapp = _estadoapp.restoreRideShare(mjsonConfirm, onStateRidelistener, numerCarrera, vehicleid, "", mcontext);

                        }

                    }

                }
            } else {
                if (_estadoapp == State.STOP) {
                    if (taxiAbort != null) {
                        _estadoapp = _estadoapp.abort(_estadoapp, onchangeDatalistener, vehicleid, onStateRidelistener, taxiAbort.cause, _estadoapp);

                    }

                } else if (_estadoapp == State.INICIADA) {

                }
            }
        else {
            optionReconect(_estadoapp.toString());
        }
    }

    /**
     * Returns the live list, not a copy; a later driver message replaces it with a fresh list
     * built from storage.
     */
    public ArrayList<ChatMessage> getListChat() {
        return mlisadeChat;
    }

    public void setCurrentTaxi() {
         taxiSeleccionado();
    }

    /**
     * Posts with id 3, the same id as the ongoing ride notification and the foreground
     * notification, so it replaces whichever is showing.
     */
    public void changeText(String text) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);
        Notification notification = getMyActivityNotification(text);
        notificationManager.notify(3, notification);

    }

    /**
     * Builds a plain notification that opens Passenger_Activity through a PendingIntent with
     * request code 0 and no flags.
     */
    private Notification getMyActivityNotification(String text){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Passenger_Activity.class), 0);

        Bitmap mBm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_yovoyoytaxiapp);
        Notification.Builder b = new Notification.Builder(this);
        b.setContentTitle("ZalneRen")
                .setContentText(text)
                .setLargeIcon(mBm)
                .setSmallIcon(R.drawable.ic_local_taxi_white_24dp)
                .setColor(getResources().getColor(R.color.celesteyvoy2))
                .setContentIntent(pendingIntent);
        return b.getNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        stopSelf();
        // The ride socket and the service's thread end with the service.
        desconectar();
        // Ends the looper so serviceThread can finish once pending messages are handled.
        serviceThread.quit();

        Log.i(LOG_TAG, "Servicio detenido ");
    }

    // IBinder Object to communicate with the bound activity
    private final IBinder serviceBinder = new ServiceBinder();

    /**
     * Lets a bound activity get this instance and call its methods directly.
     */
    public class ServiceBinder extends Binder {
        public ServiceConnection getService() {
            return ServiceConnection.this;
        }

    }

    private WebSocket webSocket;

    /**
     * Opens the ride websocket if none is open or pending. The event host's scheme is rewritten to
     * http or https for the handshake, and the stored UUID and app header are sent with it. On
     * success, it registers the close, text, data, ping and pong callbacks. If no client id is
     * stored, the login listener gets an authorization error instead.
     */
    public void ProcesarCarrera(LatLng latLng) {
        if (webSocket == null && !pidiendo) {
            pidiendo=true;
            // A null origin, as passed by every reconnect path, keeps the origin stored earlier.
            if (latLng != null)
                origenLat = latLng;

            String clientid = preferensActivity.getClientId(getApplicationContext());

            String url = "";
            if (clientid != null) {

                host = preferensActivity.GetHost(getApplicationContext());
                String auth = preferensActivity.getUUID(getApplicationContext());
                String app = preferensActivity.getXAPP(getApplicationContext());
                String event = preferensActivity.GetHostEvent(getApplicationContext());
                if (event.contains("wss")) {
                    url=event.replace("wss","https");
                    protocolo = "https";
                } else {
                    String[] eventp = event.split("://");
                    url = "http://" + eventp[1];
                    protocolo = "http";
                }
                Log.d("WS","Event server: "+url);
                AsyncHttpGet ashGet = new AsyncHttpGet(url);
                ashGet.setHeader("X-UUID", auth);
                ashGet.setHeader("X-APP", app);

                // protocolo is passed as the websocket protocol argument of the AndroidAsync
                // client.
                com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance().websocket(ashGet, protocolo, new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, final WebSocket webSocket) {
                        // A failed handshake clears the socket and the pending flag, so the next
                        // send or connect attempt can try again.
                        if (ex != null) {
                            if (listenerWebSocketConnection != null)
                                listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);

                            ServiceConnection.this.webSocket = null;
                            pidiendo = false;

                            ex.printStackTrace();
                            return;
                        }
                        else {
                            ServiceConnection.this.webSocket = webSocket;
                            if (ServiceConnection.this.webSocket == null) {
                                if (listenerWebSocketConnection != null) {

                                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);

                                }
                                ServiceConnection.this.webSocket = null;
                                pidiendo = false;

                            } else {
                                Log.w(LOG_TAG, "1 webSocket != null");
                                ServiceConnection.this.webSocket = webSocket;
                                // With no connection listener, the service resends the saved ride
                                // itself; with one, the listener decides what happens next.
                                if (listenerWebSocketConnection == null) {
                                    optionService();
                                } else {
                                    listenerWebSocketConnection.onConnectServer("Conectado", _estadoapp);
                                }


                                //comunicaciones
                                ServiceConnection.this.webSocket.setClosedCallback(new CompletedCallback() {
                                    @Override
                                    public void onCompleted(Exception ex) {
                                        // Any close, with or without an error, clears the socket
                                        // and the pending flag. A listener hears "timeout" for an
                                        // error and a generic text otherwise.
                                        pidiendo = false;
                                        if (ex != null) {
                                            if (listenerWebSocketConnection != null)
                                                listenerWebSocketConnection.onConnError("timeout", _estadoapp);

                                            ServiceConnection.this.webSocket = null;
                                            Log.d(LOG_TAG, "Error " + ex.toString());
                                        } else
                                        {
                                            if (listenerWebSocketConnection != null) {
                                                listenerWebSocketConnection.onConnError("No se pudo conectar con el servidor", _estadoapp);

                                            }
                                            ServiceConnection.this.webSocket = null;

                                        }

                                    }
                                });

                                webSocket.setStringCallback(new WebSocket.StringCallback() {
                                    @Override
                                    public void onStringAvailable(String s) {

                                        // A frame that lacks "msgtype" fails at getAsString; a
                                        // frame that Gson parses to null is ignored.
                                        JsonObject mjson = gson.fromJson(s, JsonObject.class);
                                        if (mjson != null) {
                                            String msgtype = mjson.get("msgtype").getAsString();
                                            selectOption(msgtype, mjson);
                                        }

                                    }
                                });

                                webSocket.setDataCallback(new DataCallback() {
                                    @Override
                                    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                                        // Raw binary data is only logged; ride messages arrive
                                        // through the string callback.
                                        Log.d(LOG_TAG, "Este es el mensaje de emmitter " + emitter.toString());
                                    }
                                });

                                // Both callbacks are empty, so pings and pongs are received but
                                // not used.
                                webSocket.setPongCallback(mpongCallback);

                                webSocket.setPingCallback(mcallbackPing);


                            }


                        }


                    }
                });


            }
            else
                onloguinlistener.OnAuthorizationError();



        }


    }

 final    WebSocket.PingCallback mcallbackPing = new WebSocket.PingCallback() {
        @Override
        public void onPingReceived(String s) {

        }
    };

    /**
     * Handles one server message by type. With a connection listener registered, most types
     * advance _estadoapp and reach the activity at once. Without one, confirm, abort and stop are
     * kept for restaurarCarrera, start marks the saved confirm as picked up, chat is only stored,
     * and gps and cost are not forwarded. The cost is saved to preferences either way.
     */
    public void selectOption(String msgtyp, JsonObject mjson) {
        NotificationManager notificationManager = null;
        switch (msgtyp) {
            case "confirm":
                _estadoapp= State.CONFIRM;
                if (listenerWebSocketConnection != null) {

                    // The ride token is stored when present; the other confirm fields below are
                    // read without a has check.
                    if (mjson.has("ridetoken")) {
                        String ridetoken = mjson.get("ridetoken").getAsString();
                        preferensActivity.setTokendeCarrera("tokenride", ridetoken, mcontext);
                    }


                    if (!mjson.equals(""))

                        preferensActivity.setjsonReconectConfirm("jsonReconect", mjson.toString(), getApplicationContext());
                    mjsonConfirm = mjson;

                    // New ride: the vehicle and ride ids are kept, and nextStep moves on from
                    // CONFIRM using the confirm JSON and the stored origin.
                    if (this.estadoreconect == 0) {
                        vehicleid = mjson.get("vehicleid").getAsString();
                        numerCarrera = mjson.get("rideid").getAsString();
                        preferensActivity.setNumeroDeCarrera(Constants.NUMERO_CARRERA, numerCarrera, mcontext);

                        _estadoapp = _estadoapp.nextStep("HOLA CONFIRM", onStateRidelistener, mjson, mcontext, onchangeDatalistener, origenLat);

                    } else {//poner el estado confirm en la  activity
                        // Restoring: the vehicle id is also saved under "vehicleConfirm", the key
                        // restaurarCarrera reads when matching an abort.
                        vehicleid = mjson.get("vehicleid").getAsString();
                        numerCarrera = mjson.get("rideid").getAsString();
                        preferensActivity.setNumeroDeCarrera(Constants.NUMERO_CARRERA, numerCarrera, mcontext);
                        preferensActivity.setVehicleId("vehicleConfirm", vehicleid, getApplicationContext());

                        if (!mCarreraCompartida) {

                            _estadoapp = _estadoapp.restoreInfoTaxista(mjson, onStateRidelistener);
                        } else {
                            Log.d(LOG_TAG,"comartida ");
                            String idDriver="";
                            // driverid is optional; an empty string is passed when the confirm
                            // lacks it.
                            if(mjson.has("driverid"))
                                idDriver=mjson.get("driverid").getAsString();
                            _estadoapp = _estadoapp.restoreRideShare(mjson, onStateRidelistener, numerCarrera, vehicleid, idDriver, mcontext);

                        }
                    }

                } else {

                    // No activity is listening: the confirm is saved for later restoration, and
                    // the ongoing notification with id 3 shows the ride as active.
                    if (mjson!=null && !mjson.toString().equals("")){

                        preferensActivity.setjsonReconectConfirm("jsonReconect", mjson.toString(), getApplicationContext());
                    }
                    mjsonConfirm = mjson;
                    vehicleid = mjson.get("vehicleid").getAsString();
                    numerCarrera = mjson.get("rideid").getAsString();
                    preferensActivity.setVehicleId("vehicleConfirm", vehicleid, getApplicationContext());
                    mostrarNotificacion("Carrera en curso","Carrera activa",3,"");
                }

                break;
            // Accepts count only while waiting for offers or confirmation. The Acept result is not
            // assigned, so this message never changes _estadoapp itself.
            case "accept":

                final StructurAccept taxiAccept = gson.fromJson(mjson.toString(), StructurAccept.class);

                if (_estadoapp == State.STEP_ACEPT ||  _estadoapp == State.BEFORECONFIRM) {
                    // The first accept flips the counter; every accept, first or later, reaches
                    // Acept with the same arguments.
                    if (contadorAcept == 0) {
                        contadorAcept = 1;
                        _estadoapp.Acept(onStateRidelistener, taxiAccept, mcontext, onchangeDatalistener, origenLat, _estadoapp);
                    }else {
                        if (_estadoapp == State.STEP_ACEPT)
                            _estadoapp = State.STEP_ACEPT;
                        _estadoapp.Acept(onStateRidelistener, taxiAccept, mcontext, onchangeDatalistener, origenLat, _estadoapp);
                    }

                    // Each accepting driver id is appended, duplicates included; an abort removes
                    // one occurrence.
                    mstringKey.add(taxiAccept.driverid);

                }

                break;
            case "stop":
                gson = new Gson();
                StructStop structStop = gson.fromJson(mjson, StructStop.class);


                // With a listener, the stop goes straight to State.stop, and a null state is
                // treated as STOP first; without one, it waits in taxiStop.
                if (listenerWebSocketConnection != null) {
                    if (_estadoapp == State.STOP)
                        _estadoapp.stop(onStateRidelistener, structStop);
                    else {
                        if (_estadoapp == null)
                            _estadoapp = State.STOP;
                        _estadoapp.stop(onStateRidelistener, structStop);
                    }
                } else {
                    taxiStop = structStop;
                }
                // The stop flag is raised before stopSelf, so restaurarCarrera on a still-bound
                // instance replays the stop.
                mStop = 1;
                this.stopSelf();

                break;

            case "start":

                StructurCost costStart = gson.fromJson(mjson, StructurCost.class);
                // Only the fields of StructurCost survive this round trip, so "COST" holds cost,
                // estcost, rideid, meter and eta.
                String globalCostJsonAndroid = gson.toJson(costStart);
                preferensActivity.setLastCost("COST",globalCostJsonAndroid,getApplicationContext());


                if (listenerWebSocketConnection != null) {

                    _estadoapp = _estadoapp.nextStep("Iniciada a Stop", onStateRidelistener, mjson, mcontext, onchangeDatalistener, origenLat);


                } else {
                    // With no listener, the ride start is only recorded as "pickup" "1" on the
                    // in-memory confirm, which restaurarCarrera later replays.
                    if (mjsonConfirm != null)
                        mjsonConfirm.addProperty("pickup", "1");
                }

                break;
            // All notifications are cleared on abort before anything else, whether or not an
            // activity is listening.
            case "abort":
                notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.cancelAll();
                StructurAccept taxiab = gson.fromJson(mjson.toString(), StructurAccept.class);

                if (listenerWebSocketConnection != null) {


                    // With no state yet, the activity only hears a generic abort ("0", 0, "").
                    if (_estadoapp == null) {
                        onchangeDatalistener.onReciveAbort("0",0,"");
                    } else {

                        _estadoapp = _estadoapp.abort(_estadoapp, onchangeDatalistener, taxiab.vehicleid, onStateRidelistener, taxiab.cause, _estadoapp);
                        // remove drops the first matching driver id, if any.
                        if (mstringKey != null)
                            mstringKey.remove(taxiab.driverid);
                    }


                } else {
                    if(_estadoapp==null){
                        if(onchangeDatalistener!=null)
                            onchangeDatalistener.onReciveAbort("0",0,"");

                    }else {
                        // The abort is saved only when a state exists; a null state is reported at
                        // once as a generic abort if a data listener is set.
                        mjsonAbort = mjson;
                        taxiAbort = taxiab;
                    }

                }

                break;
            // Position updates are dropped while no activity listens, since nothing keeps them.
            case "gps":
                if (listenerWebSocketConnection != null) {

                    StructGps structGps = new StructGps();
                    structGps = gson.fromJson(mjson.toString(), StructGps.class);
                    if (_estadoapp != null) _estadoapp.Gps(onStateRidelistener, structGps);

                }

                break;
            case "text":

                // processmessage needs "rideid" and "text"; its result is what gets stored and
                // shown.
                ChatMessage chatMessageServer = processmessage(mjson);
                // The stored history also holds the passenger's own messages (Fragment_ridechat
                // saves them), so the driver's message is added to it, not to a list of its own.
                String historial = preferensActivity.getChatList(getApplicationContext());
                mlisadeChat = historial.isEmpty() ? new ArrayList<ChatMessage>() : gson.<ArrayList<ChatMessage>>fromJson(historial, new TypeToken<ArrayList<ChatMessage>>() {}.getType());
                if (listenerWebSocketConnection != null) {


                    _estadoapp.textmesage(chatMessageServer, onStateRidelistener, onchangeDatalistener);
                    if (mcontext != null) {

                        // Notifications go out only while minimized and not in a shared ride; each
                        // one raises the message count used in mostrarNotificacion.
                        if (isMinimizada && !mCarreraCompartida)
                            if (chatMessageServer != null) {
                                mostrarNotificacion("Mensaje de taxista", chatMessageServer.getMessage(), 1, null);
                            }
                    }

                    // After adding, the whole list is written back, so storage always holds the
                    // full history, including this message.
                    if (mlisadeChat != null) {

                        mlisadeChat.add(chatMessageServer);
                        this.gson = new Gson();
                        String json = gson.toJson(mlisadeChat);
                        preferensActivity.setChatList(Constants.CHATHISTORY, json, getApplicationContext());
                    }
                    //guardar en la preferencia


                } else {
                    if (mlisadeChat != null) {
                        mlisadeChat.add(chatMessageServer);
                        this.gson = new Gson();
                        String json = gson.toJson(mlisadeChat);
                        preferensActivity.setChatList(Constants.CHATHISTORY, json, getApplicationContext());
                    }

                }

                break;
            // The cost is saved before it is forwarded, so it survives when no activity listens or
            // the state is null.
            case "cost":

                this.gson = new Gson();
                StructurCost structurCost = gson.fromJson(mjson, StructurCost.class);
                String globalCostJson = gson.toJson(structurCost);
                preferensActivity.setLastCost("COST",globalCostJson,getApplicationContext());


                if (listenerWebSocketConnection != null) {

                    if (_estadoapp != null)
                        _estadoapp.Cost(onStateRidelistener, structurCost, onchangeDatalistener);
                }

                break;
            // Unknown types are logged and otherwise ignored.
            default:
                Log.d(LOG_TAG, "msgtype " + msgtyp + " ");
                break;
        }
    }



    /**
     * Sends raw JSON over an open socket; any payload containing "commit" first moves the state to
     * BEFORECONFIRM. With no open socket, it starts a connection instead, and the json passed in
     * is neither sent nor kept, so the caller has to send it again.
     */
    public void sendMessage(String json) {
        if (webSocket != null && webSocket.isOpen()) {
            if (json.contains("commit")) {
                _estadoapp = State.BEFORECONFIRM;
            }
            webSocket.send(json);
        } else {
            if (webSocket == null) {
                ProcesarCarrera(null);
            } else if (!webSocket.isOpen()) {
                ProcesarCarrera(null);
            }
        }

    }

    /**
     * Rebuilds mCurrentTaxi from the stored selected-taxi JSON. Malformed JSON throws
     * JSONException, and an empty string skips the rebuild; either way the previous value stays.
     */
    private void taxiSeleccionado() {
        String jsontaxi = preferensActivity.getTaxiSeleccionado(getApplicationContext());
        if (jsontaxi != null) {
            if (!jsontaxi.equals("")) {
                JSONObject jsonTaxi = null;
                try {
                    jsonTaxi = new JSONObject(jsontaxi);
                    mCurrentTaxi = getTaxiseleccionado(jsonTaxi.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * Sets reconnect mode directly; 0 and 1 are the values the rest of the class tests.
     */
    public void setReconnect(int i) {

        this.estadoreconect = i;
    }

    public void restoreEstadoApp() {
        this._estadoapp = State.REQUESTINITIAL;
        // The state goes back to REQUESTINITIAL. All per-ride counters, accepted drivers, the
        // confirm or abort kept for restaurarCarrera and the cached taxi are cleared, so the next
        // ride starts as new.
        _estadoapp = _estadoapp.nextStep("", onStateRidelistener, null, mcontext, onchangeDatalistener, origenLat);
        mstringKey.clear();
        estadoreconect = 0;
        mStop = 0;
        mjsonConfirm = null;
        mjsonAbort = null;
        taxiAbort = null;
        mCurrentTaxi = null;
        mmCount = 0;
        events = new String[3];

    }

    /**
     * Ending the socket and clearing the pending flag lets a later ProcesarCarrera connect again;
     * reconnect mode is reset even if no socket existed.
     */
    public void desconectar() {
        if (webSocket != null) {
            webSocket.end();
            this.webSocket = null;
            pidiendo = false;

        }
        this.estadoreconect = 0;
    }
    /**
     * Resumes a saved ride by opening a new connection in reconnect mode. CONFIRM and
     * BEFORECONFIRM resume as CONFIRM, and INICIADA and STOP both resume as STOP. Other names, and
     * an empty or malformed saved ride, do nothing. Once connected, optionService or the listener
     * takes over.
     */
    private void optionReconect(String lastState){
        JSONObject jsonObject = null;
        if (!preferensActivity.getStateRide(getApplicationContext()).isEmpty()) {
            try {
                jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject != null) {

            switch (lastState) {
                case "CONFIRM":
                case "BEFORECONFIRM":
                    _estadoapp = State.CONFIRM;
                    try {
                        jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        this.estadoreconect = 1;
                        ProcesarCarrera(null);

                    }else
                        this.estadoreconect=0;

                    break;
                case "INICIADA":
                case "STOP":
                    try {
                        jsonObject = new JSONObject(preferensActivity.getStateRide(getApplicationContext()));
                        this.estadoreconect=1;
                    } catch (JSONException e) {
                        this.estadoreconect=0;
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        _estadoapp= State.STOP;
                        ProcesarCarrera(null);


                    }else
                        this.estadoreconect=0;
                    break;
                default:

                    break;
            }
        }
    }
    /**
     * Reports false when no socket exists rather than failing.
     */
    public boolean isOpen(){
        if(webSocket!=null) {
            return webSocket.isOpen();

        }else
            return false;
    }
    /**
     * Switches to shared-ride restoration and reconnects, so the next confirm goes through
     * restoreRideShare.
     */
    public void carreraCompartida() {
        this.mCarreraCompartida = true;
        this.estadoreconect=1;
        this.ProcesarCarrera(null);


    }

    public void setCompartida(boolean b) {
        this.mCarreraCompartida=b;
    }


    NotificationCompat.Builder mNotificationmBuilder;

    /**
     * Posts a notification that opens Passenger_Activity. op is also the notification id, so each
     * kind replaces only its own earlier notification: 0 for an accepting driver, 1 for chat, 3
     * for the ongoing ride. op 3 is silent and stays until removed, and the others play the
     * default sound and clear when tapped.
     */
    protected void mostrarNotificacion(String ticker, String title, int op, String piquera) {

        Uri notificationNewMessage = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(ServiceConnection.this);
        mBuilder.setContentTitle("ZalneRen");
        mBuilder.setContentText(title);
        mBuilder.setTicker(ticker);
        mBuilder.setCategory("CATEGORY_MESSAGE");

        // Chat and the default case use high priority; op 3 keeps the default priority.
        switch (op) {
            case 1:
                if (mmCount == 0)
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);

                else
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                break;
            case 3:

                break;

            default:
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                break;
        }


        // op 0 shows the person icon as its large icon; every other op uses the launcher icon if
        // it decodes.
        if (op == 0) {
            Bitmap mBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_person_black_24dp);
            mBuilder.setSmallIcon(R.drawable.ic_local_taxi_white_24dp);
            mBuilder.setLargeIcon(mBm);
        } else {
            Bitmap mBmapp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_yovoyoytaxiapp);
            if (mBmapp != null) {
                mBuilder.setLargeIcon(mBmapp);
            }
            mBuilder.setSmallIcon(R.drawable.ic_local_taxi_white_24dp);
        }


        // The first message shows its own text; later ones show a count. For example, with mmCount
        // 1 the text becomes "2 " plus the mensajes string, and mmCount becomes 2.
        if (op == 1) {
            if (mmCount >= 1) {
                mBuilder.setContentText(mmCount + 1 + " " + getString(R.string.mensajes));
            }

            mmCount++;

        }
        mBuilder.setColor(getResources().getColor(R.color.celesteyvoy2));
        Intent resultIntentacionar = null;

        resultIntentacionar = new Intent(ServiceConnection.this, Passenger_Activity.class);
        resultIntentacionar.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntentacionar.putExtra("notificationId", op);
        TaskStackBuilder stackBuilderNotification = TaskStackBuilder.create(ServiceConnection.this);
        stackBuilderNotification.addNextIntent(resultIntentacionar);
        PendingIntent resultPendingIntentacion;
        // Every notification here and in ChangeModeService uses request code 1 and the same target
        // with FLAG_UPDATE_CURRENT, so the system keeps one PendingIntent whose notificationId
        // extra is the one written last.
        if (mcontext != null) {

            resultPendingIntentacion = PendingIntent.getActivity(mcontext, 1, resultIntentacionar, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntentacion = PendingIntent.getActivity(ServiceConnection.this, 1, resultIntentacionar, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        mBuilder.setContentIntent(resultPendingIntentacion);
        if (op != 3) {
            mBuilder.setSound(notificationNewMessage);
        }

        mBuilder.setAutoCancel(true);

        if (op == 3) {
            mBuilder.setOngoing(true);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(op, mBuilder.build());


    }

    /**
     * Turns a driver chat frame into a ChatMessage stamped with the current time. The frame must
     * carry both "rideid" and "text", or getAsString fails.
     */
    public ChatMessage processmessage(JsonObject mjson) {
        ChatMessage chatMessage = null;
        if (mjson.get("rideid").getAsString() != null) {
            String text = mjson.get("text").getAsString();
            String rideid = mjson.get("rideid").getAsString();
            chatMessage = new ChatMessage(0, text, rideid, System.currentTimeMillis(), null, true, 0);
        }
        return chatMessage;
    }

    public void setEstadoApp(State estado) {
        this._estadoapp = estado;
    }

    public State getEstadoApp(){
        return _estadoapp;
    }

    /**
     * Loads an image with a new Picasso instance built on the application context. Picasso's get
     * blocks, so this must run off the main thread; an IOException returns null, and so does a
     * null context.
     */
    public Bitmap getImageBitmapIon(String photo, Context context) {
        Bitmap bitmap = null;
        if (context != null) {

            Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
            builder.loggingEnabled(true);
            Picasso picasso = builder.build();
            try {

                bitmap = picasso.load(photo)
                        .get();


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Builds a Taxi from the stored selected-taxi JSON, with defaults for the missing parts; null
     * input returns null.
     */
    private Taxi getTaxiseleccionado(String taxiJson) {
        Gson gson = new Gson();
        Taxi currentTaxi = null;

        String photoDriver = "";
        String vichlephoto="";


        if (taxiJson != null) {
            JsonObject jsTaxi = gson.fromJson(taxiJson, JsonObject.class);
            // photo, vehiclephoto and raid are optional and default to empty strings.
            if (jsTaxi.has("photo")) {
                if (jsTaxi.get("photo").getAsString() != null) {
                    photoDriver = jsTaxi.get("photo").getAsString();

                }
            }

            if(jsTaxi.has("vehiclephoto")){
                if (jsTaxi.get("vehiclephoto").getAsString() != null) {
                    vichlephoto = jsTaxi.get("vehiclephoto").getAsString();

                }
            }
            String raid = "";
            if(jsTaxi.has("raid"))
                raid = jsTaxi.get("raid").getAsString();
            // driverkey, name, unidad, placa and vehiclekey are read without a has check, so the
            // stored JSON must contain them.
            currentTaxi = new Taxi(jsTaxi.get("driverkey").getAsString(), vichlephoto, jsTaxi.get("name").getAsString(),
                    jsTaxi.get("unidad").getAsString(), jsTaxi.get("placa").getAsString(), null, null,
                    jsTaxi.get("vehiclekey").getAsString(), raid, 0.0, 0.0, null, null,
                    null, null, null, null, null, photoDriver, false, 0);

        }
        return currentTaxi;
    }

    /**
     * Asks the app's Retrofit client for the published version. The call is asynchronous, and only
     * the response path reaches the update listener; a failure is logged.
     */
    void cheUpdatePlayStore(){
        mMainApp.getConnetionApp().getVersionApp().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response!=null)
                    consumeVersionResponse(response);

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(t!= null){
                    Log.d(LOG_TAG,"Error get version "+t.toString());
                }
            }
        });
    }

    /**
     * A non-200 response tells the listener the check could not be made. Otherwise version_code is
     * compared with the value 102 fixed here: 105 stores 105 under "updateApp" and calls
     * onShouldUpdateApp, while 102 or lower does nothing.
     */
    private void consumeVersionResponse(Response<JsonObject> response) {

        if (response.code() != 200) {
            if (mlistenerCheckUpdate != null)
                mlistenerCheckUpdate.onCantCheckUpdate();
        } else {
            JsonObject jsonObjectversionPlayStore = response.body();
            int versionPlayStore = jsonObjectversionPlayStore.get("version_code").getAsInt();
            int verisionActualizacionesApp = 102;
            if (versionPlayStore > verisionActualizacionesApp) {
                preferensActivity.setUpdateApp("updateApp",versionPlayStore,mcontext);
                if (mlistenerCheckUpdate != null) {
                    mlistenerCheckUpdate.onShouldUpdateApp();
                }
            }
        }



    }

    /**
     * true puts the service in the foreground with an ongoing notification (id 3) that opens the
     * activity; the ride text and ticker are added only while the socket is open. false leaves the
     * foreground and removes that notification.
     */
    public void ChangeModeService(boolean value) {
          this.isMinimizada=value;
          if(value==true){
              mNotificationmBuilder = new NotificationCompat.Builder(ServiceConnection.this);
              mNotificationmBuilder.setContentTitle("ZalneRen");
              if (isOpen()) {
                  mNotificationmBuilder.setContentText(getString(R.string.carrera_activa));
                  mNotificationmBuilder.setTicker(getString(R.string.mcarrera));
              }
              mNotificationmBuilder.setCategory("CATEGORY_MESSAGE");
              Bitmap mBmapp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_yovoyoytaxiapp);
              if (mBmapp != null) {
                  mNotificationmBuilder.setLargeIcon(mBmapp);
              }
              mNotificationmBuilder.setSmallIcon(R.drawable.ic_local_taxi_white_24dp);

              mNotificationmBuilder.setColor(getResources().getColor(R.color.celesteyvoy2));
              Intent resultIntentacionar = null;

              resultIntentacionar = new Intent(ServiceConnection.this, Passenger_Activity.class);
              resultIntentacionar.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP);

              resultIntentacionar.putExtra("notificationId", 3);
              TaskStackBuilder stackBuilderNotification = TaskStackBuilder.create(ServiceConnection.this);
              stackBuilderNotification.addNextIntent(resultIntentacionar);
              PendingIntent resultPendingIntentacion;
              resultPendingIntentacion = PendingIntent.getActivity(ServiceConnection.this, 1, resultIntentacionar, PendingIntent.FLAG_UPDATE_CURRENT);

              mNotificationmBuilder.setContentIntent(resultPendingIntentacion);

              mNotificationmBuilder.setOngoing(true);
              mNotificationApp = mNotificationmBuilder.build();
              // Id 3 is shared with mostrarNotificacion op 3 and changeText, so those calls
              // replace this foreground notification.
              ServiceConnection.this.startForeground(3,mNotificationApp);
          }else
              ServiceConnection.this.stopForeground(true);
      }

    /**
     * Gson target for stop messages: charges, tolls, tip, cost, distance, duration and time, as
     * replayed to State.stop.
     */
    public class StructStop {
        /**Cargos adicionales que carga el conductor al precio estimado*/
        int costadj;
        int tolls;
        int tip;

        public int getCost() {
            return cost;
        }

        public void setCost(int cost) {
            this.cost = cost;
        }

        public int getDist() {
            return dist;
        }

        public void setDist(int dist) {
            this.dist = dist;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getRideide() {
            return rideide;
        }

        public void setRideide(String rideide) {
            this.rideide = rideide;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getTip() {
            return tip;
        }

        public void setTip(int tip) {
            this.tip = tip;
        }

        int cost;
        int dist;
        int duration;
        String rideide = "";
        int time;
        int meter=0;

        public int getCostadj() {
            return costadj;
        }

        public void setCostadj(int costadj) {
            this.costadj = costadj;
        }

        public int getTolls() {
            return tolls;
        }

        public void setTolls(int tolls) {
            this.tolls = tolls;
        }

        public int getMeter() {
            return meter;
        }

        public void setMeter(int meter) {
            this.meter = meter;
        }
    }

    /**
     * Gson target for both accept and abort messages; cause is filled only by aborts, and
     * vehicleid and driverid are what abort handling matches on.
     */
    public class StructurAccept {
        String driverid, groupid;
        double lat, lon;
        String msgtype;
        String rideid, vehicleid;
        int eta, distance, estcost;

        public int getCause() {
            return cause;
        }

        public void setCause(int cause) {
            this.cause = cause;
        }

        int cause;

        public String getDriverid() {
            return driverid;
        }

        public void setDriverid(String driverid) {
            this.driverid = driverid;
        }

        public String getGroupid() {
            return groupid;
        }

        public void setGroupid(String groupid) {
            this.groupid = groupid;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public String getMsgtype() {
            return msgtype;
        }

        public void setMsgtype(String msgtype) {
            this.msgtype = msgtype;
        }

        public String getRideid() {
            return rideid;
        }

        public void setRideid(String rideid) {
            this.rideid = rideid;
        }

        public String getVehicleid() {
            return vehicleid;
        }

        public void setVehicleid(String vehicleid) {
            this.vehicleid = vehicleid;
        }

        public int getEta() {
            return eta;
        }

        public void setEta(int eta) {
            this.eta = eta;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public int getEstcost() {
            return estcost;
        }

        public void setEstcost(int estcost) {
            this.estcost = estcost;
        }


    }
    /**
     * Gson target for start and cost messages, re-serialized to fill the "COST" preference.
     */
    public class StructurCost {
        private int cost;
        public int getEstcost() {
            return estcost;
        }

        public void setEstcost(int estcost) {
            this.estcost = estcost;
        }

        int estcost;
        String rideid;
        int meter;
        int eta;

        public String getRideid() {
            return rideid;
        }

        public void setRideid(String rideid) {
            this.rideid = rideid;
        }


        public int getMeter() {
            return meter;
        }

        public void setMeter(int meter) {
            this.meter = meter;
        }


        public int getEta() {
            return eta;
        }

        public void setEta(int eta) {
            this.eta = eta;
        }

        public int getCost() {
            return cost;
        }

        public void setCost(int cost) {
            this.cost = cost;
        }
    }




    /**
     * Reports whether the stored reconnect timestamp is at least five hours old. A timestamp of 0
     * or below, as written by limpiarPreference, always gives false.
     */
    boolean revisarTiemporReconeccion(){

        long tiempor=preferensActivity.getTiempoReconect(getApplicationContext());
        if(tiempor>0){
            long tactual=System.currentTimeMillis();
            long tiempodiferencia=tactual-tiempor;
            // Five hours in milliseconds: 5 × 60 × 60000 = 18,000,000. A timestamp saved four
            // hours ago gives 14,400,000, which is below that, so the ride is resumed.
            long tiempocincohoras=5*60*60000L;
            if(tiempodiferencia>=tiempocincohoras)
                return true;
        }
        return false;

    }

     }
