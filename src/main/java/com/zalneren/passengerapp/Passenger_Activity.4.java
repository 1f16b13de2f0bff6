package com.zalneren.passengerapp;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.xizzhu.simpletooltip.ToolTip;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen: it holds the map, the origin and destination fields, the ride request
 * flow and the binding to ServiceConnection, and it receives location, speech and dialog
 * callbacks.
 */
public class Passenger_Activity extends AppCompatActivity implements
       View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener,onDialogListener, LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener{

    private static final String TAG;

    FragmentReintentarRaid fragmentReinteintar;
    FrameLayout container_desconectado;
    private FragmentDesconectar fragmentdesconectado;

    public boolean isRideShare = false;
    public boolean isShareDriver = false;
    public boolean isOplLocation = false;

    private MenuItem menuItemLOcation,menuItemTaxiList;
    private MenuItem menuCarrer_Curso;

    private ImageButton btnswap;
    private TextView TextVieworigen, TextViewdestino;
    public FrameLayout container_carrera;
    private FrameLayout containerDetail;
    public LinearLayout containerfeedbackpuntos;
    private LinearLayout mFeedbackReconectar;
    private RelativeLayout mcontainer_feedback_info;
    private TextView textFeedbackError;


    private ImageButton btnOrigin, btnDestino;
    private FloatingActionButton btnNext;
    private Button btncenter;

    Icon icon_end_location, icon_start_location;
    private MapView mMapView;
    private boolean mcanceladaporUsuario =false;
    private boolean mStatusItem;
    public LocationHandler mlocationHandler;
    private MapboxMap mMap;
    private State _estadoApp;
    private StatePrincipal estadoPrincipal;
    private Taxi taxiseleccionado;

    private SectionSearch mfragmentSectionSearch;
    private LatLng origenlat , destlat;
    private int state;
    private int mEstadoGps;
    public MapInfo mMapInfo;
    private String mRideCompartida;
    private String mFavoriteShare;
    private String mOplDestino;
    String nameOplcode;
    private ToolTipView toolTipView;
    private String clientKey;

    private boolean isOnresume;


    PreferensActivity preferens;
    public FragmentManager fragmentManager;
    Fragment_PedirCarrera fragmentcarrera;

    //navigation
    private DrawerLayout mDrawerLayout;

    private ServiceConnection mService;

    private boolean isBound;

    private JSONObject jsonReconect;
    private String mrideToken;
    private boolean valueRestore;
    private int pickuppassenger;
    boolean confirmada;


    private ArrayList<String> taxidelleted_list;
    private TextToSpeech txtSpeech;
    private int mCountTaxiSelect;
    private int mCauseAbort;

    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnChangeData mylistener;
    final OnLoginListener onLoginListener;

    //*************cargar markers en el mapa*****************
    private MarkerView markerorigen, markerdestino;
    String mSnipetorigen;
    String mSnipetdestino;

    private void showTooltipMap(){

        String mSharePrefUser = preferens.getInfoMapUser(getApplicationContext());
        int paddingTexhSnMap = Math.round(5);
        RelativeLayout btnaddres= (RelativeLayout) findViewById(R.id.addresscontainer);
        // show the map hint only the first time, then remember it was shown

        if(mSharePrefUser.equals("")) {
            String info_map_user = "--ZALNEREN--";

            // The flag is written before the tooltip is built, so any non-empty stored value stops
            // later calls from showing it again.
            preferens.setMapInfoUser("key_info_map", info_map_user, getApplicationContext());
            ToolTip toolTip = new ToolTip.Builder()
                    .withText(getResources().getString(R.string.message_user_map))
                    .withTextSize(this.getResources().getDimension(R.dimen.shape_tooltip))
                    .withPadding(paddingTexhSnMap, paddingTexhSnMap, paddingTexhSnMap, paddingTexhSnMap)
                    .withBackgroundColor(getResources().getColor(R.color.celesteyvoy))
                    .withTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                    .withCornerRadius(15f)
                    .build();
            toolTipView = new ToolTipView.Builder(this)
                    .withAnchor(btnaddres)
                    .withToolTip(toolTip)
                    .withGravity(Gravity.BOTTOM)
                    .build();
            toolTipView.show();
        }
    }
    /**
     * A null bundle means a fresh start: only Next is shown, and only when no shared ride link is
     * active.
     */
    private void restoreIntance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            origenlat = savedInstanceState.getParcelable("origen");
            destlat=savedInstanceState.getParcelable("destino");
            mMapInfo.setAutoCompleteTextViewdestino(TextViewdestino);
            mMapInfo.setAutoCompleteTextVieworigen(TextVieworigen);
            mMapInfo.setDestlat(destlat);
            mMapInfo.setOrigenlat(origenlat);
            state = savedInstanceState.getInt("statebtn");
            mStatusItem=savedInstanceState.getBoolean("itemlist");
            mEstadoGps = savedInstanceState.getInt("stgps");
            int visibilityBtnNExt = savedInstanceState.getInt("visible");

            // The saved value is compared with 0, which is View.VISIBLE. Any other value,
            // INVISIBLE (4) or GONE (8), restores as GONE.
            if(visibilityBtnNExt == 0){
                btnNext.setVisibility(View.VISIBLE);
            }else{
                btnNext.setVisibility(View.GONE);
            }
            // A saved state 4 comes back as state 2 with the center and swap buttons hidden. State
            // 3 hides the same buttons but keeps its value.
            if (state == 4) {
                btncenter.setVisibility(View.GONE);
                btnswap.setVisibility(View.GONE);
                state = 2;

            } else if (state == 3) {
                btncenter.setVisibility(View.GONE);
                btnswap.setVisibility(View.GONE);

            }

            // The origin field is filled from the "dtorigen" key and the destination field from
            // "dtdestino".
            String destino = savedInstanceState.getString("dtorigen");
            TextVieworigen.setText(destino);
            String origen = savedInstanceState.getString("dtdestino");
            TextViewdestino.setText(origen);
            valueRestore=true;
            // If the ride request fragment was saved, the request flow is restarted and Next stays
            // hidden. Otherwise Next reappears unless a shared ride link is active.
            fragmentcarrera = (Fragment_PedirCarrera)getFragmentManager().getFragment(savedInstanceState,"frag_pedir");
            if(fragmentcarrera != null){
                btnNext.setVisibility(View.GONE);
                iniciarCarrera();
                }else{
                if(!isRideShare)
                    btnNext.setVisibility(View.VISIBLE);
                }
        }else{
            if(!isRideShare)
                btnNext.setVisibility(View.VISIBLE);
        }

        }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        // Expects "frag_pedir" to be in the bundle, since the result is used without a null check.
        // The listeners are set again because they are not part of the saved fragment state.
        fragmentcarrera = (Fragment_PedirCarrera)getFragmentManager().getFragment(savedInstanceState,"frag_pedir");
        fragmentcarrera.setListenerOnChangeData(listenerAutocomplete);
        fragmentcarrera.setOnLoginListener(onLoginListener);
    }

    private void geDataStringUrl(String url) {

        // Null or empty URLs are ignored and leave every link flag false.
        if(url != null){
            if(!url.equals("")) {
                Uri uri = Uri.parse(url);
                String ride = uri.getQueryParameter("r");
                String ridetoken = uri.getQueryParameter("t");
                String favorito = uri.getQueryParameter("f");
                int start = url.indexOf("?d=", 0);
                String cadena="";

                if(uri.getQueryParameter("n")!=null){
                    // destination text lies between "?d=" and "&n="
                    int end= url.indexOf("&n=",start);
                    cadena=url.substring(start+3, end);
                    nameOplcode=uri.getQueryParameter("n");
                }else{
                    // destination text is everything after "?d="
                    cadena=url.substring(start+3);
                }
                Log.d(TAG, "Error: " + ride);
                // The link is read in a fixed precedence: ride or token (shared ride) first, then
                // favorite driver "f", then destination text. Only one of the three flags is set
                // per URL.
                if (ride != null || ridetoken != null)  {
                    if(ride != null){
                        mRideCompartida=ride;
                    }else{
                        mRideCompartida="";
                    }
                    if(ridetoken != null){
                        mrideToken =ridetoken;
                    }else{
                        mrideToken ="";
                    }
                    isRideShare = true;
                }else if(favorito != null ){
                    mFavoriteShare = favorito;
                    isShareDriver = true;
                }else if(!cadena.equals("")){
                    isOplLocation = true;
                    mOplDestino = cadena;
                }
            }
        }
    }

    private void optionRestoreInfo() {

        // When the reconnection check returns true, nothing is restored. The ride is marked as
        // cancelled by the user and the service is disconnected.
        if(!revisarTiemporReconeccion()){

            if(isBound){
                _estadoApp = mService.getEstadoApp();
                // An empty stored value means no taxi was selected, so taxiseleccionado stays as
                // it is.
                if(!preferens.getTaxiSeleccionado(getApplicationContext()).equals("") &&  preferens.getTaxiSeleccionado(getApplicationContext()) != null)
                    taxiseleccionado = getTaxiseleccionado(preferens.getTaxiSeleccionado(getApplicationContext()));

                if(_estadoApp != null){
                    removerDesconectado();
                    // Restoring only happens when the bound service still holds an app state, and
                    // the offline view is removed first.
                    mService.restaurarCarrera();
                }
            }
        }else{
            mcanceladaporUsuario =true;
            if(mService != null)
                mService.desconectar();

        }



    }

    private void removerDesconectado() {
        container_desconectado.setVisibility(View.GONE);
        Log.d(TAG, "Remver desconectado");

        // commitAllowingStateLoss lets this run after the activity state is saved. Removal is
        // skipped while finishing or when the fragment is not visible.
        if(fragmentdesconectado!= null && !isFinishing() && fragmentdesconectado.isVisible()){
            fragmentManager
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(fragmentdesconectado).commitAllowingStateLoss();
            Log.d(TAG, "Remver desconectado 2");
        }
        if(fragmentReinteintar!= null && !isFinishing() && fragmentReinteintar.isVisible()){
            fragmentManager
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(fragmentReinteintar).commitAllowingStateLoss();
        }
    }
    void clearTooltip(){
        // toolTipView is null when the hint was never shown.
        if(toolTipView != null){
            toolTipView.remove();
        }
    }
    /**
     * Resets the screen to a fresh request: it clears the rejected taxi list, the selection and
     * the selection counter, empties the chat history, and hides the ride menu items.
     */
    private void opcionRegresaFiltro() {

        RemoverFragment();

        if(taxidelleted_list  != null){
            taxidelleted_list.clear();
        }

        taxiseleccionado = null;
        mCountTaxiSelect = 0;

        mCauseAbort = 5;
        estadoPrincipal=StatePrincipal.INICIO;
        _estadoApp = State.REQUESTINITIAL;

        containerDetail.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);

        if (preferens != null)
            preferens.setChatList(Constants.CHATHISTORY, "", getApplicationContext());

        if (menuItemTaxiList != null)
            menuItemTaxiList.setVisible(false);

        if (menuCarrer_Curso != null)
            menuCarrer_Curso.setVisible(false);

        // state must be 1 before iniciarCarrera runs.
        state=1;
        iniciarCarrera();

    }

    private void addSearchFragment(int extra) {

        //valida cual boton esta clikeado
        Bundle bundle = new Bundle();

        // extra 0 selects the origin field; any other value selects the destination. The bundle
        // carries the field name and its current text.
        if(extra == 0){
            btnDestino.setBackgroundResource(0);
            btnOrigin.setBackgroundResource(R.drawable.roundbutton);
            String Origen = TextVieworigen.getText().toString();
            bundle.putString("keyvalue", "Origen");
            bundle.putString("keydata", Origen);
        }else{

            btnOrigin.setBackgroundResource(0);
            btnDestino.setBackgroundResource(R.drawable.roundbutton);
            String Destino= TextViewdestino.getText().toString();
            bundle.putString("keyvalue", "Destino");
            bundle.putString("keydata",Destino);
        }

        // The search fragment is reused by tag, so only one instance is ever added. Its listeners
        // are re-attached on every call.
        mfragmentSectionSearch = (SectionSearch) fragmentManager.findFragmentByTag(SectionSearch.TAG);
        if (mfragmentSectionSearch == null) {
            mfragmentSectionSearch = new SectionSearch();
        }
        mfragmentSectionSearch.setOnChangeDataListener(listenerAutocomplete);
        //se esta pasando el variable como referncia dentro de interface login
        mfragmentSectionSearch.setOnloguinListener(onLoginListener);


        // Existing arguments are updated in place rather than replaced, because setArguments
        // cannot be called on a fragment that is already active.
        if (mfragmentSectionSearch.getArguments() == null) {
            mfragmentSectionSearch.setArguments(bundle);
        } else {
            mfragmentSectionSearch.getArguments().putString("keyvalue", bundle.getString("keyvalue"));
            mfragmentSectionSearch.getArguments().putString("keydata", bundle.getString("keydata"));
        }

        if (!mfragmentSectionSearch.isAdded()) {
            if(menuItemLOcation!= null)
                menuItemLOcation.setVisible(false);
            if(!isFinishing()){
                fragmentManager
                        .beginTransaction()
                        .add(R.id.containerhistorialcarrrera, mfragmentSectionSearch, SectionSearch.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commitAllowingStateLoss();
            }
            // The container is shown and Next hidden even when the add is skipped because the
            // activity is finishing.
            container_carrera.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        }

    }

    private void optionReconect(final String miestado) {

        if(!revisarTiemporReconeccion()) {
            Log.d(TAG, "Confirmando " + miestado);

            String smsjson= preferens.getStateRide(getApplicationContext());

            // load the saved ride state, if any
            if(!smsjson.isEmpty()){
                try {
                    jsonReconect = new JSONObject(smsjson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                jsonReconect=null;
            }

            // A saved ride is restored only when no shared ride came in. Both mRideCompartida and
            // mrideToken must be non-null here; geDataStringUrl sets them together when a ride
            // link is read.
            if(jsonReconect != null && mRideCompartida.equals("")&& mrideToken.equals("")){

                // BEFORECONFIRM is handled exactly like CONFIRM. An unknown state string leaves
                // estadoPrincipal and _estadoApp unchanged.
                switch (miestado) {
                    case "INICIADA":
                        estadoPrincipal=StatePrincipal.FINAL;
                        _estadoApp = State.INICIADA;
                        confirmada=true;
                        break;
                    case "BEFORECONFIRM":
                    case "CONFIRM":
                        Log.d(TAG, "Mensaje entro por CONFIRM " + miestado);
                        estadoPrincipal=StatePrincipal.FINAL;
                        _estadoApp = State.CONFIRM;
                        confirmada= true;

                        try {
                            jsonReconect = new JSONObject(preferens.getStateRide(getApplicationContext()));
                            mFeedbackReconectar.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(jsonReconect!=null){
                            btnNext.setVisibility(View.INVISIBLE);
                            TextViewdestino.setEnabled(false);
                            TextVieworigen.setEnabled(false);
                        }
                        break;
                    case "STEP_ACEPT":
                        estadoPrincipal=StatePrincipal.INICIO;
                        break;
                    case "STOP":
                        mFeedbackReconectar.setVisibility(View.VISIBLE);
                        estadoPrincipal=StatePrincipal.FINAL;
                        btnNext.setVisibility(View.GONE);
                        TextViewdestino.setEnabled(false);
                        TextVieworigen.setEnabled(false);
                        _estadoApp=State.STOP;
                        // Only STOP marks the passenger as picked up; every other case leaves
                        // pickuppassenger as it was.
                        pickuppassenger=1;
                        confirmada= true;
                        break;

                }
            }else if(mRideCompartida.isEmpty() && mrideToken.isEmpty()){

                if(isShareDriver){
                    boolean yaexiste = comprobarConductorFavorito(mFavoriteShare);
                    if(!yaexiste){
                        ActionApp mAction = new ActionApp();
                        mAction.getDataFavoriteDriverIon(getApplicationContext(),mFavoriteShare,mylistener,onLoginListener);
                    }else{
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        textFeedbackError.setText(getString(R.string.favorito_yafue_afregado));
                        mcontainer_feedback_info.setVisibility(View.VISIBLE);

                    }
                }else{

                    estadoPrincipal=StatePrincipal.INICIO;
                }
            }else{
                // A shared ride stores the principal state and the reconnect JSON before the
                // service is asked for the ride. setReconnect(1) must precede carreraCompartida.
                estadoPrincipal=StatePrincipal.RIDESHARE;

                if(preferens != null)
                clientKey= preferens.getClientId(getApplicationContext());
                preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, StatePrincipal.RIDESHARE.toString(), getApplicationContext());

                jsonReconect= CreateJsonReconnect("",mRideCompartida);
                preferens.saveStateRide("saveride",jsonReconect.toString(),getApplicationContext());
                if(isBound){
                    mService.setReconnect(1);
                    mService.carreraCompartida();
                }
            }

        }else{
            clear();
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Returning true keeps the item shown as selected after the drawer closes.
                        menuItem.setChecked(true);
                        itemNavigationBar(menuItem.getItemId());
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        return true;
                    }
                });
    }
    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // isOnresume is true after onPause and false after onResume.
        isOnresume=true;
        unregisterGPSStatus();
        mMapView.onPause();

        if(isBound){
            // Service mode changes only while waiting or in the final state with an open
            // connection. onResume switches it back with false.
            if((estadoPrincipal== StatePrincipal.WAITING || estadoPrincipal== StatePrincipal.FINAL)
                    && mService.isOpen()){
                mService.ChangeModeService(true);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        bindServiceConn();
        isOnresume=false;
        if(isBound){
            mService.ChangeModeService(false);
        }
        // Resuming cancels every notification this app has posted.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        registerGPSStatus();

    }
    @Override
    protected void onRestart() {
        super.onRestart();
        invalidateOptionsMenu();
    }

    private void registerGPSStatus() {
        mlocationHandler.startLocationService();
    }

    private void unregisterGPSStatus() {
        mlocationHandler.stopLocationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        if (mMapView != null) {
            mMapView.onDestroy();
        }

        if (txtSpeech != null) {
            txtSpeech.stop();
            txtSpeech.shutdown();
            Log.d(TAG, "TTS Destroyed");
        }
        // Closing a shared ride clears the saved ride, app state and ride points so the next
        // launch does not reconnect to it. The service state is restored between the two clears.
        if(isRideShare){
            preferens.saveStateRide("saveride","",getApplicationContext());

            if(isBound){
                mService.restoreEstadoApp();
            }

            preferens.setStateApp("stateapp","",getApplicationContext());
            preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA,"",getApplicationContext());
        }
        // Unbinding comes last because the steps above may still call the bound service.
        unbindServiceConn();

    }

    /**
     * Each call adds new markers and overwrites the stored references, so earlier markers stay on
     * the map. A route is requested only when a destination is given.
     */
    void LoadMarkers(LatLng origen, LatLng destino) {
        if (mMap != null) {
            if (origen != null) {
                markerorigen = mMap.addMarker(new MarkerViewOptions()
                        .title(mSnipetorigen)
                        .snippet("")
                        .icon(icon_start_location)
                        .position(origen));
            }

            if (destino != null) {
                markerdestino= mMap.addMarker(new MarkerViewOptions()
                        .title(mSnipetdestino)
                        .snippet("")
                        .icon(icon_end_location)
                        .position(destino));

                PolylineOptions lstpolline = new PolylineOptions();
                preferens.GetPolylineRoute(getApplicationContext());
                mMapInfo.findRoute(state,0,true);
            }

        }
    }


}
