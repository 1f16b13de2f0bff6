/*
 * Shows the passenger's recent rides as cards in a list, loading them through a chain of
 * asynchronous server calls. The client check runs first. A 304 answer reuses the saved card list.
 * A 200 answer stores client data, clears that saved list and requests the ride history. Each ride
 * then goes through optional reverse geocoding of its points, a driver lookup and a vehicle lookup
 * before its card is added and the next ride starts; fields hold the ride in flight between these
 * callbacks. Failures show a retry layout or a message, and every 401 answer clears the stored
 * session.
 */
package com.zalneren.passengerapp;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Config.NetworkUtil;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.CardAdapterHistorialCarreras;
import com.zalneren.passengerapp.models.Clientes;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.Ubicacion;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must call setOnChangeListener before the view is created, because the adapter takes
 * that listener in onCreateView. The login listener is called on 401 answers, so it must be set
 * before any request is sent.
 */
public class Fragment_HistorialCarreras extends Fragment{

    /**
     * Keys under which newInstance stores its two strings in the arguments bundle; onCreate reads
     * them back with the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Tag used by the log calls in this class and its inner task.
     */
    public static final String TAG = Fragment_HistorialCarreras.class.getSimpleName();

    public RecyclerView mRecyclerViewHistorial;
    public RecyclerView.LayoutManager mLayoutManager;
    TextView mtxt_sinHistorialCarreras;
    private Context mcontext;
    private OnChangeDataAutoComplete mListenerOnChangeDataAutoComplete;
    private MainApp app;
    private String mdescripcion;
    private LinearLayout mLayoutReintentar,mLinearFeedbackHistorialCarreras;
    private NetworkUtil networkUtil;
    private Button btnReintentarHistorial;
    /**
     * Queue of rides still to process, filled from the history response. consumeResponseHistorial
     * reads the ride at index 0 and removes it once its first lookup is queued, so an empty list
     * means the last ride has started.
     */
    private List<RideRecord> story;
    private OnLoginListener mloginListener;
    public ArrayList<Taxi> mHistorialdeCarreras = new ArrayList<>();
    private String mParam1;
    private String mParam2;
    ArrayList<Ubicacion> mlistaUbicacion;
    PreferensActivity myPreferences;
    public String host = "", token="";
    private int contJson = 0;
    /**
     * State of the ride in flight, written by consumeResponseHistorial and read later by the
     * driver and vehicle callbacks. The next ride may only overwrite these after the current card
     * is built.
     */
    private String driverKey = "",vehicleid = "",urldriver = "", urlvehicle = "";
    private int contador = 0;
    /**
     * Place names found by reverse geocoding for the ride in flight. They replace an empty origin
     * or destination note when the card is built.
     */
    private  String mDescripcionOrigen = "", mDescripcionDestino = "";
    private String ride="", account = "";
    private LatLng origen,destino;
    /**
     * One-element lists filled by the driver and vehicle lookups. historialDeCarreras pairs them
     * by index and clears both after building the card.
     */
    private ArrayList<Taxi> mArraydriver,mArrayvehicle;
    /**
     * The last card built; the UI runnable in historialDeCarreras adds this object to the adapter.
     */
    private HistorialCarreras taxiHistorial;
    private String nombrepiquera = "";
    private ArrayList<Piqueras> mLista_piqueras;
    /**
     * Copies of the current ride's text fields, distance and cost, taken from the queue head and
     * passed into the card.
     */
    private String Pickup = "", Dropoff = "", Onote = "", Dnote = "",Distancia;
    private int cost = 0 ;
    private JSONObject JsonObjectPlacesDestino;
    private JSONObject JsonObjectPlaces;
    private ArrayList<Ubicacion> mlistaUbicacionDestino;
    JSONArray jsonArrayHistorial ;
    private ArrayList<Taxi> Arraytaxi;
    TextView tv_problema_historial;
    String sinhistorial="", no_recuperarHistorial="";
    CardAdapterHistorialCarreras cAdapterHistorialCarrera;
    /**
     * Cards shown in this load, in the order they were added. When the queue is empty it is saved
     * as JSON, and the 304 path shows that saved list without calling the history endpoint.
     */
    private ArrayList<HistorialCarreras> mListaCacheHistorialCarreras;
    /**
     * Number of reverse geocode answers still pending for the current ride; the answer that brings
     * it to zero starts the driver lookup.
     */
    int contadorResult = 0;
    /**
     * Created on the first geocode request with the application context, then reused for later
     * ones.
     */
    private MapInfo mgoogleMapInfo;
    public Fragment_HistorialCarreras() {
        mgoogleMapInfo = null;
    }
    /**
     * Stores both strings in the arguments bundle so they are restored with the fragment; onCreate
     * copies them into mParam1 and mParam2.
     */
    public static Fragment_HistorialCarreras newInstance(String param1, String param2) {
        Fragment_HistorialCarreras fragment = new Fragment_HistorialCarreras();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, which hides the location item while this
        // list is shown.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_historial_carreras,container,false);
        // Preferences, host and token are set up here, so the requests below need onCreateView to
        // have run. The host and token are read once per view creation, and a session changed
        // later is not seen until the view is rebuilt.
        myPreferences = new PreferensActivity();
        mtxt_sinHistorialCarreras = (TextView) v.findViewById(R.id.txt_sin_historial_carreras);
        tv_problema_historial = (TextView) v.findViewById(R.id.txt_no_logro_obtener_info);
        host = myPreferences.GetHost(getActivity());
        token = myPreferences.Getsession(getActivity());
        mRecyclerViewHistorial = (RecyclerView) v.findViewById(R.id.recyclerHistorialList);
        mRecyclerViewHistorial.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLinearFeedbackHistorialCarreras = (LinearLayout) v.findViewById(R.id.empty_view);

        mRecyclerViewHistorial.setLayoutManager(mLayoutManager);
        btnReintentarHistorial = (Button) v.findViewById(R.id.btn_retry_historial);
        mLayoutReintentar = (LinearLayout)v.findViewById(R.id.layout_reintentarHistorial);
        mArraydriver = new ArrayList<>();
        mArrayvehicle = new ArrayList<>();
        mListaCacheHistorialCarreras = new ArrayList<>();
        Arraytaxi = new ArrayList<>();
        mlistaUbicacion = new ArrayList<>();
        mlistaUbicacionDestino = new ArrayList<>();
        networkUtil = new NetworkUtil();
        sinhistorial = getResources().getString(R.string.sin_historial_carreras);
        no_recuperarHistorial = getResources().getString(R.string.noselogro_obtenerlainformacionfav);
        // The adapter starts empty and gets the change listener as it stands now; cards are added
        // one by one as each ride finishes, or all at once from the cache.
        cAdapterHistorialCarrera = new CardAdapterHistorialCarreras(new ArrayList<HistorialCarreras>(),mListenerOnChangeDataAutoComplete);
        mRecyclerViewHistorial.setAdapter(cAdapterHistorialCarrera);
        mLista_piqueras = new ArrayList<>();
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The response callbacks use this context: they may answer after the screen was left.
        mcontext = getActivity().getApplicationContext();
        app = (MainApp) getActivity().getApplication();
        btnReintentarHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying calls only the history endpoint, not the client check, so the stored
                // etag and client data stay as they are. The reload starts again from the newest
                // ride, so the cards of a load cut short are dropped first.
                cAdapterHistorialCarrera.AddList(new ArrayList<HistorialCarreras>());
                mListaCacheHistorialCarreras = new ArrayList<>();
                mLayoutReintentar.setVisibility(View.GONE);
                mLinearFeedbackHistorialCarreras.setVisibility(View.VISIBLE);
                getHistorialCarrerasRetro();
            }
        });
        // The client check decides between cache and network; the station list is loaded in the
        // same pass so getNombrePiquera can resolve the names of rides.
        checkClientHistory();
        getPiqueras();

    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity's menu must contain this item; findItem returns null otherwise and the call
        // on it would throw.
        MenuItem item = menu.findItem(R.id.ic_menulocation);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The key code is not read. Without a change listener nothing happens; otherwise the lookup
     * state is reset and the listener is asked to go back.
     */
    public void keyBack(int keyCode) {
        if(mListenerOnChangeDataAutoComplete == null)
            return;
        contador = 0;
        Arraytaxi.clear();
        mArrayvehicle.clear();
        mArraydriver.clear();
        jsonArrayHistorial = new JSONArray();
        mListenerOnChangeDataAutoComplete.onGoBack();

    }

    public void setOnLonginLinestener(OnLoginListener loginListener) {
        mloginListener = loginListener;
    }
    /**
     * Sends the stored client etag with the request. A 304 answer means the client data is
     * unchanged since that etag, so the saved history cards are shown. A 200 answer with no body
     * does nothing further.
     */
    void checkClientHistory(){

        ApiServer _mConnetionApp = app.getConnetionApp();
        String url = host + "/c1/client";
        String lastUpdate = myPreferences.getlastUpdateClient(getActivity());
        Call<Clientes> clientCall = _mConnetionApp.getClientInfo(url,"Bearer " + token,lastUpdate);

        clientCall.enqueue(new Callback<Clientes>() {
                    @Override
                    public void onResponse(Call<Clientes> call, Response<Clientes> response) {
                    Clientes datos = response.body();
                        switch (response.code()) {

                            case 200: {
                                if (datos != null) {
                                    // The new etag is saved first, so the next check can get a 304
                                    // when nothing changed.
                                    String etag = response.headers().get("etag");
                                    myPreferences.setLastUpdateClient(Constants.LASTUPDATECLIENTE, etag, mcontext);

                                    evaluateClientStatus(datos);
                                    // evaluateClientStatus has just cleared the saved history, so
                                    // the list is rebuilt from the server.
                                    getHistorialCarrerasRetro();
                                }
                                break;
                            }
                            // Falls back to the network itself when the saved history is empty,
                            // for example after a 200 answer cleared it.
                            case 304:
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getCacheHistorialCarreras();
                                        }
                                    });
                                }
                              break;
                            // Clears the saved session and tells the login listener. No history
                            // request follows, so the loading view stays as it is.
                            case 401:{
                                myPreferences.SaveSession("",mcontext);
                                mloginListener.OnAuthorizationError();

                            break;}
                            // Any other status shows the retry layout, but only while the fragment
                            // is still attached to an activity.
                            default:{
                                if(getActivity() != null) {
                                    cantGetHistorial();
                                }
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<Clientes> call, Throwable t) {
                        cantGetHistorial();
                    }


        });

    }

    /**
     * Favorites and blacklist are saved as JSON, or as null when the server sends none. The last
     * ride id is only overwritten when present, so a missing one keeps the previous value. The
     * history cache is then emptied, because it no longer matches this client data.
     */
    void evaluateClientStatus(Clientes datos) {
        Gson g = new Gson();
        if(datos.getFavorites() != null) {
            String jsonFavorite = g.toJson(datos.getFavorites());
            myPreferences.setListadeFavoritos(Constants.LISTADEFAVORITOS,jsonFavorite,mcontext);
        }
        else
            myPreferences.setListadeFavoritos(Constants.LISTADEFAVORITOS,null,mcontext);

        if(datos.getBlackList() != null) {
            String jsonBlackList = g.toJson(datos.getBlackList());
            myPreferences.setBlackList(mcontext,"blacklist",jsonBlackList);
        }
        else
            myPreferences.setBlackList(mcontext,"blacklist",null);

        if(datos.getRideId()!= null) {
            myPreferences.setLastRideMe(mcontext,"lastRideme",datos.getRideId());
        }
        myPreferences.setCacheHistorialCarreras("cache_historial_carreras","",mcontext);
    }

    /**
     * Queries the rides endpoint with l=10. A non-null body starts the ride-by-ride chain; an
     * empty list adds no card and changes no further view. A null body is handled by status code.
     */
    void getHistorialCarrerasRetro(){
        String url = host + "/c1/rides?l=10";
        ApiServer _mConnetionApprRVDriver = app.getConnetionApp();
        Call<ArrayList<RideRecord>> RideCall = _mConnetionApprRVDriver.getRidesHistory(url, "Bearer " + token);
        RideCall.enqueue(new Callback<ArrayList<RideRecord>>() {
            @Override
            public void onResponse(Call<ArrayList<RideRecord>> call, Response<ArrayList<RideRecord>> response) {
                ArrayList<RideRecord> rides = response.body();
                if(rides!= null) {
                    story = rides;
                    mRecyclerViewHistorial.setVisibility(View.VISIBLE);
                    mLayoutReintentar.setVisibility(View.GONE);
                    consumeResponseHistorial();
                }
                else {
                    switch (response.code()) {
                        // 204 means no rides: the empty-history text replaces the loading view.
                        case 204:
                            mtxt_sinHistorialCarreras.setVisibility(View.VISIBLE);
                            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
                            break;
                        case 404:
                            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
                            tv_problema_historial.setVisibility(View.VISIBLE);
                            break;
                        // The session is cleared even when there is no change listener; only then
                        // do the login listener and the go-back call run.
                        case 401:
                            myPreferences.SaveSession("",mcontext);
                        if(mListenerOnChangeDataAutoComplete == null)
                            return;
                            mloginListener.OnAuthorizationError();
                            mListenerOnChangeDataAutoComplete.onGoBack();
                            break;
                        // Unlike the 404, 500 and other codes, which show a message, a 400 shows
                        // the retry layout.
                        case 400:
                            cantGetHistorial();
                            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
                            break;
                        case 500:
                            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
                            tv_problema_historial.setVisibility(View.VISIBLE);
                            break;
                            default:
                            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
                            tv_problema_historial.setVisibility(View.VISIBLE);
                            break;
                    }
                }

            }

            @Override
            public void onFailure(Call<ArrayList<RideRecord>> call, Throwable t) {
                cantGetHistorial();
            }
        });

    }
    /**
     * Swaps the list and the loading view for the retry layout; the retry button reverses this and
     * calls the history endpoint again.
     */
    private void cantGetHistorial() {
        mRecyclerViewHistorial.setVisibility(View.GONE);
        mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
        mLayoutReintentar.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the ride at the head of the queue. A ride without a driver or a vehicle key is dropped
     * and the method recurses to the next one, so the recursion ends at the first usable ride or
     * when the queue is empty. An empty queue just returns, which ends the chain.
     */
    private void consumeResponseHistorial() {
       if(story == null)
           return;
        if(!story.isEmpty()) {
            driverKey = story.get(0).driver;
            vehicleid = story.get(0).vehicle;
            ride = story.get(0).id;
            account = story.get(0).Account;
            if(driverKey != null && vehicleid != null) {

            // Both detail URLs are built now, because the geocode and driver callbacks that use
            // them run only later.
            urldriver = host + "/c1/driver/" + driverKey + "/details";
            urlvehicle = host + "/c1/vehicle/" + vehicleid + "/details";
            origen = new LatLng(story.get(0).Olat, story.get(0).Olon);
            destino = new LatLng(story.get(0).Dlat, story.get(0).Dlon);
            Pickup = story.get(0).Pickup;
            Dropoff = story.get(0).Dropoff;
            Onote = story.get(0).Onote;
            Dnote = story.get(0).Dnote;
            Distancia = story.get(0).Dist;
            cost = story.get(0).Cost;
            // With both notes filled, no geocoding is needed and the driver lookup starts at once.
            // Example: Onote "Casa" and Dnote "" go to findPosition, which geocodes only the
            // destination.
            if (!Onote.equals("") && !Dnote.equals("")) {
                nombrepiquera = getNombrePiquera(account);
                getInformationDriver(urldriver);
            } else {

                findPosition(origen, destino, 0);
            }
            // The head is removed right after its first lookup is queued. When that callback later
            // calls this method again, the next ride is at index 0.
            story.remove(0);
                }
                else{
                story.remove(0);
                Log.d(TAG,"Entro al consume");
                consumeResponseHistorial();
            }
        }

    }
    /**
     * A network failure shows the retry layout and ends the chain; an HTTP answer of any status
     * goes to consumeDataDriver.
     */
    public void getInformationDriver(String url) {

        ApiServer _mConnetionAppRideEst = app.getConnetionApp();
        Call<JsonObject> driverCall = _mConnetionAppRideEst.getDriverInformation(url,"Bearer " + token);
        driverCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null)
                    consumeDataDriver(response);

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                cantGetHistorial();
            }
        });
    }
    private void consumeDataDriver(Response<JsonObject> response) {
        switch (response.code()) {
            case 200:
                JsonObject object = response.body();
                String nombreDriver = object.get("name").getAsString();
                String url = "";
                // Gson's JsonNull prints as "null", so this skips drivers whose smallImages is
                // null or empty. Only the first image is used, with its JSON quotes stripped.
                if (!object.get("smallImages").toString().equals("null")) {
                    if (object.get("smallImages").getAsJsonArray().isJsonArray() && object.get("smallImages").getAsJsonArray().size() > 0) {
                        url = object.get("smallImages").getAsJsonArray().get(0).toString().replaceAll("\"", "");
                        // A fixed server prefix in the image URL is replaced by the configured
                        // host, so the image loads from the same server as the API.
                        url = url.replace("http://0.0.0.0:8000", host);
                    }
                }
                mArraydriver = new ArrayList<>();
                // Only the driver key, the driver's name, the vehicle id, the ride id and the
                // image URL are set; the vehicle fields come from the second lookup.
                Taxi taxi = new Taxi(driverKey, "", nombreDriver, "", "", null, null, vehicleid, ride, 0.0, 0.0, null, null, null, null, null, null, null, url, false, 0);
                mArraydriver.add(taxi);
                // The vehicle lookup is started only after the driver is known, so the two
                // one-element lists are full when the card is built.
                getInformationVehicle(urlvehicle);
                break;
            // A 401 clears the session and stops the chain: the remaining rides get no card.
            case 401:
                myPreferences.SaveSession("",mcontext);
                mloginListener.OnAuthorizationError();
                break;
            default:
                // The server gives no details for this driver: the ride gets no card and the next
                // one is read.
                consumeResponseHistorial();
                break;

        }
    }
    /**
     * Same pattern as getInformationDriver: a network failure shows the retry layout; any HTTP
     * answer goes to consumeDataVehicle.
     */
    public void getInformationVehicle(String url) {

        ApiServer _mConnetionAppRideEst = app.getConnetionApp();
        Call<JsonObject> vehicleCall = _mConnetionAppRideEst.getVehicleInformation(url,"Bearer " + token);
        vehicleCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null)
                    consumeDataVehicle(response);

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                cantGetHistorial();
            }
        });
    }
    private void consumeDataVehicle(Response<JsonObject> response) {
        switch (response.code()) {
            case 200:
                JsonObject object = response.body();
                String matricula = object.get("plate").getAsString();
                String unidad = object.get("unit").getAsString();
                mArrayvehicle = new ArrayList<>();
                // Only the unit, the plate and the vehicle id are set; the other card fields come
                // from the driver entry and the ride fields.
                mArrayvehicle.add(new Taxi("", "", "", unidad, matricula, null, null, vehicleid, "", 0.0, 0.0, null, null, null, null, null, null, null,"", false,0));
                historialDeCarreras();
                // A 200 vehicle response moves on to the next ride, and so does a driver or vehicle
                // the server does not know. A network failure in either lookup shows the retry
                // layout instead.
                consumeResponseHistorial();
                break;
            case 401:
                myPreferences.SaveSession("",mcontext);
                mloginListener.OnAuthorizationError();
                break;
            default:
                Log.e(TAG, "Error ");
                consumeResponseHistorial();
                break;
        }


    }

    /**
     * Builds the card for the ride in flight from the driver and vehicle entries and the ride
     * fields. It does nothing unless both lists hold at least one entry. The loop pairs entries by
     * index and keeps only the last card, which with the one-element lists is the single card of
     * the ride.
     */
    private void historialDeCarreras() {

        if (mArraydriver != null){

            if (mArrayvehicle != null && mArrayvehicle.size() > 0 && mArraydriver.size() > 0 ){
               for(int i = 0; i < mArraydriver.size();i++) {
                   String driverkey = mArraydriver.get(i).getDriverkey();
                   String driver = mArraydriver.get(i).getDriver();
                   String unidad = mArrayvehicle.get(i).getUnit();
                   String vehicleid = mArrayvehicle.get(i).getVehiclekey();
                   String RideId = mArraydriver.get(i).getRideid();
                   String piquera = mArraydriver.get(i).getPiquera();
                   // An empty note takes the geocoded description. If the geocoding gave none, the
                   // note stays empty.
                   if(Onote.equals(""))
                       Onote = mDescripcionOrigen;
                   if(Dnote.equals(""))
                       Dnote = mDescripcionDestino;
                   taxiHistorial = new HistorialCarreras(driverkey,piquera,driver,unidad,vehicleid,RideId,Pickup,Onote,Dnote,Dropoff,origen,destino,nombrepiquera,Distancia,cost);

               }


            if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cAdapterHistorialCarrera.Add(taxiHistorial,origen,destino);
                    mListaCacheHistorialCarreras.add(taxiHistorial);
                    // The list is saved only when the queue is empty, that is, when this card
                    // belongs to the last ride started. The saved JSON holds every card added in
                    // this load.
                    if(story != null && story.size() == 0)
                    {
                        if(mListaCacheHistorialCarreras != null  && mListaCacheHistorialCarreras.size() > 0) {
                            Gson gsonInfo = new Gson();
                            String jsonHistorial = gsonInfo.toJson(mListaCacheHistorialCarreras);
                            myPreferences.setCacheHistorialCarreras("cache_historial_carreras",jsonHistorial,mcontext);
                        }
                    }

                    // The loading view is hidden once the adapter holds at least one card.
                    if (cAdapterHistorialCarrera.getItemCount() > 0) {
                        mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);

                    } else {
                        mLinearFeedbackHistorialCarreras.setVisibility(View.VISIBLE);
                    }
                }
            });}
            // Both lists are cleared after the card is built, so the next ride's lookups start
            // from empty lists.
            mArrayvehicle.clear();
            mArraydriver.clear();
            }

        }
    }


    void setOnChangeListener(OnChangeDataAutoComplete listener) {
        mListenerOnChangeDataAutoComplete = listener;
    }
    /**
     * Called only when at least one note is empty, so at least one geocode request runs.
     * MODE_INPUT is not read. Example: Onote "" and Dnote "" give contadorResult 2. The first
     * answer drops it to 1, and the second to 0, which starts the driver lookup.
     */
    public void findPosition(LatLng _latLngOrigen,LatLng _latLngdestino,int MODE_INPUT){
                // Each point as a "lat,lon" string.
                String puntoOrigen = getPointDireccionRetrofit(_latLngOrigen);
        String puntoDestino = getPointDireccionRetrofit(_latLngdestino);
        nombrepiquera = getNombrePiquera(account);
        // With both notes empty two lookups run; only the last one to answer starts the driver
        // lookup, so the ride gets one card. A lookup that fails leaves its description empty, not
        // the previous ride's.
        contadorResult = (Onote.equals("") ? 1 : 0) + (Dnote.equals("") ? 1 : 0);
        mDescripcionOrigen = "";
        mDescripcionDestino = "";

        if(Onote.equals(""))
            getInfoGeocode(puntoOrigen, 0,_latLngOrigen);

        if(Dnote.equals(""))
            getInfoGeocode(puntoDestino, 1,_latLngdestino);

    }
    /**
     * typeSearch 0 writes the origin description and 1 the destination. The return value is the
     * field as it stands when the call is queued; findPosition ignores it, and the result reaches
     * the description fields through the callback.
     */
    public String getInfoGeocode(String _latLng,final int typeSearch, final LatLng mlatLng) {

        // Reset so a description from an earlier request cannot be returned for this one.
        this.mdescripcion = "";
        if(mgoogleMapInfo == null)
            mgoogleMapInfo = new MapInfo(mcontext);

        Call<JsonObject> directionsCall = mgoogleMapInfo.getConnetionApp().getReversedGeocode(_latLng,"YOUR_GOOGLE_API_KEY");
        directionsCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null) {
                    MapInfo mapInfo = new MapInfo(mcontext);
                    if (response.body() != null) {
                        JsonObject json = response.body();
                        JSONObject jsonObject = null;
                        try {
                            // Gson's tree is re-parsed as an org.json object, the type
                            // GetLugarMarker takes. A parse error is only logged, and the counter
                            // below still counts this answer.
                            jsonObject = new JSONObject(json.toString());
                            mdescripcion = mapInfo.GetLugarMarker(jsonObject, typeSearch, mlatLng);
                            if (typeSearch == 0) {
                                mDescripcionOrigen = mdescripcion;
                            }
                            else
                                mDescripcionDestino = mdescripcion;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An answer without a readable place leaves the description empty, and the
                    // card shows the point instead.
                    if (--contadorResult == 0)
                        getInformationDriver(urldriver);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "Error buscando punto ");
                if (--contadorResult == 0)
                    getInformationDriver(urldriver);
            }
        });

        return mdescripcion;
    }


    /**
     * Joins latitude and longitude with a comma, each printed as a Java double. For example, 10.5
     * and -20.25 give "10.5,-20.25".
     */
    private String getPointDireccionRetrofit(LatLng latLng) {
        Double dlatitud = latLng.getLatitude();
        Double dlongitud = latLng.getLongitude();
        return dlatitud + "," + dlongitud;
    }

    /**
     * Loads the global station list saved in preferences as JSON. When nothing is saved, the list
     * stays empty and every station name lookup returns "".
     */
    private void getPiqueras(){
        if(getActivity() != null ) {
            if(!myPreferences.getListadePiquerasGlobal(getActivity()).equals(""))
            {
                String jsonLista = myPreferences.getListadePiquerasGlobal(getActivity());
                Gson gson = new Gson();
                mLista_piqueras = gson.fromJson(jsonLista, new TypeToken<ArrayList<Piqueras>>(){}.getType());
            }
        }
    }
    /**
     * Linear search by id that returns the name of the first station that matches. It returns ""
     * when the list is empty or no id matches, including when ID is null.
     */
    String getNombrePiquera(String ID){
        if( mLista_piqueras != null && mLista_piqueras.size() > 0){
            for(Piqueras piquera : mLista_piqueras){
                if(piquera.getId().equals(ID)){
                    return piquera.getNombre();
                }
            }
        }
        return "";
    }
    /**
     * The task only queues the request; the outcome is reported through the change listener and,
     * on 401, through the login listener.
     */
    public void sendEmailClient(Context mcontext, String id){

        SendEmailClienteAsyncTask task = new SendEmailClienteAsyncTask(mcontext, id);
        task.execute();

    }
    /**
     * Gson model of one history entry. The driver and vehicle keys come from the JSON names
     * "Driver" and "Vehicle"; every other field is matched by its own name, so renaming a field
     * breaks parsing of that value.
     */
    public class RideRecord {
        public  String id;

        public int Cost;
        public String Dist;
        public String Pickup;
        public String Account;
        @SerializedName("Driver")
        public String driver;
        @SerializedName("Vehicle")
        public String vehicle;

        public String Onote;
        public double Olat;
        public double Olon;
        public String Dropoff;
        public String Dnote;
        public double Dlat;
        public double Dlon;



    }
    /**
     * A non-empty cache replaces the adapter content at once, and this list becomes the one that
     * later cards would extend. An empty or missing cache falls back to the history request.
     */
    private void getCacheHistorialCarreras(){
        Gson g = new Gson();
        String CacheRVHistorialCarreras = myPreferences.getCacheHistorialCarrera(mcontext);
        if(CacheRVHistorialCarreras != null && !CacheRVHistorialCarreras.equals("")){
            mRecyclerViewHistorial.setVisibility(View.VISIBLE);
            mLinearFeedbackHistorialCarreras.setVisibility(View.GONE);
            mListaCacheHistorialCarreras = g.fromJson(CacheRVHistorialCarreras, new TypeToken<ArrayList<HistorialCarreras>>(){}.getType());
            if(cAdapterHistorialCarrera != null){
                cAdapterHistorialCarrera.AddList(mListaCacheHistorialCarreras);
            }
        }
        else {
            getHistorialCarrerasRetro();
        }
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * Asks the server to email the client about one ride. The request is queued from
     * doInBackground and its answer is handled in the Retrofit callbacks, not in onPostExecute.
     */
    public class SendEmailClienteAsyncTask extends AsyncTask<Void,Void,String>{
        ApiServer _mConnectionApp;
        PreferensActivity mpreferences;
        String host;
        String url = "";
        String rideId;
        Context mcontext;
        public SendEmailClienteAsyncTask(Context mcontext, String id){

            this.mcontext = mcontext;
            mpreferences = new PreferensActivity();
            // The host comes from the outer fragment's preferences object, which onCreateView
            // creates, so the view must exist before this task is built.
            host = myPreferences.GetHost(mcontext);
            this.url = host+"/c1/ride/"+ id +"/clientEmail";
            rideId = id;
            _mConnectionApp = app.getConnetionApp();
        }
        @Override
        protected String doInBackground(Void... params) {

           // enqueue does not block. doInBackground returns "" before any answer arrives, and
           // onPostExecute learns nothing about the outcome.
           Call<ResponseBody> call = _mConnectionApp.sendEmailClient(url,"Bearer " + token);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null)
                                consumerResponseEmail(response);

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Logs the failure, then tells the change listener that the email could not be
                    // sent.
                    if(t != null)
                        Log.e(TAG,"Error al enviar email "+ t.toString() );
                    mListenerOnChangeDataAutoComplete.onCantSentEmail();

                }
            });

            return "";
        }

        /**
         * 200 reports the email as sent. 401 clears the session using the context passed to this
         * task. Any other status reports that the email could not be sent.
         */
        private void consumerResponseEmail(Response<ResponseBody> response) {
            switch (response.code()) {
                case 200:

                    mListenerOnChangeDataAutoComplete.onEmailSend();
                    break;
                case 401:
                    myPreferences.SaveSession("",mcontext);
                    mloginListener.OnAuthorizationError();
                    break;
                default:
                    mListenerOnChangeDataAutoComplete.onCantSentEmail();
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

}
