/*
 * Runs the passenger's live connection to the ride dispatch server. It reads host, client and
 * session values from PreferensActivity, opens a websocket with AndroidAsync, sends an opening
 * JSON request and routes each incoming JSON message by its "msgtype" to selectOption.
 * selectOption advances the ride State held in _estadoapp, which in turn notifies the OnStateRide
 * and OnChangeData listeners. Connection results go to listenerWebSocketConnection, which must be
 * set through setOnWebsocketConnection before any connect method runs. MywebSocket holds the
 * socket in use and is shared by the send, ping, disconnect and isConnected methods.
 */
package com.zalneren.passengerapp.models;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.PreferensActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebSoketCon, but its own callback overrides are empty or fixed; real connection
 * events are forwarded to the separate listenerWebSocketConnection.
 */
public class WebSocket implements WebSoketCon {

    private static final String LOG_TAG = WebSocket.class.getSimpleName();
    /**
     * Receives connect, error and close events; every connect callback dereferences it, so it must
     * be set through setOnWebsocketConnection first.
     */
    WebSoketCon listenerWebSocketConnection;
    private String clientKey;
    private LatLng destlat;
    private LatLng origenLat;
    private AsyncHttpClient mAsyncHttpClient;

    private JSONObject jsonEcho;
    private String protocolo = "";
    /**
     * Socket currently used for sending; assigned after a successful connect and set back to null
     * by the error and close paths of PedirCarrera.
     */
    private com.koushikdutta.async.http.WebSocket MywebSocket;
    /**
     * Set only by initWebSocket; read by the reconnect branch of the "confirm" message to decide
     * whether driver info is restored.
     */
    private boolean mCarreraCompartida = false;

    private OnLoginListener  onlistenerlogin;
    //listeners del modelo principal
    public OnStateRide onStateRidelistener;
    public OnChangeData onchangeDatalistener;
    public OnSelcetedData onSelcetedData;

    // si es inicial o recontinnuar la app.
    private State _estadoapp;

    /**
     * Default listener that only logs online and offline messages; setOnStateConnection replaces
     * it.
     */
    OnStateConenction onlistenerStateConnection =  new OnStateConenction() {
        @Override
        public void onStateOffline(String message) {
            Log.d(LOG_TAG, message);

        }

        @Override
        public void onStateOnline(String message) {

            Log.d(LOG_TAG, message);
        }
        @Override
        public void onPositionFromGoogle(LatLng valor, int status) {
            //nada. no hacer nada.
        }
        @Override
        public void onStateConnectionGoogleMap() {

        }

    };

    private String serverevent;
    private com.koushikdutta.async.http.WebSocket webSocket;
    String host = "";
    String UUID = "";
    String XAPP = "";
    String echo = "echo";
    String token = "";
    String vehicleid = null;
    String rideid = null;
    private String imeidevice;

    ArrayList<Taxi> Arraydriver ;
    ArrayList<Taxi> Arrayvehicle;

    PreferensActivity preferensActivity;

    double lat;
    double longitud;
    /**
     * 0 means the next "accept" advances from the current state; 1 means accept was already seen.
     * Every socket-close callback resets it to 0.
     */
    private int contadorAcept = 0;
    /**
     * Keeps the cause from the last abort that had no vehicleid; an abort carrying a vehicleid
     * reuses the earlier value.
     */
    private int causaAbort;
    /**
     * 0 for a fresh request, 1 once ShowFragmentReconect has run; it picks which "confirm" branch
     * selectOption takes.
     */
    public int estadoreconect = 0;

    Passenger_Activity activity;
    /**
     * Ride id from the last "confirm"; it is persisted and sent in cancel messages.
     */
    public String numerCarrera = "";

    public String getImeidevice() {
        return imeidevice;
    }

    public String getVehicleid() {
        return vehicleid;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }

    public LatLng getOrigenLat() {
        return origenLat;
    }

    public void setOrigenLat(LatLng origenLat) {
        this.origenLat = origenLat;
    }


    public void setEstadoreconect(int estadoreconect) {
        this.estadoreconect = estadoreconect;
    }

    public String getNumerCarrera() {
        return numerCarrera;
    }

    public void setNumerCarrera(String numerCarrera) {
        this.numerCarrera = numerCarrera;
    }

    //webSocketjson pedir taxi a la central
    //X-UUID Identificador del ciente
    public void PedirCarrera(final JSONObject JsonOrigen, final Passenger_Activity activity){
        // Each call builds a new PreferensActivity and reads every stored value from the given
        // activity.
        preferensActivity = new PreferensActivity();
        clientKey = preferensActivity.getClientId( activity );
        // Without a stored client id no connection is attempted and the login listener is told
        // instead, so onlistenerlogin must already be set.
        if (clientKey == null){
            onlistenerlogin.OnAuthorizationError();
            return;
        }
        host = preferensActivity.GetHost(activity);
        this.activity = activity;
        UUID = preferensActivity.getUUID(activity);
        XAPP = preferensActivity.getXAPP(activity);
        token = preferensActivity.Getsession(activity);
        serverevent = preferensActivity.GetHostEvent(activity);

        // Unless the ride is already INICIADA, the state is reset to REQUESTINITIAL and advanced
        // one step with an empty message and no JSON.
        if (_estadoapp != State.INICIADA) {
            _estadoapp = State.REQUESTINITIAL;
            _estadoapp = _estadoapp.nextStep("" ,onStateRidelistener,null,activity,onchangeDatalistener,origenLat);
        }

        if (serverevent.contains("wss")){

            String substring = serverevent.split("://")[0];

            serverevent = serverevent.replace("wss", "https");
            protocolo = "https";
        } else {

            String substring = serverevent.split("://")[0];
            String parte2 = serverevent.split("://")[1];
            serverevent = "http://".concat(parte2);
            protocolo = "http";
        }
        // X-UUID and X-APP carry the client identifiers read from preferences.
        AsyncHttpGet get = new AsyncHttpGet(serverevent);
            get.setHeader("X-UUID", UUID);
            get.setHeader("X-APP", XAPP);
        final AsyncHttpClient.WebSocketConnectCallback webSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                if (ex != null) {
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);

                    MywebSocket = null;
                    ex.printStackTrace();
                    return;
                }
                // Success is reported before the socket itself is checked for null.
                listenerWebSocketConnection.onConnectServer("Conectado", _estadoapp);

                if (webSocket == null){

                    Log.e(LOG_TAG, "1 webSocket == null" );
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);
                    MywebSocket = null;

                }else {
                    Log.w(LOG_TAG, "1 webSocket != null");
                    Log.d(LOG_TAG, webSocket.toString());

                }

                if (webSocket != null){
                    // A close with an exception reports isDisconnect; a clean close reports
                    // onConnError. Both reset contadorAcept so the first accept after reconnecting
                    // takes the fresh path.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            // ERROR WEB SOCKET !!
                            if (e != null){
                                contadorAcept = 0;
                                MywebSocket = null;
                                listenerWebSocketConnection.isDisconnect();
                            } else {
                                contadorAcept = 0;
                                listenerWebSocketConnection.onConnError("No se pudo conectar con el servidor", _estadoapp);
                                Log.e(LOG_TAG,"WebSocket Error closed connection null" );
                                MywebSocket = null;
                            }

                        }
                    });

                }else {
                    Log.e(LOG_TAG, "WebSocket Error closed connection Server " + ex.toString());
                    listenerWebSocketConnection.isDisconnect();
                    MywebSocket = null;
                }


                // The opening request goes out before the socket is stored and before the string
                // callback is registered.
                webSocket.send(JsonOrigen.toString());
                MywebSocket  = webSocket;
                Log.d(LOG_TAG, String.valueOf(webSocket.isOpen()));

                // Every text frame is parsed as a Gson JsonObject and must contain "msgtype"; e.g.
                // {"msgtype":"gps","lat":1.0,"lon":2.0} reaches the gps case.
                MywebSocket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                        System.out.println("I got a string: " + s);

                        JsonObject jsonObject = new Gson().fromJson(s, JsonObject.class);
                        String msgtype = jsonObject.get("msgtype").getAsString();
                        selectOption(msgtype, jsonObject);
                    }
                });

                // Pong replies to sendPing are only logged.
                MywebSocket.setPongCallback(new com.koushikdutta.async.http.WebSocket.PongCallback() {
                    @Override
                    public void onPongReceived(String s) {
                        Log.d(LOG_TAG, "Este es el Pong message " + s );
                    }
                });
            }
        };

    // protocolo, "https" or "http", is passed as the protocol argument of the websocket call.
    AsyncHttpClient.getDefaultInstance().websocket(get, protocolo, webSocketConnectCallback);
    }

    /**
     * Reuses the preferensActivity left by an earlier connect call and sends nothing on open. Text
     * frames here are only logged and not passed to selectOption, so the ride state does not
     * advance over this socket.
     */
    public void SocketReconectfromdelay(final Activity activity){
        host = preferensActivity.GetHost(activity);
        UUID = preferensActivity.getUUID(activity);
        XAPP = preferensActivity.getXAPP(activity);
        token = preferensActivity.Getsession(activity);
        serverevent = preferensActivity.GetHostEvent(activity);
        Log.d(LOG_TAG,"HOSTSERVER " + serverevent);
        if (serverevent.contains("wss")){

            String substring = serverevent.split("://")[0];
            Log.e(LOG_TAG, "Esta es la variable substring " + substring + "Esta es la parte 2 "  + serverevent.split("://")[1]);

            serverevent = serverevent.replace("wss", "https");
            protocolo = "https";
        } else {

            String substring = serverevent.split("://")[0];
            String parte2 = serverevent.split("://")[1];
            serverevent = "http://".concat(parte2);
            protocolo = "http";
        }
        AsyncHttpGet get = new AsyncHttpGet(serverevent);
        get.setHeader("X-UUID", UUID);
        get.addHeader("X-UUID", UUID);
        get.setHeader("X-APP", XAPP);
        get.setHeader("X-APP", XAPP);
        final AsyncHttpClient.WebSocketConnectCallback webSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                if (ex != null) {
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);
                    ex.printStackTrace();
                    return;
                }
                // Reports the return of the connection with the current state rather than
                // onConnectServer.
                listenerWebSocketConnection.onReturnConnecServer( _estadoapp);

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Log.d( LOG_TAG, "Error closed 1 " +  e);
                    }
                });

                webSocket.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Log.d( LOG_TAG, "Error end " +  e);
                    }
                });
                // Replacing MywebSocket routes later SendMesage, sendPing and disconnect calls to
                // this new socket.
                MywebSocket = webSocket;

                webSocket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                         Log.d(LOG_TAG, s);
                     }
                 });

                // Binary frames are dropped; recycle hands the buffers back to the library's pool.
                webSocket.setDataCallback(new DataCallback() {
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                        System.out.println("I got some bytes!");
                        // note that this data has been read
                        byteBufferList.recycle();
                    }
                });
            }
        };

        AsyncHttpClient.getDefaultInstance().websocket(get, protocolo, webSocketConnectCallback);
    }

    //Pedir taxi desde la calle
    public void getRideFromStreet(final Passenger_Activity activity, final JSONObject JsonEnter){
        preferensActivity = new PreferensActivity();
        host  = preferensActivity.GetHost(activity);
        this.activity = activity;
        serverevent = preferensActivity.GetHostEvent(activity);
        clientKey = preferensActivity.getClientId( activity );
        Log.d( LOG_TAG, "SERVER EVENT " + serverevent);
        if (serverevent.contains("wss")){
            serverevent = serverevent.replace("wss", "https");
        }

        AsyncHttpGet get = new AsyncHttpGet(serverevent);
        // The state is forced to CONFIRM before connecting, so the first server message advances
        // the ride from CONFIRM.
        _estadoapp = State.CONFIRM;
        final AsyncHttpClient.WebSocketConnectCallback webSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                if (ex != null) {
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);
                    ex.printStackTrace();
                    return;
                }

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Log.d( LOG_TAG, "Error closed 1 " +  e);
                    }
                });

                webSocket.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Log.d( LOG_TAG, "Error end " +  e);
                    }
                });
                MywebSocket = webSocket;
                // The request goes out right after the socket is stored, before the string
                // callback is set.
                MywebSocket.send(JsonEnter.toString());

                webSocket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                        System.out.println("I got a string: " + s);

                        JsonObject jsonObject = new Gson().fromJson(s, JsonObject.class);
                        String msgtype = jsonObject.get("msgtype").getAsString();

                        selectOption(msgtype, jsonObject);
                    }
                });

                webSocket.setDataCallback(new DataCallback() {
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                        System.out.println("I got some bytes!");
                        // note that this data has been read
                        byteBufferList.recycle();
                    }
                });
            }
        };

        AsyncHttpClient.getDefaultInstance().websocket(get, "https", webSocketConnectCallback);

    }

    /**
     * initWebSocket fills serverevent, UUID, activity and mCarreraCompartida and seeds the state
     * only if none exists. XAPP keeps whatever value an earlier call left, initially the empty
     * string.
     */
    public void ReconectarCarrera(final JSONObject JsonOrigen, final Passenger_Activity activity, State state, boolean mCarreraCompartida)  {
        initWebSocket(activity, state,mCarreraCompartida);

        AsyncHttpGet get = new AsyncHttpGet(serverevent);
        get.setHeader("X-UUID", UUID);
        get.addHeader("X-UUID", UUID);
        get.setHeader("X-APP", XAPP);
        get.setHeader("X-APP", XAPP);
        final AsyncHttpClient.WebSocketConnectCallback webSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                if (ex != null) {
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);
                    ex.printStackTrace();
                    return;
                }

                if (webSocket == null){

                    Log.e(LOG_TAG, "1 webSocket == null" );
                    listenerWebSocketConnection.onConnError("No se logro connectar con el Servidor", _estadoapp);
                }else {
                    Log.w(LOG_TAG, "1 webSocket != null");
                    Log.d(LOG_TAG, webSocket.toString());
                }

                // The saved request is sent again so the server resends the current ride messages
                // on this socket.
                webSocket.send(JsonOrigen.toString()); // vamos a pintar la solicitud
                MywebSocket  = webSocket;
                Log.d(LOG_TAG, "Mi websocket" + webSocket.getSocket().toString());

                Log.d(LOG_TAG, String.valueOf(webSocket.isOpen()));

                MywebSocket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                        System.out.println("I got a string: " + s);

                        JsonObject jsonObject = new Gson().fromJson(s, JsonObject.class);
                        String msgtype = jsonObject.get("msgtype").getAsString();
                        Log.d(LOG_TAG, msgtype);

                        selectOption(msgtype, jsonObject);
                    }
                });

                // Here a close with an exception is only logged, while a clean close reports
                // onConnError; both reset contadorAcept.
                MywebSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {

                        if (e != null){
                            contadorAcept = 0;
                            Log.e(LOG_TAG,e.toString() );
                        } else {
                            contadorAcept = 0;
                                Log.e(LOG_TAG,"ERROR NUL WEBSOCKET" );
                            listenerWebSocketConnection.onConnError("No se pudo conectar con el servidor", _estadoapp);
                        }
                    }
                });
            }
        };

        AsyncHttpClient.getDefaultInstance().websocket(get, "https", webSocketConnectCallback);
    }


    /**
     * Keeps the existing state when there is one, otherwise adopts the given state, then lets it
     * re-show its fragments. Setting estadoreconect to 1 sends later "confirm" messages down the
     * restore branch.
     */
    public void ShowFragmentReconect(FragmentManager fm, Fragment fragment, Fragment fragmentMap,  State state  ){
        // VOLVER A LLAMAR al fragmento cuando se reconecte webSocket..
        if (_estadoapp != null || state == null){

            _estadoapp.Conectado(fm,fragment, fragmentMap);

        } else {
            _estadoapp = state;
            _estadoapp.Conectado(fm,fragment, fragmentMap);
        }
        estadoreconect = 1;
    }


    /**
     * The message argument is not used; end() closes the current socket if there is one.
     */
    public void StopSocket(String message){
        if(MywebSocket != null ) {
            MywebSocket.end();
        }
    }


    /**
     * Dispatches one parsed server message by type; all handled types except "gps", "text" and
     * unknown ones replace _estadoapp.
     */
    public void selectOption(String msgtype, JsonObject jsonObject ){

        switch (msgtype){

            case "confirm":
                // Fresh request: store the vehicle and ride ids, persist the ride number under
                // Constants.NUMERO_CARRERA and advance the state with the message.
                if (estadoreconect == 0){
                    vehicleid =  jsonObject.get("vehicleid").getAsString();
                    numerCarrera = jsonObject.get("rideid").getAsString();
                    preferensActivity.setNumeroDeCarrera(Constants.NUMERO_CARRERA,numerCarrera, activity);
                    _estadoapp = _estadoapp.nextStep("HOLA CONFIRM",onStateRidelistener,jsonObject, activity, onchangeDatalistener, origenLat);
                } else {
                    // si está conectado restablesco la vida del fragmento en culaquier punto de acuerdo a donde guarde el tiempo took
                    vehicleid =  jsonObject.get("vehicleid").getAsString();
                    numerCarrera = jsonObject.get("rideid").getAsString();
                    preferensActivity.setNumeroDeCarrera(Constants.NUMERO_CARRERA,numerCarrera, activity);

                    // After reconnecting, a non-shared ride restores the driver info from the JSON
                    // into a new state; a shared ride only resets to CONFIRM.
                    if (!mCarreraCompartida){
                        Log.d(LOG_TAG,"Error de confirm");
                        _estadoapp = State.CONFIRM;
                        _estadoapp = _estadoapp.restoreInfoTaxista(jsonObject,onStateRidelistener);
                    } else {
                        _estadoapp = State.CONFIRM;
                    }

                }
                break;

            case "accept":
                // The first accept advances from the current state. Any later accept restarts from
                // STEP_ACEPT, so repeated accepts yield the same transition.
                if(contadorAcept == 0){
                    _estadoapp = _estadoapp.nextStep("Acept",onStateRidelistener,jsonObject, activity, onchangeDatalistener, origenLat);
                    contadorAcept = 1;

                }else{
                    _estadoapp = State.STEP_ACEPT;
                    _estadoapp = _estadoapp.nextStep("Acept",onStateRidelistener,jsonObject, activity, onchangeDatalistener, origenLat);
                }
                break;

            case "start":
                _estadoapp = _estadoapp.nextStep("Iniciada a Stop",onStateRidelistener,jsonObject, activity, onchangeDatalistener, origenLat);
                break;

            case "stop":
                // stop va a borrar todo. asi que no hay Json, hay que tener cuidado con eso.
                if(_estadoapp == State.STOP){
                    _estadoapp.stop(onStateRidelistener,null);
                } else {
                    Log.d(LOG_TAG,"Valor de Estado "+ _estadoapp);
                    if (_estadoapp == null){
                        _estadoapp = State.STOP;
                    }
                    _estadoapp.stop(onStateRidelistener,null);
                }

                break;

            case "abort":
                // With no state, listeners get placeholder values "0", 0 and "", and no state is
                // changed.
                if (_estadoapp == null){
                    onchangeDatalistener.onReciveAbort("0", 0, "");
                    return;
                }

                Log.d(LOG_TAG,"Estado en SECCION ABORT " + _estadoapp.toString() + " " + jsonObject.toString());
                // An abort naming a vehicle updates vehicleid; otherwise "cause" must be present
                // as an integer. The state's abort returns the next state.
                if(jsonObject.has("vehicleid")) {
                    vehicleid = jsonObject.get("vehicleid").getAsString();
                }else {
                    causaAbort = jsonObject.get("cause").getAsInt();
                }
                _estadoapp = _estadoapp.abort(_estadoapp,onchangeDatalistener, vehicleid,onStateRidelistener, causaAbort, _estadoapp);
                break;

            case "gps":

                // GPS frames only store the coordinates in lat and longitud; no listener is
                // notified here.
                lat = jsonObject.get("lat").getAsDouble();
                longitud = jsonObject.get("lon").getAsDouble();
                State state = _estadoapp;

                break;

            case "text":

                break;

            // Unknown types are only logged.
            default:
                Log.d(LOG_TAG,"msgtype " + msgtype);

                break;
        }

    }


    /**
     * Works only when a socket exists and is open, otherwise the message is dropped. "cancel" and
     * "echo" both become a JSON message through CreajsonCancel, which then ends the socket;
     * "enter" is dropped; any other text is sent raw.
     */
    public void SendMesage(String message){
        if (MywebSocket != null){
            if (MywebSocket.isOpen() ){

                if (message.equals("cancel")){
                    CreajsonCancel(message);
                    return;
                }

                if (message.equals("echo")){
                    CreajsonCancel(message);
                    return;
                }

                if (message.equals("enter")){

                    return;
                } else {
                    MywebSocket.send(message);
                }
            }

        }
    }


    /**
     * Returns true whenever a socket object exists, even if it is no longer open.
     */
    public Boolean sendPing(){
        if (MywebSocket != null){
            MywebSocket.ping("mensage");
            return true;
        }

      return false;
    }

    /**
     * Returns the current ride state, which may be null before any request.
     */
    public State getStadoApp() {
        return _estadoapp;
    }

    public void set_estadoapp(State _estadoapp) {
        Log.d(LOG_TAG, " Este es el estado "+ _estadoapp);
        this._estadoapp = _estadoapp;
    }

    public void onClose(AsynWebSocketConnectionOb.WebSocketNotification disconnect, String msg) {

        if(disconnect != AsynWebSocketConnectionOb.WebSocketNotification.CANNOT_CONNET){
            disconnect = AsynWebSocketConnectionOb.WebSocketNotification.CONNECTION_LOST;
        }

        }

    public void setOnChangeListener(OnChangeData listener){
        this.onchangeDatalistener = listener;
    }
    public void setOnChangeListenerRide(OnStateRide onChangeListenerRide){
        this.onStateRidelistener = onChangeListenerRide;
    }
    public void setonChangeDataSelected(OnSelcetedData onSelcetedData){
        this.onSelcetedData = onSelcetedData;
    }

   /**
    * Empty: connection events are delivered to listenerWebSocketConnection, not to this object.
    */
   @Override
   public void onConnectServer(String mensaje, State estado) {

   }

    @Override
    public void onConnError(String mensaje, State estado) {

    }

    public void setOnWebsocketConnection(WebSoketCon listenerWebSocketConnection){
        this.listenerWebSocketConnection = listenerWebSocketConnection;
    }

    public void setOnStateConnection(OnStateConenction onlistenerStateConnection){
        this.onlistenerStateConnection = onlistenerStateConnection;
    }

    @Override
    public void disconnect() {
        Log.d(LOG_TAG, "Mi tag");
        if(MywebSocket != null ) {
            MywebSocket.end();
        }

    }

    /**
     * Always false here; the close callbacks call the listener's isDisconnect, not this one.
     */
    @Override
    public boolean isDisconnect() {
        return false;
    }

    @Override
    public void onReturnConnecServer( State estado) {

    }

    /**
     * False when no socket has been stored, otherwise the socket's own open flag.
     */
    @Override
    public boolean isConnected() {
        if(MywebSocket != null ) {
            return MywebSocket.isOpen();
        }
        return false;
    }


    /**
     * Loads the connection settings shared by the reconnect path and seeds _estadoapp only when
     * null, so an existing ride state survives a reconnect.
     */
    public void initWebSocket(Passenger_Activity activity, State state,  boolean mCarreraCompartida) {

        preferensActivity = new PreferensActivity();
        host  = preferensActivity.GetHost(activity);
        this.activity = activity;
        serverevent = preferensActivity.GetHostEvent(activity);
        UUID = preferensActivity.getUUID(activity);
        if (serverevent.contains("wss")){
            serverevent = serverevent.replace("wss", "https");
        }
        this.mCarreraCompartida = mCarreraCompartida;

        Log.d(LOG_TAG,"TAG INIT " + serverevent);
        if (_estadoapp == null){
            _estadoapp = state;
        }

    }

    // Arma y envía la solicitud de carrera con origen y destino.
    public void CreajsonRideStreet(String message) {
        // The template gives empty origin and destination objects, and the message argument then
        // overwrites "ridereq" as msgtype. A missing point is sent as 0,0; e.g. an origin at 10.5,
        // -66.9 becomes {"note":"","lat":10.5,"lon":-66.9}.
        JSONObject json = null;
        try {
            json = new JSONObject("{\"msgtype\":\"ridereq\",\"origin\":{},\"destination\":{}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jOrgin = json.getJSONObject("origin");
            jOrgin.put("note", "");

        if (origenLat == null){
            jOrgin.put("lat",0);
            jOrgin.put("lon",0);
        } else {
            jOrgin.put("lat", origenLat.getLatitude());
            jOrgin.put("lon", origenLat.getLongitude());
        }

            JSONObject jDestination = json.getJSONObject("destination");
            jDestination.put("note", "");

            if (destlat == null){
                jDestination.put("lat",0);
                jDestination.put("lon",0);
            } else {
                jDestination.put("lat", destlat.getLatitude());
                jDestination.put("lon", destlat.getLongitude());
            }
            json.put("msgtype", message);
            // id is the stored client key, did is imeidevice, and the passenger count is fixed at
            // 1.
            json.put("id", clientKey);
            json.put("did", this.imeidevice);
            json.put("passengers", 1);
            json.put("notes", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "MY WEBSOCKET " + json.toString());
        // The whole request is saved under Constants.PUNTOSDECARRERA before it is sent;
        // MywebSocket and preferensActivity must already be set.
        preferensActivity.setPuntosdeCarrera(Constants.PUNTOSDECARRERA,json.toString(),activity);

        MywebSocket.send(json.toString());
    }


    /**
     * Builds {"msgtype":message,"rideid":numerCarrera,"vehicleid":"","notes":""}; rideid is empty
     * until a "confirm" arrives. After sending, disconnect ends the socket.
     */
    public void CreajsonCancel(String message) {

        JSONObject json = new JSONObject();
        try {

            json.put("msgtype", message);
            json.put("rideid", numerCarrera);
            json.put("vehicleid", "");
            json.put("notes", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "MY WEBSOCKET " + json.toString());
        MywebSocket.send(json.toString());
        this.disconnect();
    }

    /**
     * Must be called before PedirCarrera whenever a client id may be missing.
     */
    public void setOnLoginListener(OnLoginListener onlistenerlogin){
    this.onlistenerlogin = onlistenerlogin;
    }


}
