package com.zalneren.passengerapp;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Criteria;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.services.commons.models.Position;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ActionCategory;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnGesture;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.OnStateConenction;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.StructGps;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.TipoVehiculo;
import com.zalneren.passengerapp.models.Ubicacion;
import com.zalneren.passengerapp.models.WebSoketCon;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen. It hosts the map, origin and destination entry, driver offers, confirmed
 * ride, chat and connection feedback. Listener bodies that touch views wrap that work in
 * runOnUiThread so they can be called from other threads. The ride is persisted under "stateapp",
 * "saveride" and related keys so a later start can restore it.
 */
public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents, Fragment_PedirCarrera.OnFragmentInteractionListener {
    private static final String TAG;
    /**
     * Static, so the value outlives a single activity instance. It is 0 after going offline and 1
     * once onStateOnline has handled the reconnection.
     */
    private static int stateconnection;
    private TextView TextViewdestino;
    private TextView TextVieworigen;
    private State _estadoApp;
    /**
     * True when the incoming offer's vehicle is in taxidelleted_list; such offers are not listed
     * again.
     */
    private boolean banderaRemove;
    private ImageButton btnDestino;
    private FloatingActionButton btnNext;
    private ImageButton btnOrigin;
    ImageView btnadvertise_destino;
    ImageView btnadvertise_origen;
    private Button btncenter;
    private ImageButton btnmenozoom;
    private ImageButton btnswap;
    private boolean carreraPerdida;
    private String clientKey;
    private LinearLayout containe_cost;
    private FrameLayout containerDetail;
    RelativeLayout containerLoadMap;
    FrameLayout container_desconectado;
    private FrameLayout containercarreradetalles;
    public LinearLayout containerfeedbackpuntos;
    private LatLng destlat;
    private String duracionTaxista;
    private StatePrincipal estadoPrincipal;
    private Dialog_Message fragDialog;
    FragmentConfirm fragmentConfirm;
    private FragmentReconectar fragmentDialogReconectar;
    public FragmentManager fragmentManager;
    FragmentReintentarRaid fragmentReinteintar;
    FragmentTaxistaList fragmentTaxistaList;
    Fragment_PedirCarrera fragmentcarrera;
    private FragmentDesconectar fragmentdesconectado;
    Icon icon_end_location;
    Icon icon_marker_location;
    Icon icon_start_location;
    private boolean isOnresume;
    private LinearLayout linearFeedbackConfirm;
    private LinearLayout linearcontainer;
    public ArrayList<FavoriteSelect> lista_Fav_seleccionados;
    /**
     * Holds one single-entry map per driver offer. It is emptied when a ride is confirmed.
     */
    ArrayList<HashMap<String, MarkerView>> listademarker;
    private AlertDialog mDialogCancelarCarrera;
    private AlertDialog mDialogCancelarCarreraBarcode;
    private AlertDialog mDialogCancelarEmail;
    private AlertDialog mDialogConfirmarTaxi;
    private DialogFragmentPreView mDialogFragmentPreView;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mFeedbackReconectar;
    FragmentAddFavoriteDialog mFragmentAddFavorito;
    Fragment_AgregarLugarFavorito mFragmentAgregarLugarFavorito;
    private BlackListFragment mFragmentBlackList;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;
    private FragmentFavoriteList mFragmentListFavoritos;
    FragmentPiqueras mFragmentPiqueras;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private Fragment_ridechat mFragmentRideChat;
    SeleccionFragment mFragmentSelecFavorite;
    private Handler mHandlerOverConfirm;
    private Handler mHandlerSendStateGps;
    protected Location mLastLocation;
    private JSONArray mListadeFavoritos;
    private ArrayList<Ubicacion> mListadeLugaresFavoritos;
    private List<Taxi> mListadeTaxistasAcept;
    private Location mLocationFromGps;
    private MapboxMap mMap;
    public MapInfo mMapInfo;
    private MapView mMapView;
    private ServiceConnection mService;
    private AlertDialog malert_cantConfirm;
    private MarkerView markerdestino;
    private MarkerViewOptions markeroption;
    private MarkerView markerorigen;
    MarkerView markertaxi;
    private LinearLayout mcontainer_bloqueado;
    private RelativeLayout mcontainer_error_descripcion_puntos;
    private RelativeLayout mcontainer_feedback_info;
    RelativeLayout mcontainer_pedir_compartida;
    private RelativeLayout mcontainer_update;
    private MenuItem menuCarrer_Curso;
    private MenuItem menuItemChat;
    private MenuItem menuItemCompartir;
    private MenuItem menuItemLOcation;
    private MenuItem menuItemTaxiList;
    private MenuItem menuSesion;
    FragmentListBeacon mfragmentBeaconList;
    private SectionSearch mfragmentSectionSearch;
    public LocationHandler mlocationHandler;
    private State mstadoApp;
    private int mtypeSearch;
    private LatLngBounds myBoundPositionTaxi;
    private Polyline myPolyLineOptions;
    private LatLng origenlat;
    private Polyline polylinered;
    private TaxiPosiTionTask posiTionTask;
    ProgressDialog progress;
    private JSONObject redireq;
    private RelativeLayout relativeLayoutprogres;
    private boolean restaurar_ruta;
    private SlidingUpPanelLayout slidingPaneLayout;
    private int state;
    /**
     * Vehicle keys removed from the current search. It is cleared when the search ends or the
     * device goes offline.
     */
    private ArrayList<String> taxidelleted_list;
    private Taxi taxiseleccionado;
    private TextView textFeedbackError;
    public TextView textsinconexion;
    private Toolbar toolbar;
    TextView tvDistanceDuration;
    private TextView txtCantGetRideShare;
    /**
     * When true, the next connection error is skipped and the flag is reset.
     */
    private boolean mTerminadoAlIniciar = false;
    public boolean isRideShare = false;
    public boolean statusSocket = true;
    /**
     * Set before intentional disconnects. The connection error handlers check it so they do not
     * show failure panels for those disconnects.
     */
    private boolean mcanceladaporUsuario = false;
    private int restorerout = 0;
    final int SHOW_PREFERENCES;
    String carrera_activa;

    /**
     * All field initialisation happens here, and the listeners are created before any lifecycle
     * callback runs.
     */
    public Passenger_Activity() {
        SHOW_PREFERENCES = 0;
        mPositionNoEncontrada = 0;
        carrera_activa = "";
        jsonFilterArray = null;
        preferens = null;
        estadoString = "";
        mEstadoActualActivity = "";
        mHostShare = "";
        REQ_BARCODE = 1;
        busquedaBarcode = 0;
        token = "";
        estadoSession = 0;
        // Starts at 1, the online value. Only onStateOffline sets it to 0.
        mPassengerDesconectado = 1;
        mEstadoGps = 1;
        mRideCompartida = "";
        mFavoriteShare = "";
        mDescripcionOrigen = "";
        mDescripcionDestino = "";
        contadorMensajes = 0;
        // onReintentarRide restores this same 300.
        mDistanciaRelativa = 300;
        iniciarCarreraShowLogin = 0;
        mOplDestino = "";
        nameOplcode = "";
        mStatusItem = false;
        mViewTag = "right";
        cancelar_carrera_session = "";
        no_se_lee_qrcode = "";
        agregado_favorito = "";
        sin_comunicacion = "";
        mSnipetorigen = "";
        mSnipetdestino = "";
        mtuposicion = "";
        confirmada = false;
        nota_descripcion = "";
        mdetalle_lugarFrecuente = "";
        istalk = false;
        isBound = false;
        openSocket = false;
        mrideToken = "";
        isServiceRunn = false;
        mTextosoportado = false;
        isMapLoaded = false;
        PLACE_PICKER_REQUEST = 400;
        cancelando = false;
        contador = 0;
        serverProxy = "";
        onlyTaxi = false;
        NO_SEARCH = "NO SEARCH";
        toolTipView = null;
        valueRestore = false;
        mLastPositionMarker = null;
        zoomModificado = 0.0;
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.btn_cerrar_boqueado:
                        mcontainer_bloqueado.setVisibility(View.GONE);
                        break;
                    case R.id.destButton:
                    case R.id.dest:
                        clearTooltip();
                        // The client key is re-read on every tap before the search opens.
                        clientKey = preferens.getClientId(Passenger_Activity.this);

                        if(mMap != null){
                            // Search opens only with the map loaded and the passenger not banned.
                            // Argument 1 is the destination and 0 the origin.
                            if(isMapLoaded && estadoPrincipal != StatePrincipal.BANNED){
                                addSearchFragment(1);
                            }
                        }

                        break;
                    case R.id.origButton:
                    case R.id.origin:
                        clearTooltip();
                        // Editing the origin requires being online. Offline, alert 0 is shown
                        // instead.
                        if (mPassengerDesconectado != 0) {
                            clientKey = preferens.getClientId(Passenger_Activity.this);

                            if (mMap != null) {
                                if(isMapLoaded && estadoPrincipal != StatePrincipal.BANNED){
                                    addSearchFragment(0);
                                }
                            }

                        } else {
                            showAlertDialog(0);

                        }
                        break;
                    case R.id.btnmenozoom:
                        if(mMap != null){
                            mMap.animateCamera(CameraUpdateFactory.zoomOut());
                            zoomModificado = mMap.getCameraPosition().zoom;
                        }
                        break;
                    case R.id.btnzoomMap:

                        if(mMap != null){
                            mMap.animateCamera(CameraUpdateFactory.zoomIn());
                            zoomModificado = mMap.getCameraPosition().zoom;
                        }

                        break;
                    case R.id.centerButton:
                        if (toolTipView != null){
                            toolTipView.remove();
                        }
                        centerButton();
                        break;
                    case R.id.btnclose_update:
                        mcontainer_update.setVisibility(View.GONE);
                        break;
                    case R.id.btnupdate:
                        String packageName = getPackageName();
                        try {
                            // Tries the store app first. When no app handles the market scheme,
                            // ActivityNotFoundException falls back to the store web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        break;
                    case R.id.imv_advertencia_origen:
                    case R.id.imv_advertencia_destino:
                        // The warning dialog is always given an empty message.
                        String mensaje ="";
                        showDialogAdvertisePoint(mensaje);
                        break;
                    case R.id.btnclose_close_error:
                        mcontainer_error_descripcion_puntos.setVisibility(View.GONE);
                        break;
                    case R.id.btn_cerrar_container_compartida:
                        mcontainer_pedir_compartida.setVisibility(View.GONE);
                        break;
                    case R.id.btn_pedir_compartida:
                        // Shared-ride request: the destination and its text are kept across
                        // clear(). The origin is then taken from the last known location.
                        if(destlat != null) {
                            LatLng posicionDestino = destlat;
                            String texto_destino = TextViewdestino.getText().toString();

                            mcontainer_pedir_compartida.setVisibility(View.GONE);
                            clear();
                            destlat = posicionDestino;
                            TextViewdestino.setText(texto_destino);
                            if(mMap != null) {
                                markerdestino = mMap.addMarker(new MarkerViewOptions()
                                        .title(texto_destino)
                                        .snippet("")
                                        .icon(icon_end_location).position(destlat));
                                origenlat = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                                mMapInfo.setOrigenlat(origenlat);
                                mMapInfo.setDestlat(destlat);
                                if( origenlat !=null){
                                    mMapInfo.findRoute(2,0,true);
                                }
                            }

                            // mCauseAbort 5 and mcanceladaporUsuario are set before disconnecting,
                            // so the connection error that follows is treated as user-initiated.
                            mCauseAbort = 5;
                            mcanceladaporUsuario = true;
                            if(isBound) {
                                mService.desconectar();
                            }
                            iniciarCarrera();

                        }else{
                            // Toast 12 is shown when no destination is set.
                            showToast(12);
                        }
                        break;
                    case R.id.btn_close_fav_error:
                        mcontainer_feedback_info.setVisibility(View.GONE);
                        break;
                }
            }
        };
        jsonReconect = null;
        pickuppassenger = 0;
        estado_checkbox = false;
        mCarreraTerminada = false;
        mCantidadPasajeros = 0;
        waitingOf = false;
        mtipovehiculo = 0;
        retry = false;
        mtypeRide = 0;
        listenerRaid = new OnStateRide() {
            @Override
            public void onConfirmRide(final State state) {

                // After a restart this field can be null. The taxi is then rebuilt from the JSON
                // saved in preferences.
                if(taxiseleccionado == null){
                    if(!preferens.getTaxiSeleccionado(getApplicationContext()).equals("") && preferens.getTaxiSeleccionado(getApplicationContext()) != null){
                        taxiseleccionado = getTaxiseleccionado(preferens.getTaxiSeleccionado(getApplicationContext()));
                    }
                }

                // Both flags are set before the UI work, so onFallowingTaxi starts accepting
                // driver positions from this point on.
                confirmada = true;
                isconfirmado = true;
                // Without a selected taxi, confirmation only changes the two flags above.
                if(taxiseleccionado != null ) {

                    // Drops anything still queued on mHandlerOverConfirm, so nothing posted for
                    // the unconfirmed phase runs after confirmation.
                    if(mHandlerOverConfirm != null ) {
                        mHandlerOverConfirm.removeCallbacksAndMessages(null);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            boolean type_marker =  true ;

                            // Keep only the marker of the selected driver
                            if (listademarker != null){
                                for( HashMap<String, MarkerView> itemlista: listademarker){
                                    Iterator iterator = itemlista.entrySet().iterator();
                                    while (iterator.hasNext()){
                                        HashMap.Entry pair = (HashMap.Entry)iterator.next();

                                        // Markers of every other offering driver are removed, and
                                        // the chosen driver's marker is kept in markertaxi. The
                                        // list is emptied afterwards, so a second confirmation
                                        // finds nothing to prune.
                                        if( !((String)pair.getKey()).equals(taxiseleccionado.getDriverkey())) {
                                            MarkerView marcadorremover = ((MarkerView) pair.getValue());
                                            marcadorremover.remove();

                                        }else{

                                            markertaxi = (MarkerView) pair.getValue();

                                        }

                                    }
                                }

                                listademarker.clear();
                            }

                            // The persisted state, reconnect JSON, ride number and saved ride are
                            // what a later start uses to restore this confirmed ride.
                            preferens.setStateApp("stateapp", State.CONFIRM.toString(), getApplicationContext());
                            jsonReconect = CreateJsonReconnect(taxiseleccionado.getVehiclekey(), taxiseleccionado.getRideid());
                            removerFragmentTaxiList();
                            String estadoTaxi = taxiseleccionado.getRideid() + " " +getString(R.string.confirmada);
                            fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(), estadoTaxi, taxiseleccionado.getUnit(), taxiseleccionado.getDriver(), taxiseleccionado.getPiquera(), isRideShare,taxiseleccionado.getCedulatxt());
                            fragmentConfirm.setOnChangelistener(listenerAutocomplete);
                            fragmentConfirm.setListenerSelectTaxi(mListenerdata);
                            fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);
                            if(mFeedbackReconectar.getVisibility() == View.VISIBLE){
                                mFeedbackReconectar.setVisibility(View.GONE);
                            }

                            // commitAllowingStateLoss lets the transaction through even after the
                            // activity state was saved. The isFinishing check skips it while the
                            // activity is closing.
                            if(!isFinishing()) {
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG).commitAllowingStateLoss();
                            }

                            if(mFragmentRideChat != null && !isFinishing()) {
                                // The chat fragment is attached once. On later confirmations the
                                // existing one is only cleared.
                                if(!mFragmentRideChat.isAdded() && !mFragmentRideChat.isVisible()){
                                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.left_drawerr, mFragmentRideChat, Fragment_ridechat.TAG).commitAllowingStateLoss();
                                    mFragmentRideChat.setTaxiSeleccionado(taxiseleccionado);
                                    mFragmentRideChat.setListeneOnChangeData(mylistener);
                                }else{
                                    mFragmentRideChat.clearMessageList();
                                }
                            }

                            slidingPaneLayout.setOverlayed(false);
                            btnNext.setVisibility(View.VISIBLE);
                            linearFeedbackConfirm.setVisibility(View.GONE);
                            slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            carreraPerdida = false;
                            menuItemCompartir.setVisible(true);
                            menuItemChat.setVisible(true);
                            menuItemLOcation.setVisible(false);

                            btnNext.setVisibility(View.INVISIBLE);

                            preferens.setNumeroDeCarrera(Constants.NUMERO_CARRERA, taxiseleccionado.getRideid(), getApplicationContext());
                            preferens.saveStateRide("saveride", jsonReconect.toString(), getApplicationContext());
                            // The camera framing needs the confirm fragment already visible. The
                            // replace above is committed asynchronously, so on this pass isVisible
                            // can still be false and the framing is then skipped.
                            if (fragmentConfirm != null && fragmentConfirm.isVisible()) {

                                if (taxiseleccionado != null) {

                                    if (markerorigen == null) {
                                        markerorigen = mMapInfo.getMarkerpointorigen();
                                    }
                                    if (markerdestino == null) {
                                        markerdestino = mMapInfo.getMarkerpointdestino();
                                    }
                                    List<MarkerView> boundMarkers = new ArrayList<MarkerView>();
                                    if (taxiseleccionado.getMarker() != null) {

                                        // type_marker is false when the driver marker is missing
                                        // or hidden. A hidden markertaxi is also dropped.
                                        if(markertaxi != null) {
                                            if (!markertaxi.isVisible()) {
                                                markertaxi = null;
                                                type_marker = false;
                                            }
                                        }else{
                                            type_marker = false;
                                        }
                                        SendGpsEstado(taxiseleccionado.getMarker().getPosition(), State.CONFIRM.toString(), type_marker);

                                        // The bounds cover only the driver and the origin marker,
                                        // not the destination.
                                        boundMarkers.add(taxiseleccionado.getMarker());
                                        boundMarkers.add(markerorigen);
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        for (MarkerView marker : boundMarkers) {
                                            builder.include(marker.getPosition());
                                        }
                                        LatLngBounds bounds = builder.build();
                                        // The camera eases over 1000 ms with 140 px padding, and
                                        // only once the map has loaded.
                                        LatLngBounds mbounds = adjustBoundsForMaxZoomLevel(bounds, 0.005);
                                        if(isMapLoaded) {
                                            mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(mbounds, 140), 1000);
                                        }

                                    }

                                }

                            }

                        }
                    });
                }
            }

            @Override
            public void onCancelRide(int codeResult) {

                // Code 1 asks for confirmation, unless getCheckMensaje reports the stored opt-out.
                // Any other code cancels at once.
                if (codeResult == 1) {
                    if(preferens != null) {
                        if (!preferens.getCheckMensaje(getApplicationContext())) {
                            MostrarDialogAlertCancelar();
                        } else {

                            // cancelando stops onFallowingTaxi from posting position updates while
                            // the cancel is in progress.
                            cancelando = true;
                            cancelRide();
                        }
                    }
                } else {
                    cancelRide();
                }

            }

            @Override
            public void onWaitingTaxistEnd(int causeAbort) {
                // onConnError's retry panels all require !waitingOf, so this flag keeps them from
                // appearing for the same ending.
                waitingOf = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(fragmentTaxistaList.isVisible()) {
                            fragmentManager.beginTransaction().remove(fragmentTaxistaList).commitAllowingStateLoss();
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
                            mDrawerLayout.closeDrawer(GravityCompat.END);
                        }
                        openSocket = false;
                        if(menuItemTaxiList != null){
                            menuItemTaxiList.setVisible(false);
                            mStatusItem = false;
                        }

                        if( mDialogConfirmarTaxi != null && mDialogConfirmarTaxi.isShowing()) {
                            mDialogConfirmarTaxi.dismiss();
                        }
                        if( mDialogCancelarCarrera != null && mDialogCancelarCarrera.isShowing()) {
                            mDialogCancelarCarrera.dismiss();
                        }
                        invalidateOptionsMenu();

                        // The removed-vehicle list is cleared, so the next search allows every
                        // vehicle again.
                        if(taxidelleted_list != null){
                            taxidelleted_list.clear();
                        }

                        if (markertaxi != null) {
                            mMap.getAnnotation(markertaxi.getId()).remove();
                            markertaxi = null;
                        }


                    }
                });
                // Runs only when no confirmed ride is on screen. A confirmed ride keeps its panel.
                if( fragmentConfirm == null || !fragmentConfirm.isVisible()){
                    TextViewdestino.setEnabled(true);
                    TextVieworigen.setEnabled(true);
                    btnOrigin.setEnabled(true);
                    btnDestino.setEnabled(true);
                    // The retry panel is rebuilt only when an earlier one exists, and the new
                    // instance replaces the field.
                    if(fragmentReinteintar != null){
                        String error_waiting = "";

                        // Cause 0 shows no_hay_taxistas_disp. Every other cause shows
                        // no_selecciono_el_taxi.
                        if(causeAbort == 0){
                            error_waiting = getString(R.string.no_hay_taxistas_disp);
                        }else{
                            error_waiting = getString(R.string.no_selecciono_el_taxi);
                        }

                        if(isOnresume) {
                            changeMessage(error_waiting);
                        }

                        if(menuCarrer_Curso != null) {
                            menuCarrer_Curso.setVisible(false);
                        }

                        fragmentReinteintar = FragmentReintentarRaid.newInstance(error_waiting,"");

                        if(!isFinishing()) {
                            fragmentManager.beginTransaction().add(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).commitAllowingStateLoss();
                        }
                        // Marked as user-cancelled before the disconnect, so the connection error
                        // that follows does not open a second retry panel.
                        mcanceladaporUsuario = true;
                        btnNext.setVisibility(View.GONE);
                        containerDetail.setVisibility(View.VISIBLE);
                        // This listener becomes the retry target, so tapping retry lands in
                        // onReintentarRide.
                        fragmentReinteintar.setOnStateRide(this);

                        if(menuItemTaxiList != null){
                            menuItemTaxiList.setVisible(false);
                            mStatusItem = false;
                        }
                        if(menuItemTaxiList != null){
                            menuItemTaxiList.setVisible(false);
                        }

                        invalidateOptionsMenu();
                        toolbar.setSubtitle("");
                        if(isBound) {
                            mService.desconectar();
                        }

                        limpiarMarkerTaxi();
                    }

                }

                // A fresh list, so offers from the search that just ended do not carry over.
                mListadeTaxistasAcept = new ArrayList<>();
            }

            @Override
            public void onReintentarRide() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        containerDetail.setVisibility(View.GONE);
                        if (fragmentReinteintar != null && (fragmentReinteintar.isVisible() || fragmentReinteintar.isAdded())) {
                            fragmentManager.beginTransaction().remove(fragmentReinteintar).commit();
                            taxidelleted_list.clear();
                            state = 2;
                        }
                        limpiarMarkerTaxi();
                        // Chat history and reconnect time in preferences are emptied. The fields
                        // below return to their constructor values (mCauseAbort 5,
                        // mDistanciaRelativa 300, counters 0) before the new request.
                        preferens.setChatList(Constants.CHATHISTORY, "", getApplicationContext());
                        preferens.setTiempoReconnect("tiemporeconectar", 0L, getApplicationContext());
                        relativeLayoutprogres.setVisibility(View.VISIBLE);
                        taxiseleccionado = null;
                        contadorMensajes = 0;
                        mCountTaxiSelect = 0;
                        origenAgregado = 0;
                        waitingOf = false;
                        carreraPerdida = false;
                        mCauseAbort = 5;
                        restaurar_ruta = false;
                        istalk = false;
                        estadoPrincipal = StatePrincipal.INICIO;
                        mcanceladaporUsuario = false;
                        mDistanciaRelativa = 300;
                        if (menuItemChat != null) {
                            menuItemChat.setVisible(false);
                        }
                        if (menuItemCompartir != null) {
                            menuItemCompartir.setVisible(false);
                        }
                        retry = true;
                        onlyTaxi = false;
                        // The new request reuses nota_descripcion from the previous one.
                        PedirTaxi(nota_descripcion);
                    }
                });
            }

            @Override
            public void onInitialRide(String nota, final boolean checkboxState, final int cantpasajeros, final int tipoVehiculo, int tipoRide) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setVisibility(View.INVISIBLE);
                        mCantidadPasajeros = cantpasajeros;
                        mtipovehiculo = tipoVehiculo;
                        estado_checkbox = checkboxState;
                    }
                });
                // mtypeRide is set directly on the calling thread. The other three values are set
                // inside the posted runnable.
                mtypeRide = tipoRide;
                // The request is sent only while online (mPassengerDesconectado != 0). Offline,
                // alert 0 is shown instead.
                if (mPassengerDesconectado != 0) {
                    PedirTaxi(nota);
                    relativeLayoutprogres.setVisibility(View.VISIBLE);
                    btncenter.setVisibility(View.GONE);
                } else {
                    showAlertDialog(0);
                }
            }

            @Override
            public void onFallowingTaxi(final StructGps structGps,final State estadoApp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Driver GPS is forwarded only after confirmation. Pending sends on
                        // mHandlerSendStateGps are dropped first, so only the newest position goes
                        // out.
                        if(confirmada && structGps != null) {

                            if(mHandlerSendStateGps != null) {
                                mHandlerSendStateGps.removeCallbacksAndMessages(null);

                            }

                            boolean typemarker = false;

                            // typemarker is true only when a visible driver marker exists.
                            if(markertaxi != null && markertaxi.isVisible()) {
                                typemarker = true;
                            }

                            SendGpsEstado(new LatLng(structGps.getLat(), structGps.getLon()), State.STOP.toString(),typemarker );

                        }
                        // The position animation needs the confirm panel visible and no cancel in
                        // progress. One TaxiPosiTionTask is reused and given the newest data
                        // before each post.
                        if (fragmentConfirm != null && fragmentConfirm.isVisible() && !cancelando) {
                            if(!restaurar_ruta){
                                restaurar_ruta = true;
                            }
                            if (posiTionTask == null) {
                                posiTionTask = new TaxiPosiTionTask(structGps);

                            }else{
                                posiTionTask.setStructGps(structGps);
                            }
                            pingHandler.post(posiTionTask);
                        }
                    }
                });

            }

            @Override
            public void onEndRide(final ServiceConnection.StructStop mstructuraStop) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marked as user-cancelled and finished, so the connection error caused by
                        // the disconnect below is not treated as a lost ride.
                        mcanceladaporUsuario = true;
                        mCarreraTerminada = true;
                        if(isBound) {
                            mService.restoreEstadoApp();
                        }
                        // Every saved ride key is blanked, so the next start does not try to
                        // restore this ride.
                        preferens.setStateApp("stateapp", "", getApplicationContext());
                        preferens.setLastCost("COST", "", getApplicationContext());
                        preferens.saveStateRide("saveride", "", getApplicationContext());
                        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "", getApplicationContext());
                        mCountTaxiSelect = 0;
                        if(isBound) {
                            mService.desconectar();
                        }

                        // If the field is lost, the taxi comes from preferences, and that saved
                        // entry is then blanked.
                        if( taxiseleccionado == null){
                            String taxiselecciondado_json = preferens.getTaxiSeleccionado(getApplicationContext());
                            if (taxiselecciondado_json != null) {
                                taxiseleccionado = getTaxiseleccionado(taxiselecciondado_json);
                                TextViewdestino.setText("");
                                preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());

                            } else {
                                taxiseleccionado = null;
                            }
                        }

                        boolean esFavorito = false;
                        // Favorite and blacklist flags are computed only for a normal ride with a
                        // known driver. A JSON parse error leaves the flag false.
                        if( !isRideShare && taxiseleccionado != null) {
                            String stringListFavoritesTaxi = preferens.getListadeFavoritos(getApplicationContext());
                            if ( stringListFavoritesTaxi.length() > 0 && !stringListFavoritesTaxi.equals("")) {
                                try {
                                    JSONArray jsonArraytemp = new JSONArray(stringListFavoritesTaxi);
                                    esFavorito = verificarKeyFavOrBlack(taxiseleccionado.getDriverkey(), jsonArraytemp);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        if( mFragmentRideChat != null && mFragmentRideChat.isAdded()) {
                            mFragmentRideChat.HideKeyboard();
                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(mFragmentRideChat).commitAllowingStateLoss();
                        }
                        mFragmentRideChat.clearMessageList();
                        if(menuItemChat != null)
                            menuItemChat.setVisible(false);
                        menuCarrer_Curso.setVisible(false);
                        if(menuItemLOcation != null)
                            menuItemLOcation.setVisible(true);

                        markerorigen = null;
                        markerdestino = null;
                        mMapInfo.setMarkerpointdestino(null);
                        mMapInfo.setMarkerpointorigen(null);

                        TextViewdestino.setEnabled(true);

                        Taxi temp_taxi = null;

                        if (taxiseleccionado != null) {
                            temp_taxi = taxiseleccionado;
                        }
                        // Taxi and ride-share flag are copied before clear(), so the summary
                        // screen uses the values from before that call.
                        boolean auxrideshare= isRideShare;
                        clear();
                        // The summary activity opens only for a normal ride with a known driver.
                        // Cost fields are added only when a stop structure arrived.
                        if(temp_taxi != null && !auxrideshare  ){
                            boolean isLackList = false;
                            String stringListLackTaxi = preferens.getListadeBlackList(getApplicationContext());
                            if ( stringListLackTaxi.length() > 0 && !stringListLackTaxi.equals("")) {
                                try {
                                    JSONArray jsonArraytemp = new JSONArray(stringListLackTaxi);
                                    isLackList = verificarKeyFavOrBlack(temp_taxi.getDriverkey(), jsonArraytemp);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent carreraFinal = new Intent(Passenger_Activity.this, CarreraFinalActivty.class);

                            if (mstructuraStop != null) {
                                carreraFinal.putExtra("precioCarrera", mstructuraStop.getCost());
                                carreraFinal.putExtra("tiempo", mstructuraStop.getTime());
                                carreraFinal.putExtra("duracion", mstructuraStop.getDuration());
                                carreraFinal.putExtra("costadj", mstructuraStop.getCostadj());
                                carreraFinal.putExtra("tolls", mstructuraStop.getTolls());
                                carreraFinal.putExtra("tip", mstructuraStop.getTip());
                                carreraFinal.putExtra("meter", mstructuraStop.getMeter());
                            }

                            carreraFinal.putExtra("nombre", temp_taxi.getDriver());
                            carreraFinal.putExtra("isfavorite", esFavorito);
                            carreraFinal.putExtra("isBlacklist", isLackList);

                            if(temp_taxi.getPiquera() != null) {
                                carreraFinal.putExtra("url", temp_taxi.getPiquera());

                            }
                            carreraFinal.putExtra("driverKey", temp_taxi.getDriverkey());
                            startActivity(carreraFinal);
                        }

                    }
                });
                openSocket = false;
            }

            @Override
            public void onStartRide(final int mcost) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pickuppassenger 1 and the STOP state mark the ride as started. Origin
                        // and destination stay locked from here on.
                        pickuppassenger = 1;
                        preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());
                        String texto_iniciada ="";
                        if(fragmentConfirm != null  && fragmentConfirm.isVisible()) {
                            mcostoCarrera = mcost;
                            texto_iniciada = getResources().getString(R.string.iniciada);
                            fragmentConfirm.setTextoCarreraIniciada(texto_iniciada, mcostoCarrera);
                            toolbar.setSubtitle("");

                        }
                        btnNext.setVisibility(View.INVISIBLE);


                        TextViewdestino.setEnabled(false);
                        TextVieworigen.setEnabled(false);
                        btnOrigin.setEnabled(false);
                        btnDestino.setEnabled(false);
                    }
                });
            }

            @Override
            public void onNewRide() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the map, removes the ride fragments and blanks every saved ride
                        // key, leaving nothing to restore.
                        clear();
                        RemoverFragment();
                        preferens.setStateApp("stateapp", "", getApplicationContext());
                        preferens.saveStateRide("saveride", "", getApplicationContext());
                        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "", getApplicationContext());
                    }
                });
            }

            @Override
            public void onShowInfoTaxista(final String vehiclekey,final int pickup , final String numCarrera , final State estadoRide) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mFeedbackReconectar.setVisibility(View.GONE);

                        // busquedaBarcode 1 or 2 goes to the special-ride view. The other branches
                        // handle a normal ride restored from preferences, or a ride share.
                        if( busquedaBarcode == 1 || busquedaBarcode == 2 ) {

                            final String estadoConducta = numCarrera + " " + getString(R.string.iniciada);

                            ShowSpecialRide(estadoConducta,numCarrera);

                        }else if( mrideToken.equals("") && preferens.getTaxiSeleccionado(getApplicationContext()) != ""){
                            if (taxiseleccionado == null) {
                                if(preferens.getTaxiSeleccionado(getApplicationContext()) != "" ){
                                    taxiseleccionado = getTaxiseleccionado(preferens.getTaxiSeleccionado(getApplicationContext()));
                                }
                                // If there is a ride number but no restorable taxi, state is set
                                // to 4 and next(true) is called instead.
                                if (!numCarrera.equals("")) {
                                    if(taxiseleccionado == null){
                                        state = 4;
                                        next(true);
                                        return;

                                    }
                                    taxiseleccionado.setRideid(numCarrera);
                                    if(slidingPaneLayout != null){
                                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    }
                                }

                            }

                            // Only information about the selected vehicle updates the screen. Any
                            // other vehicle key is ignored.
                            if (vehiclekey.equals(taxiseleccionado.getVehiclekey())) {

                                if (fragmentDialogReconectar != null && fragmentDialogReconectar.isVisible() ) {
                                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentDialogReconectar).commitAllowingStateLoss();
                                }

                                if( fragmentConfirm != null) {
                                    if(  fragmentConfirm.isVisible())  {

                                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                        confirmada = true;
                                        updateStatusRide(pickup);
                                        addViewChat();
                                        String responsecost =  preferens.getLastCost(getApplicationContext());
                                        mFeedbackReconectar.setVisibility(View.GONE);
                                        btnNext.setVisibility(View.VISIBLE);
                                        // A pickup value other than 0 is shown as started. The
                                        // state becomes STOP and the last cost saved in
                                        // preferences is restored into the panel.
                                        if (pickup != 0) {
                                            preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());
                                            if (!responsecost.equals("")) {
                                                ServiceConnection.StructurCost mstructuraCost = new Gson().fromJson(responsecost, ServiceConnection.StructurCost.class);
                                                mcostoCarrera = mstructuraCost.getMeter();
                                                fragmentConfirm.mstructuraCost = mstructuraCost;
                                            }
                                            fragmentConfirm.setTextoCarreraIniciada(getResources().getString(R.string.iniciada), mcostoCarrera);
                                        }
                                        // Cancel is enabled only while pickup is 0.
                                        if (pickup == 0) {
                                            fragmentConfirm.setEnableCancel(true);
                                        }
                                        if ((menuItemLOcation != null) && !menuItemLOcation.isVisible()) {
                                            menuItemLOcation.setVisible(true);
                                        }
                                        if ((menuItemChat != null) && !menuItemChat.isVisible()) {
                                            menuItemChat.setVisible(true);
                                        }
                                        if (!menuCarrer_Curso.isVisible()) {
                                            menuCarrer_Curso.setVisible(true);
                                        }
                                        TextViewdestino.setEnabled(false);
                                        TextVieworigen.setEnabled(false);
                                        btnOrigin.setEnabled(false);
                                        btnDestino.setEnabled(false);
                                        btnNext.setVisibility(View.INVISIBLE);
                                    }else{

                                        // When the panel was not showing, it is rebuilt from the
                                        // selected taxi and the saved cost.
                                        confirmada = true;
                                        String estadoConducta= updateStatusRide(pickup);

                                        fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(),  estadoConducta, taxiseleccionado.getUnit(),taxiseleccionado.getDriver(),  taxiseleccionado.getPiquera(),isRideShare,taxiseleccionado.getCedulatxt());
                                        String jsoncost = preferens.getLastCost(getApplicationContext());

                                        if(!jsoncost.equals("")){
                                            Gson gson = new Gson();
                                            ServiceConnection.StructurCost mstructuraCost = gson.fromJson(jsoncost, ServiceConnection.StructurCost.class);
                                            fragmentConfirm.mstructuraCost = mstructuraCost;

                                        }
                                        if( pickup == 0 ){
                                            fragmentConfirm.setEnableCancel(true);
                                        }
                                        fragmentConfirm.setOnChangelistener(listenerAutocomplete);
                                        fragmentConfirm.setListenerSelectTaxi(mListenerdata);
                                        fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);

                                        if(!isFinishing()) {
                                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG).commitAllowingStateLoss();
                                        }
                                        relativeLayoutprogres.setVisibility(View.GONE);
                                        restorePositionTaxi();
                                        updateViewChat();
                                        if((menuItemLOcation != null) && !menuItemLOcation.isVisible()){
                                            menuItemLOcation.setVisible(true);
                                        }
                                        if((menuItemChat != null) && menuItemChat.isVisible()) {
                                            menuItemChat.setVisible(true);

                                        }
                                        btnNext.setVisibility(View.GONE);
                                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                        if(menuItemCompartir != null) {
                                            menuItemCompartir.setVisible(true);
                                        }
                                        if(menuItemChat != null) {
                                            menuItemChat.setVisible(true);

                                        }


                                    }
                                }
                            }
                            if( mDialogCancelarCarreraBarcode != null
                                    && mDialogCancelarCarreraBarcode.isShowing()) {
                                mDialogCancelarCarreraBarcode.dismiss();

                            }


                        }else{
                            mFeedbackReconectar.setVisibility(View.GONE);

                            // For a ride share, the ride number is copied onto the taxi before
                            // ShowRideShare.
                            if (isRideShare) {
                                if(taxiseleccionado != null){
                                    taxiseleccionado.setRideid(numCarrera);
                                }

                                ShowRideShare(pickup);
                            }else{

                                // A normal ride with no selected taxi falls back to state 4 and
                                // next(true).
                                if(taxiseleccionado == null){
                                    state = 4;
                                    next(true);
                                    return;
                                }

                            }
                            relativeLayoutprogres.setVisibility(View.GONE);
                        }

                    }
                });


            }

            @Override
            public void onShowRideShare(final Taxi taxi, final int pickup,String mtokenShare) {
                runOnUiThread(new Runnable() {
                    String statecarrera = "";
                    @Override
                    public void run() {
                        taxiseleccionado = taxi;
                        taxiseleccionado.setRideid(taxi.getRideid());

                        relativeLayoutprogres.setVisibility(View.GONE);
                        mFeedbackReconectar.setVisibility(View.GONE);

                        pickuppassenger = pickup;
                        confirmada = true;
                        // The status line is the ride id plus "iniciada" or "confirmada". After
                        // pickup, origin and destination are locked.
                        if (pickup != 0) {
                            statecarrera = taxiseleccionado.getRideid() + " " + getResources().getString(R.string.iniciada);
                            btnNext.setVisibility(View.VISIBLE);

                            TextViewdestino.setEnabled(false);
                            TextVieworigen.setEnabled(false);
                            btnOrigin.setEnabled(false);
                            btnDestino.setEnabled(false);

                        }else{
                            statecarrera = taxiseleccionado.getRideid() + " "  + getResources().getString(R.string.confirmada);
                        }


                        if (menuCarrer_Curso != null) {
                            menuCarrer_Curso.setVisible(true);
                        }

                        fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(), statecarrera, taxiseleccionado.getUnit(), taxiseleccionado.getDriver(), taxiseleccionado.getPiquera(),isRideShare,taxiseleccionado.getCedulatxt());

                        fragmentConfirm.setOnChangelistener(listenerAutocomplete);
                        fragmentConfirm.setListenerSelectTaxi(mListenerdata);
                        fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);

                        if (!isFinishing()) {
                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG).commitAllowingStateLoss();
                        }
                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        containercarreradetalles.setVisibility(View.VISIBLE);
                        estadoPrincipal = StatePrincipal.RIDESHARE;

                        btnNext.setVisibility(View.GONE);
                        btncenter.setVisibility(View.GONE);

                        TextVieworigen.setEnabled(false);
                        TextViewdestino.setEnabled(false);
                        btnDestino.setEnabled(false);
                        btnOrigin.setEnabled(false);

                        // With a destination already set, the passenger is offered the shared-ride
                        // request panel.
                        if (destlat != null) {
                            mcontainer_pedir_compartida.setVisibility(View.VISIBLE);

                        }

                    }
                });
            }

            @Override
            public void showPointsRideShare(final JsonObject jsonRedireq) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The points are saved even when they are not drawn now. Drawing happens
                        // only when no route exists yet and the map has loaded.
                        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, jsonRedireq.toString(), getApplicationContext());
                        if( (myPolyLineOptions == null) && isMapLoaded){
                            getPuntos();
                        }

                    }
                });
            }

            @Override
            public void onCantOpenRideShare(String codigoOtraRide) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(11);
                        relativeLayoutprogres.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onChangeFilterRide() {
                opcionRegresaFiltro();
            }

            @Override
            public void onReconectRide(String message) {
            }
        };
        mtiempo = 0.0;
        mdistancia = 0.0;
        mcontadorget = 0;
        mcontadordestino = 0;
        listenerAutocomplete = new OnChangeDataAutoComplete() {

            @Override
            public void onSelectedItemAutoComplete(MyPlaces message, int soruce) {

                if(menuItemLOcation != null){
                    if(!menuItemLOcation.isVisible())
                        menuItemLOcation.setVisible(true);

                    invalidateOptionsMenu();
                }
                int TypeSearch = soruce;

                // soruce 0 is the origin field; any other value is the destination. state is set
                // to the same side before the lookup.
                if(TypeSearch == 0) {
                    containerfeedbackpuntos.setVisibility(View.VISIBLE);
                    state = 0;
                    mMapInfo.getPointOrigen(message.placeid,state,0);

                    selectPosition();
                    origenlat = mMapInfo.getOrigenlat();
                    btnOrigin.setBackgroundResource(0);
                    btnDestino.setBackgroundResource(R.drawable.roundbutton);
                    mDescripcionOrigen = message.desc;

                }else{
                    state = 1;
                    containerfeedbackpuntos.setVisibility(View.VISIBLE);
                    mMapInfo.getPointOrigen(message.placeid,state,0);

                    selectPosition();
                    btnOrigin.setBackgroundResource(0);
                    btnDestino.setBackgroundResource(R.drawable.roundbutton);
                    mDescripcionDestino = message.desc;

                }


            }

            @Override
            public void onChangeDataAutoCompleteOrigen(String origen) {
                final String mDescorigen =  origen;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnadvertise_origen.setVisibility(View.GONE);
                        TextVieworigen.setText(mDescorigen);
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        String preferenceshowcase = preferens.getPreferencesShowCaseView(getApplicationContext());
                        mcontadorget = 0;

                        // The tutorial appears only while the show-case preference is empty, and
                        // no list, search, favorites panel, ride share or block screen is on top.
                        if(preferenceshowcase.equals("" )  && !mFragmentHistorialCarrera.isVisible() &&  !mFragmentListFavoritos.isVisible() && !mFragmentBlackList.isVisible()&& !mfragmentSectionSearch.isVisible() && !mFragmentPuntosFavoritos.isVisible() &&  !isRideShare  &&  mcontainer_bloqueado.getVisibility() != View.VISIBLE ){
                            showTutorial(0);
                        }
                    }
                });
            }

            @Override
            public void onChangeDataAutoCompleteDestino(String destino) {
                String mDescdestino = destino;
                // A non-empty nameOplcode is prefixed, so "X" and "Main St" give "X, Main St". An
                // empty description leaves the destination text unchanged.
                if(!nameOplcode.equals("")){
                    mDescdestino = nameOplcode +", "+destino;
                }
                btnadvertise_destino.setVisibility(View.GONE);
                mcontadordestino = 0;
                if(!mDescdestino.equals(""))
                    TextViewdestino.setText(mDescdestino);
                containerfeedbackpuntos.setVisibility(View.GONE);
                if( !mFragmentHistorialCarrera.isVisible() &&  !mFragmentListFavoritos.isVisible() && !mFragmentBlackList.isVisible() && !mfragmentSectionSearch.isVisible() && !mFragmentPuntosFavoritos.isVisible() &&  !isRideShare  && mcontainer_bloqueado.getVisibility() != View.VISIBLE  ){
                    if(mcontainer_bloqueado.getVisibility() != View.VISIBLE) {
                        showCaseViewPedir();
                    }
                }

            }

            @Override
            public void onDistanceAndTime(String distancia, String tiempo, Polyline mydrawRoad,double valuedistance,double valueTime,LatLngBounds myBounds) {
                final Polyline kmydrawRoad = mydrawRoad;
                final double mkvaluedistance  = valuedistance;
                final double mkvalueTime = valueTime;
                final LatLngBounds mktBounds = myBounds;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // The camera eases to the route bounds over 1000 ms with 118 px padding.
                        // Both branches store the same bounds.
                        if (mMap != null  && isMapLoaded ) {
                            if (markerorigen != null && markerdestino != null) {
                                myBoundPositionTaxi = mktBounds;
                            }else{
                                myBoundPositionTaxi = mktBounds;
                            }

                            mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(myBoundPositionTaxi, 118), 1000);
                        }

                        String time_text = "";

                        // Both parts come from whole seconds. The cast applies to mkvalueTime
                        // before the division, so a fractional value is truncated first. For
                        // 4500.7 s, h = 4500 / 3600 = 1 and m = 4500 % 3600 / 60 = 15.
                        int h = (int) mkvalueTime / 3600;
                        int m = (int) mkvalueTime % 3600 / 60;
                        // Examples: 4500 s gives " 1 h15 min", 600 s gives "10 min", and 150 s
                        // gives " 2 min", because %2d pads one-digit values with a space. A whole
                        // number of hours such as 7200 s has h > 0 and m == 0. It matches neither
                        // branch, so time_text stays empty.
                        if (h > 0 && m > 0) {
                            time_text = String.format("%2d h%02d min", h, m);
                        } else if ( h <= 0) {
                            time_text = String.format("%2d min", m);
                        }

                        mdistancia = mkvaluedistance;
                        mtiempo = mkvalueTime;

                        String distance ="";
                        // The route distance arrives in metres, so 12345 m becomes 12.345 and is
                        // shown as "12.3". String.format uses the default locale, so the decimal
                        // separator can be a comma.
                        double valuekm =  mkvaluedistance / 1000 ;
                        distance = String.format("%.1f", valuekm);



                        tvDistanceDuration.setVisibility(View.VISIBLE);
                        // No space is added between the tiempo string and time_text. Any separator
                        // there has to come from the resource text itself.
                        tvDistanceDuration.setText( getResources().getString(R.string.distancia) + " " +distance+" km"+", "+ getResources().getString(R.string.tiempo)+time_text);
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        myPolyLineOptions = kmydrawRoad;
                        if(mcontainer_feedback_info.getVisibility() == View.VISIBLE){
                            mcontainer_feedback_info.setVisibility(View.GONE);
                        }

                        // btnNext turns yellow once a route exists. onSelectPositionMap turns it
                        // gray again.
                        btnNext.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.oficial_yellow)));

                    }
                });
            }

            @Override
            public void onTimeDurationTaxist(int duracion) {
                // Only durations of 300 or less reach yovoyTalk.
                if(duracion <= 300) {
                    yovoyTalk(duracion);
                }
            }


            @Override
            public void onChangeDataChekDistance() {
            }

            @Override
            public void onGoBack() {

                // When the piqueras dialog is visible, only it is closed. Otherwise every visible
                // panel is closed in one pass.
                if(mFragmentPiqueras.isVisible()){
                    fragmentManager.beginTransaction().remove(mFragmentPiqueras).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                }else {

                    if(mfragmentSectionSearch != null){
                        fragmentManager.beginTransaction().remove(mfragmentSectionSearch).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                    }
                    if(mFragmentListFavoritos !=null && mFragmentListFavoritos.isVisible()) {

                        fragmentManager.beginTransaction().remove(mFragmentListFavoritos).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                    }
                    if(mFragmentBlackList !=null && mFragmentBlackList.isVisible()){
                        fragmentManager.beginTransaction().remove(mFragmentBlackList).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                    }
                    if(fragmentcarrera!=null  && fragmentcarrera.isVisible()){
                        fragmentManager.beginTransaction().remove(fragmentcarrera).setCustomAnimations(R.animator.fragment_slide_out_left,R.animator.fragment_slide_out_left).commitAllowingStateLoss();
                    }
                    if(mFragmentHistorialCarrera !=null && mFragmentHistorialCarrera.isVisible()){
                        fragmentManager.beginTransaction().remove(mFragmentHistorialCarrera).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                        if(menuItemLOcation !=null ){
                            menuItemLOcation.setVisible(true);
                        }
                        invalidateOptionsMenu();
                    }
                    if(mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos.isVisible()){
                        fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                    }
                    if(mfragmentBeaconList != null && mfragmentBeaconList.isVisible()){
                        fragmentManager.beginTransaction().remove(mfragmentBeaconList).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                        toolbar.setTitle("");
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Next and center buttons return only outside FINAL and WAITING,
                            // with no progress shown, and with a bound service whose socket is
                            // closed.
                            if( estadoPrincipal == StatePrincipal.FINAL ||  estadoPrincipal == StatePrincipal.WAITING ){
                                btnNext.setVisibility(View.GONE);
                            }else{
                                if( relativeLayoutprogres.getVisibility() != View.VISIBLE) {
                                    if (isBound && !mService.isOpen()) {
                                        btncenter.setVisibility(View.VISIBLE);
                                        btnNext.setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                        }
                    });
                }

            }

            @Override
            public void onListPiquerasSelected(final ArrayList<Piqueras> lis_piqueras, final int modo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String savelistpiqueras = saveListPiqueras(lis_piqueras);
                        preferens.setListadePiqueras(Constants.LISTADEPIQUERAS,savelistpiqueras,getApplicationContext());
                    }
                });

            }

            @Override
            public void onCantGetPiqueras() {
            }

            @Override
            public void onDriverAddFavorite(final String driver) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int indice;
                                if (mListadeFavoritos.length() > 0){

                                    // When preferences hold a list, it is reloaded and the driver
                                    // is appended at the end: ["a","b"] gives index 2 and then
                                    // ["a","b","d"]. Without a stored list, the driver is put at
                                    // index 0.
                                    if(preferens.getListadeFavoritos(getApplicationContext()) == null || preferens.getListadeFavoritos(getApplicationContext()).length() <= 0){
                                        try {
                                            mListadeFavoritos.put(0,driver);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }else{
                                        try {
                                            mListadeFavoritos = new JSONArray(preferens.getListadeFavoritos(getApplicationContext()));
                                            indice= mListadeFavoritos.length();
                                            mListadeFavoritos.put(indice,driver);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS,mListadeFavoritos.toString(),getApplicationContext());


                                }else{
                                    try {
                                        mListadeFavoritos.put(0,driver);
                                        preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS,mListadeFavoritos.toString(),getApplicationContext());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A driver added to favorites leaves the blacklist
                                String listadebloqueados =  preferens.getListadeBlackList(getApplicationContext());
                                Type genre5 = new TypeToken<ArrayList<String>>() {
                                }.getType();

                                if(listadebloqueados != null && !listadebloqueados.equals("") ){
                                    JSONArray jsonblackList = null;
                                    try {
                                        jsonblackList = new JSONArray(listadebloqueados);

                                        // The blacklist is rewritten only for a driver already on
                                        // it. ArrayList.remove(Object) drops the first matching
                                        // entry only.
                                        if(verificarKeyFavOrBlack(driver,jsonblackList)) {

                                            Gson gsonCount = new Gson();
                                            ArrayList<String> newListBlackList = new ArrayList<String>();
                                            newListBlackList = gsonCount.fromJson(jsonblackList.toString(), genre5);
                                            newListBlackList.remove(driver);
                                            JSONArray jsonListBlack= new JSONArray(newListBlackList);
                                            preferens.setBlackList(getApplicationContext(),"blacklist",jsonListBlack.toString());
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });

                    }
                });
            }

            @Override
            public void onCantAddToBlacklist(ProgressDialog progressDialog,final String name) {
            }

            @Override
            public void onPositionFromAdress(LatLng position, int tyupeSearch) {

                // The previous route line is removed before the new point is placed.
                if(myPolyLineOptions !=null){
                    mMap.removeAnnotation(myPolyLineOptions.getId());
                    myPolyLineOptions = null;
                }

                if(tyupeSearch == 0) {
                    origenlat = position;

                    // A point that CheckShortDistance rejects shows toast 1 and clears everything
                    // instead.
                    if(CheckShortDistance()){
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        showToast(1);
                        clear();
                        return;
                    }
                    // An existing marker is reused. Either way, the marker is registered with
                    // MapInfo.
                    if(markerorigen == null){
                        markerorigen = mMap.addMarker(new MarkerViewOptions()
                                .title(TextVieworigen.getText().toString())
                                .snippet(mSnipetorigen)
                                .icon(icon_start_location).position(origenlat));
                        mMapInfo.setMarkerpointorigen(markerorigen);
                    }else{
                        markerorigen.setPosition(origenlat);
                        markerorigen.setTitle(TextVieworigen.getText().toString());
                        markerorigen.setIcon(icon_start_location);
                        mMapInfo.setMarkerpointorigen(markerorigen);
                    }

                    // A route is requested only when both points exist; otherwise the camera just
                    // moves to the new point. Position.fromCoordinates takes longitude first.
                    if (origenlat != null && destlat != null) {
                        mMapInfo.setOrigenlat(origenlat);
                        mMapInfo.setDestlat(destlat);

                        containerfeedbackpuntos.setVisibility(View.GONE);
                        Position originPosition = Position.fromCoordinates(origenlat.getLongitude(), origenlat.getLatitude());
                        Position destinationPosition = Position.fromCoordinates(destlat.getLongitude(), destlat.getLatitude());

                        mMapInfo.getRoute(originPosition, destinationPosition);
                    } else {
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(origenlat));
                    }
                    // The swap button is shown only when both points are set.
                    if (markerorigen != null) {
                        if (origenlat != null && destlat != null) {
                            btnswap.setVisibility(View.VISIBLE);
                        } else {
                            btnswap.setVisibility(View.GONE);
                        }
                    }

                }else{
                    destlat = new LatLng(position.getLatitude(),position.getLongitude());

                    if(CheckShortDistance()){
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        showToast(1);
                        clear();
                        return;

                    }

                    if(markerdestino == null) {
                        markerdestino = mMap.addMarker(new MarkerViewOptions()
                                .title(TextViewdestino.getText().toString())
                                .snippet("")
                                .rotation(360)
                                .flat(true)
                                .icon(icon_end_location).position(destlat));
                        mMapInfo.setMarkerpointdestino(markerdestino);
                    }else{
                        markerdestino.setPosition(destlat);
                        markerdestino.setTitle(TextViewdestino.getText().toString());
                        markerdestino.setIcon(icon_end_location);
                        mMapInfo.setMarkerpointdestino(markerdestino);
                    }
                    if (origenlat != null && destlat != null) {
                        mMapInfo.setOrigenlat(origenlat);
                        mMapInfo.setDestlat(destlat);

                        containerfeedbackpuntos.setVisibility(View.GONE);

                        Position originPosition = Position.fromCoordinates(origenlat.getLongitude(), origenlat.getLatitude());
                        Position destinationPosition = Position.fromCoordinates(destlat.getLongitude(), destlat.getLatitude());

                        mMapInfo.getRoute(originPosition, destinationPosition);
                    } else {
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(destlat));
                    }
                    if (markerorigen != null) {
                        if (origenlat != null && destlat != null) {

                            btnswap.setVisibility(View.VISIBLE);

                        } else {

                            btnswap.setVisibility(View.GONE);
                        }
                    }

                }

            }

            @Override
            public void onChangedFavoritePlaceList(ArrayList<Ubicacion> listUpdate) {
                mListadeLugaresFavoritos = listUpdate;

            }

            @Override
            public void onFavoriteChanged(String jsonFavorite) {
                try {
                    if(jsonFavorite !=""){
                        mListadeFavoritos = new JSONArray(preferens.getListadeFavoritos(getApplicationContext()));

                    }
                    // An empty result is replaced with a new empty JSONArray.
                    if( mListadeFavoritos.length() == 0 ){
                        mListadeFavoritos = new JSONArray();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMoreOptionHistorial(HistorialCarreras seleccionhistorialcarreras) {
                Intent menorOptionHistorial = new Intent(Passenger_Activity.this, activity_showInfo_conductor.class);
                menorOptionHistorial.putExtra("mcurrentTaxi", seleccionhistorialcarreras);
                ArrayList<HistorialCarreras> arrayList = new ArrayList<>();
                arrayList.add(seleccionhistorialcarreras);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(menorOptionHistorial, ActivityOptions.makeSceneTransitionAnimation(Passenger_Activity.this).toBundle());
                } else {
                    startActivity(menorOptionHistorial);
                }

            }

            @Override
            public void onGetMyPosition(int tyupeSearch) {
                obtenerPosicionActual(tyupeSearch);
            }

            @Override
            public void onAddFavoritePlace(final String filtertitulo, final String buscartext, final LatLng mposition, final boolean isEdit) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LatLng position;
                        // Without an explicit position, the centre of the current camera is used.
                        if(mposition != null){
                            position = mposition;
                        }else{
                            position = mMap.getCameraPosition().target;

                        }
                        // The list is reloaded from storage before the change, then saved back in
                        // full as JSON and sent to the server.
                        getListadeLugaresFavoritos();
                        if(isEdit) {
                            mListadeLugaresFavoritos = updateList(position, filtertitulo, buscartext);
                        }else {
                            // New entries get the ic_location icon, with 0 and false for the last
                            // two fields.
                            mListadeLugaresFavoritos.add(new Ubicacion(R.mipmap.ic_location, filtertitulo, position.getLatitude(), position.getLongitude(), buscartext, 0, false));
                        }
                        Gson gson = new GsonBuilder().create();
                        JsonArray myCustomArray = gson.toJsonTree(mListadeLugaresFavoritos).getAsJsonArray();
                        preferens.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS,myCustomArray.toString(),Passenger_Activity.this);
                        mFragmentAgregarLugarFavorito.dismiss();
                        new ActionApp().AgregarFavoritoAsync(getApplicationContext(), mlistenerLugaresFavoritos,onLoginListener);
                        if( mFragmentPuntosFavoritos != null){
                            if( mFragmentPuntosFavoritos.isVisible()){
                                mFragmentPuntosFavoritos.setChangeList();
                            }
                        }
                        showToast(6);
                    }
                });
            }

            @Override
            public void onBackDissmisLugar() {
                mFragmentAgregarLugarFavorito.dismiss();
            }

            @Override
            public void onCantGetPlace(int typesearch,String placeid,LatLng latLng) {
                containerfeedbackpuntos.setVisibility(View.GONE);
                mtypeSearch = typesearch;
                // 0 retries for the origin and 1 for the destination; other values are ignored.
                // mtypeSearch is stored first, because delayGetPoint and delayGetPointDestino read
                // it.
                switch (typesearch){

                    case 0:
                        actionFailOrigen(placeid,latLng);
                        break;

                    case 1:
                        actionFailDestino(placeid,latLng);
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onPlacePiker() {
                displayPlacePicker();
            }

            @Override
            public void onSelectPositionMap(int type) {
                btncenter.setVisibility(View.VISIBLE);
                mPositionNoEncontrada = 0;
                if( type == 0 ){
                    btnadvertise_origen.setVisibility(View.GONE);
                }else{
                    btnadvertise_destino.setVisibility(View.GONE);
                }
                if(menuItemLOcation != null ){
                    if(!menuItemLOcation.isVisible()){
                        menuItemLOcation.setVisible(true);

                    }
                    invalidateOptionsMenu();

                }
                // Type 0 clears the origin; any other value clears the destination. This covers
                // the marker, coordinates, route lines, distance text and field text.
                if (type == 0) {
                    if(markerorigen == null) {
                        markerorigen = mMapInfo.getMarkerpointorigen();
                    }
                    if(markerorigen !=null){
                        mMap.removeAnnotation(markerorigen.getId());
                    }

                    state = 0;
                    markerorigen = null;
                    mMapInfo.setMarkerpointorigen(null);
                    origenlat = null;
                    mMapInfo.setOrigenlat(null);

                    Polyline temporalblack = mMapInfo.getPolylineblack();
                    polylinered = mMapInfo.getPolylinered();
                    // The route lines are removed only when both exist.
                    if (temporalblack != null && polylinered != null) {
                        polylinered.remove();
                        temporalblack.remove();
                    }

                    tvDistanceDuration.setVisibility(View.GONE);

                    btnDestino.setBackgroundResource(0);
                    btnOrigin.setBackgroundResource(R.drawable.roundbutton);

                    TextVieworigen.setText("");
                    btnDestino.setBackgroundResource(0);
                    btnOrigin.setBackgroundResource(R.drawable.roundbutton);
                } else {

                    if(markerdestino == null){
                        markerdestino = mMapInfo.getMarkerpointdestino();
                    }

                    if(markerdestino !=null){

                        mMap.getAnnotation(markerdestino.getId()).remove();
                    }
                    tvDistanceDuration.setVisibility(View.GONE);
                    markerdestino = null;
                    mMapInfo.setMarkerpointdestino(null);
                    destlat = null;
                    mMapInfo.setDestlat(null);

                    Polyline polylineblack = mMapInfo.getPolylineblack();
                    polylinered = mMapInfo.getPolylinered();
                    if (polylineblack != null && polylinered != null) {
                        polylinered.remove();
                        polylineblack.remove();
                    }
                    btnOrigin.setBackgroundResource(0);
                    btnDestino.setBackgroundResource(R.drawable.roundbutton);
                    TextViewdestino.setText("");
                    btnOrigin.setBackgroundResource(0);
                    btnDestino.setBackgroundResource(R.drawable.roundbutton);
                }
                // The button stays gray until a new route arrives; onDistanceAndTime sets it
                // yellow.
                btnNext.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));

                // The final value of state is the side being edited. It overrides the 0 set in the
                // origin branch.
                state = type;
            }

            @Override
            public void onCantGetRoute(String message) {
                if(stateconnection != 0 && origenlat != null) {
                    LatLng currentPosition = destlat;
                }

                // The error box is shown whatever the connection state.
                textFeedbackError.setText(getString(R.string.cant_get_route));
                mcontainer_feedback_info.setVisibility(View.VISIBLE);
            }

            @Override
            public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener listener) {
                // A new dialog is created only when an earlier instance exists. It uses the
                // current origin.
                if(mFragmentPiqueras  != null){

                    mFragmentPiqueras = FragmentPiqueras.newInstance(origenlat,"");
                    mFragmentPiqueras.setListenerChangeDataComplete(listenerAutocomplete);
                    mFragmentPiqueras.setOnloginListener(onLoginListener);
                    mFragmentPiqueras.setOnCharedPreferences(listener);
                    mFragmentPiqueras.show(fragmentManager,FragmentPiqueras.TAG);

                }
            }

            @Override
            public void onShowSelectFavorite() {
                mFragmentSelecFavorite = SeleccionFragment.newInstance("e", "");
                mFragmentSelecFavorite.setOnchangeList(listenerAutocomplete);
                mFragmentSelecFavorite.show(fragmentManager, FragmentPiqueras.TAG);
            }

            @Override
            public void onSendEmailClient(final String rideid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( mFragmentHistorialCarrera != null){
                            // The waiting dialog is not opened twice. The email request goes out
                            // even when the dialog was already showing.
                            if(mDialogCancelarEmail !=null){
                                if(!isFinishing() && !mDialogCancelarEmail.isShowing()) {
                                    showAlertDialogEmail();
                                }
                            }else{
                                if(!isFinishing()) {
                                    showAlertDialogEmail();
                                }
                            }
                            mFragmentHistorialCarrera.sendEmailClient(getApplicationContext(), rideid);
                        }
                    }
                });

            }

            @Override
            public void onCantSentEmail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mDialogCancelarEmail != null && !isFinishing()){
                            mDialogCancelarEmail.dismiss();
                            MostrarDialogInfo(0);
                        }

                    }
                });
            }


            @Override
            public void onEmailSend() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mDialogCancelarEmail != null && !isFinishing()){
                            mDialogCancelarEmail.dismiss();
                            MostrarDialogInfo(1);
                        }

                    }
                });
            }

            @Override
            public void onCancelRideForUser(final boolean abortForService) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        state = 4;
                        MostrarAdvertiseCancelRide(abortForService,true);
                    }
                });
            }


            @Override
            public void onFavoriteSelect(ArrayList<FavoriteSelect> favoriteSelectFromListener) {

                lista_Fav_seleccionados = favoriteSelectFromListener;

                if( lista_Fav_seleccionados != null && lista_Fav_seleccionados.size() > 0){
                    boolean valor = false;
                    // Any checked entry colours the favorite option; with none checked, it is
                    // reset. The loop stops at the first checked entry only when fragmentcarrera
                    // exists.
                    for (FavoriteSelect item: lista_Fav_seleccionados) {
                        if(item.checked){
                            valor = true;
                            if(fragmentcarrera != null){
                                fragmentcarrera.setChangeColorFavortie();
                                break;
                            }
                        }
                    }

                    if(!valor){
                        if(fragmentcarrera != null){
                            fragmentcarrera.favoritoNoMarcado();
                        }
                    }

                }
            }

            @Override
            public void CantGetMyFavorite(final ProgressDialog progressDialog) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message appears only if the progress dialog was still showing.
                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                            showMessageComunicate(getResources().getString(R.string.no_econtraron_favoritos));
                        }
                    }
                });
            }

            @Override
            public void CantRemoveTaxi(final ProgressDialog progressDialogRemover) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(progressDialogRemover != null && progressDialogRemover.isShowing()){
                            progressDialogRemover.dismiss();
                        }
                    }
                });

            }

            @Override
            public void CantAddFavorite(final ProgressDialog progressDialog,final String response ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(4);
                    }
                });

            }

            @Override
            public void onDriverAddToBlackList(final String conductor) {
            }

            @Override
            public void onGetPiquerasList(String jsonStructura) {

                createListPiquerasFromResponse(jsonStructura);
            }

            @Override
            public void onGetPositionFromFavoritePlace(int tyupeSearch, Ubicacion punto) {
                LatLng position = new LatLng(punto.getLat(), punto.getLon());
                if(tyupeSearch == 0) {
                    btnadvertise_origen.setVisibility(View.GONE);
                }else{
                    btnadvertise_destino.setVisibility(View.GONE);
                }
                positionFromFavoritePlace(tyupeSearch,position,punto.getDetalle_punto(), punto.getItem());


            }

        };
        mCountTaxiSelect = 0;
        isconfirmado = false;
        mListenerdata = new OnSelcetedData() {
            @Override
            public void onSelectedDataForUser(Taxi message) {
                // A second selection is ignored while the confirm dialog is already showing.
                if(mDialogConfirmarTaxi != null) {
                    if (!mDialogConfirmarTaxi.isShowing()){
                        MostrarDialogAlertConfirmar(message);
                    }
                }else {
                    MostrarDialogAlertConfirmar(message);
                }
            }

            @Override
            public void onPreviewDataSelected(Taxi taxi,int type) {
                if(taxi != null) {
                    String foto = "";
                    if(type ==  1){
                        foto = taxi.getPiquera();
                    }else {
                        foto = taxi.getCedulatxt();
                    }

                    mostrarPreviewFotoConductor(foto,taxi.getDriver(),type);
                }

            }

        };
        mCauseAbort = 5;
        mcostoCarrera = 0;
        origenAgregado = 0;
        MboundsTaxis = new LatLngBounds.Builder();
        mylistener = new OnChangeData() {
            @Override
            public void onNewTaxiRecive(final Taxi taxiRecive, final LatLng origen,State state) {
                // The list fragment is looked up by tag on every offer, so an instance recreated
                // by the fragment manager is the one used.
                fragmentTaxistaList = (FragmentTaxistaList) fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
                // In the before-confirm state the persisted app state is left alone. Otherwise
                // each offer stores the state it came with.
                if(!estado_antes_confirmar){
                    preferens.setStateApp("stateapp",state.toString(),getApplicationContext());
                }
                // Offers that arrive after a taxi is confirmed are ignored.
                if( !confirmada) {
                    String nombretaxista ="";

                    banderaRemove = false;
                    if (taxiRecive != null) {
                        mListadeTaxistasAcept.add(taxiRecive);
                        nombretaxista = taxiRecive.getDriver();
                        taxiRecive.setOrigenlat(origen);
                    }

                    if(isBound) {
                        mService.showNotification(taxiRecive);
                    }
                    if(fragmentTaxistaList !=null) {
                        if (fragmentTaxistaList.isVisible()) {
                            // banderaRemove becomes true when the vehicle key is in
                            // taxidelleted_list. In that case the taxi is not loaded into the
                            // visible list again.
                            if (taxidelleted_list != null) {
                                if (taxidelleted_list.size() > 0) {
                                    for (String item : taxidelleted_list) {
                                        if (item.equals(taxiRecive.getVehiclekey())) {
                                            banderaRemove = true;
                                        } else {
                                            banderaRemove = false;
                                        }

                                    }
                                }
                            }
                        }
                        final String finalNombretaxista = nombretaxista;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markeroption = new MarkerViewOptions()
                                        .position(new LatLng(origen.getLatitude(), origen.getLongitude())).title(finalNombretaxista)
                                        .snippet("Taxista")
                                        .icon(icon_marker_location);
                                markertaxi = mMap.addMarker(markeroption);


                                if (markerorigen != null && markerdestino != null) {
                                    // origenAgregado makes origin and destination go into
                                    // MboundsTaxis only once. The builder keeps every taxi
                                    // position added since, so the camera frames all offers plus
                                    // both route points. For example, three offers give bounds
                                    // over five points.
                                    if( origenAgregado == 0 ) {
                                        MboundsTaxis.include(markerorigen.getPosition());
                                        MboundsTaxis.include(markerdestino.getPosition());
                                        origenAgregado = 1;
                                    }
                                }


                                MboundsTaxis.include(markertaxi.getPosition());
                                // In the before-confirm state, markers are added hidden and the
                                // drawer is not opened.
                                if( !estado_antes_confirmar ){
                                    markertaxi.setVisible(true);
                                }else {
                                    markertaxi.setVisible(false);
                                }
                                // The new taxi was appended without a marker, so it receives
                                // markertaxi here. Taxis that already have a marker keep theirs.
                                for (Taxi taxitemp : mListadeTaxistasAcept) {
                                    if (taxitemp.getMarker() == null) {
                                        taxitemp.setMarker(markertaxi);
                                    }
                                }

                                if (!banderaRemove) {
                                    fragmentTaxistaList.LoadTaxi(taxiRecive);
                                    fragmentTaxistaList.setVisibilityProgres();
                                }


                                // Any stored driver duration is cleared whenever a new offer
                                // arrives.
                                duracionTaxista = null;
                                mMapInfo.setDuration(null);

                                // One single-entry map is stored per offer, keyed by driver key.
                                // onConfirmRide walks these maps to keep only the chosen driver's
                                // marker.
                                HashMap<String, MarkerView> hashMap = new HashMap<String, MarkerView>();
                                hashMap.put(taxiRecive.getDriverkey(), markertaxi);
                                listademarker.add(hashMap);

                                if (origenAgregado == 1) {
                                    // The camera fits the bounds with 10 px padding. It moves only
                                    // after origin and destination are in the bounds and the map
                                    // has loaded.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(MboundsTaxis.build(), 10);
                                    if(isMapLoaded){
                                        mMap.animateCamera(cu);
                                    }
                                }
                                if( !estado_antes_confirmar ){
                                    mDrawerLayout.openDrawer(GravityCompat.END);
                                }

                            }
                        });

                    }
                }
            }

            @Override
            public void onRemoveTaxista(final String vehiclekey, final int causaAbort) {
                // Causes 4, 6 and 7 only record mCauseAbort, and 6 also stops the list timer.
                // Markers and list stay untouched, and the connection error handlers read the
                // cause later.
                if(causaAbort == 4){
                    mCauseAbort = causaAbort;
                    return;
                }
                if(causaAbort == 6){
                    if(fragmentTaxistaList !=null && fragmentTaxistaList.isVisible()){
                        fragmentTaxistaList.StopTimer();
                    }
                    mCauseAbort = 6;
                    return;
                }
                if(causaAbort == 7){
                    mCauseAbort = 7;
                    return;
                }
                // While the list is showing and nothing is selected, the offer is dropped from the
                // list. Cause 3 only records the cause.
                if(fragmentTaxistaList.isVisible() && taxiseleccionado == null) {
                    if ( causaAbort == 3) {
                        mCauseAbort = causaAbort;
                        return;
                    }
                    if (vehiclekey == null) {
                        return;
                    }

                    // Remembered so that a repeat offer from the same vehicle is not listed again;
                    // see banderaRemove in onNewTaxiRecive.
                    taxidelleted_list.add(vehiclekey);
                    fragmentTaxistaList = (FragmentTaxistaList) fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);

                    isShowinTaxi(vehiclekey);

                    fragmentTaxistaList.RemoveTaxista(vehiclekey);
                    fragmentTaxistaList.setShowProgress();


                    if(mListadeTaxistasAcept != null) {
                        for (Taxi item : mListadeTaxistasAcept) {
                            // Keys are compared after trim(), so surrounding whitespace on either
                            // side does not prevent a match.
                            if (item.getVehiclekey().trim().equals(vehiclekey.trim())) {
                                markertaxi = item.getMarker();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (markertaxi != null) {
                                            mMap.getAnnotation(markertaxi.getId()).remove();
                                            markertaxi = null;
                                        }
                                    }

                                });
                            }

                        }


                    }
                }else{
                    if (vehiclekey == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // busquedaBarcode values 1 and 2 force the barcode state before the
                            // null fallback below.
                            if ( busquedaBarcode == 1 || busquedaBarcode == 2) {
                                estadoPrincipal = StatePrincipal.RIDEBARCODE;
                            }

                            // A null main state is treated as FINAL.
                            if(estadoPrincipal == null){
                                estadoPrincipal = StatePrincipal.FINAL;
                            }

                            // For a barcode ride, a removal ends the ride. The socket is closed
                            // with mcanceladaporUsuario already set, so the connection error that
                            // follows is not handled as a failure. The screen then returns to
                            // INICIO.
                            if( estadoPrincipal == StatePrincipal.RIDEBARCODE ){
                                if(mDialogCancelarCarreraBarcode != null  && mDialogCancelarCarreraBarcode.isShowing()) {
                                    mDialogCancelarCarreraBarcode.dismiss();
                                }
                                if(isBound) {
                                    mcanceladaporUsuario = true;
                                    if (mService != null) {
                                        mService.desconectar();
                                    }
                                    estadoPrincipal = StatePrincipal.INICIO;
                                    _estadoApp = State.REQUESTINITIAL;
                                    btnNext.setVisibility(View.VISIBLE);
                                    confirmada = false;
                                    estado_antes_confirmar = false;
                                    busquedaBarcode = 0;
                                    taxiseleccionado = null;

                                    DialogNoSePudoAsociar(getString(R.string.carrera_rechazada_por_taxista));
                                }

                            }else {


                                mCauseAbort = causaAbort;
                                if (taxiseleccionado != null) {
                                    if(vehiclekey != null && taxiseleccionado.getVehiclekey() != null) {

                                        // Only removal of the selected vehicle matters here. The
                                        // passenger goes back to the list with a restarted timer.
                                        // If the list fragment is gone, the socket is closed under
                                        // cause 4 instead.
                                        if (vehiclekey.equals(taxiseleccionado.getVehiclekey())) {
                                            linearFeedbackConfirm.setVisibility(View.GONE);
                                            if (slidingPaneLayout != null) {
                                                slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                            }
                                            fragmentTaxistaList = (FragmentTaxistaList) fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
                                            isShowinTaxi(vehiclekey);

                                            if (fragmentTaxistaList != null) {
                                                fragmentTaxistaList.RemoveTaxista(vehiclekey);
                                                fragmentTaxistaList.RestartTimer();
                                                fragmentTaxistaList.setShowProgress();
                                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
                                                mDrawerLayout.openDrawer(GravityCompat.END);
                                                if(menuItemTaxiList != null){
                                                    menuItemTaxiList.setVisible(true);
                                                }
                                            } else {
                                                mFeedbackReconectar.setVisibility(View.GONE);
                                                if(menuItemTaxiList != null){
                                                    menuItemTaxiList.setVisible(false);
                                                }
                                                // Set before desconectar, so the connection error
                                                // that follows takes the cause-4 path in
                                                // onConnError, which checks the last ride.
                                                mCauseAbort = 4;
                                                if (isBound) {
                                                    mService.desconectar();
                                                }
                                            }


                                            confirmada = false;
                                            carreraPerdida = true;

                                            if (fragmentConfirm != null && !isFinishing()) {
                                                fragmentManager.beginTransaction().remove(fragmentConfirm).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                                                menuItemCompartir.setVisible(false);

                                            }
                                            if(taxiseleccionado .getMarker() != null){
                                                markertaxi = taxiseleccionado .getMarker();

                                                mMap.getAnnotation(markertaxi.getId()).remove();
                                                markertaxi = null;
                                            }

                                            if(mHandlerOverConfirm != null) {
                                                mHandlerOverConfirm.removeCallbacksAndMessages(null);
                                            }
                                            taxiseleccionado = null;
                                            estado_antes_confirmar = false;

                                            // The number of remaining offers is passed to the
                                            // can't-confirm dialog. It is 0 when the list fragment
                                            // no longer exists.
                                            int cantidad =0;
                                            if (fragmentTaxistaList != null){
                                                cantidad =  fragmentTaxistaList.getCountList();
                                            }

                                            show_AlertDialogCantConfirmRide(cantidad);

                                            preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO,"",getApplicationContext());
                                            preferens.setStateApp("stateapp","",getApplicationContext());

                                        }
                                    }
                                }
                            }
                        }
                    });

                }

            }

            @Override
            public void onReciveAbort(final String vehiclekey, final int causaAbort,String rideshareToken) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cause is recorded first, so every branch below and any later handler
                        // sees it.
                        mCauseAbort = causaAbort;
                        if(mFeedbackReconectar.getVisibility() == View.VISIBLE){
                            mFeedbackReconectar.setVisibility(View.GONE);
                        }

                        if(mrideToken != "" ){
                            isRideShare = true;
                            estadoPrincipal = StatePrincipal.RIDESHARE;
                        }
                        // Ride-share and barcode rides have their own handling. The cause codes
                        // below apply only to the normal flow.
                        if( estadoPrincipal == StatePrincipal.RIDESHARE  ||  estadoPrincipal == StatePrincipal.RIDEBARCODE) {
                            if(estadoPrincipal == StatePrincipal.RIDEBARCODE){

                                if(mDialogCancelarCarreraBarcode != null && mDialogCancelarCarreraBarcode.isShowing()){
                                    mDialogCancelarCarreraBarcode.dismiss();
                                }
                                if(isBound) {
                                    mcanceladaporUsuario = true;
                                    confirmada = false;
                                    if(mService != null){
                                        mService.desconectar();
                                    }

                                }

                            }else{
                                desHabilitarOptions();
                                relativeLayoutprogres.setVisibility(View.GONE);
                                txtCantGetRideShare.setVisibility(View.VISIBLE);

                                if(slidingPaneLayout != null) {
                                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                }
                                if( fragmentConfirm != null && !isFinishing() && (fragmentConfirm.isVisible() || fragmentConfirm.isHidden())){
                                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentConfirm).commitAllowingStateLoss();

                                }
                                if(menuCarrer_Curso != null){
                                    menuCarrer_Curso.setVisible(false);
                                }
                                if(menuItemChat != null){
                                    menuItemChat.setVisible(false);
                                }
                                if(menuItemCompartir != null){
                                    menuItemCompartir.setVisible(false);
                                }
                                estadoPrincipal = StatePrincipal.INICIO;
                            }
                        }
                        else {

                            // Cause 0 is handled below as a cancellation by the driver. Cause 3
                            // cancels the ride locally and resets the cause to 5, the same value
                            // set in the constructor and after a retry. Causes 1 and 4 with a
                            // known vehicle clear the saved ride. Anything else only clears the
                            // saved state.
                            if (causaAbort != 1 && causaAbort != 4) {

                                if (causaAbort == 0) {

                                    if (taxiseleccionado != null ) {
                                        if ( taxiseleccionado.getVehiclekey() != null  ) {
                                            String keydriver = vehiclekey;
                                            // With no vehicle key from the server, the
                                            // cancellation is shown without clearing the saved
                                            // state.
                                            if (keydriver == null) {
                                                confirmada = false;
                                                showCanceladaTaxi();
                                                return;
                                            }
                                            // Only an abort for the selected vehicle clears the
                                            // ride. An abort for any other vehicle is ignored.
                                            if (keydriver.equals(taxiseleccionado.getVehiclekey())) {

                                                confirmada = false;
                                                RemoverFragment();
                                                preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                                                preferens.setStateApp("stateapp", "", getApplicationContext());
                                                preferens.saveStateRide("saveride", "", getApplicationContext());
                                                preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                                                if (markertaxi != null) {
                                                    mMap.getAnnotation(markertaxi.getId()).remove();
                                                    markertaxi = null;
                                                }

                                                mcanceladaporUsuario = true;
                                                linearFeedbackConfirm.setVisibility(View.GONE);
                                                containerDetail.setVisibility(View.VISIBLE);
                                                btnNext.setVisibility(View.GONE);

                                                if (mFragmentRideChat.isAdded()) {
                                                    if (mFragmentRideChat.isVisible()) {
                                                        mDrawerLayout.closeDrawer(GravityCompat.END);
                                                    }
                                                    mFragmentRideChat.HideKeyboard();
                                                    linearcontainer.setVisibility(View.GONE);
                                                    if (!isFinishing()) {
                                                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(mFragmentRideChat).commitAllowingStateLoss();
                                                    }
                                                }

                                                estado_antes_confirmar = false;
                                                showCanceladaTaxi();
                                                toolbar.setSubtitle("");

                                            }
                                        }
                                    } else {
                                        // With no selected taxi, the abort ends the whole search.
                                        // Chat and taxi list are removed and the saved state is
                                        // cleared.
                                        MarkerView temp = markertaxi;
                                        btnNext.setVisibility(View.GONE);
                                        if (mFragmentRideChat.isAdded()) {
                                            if (mFragmentRideChat.isVisible()) {
                                                mDrawerLayout.closeDrawer(GravityCompat.END);
                                            }
                                            mFragmentRideChat.HideKeyboard();
                                            linearcontainer.setVisibility(View.GONE);
                                            if (!isFinishing()) {
                                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(mFragmentRideChat).commitAllowingStateLoss();
                                            }
                                        }
                                        if (!isFinishing()) {

                                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentTaxistaList).commitAllowingStateLoss();

                                        }
                                        confirmada = false;
                                        estado_antes_confirmar = false;
                                        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                                        preferens.setStateApp("stateapp", "", getApplicationContext());
                                        preferens.saveStateRide("saveride", "", getApplicationContext());
                                        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                                        showCanceladaTaxi();

                                    }


                                } else if (causaAbort == 3) {

                                    cancelRide();
                                    mCauseAbort = 5;
                                } else {
                                    preferens.setStateApp("stateapp", "", getApplicationContext());
                                    preferens.saveStateRide("saveride", "", getApplicationContext());
                                    preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                                }
                            } else if (taxiseleccionado != null && taxiseleccionado.getVehiclekey() != null) {
                                linearFeedbackConfirm.setVisibility(View.GONE);
                                preferens.setStateApp("stateapp", "", getApplicationContext());
                                preferens.saveStateRide("saveride", "", getApplicationContext());
                                // Only cause 1 also forgets the saved selected taxi; cause 4 keeps
                                // it.
                                if (causaAbort == 1 ){
                                    preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                                }

                                preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                            }
                        }

                    }
                });

            }

            @Override
            public void onGetTaxiForBarcode(Taxi taxi,State estadoApp) {
                taxiseleccionado = taxi ;

                if(slidingPaneLayout != null){
                    slidingPaneLayout.setOverlayed(false);
                }
                // Set before the UI runnable, so abort handlers already see a barcode ride.
                estadoPrincipal = StatePrincipal.RIDEBARCODE;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setVisibility(View.GONE);
                        // busquedaBarcode 2, set by onDataFromBeacon, closes the beacon list and
                        // asks for confirmation.
                        if(busquedaBarcode == 2) {
                            if (mfragmentBeaconList != null && mfragmentBeaconList.isVisible() && !isFinishing()) {
                                fragmentManager.beginTransaction().remove(mfragmentBeaconList).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                                toolbar.setTitle("");
                            }
                        }
                        String taxiseleccionadojson = creatJsonTaxistaSeleccionado(taxiseleccionado);
                        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO,taxiseleccionadojson.toString(),getApplicationContext());

                        if(busquedaBarcode == 2){
                            MostrarDialogAlert();
                        }

                        // redireq is rebuilt from the vehicle's device id. If parsing fails, the
                        // previous value stays.
                        String jsonstringremo = CreajsonRideStreet(taxiseleccionado.getImeidevice());
                        try {
                            redireq = new JSONObject(jsonstringremo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });


            }

            @Override
            public void onCantConnectWithTaxi(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Acts only if the barcode dialog was created. busquedaBarcode 1 shows
                        // toast 5 and re-enables Next; other values show the association error.
                        if( mDialogCancelarCarreraBarcode != null){
                            mDialogCancelarCarreraBarcode.dismiss();
                            confirmada = false;
                            if(busquedaBarcode == 1){
                                showToast(5);
                                btnNext.setVisibility(View.VISIBLE);
                            }else {
                                DialogNoSePudoAsociar(getString(R.string.error_no_selogro_asociarla_carrera));

                            }
                        }
                    }
                });
            }

            @Override
            public void onSendChatTaxi(final ChatMessage menssage, final String rideId) {
                String sendmessage = CreatejsonText("text", menssage, rideId);
                // The message is sent only when bound and CreatejsonText returned a message.
                if (isBound && sendmessage !=null){
                    mService.sendMessage(sendmessage);
                }
            }

            @Override
            public void onCantSendChatTaxi(ChatMessage message) {
                if(mFragmentRideChat != null) {
                    if( mFragmentRideChat.isAdded()) {
                        mFragmentRideChat.changeListMessage(message);
                    }
                }
            }

            @Override
            public void onChatReciveForTaxi(final ChatMessage chatfromTaxi) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Ride-share messages are dropped. Others are labelled with the driver's
                        // name, or "Taxi" when none is selected, and then counted.
                        if(estadoPrincipal != StatePrincipal.RIDESHARE){
                            if(taxiseleccionado !=null){
                                chatfromTaxi.nameuserchat = taxiseleccionado.getDriver();
                            }else{
                                chatfromTaxi.nameuserchat = "Taxi";
                            }

                            contadorMensajes++;
                            // The menu is rebuilt after contadorMensajes changes.
                            invalidateOptionsMenu();
                            mFragmentRideChat.setNewMessageFromDriver(chatfromTaxi);
                        }

                    }
                });

            }

            @Override
            public void OnDriverShare(Taxi taxista) {
                // The driver key is overwritten with mFavoriteShare before the dialog opens.
                taxista.setDriverkey(mFavoriteShare);
                mFragmentAddFavorito = FragmentAddFavoriteDialog.newInstance(mFavoriteShare, "Favoritos");
                mFragmentAddFavorito.setOnLoginListener(onLoginListener);
                mFragmentAddFavorito.setOnChangeComplete(listenerAutocomplete);
                mFragmentAddFavorito.setTaxistaSeleccionado(taxista);
                mFragmentAddFavorito.show(fragmentManager, FragmentAddFavoriteDialog.TAG);
            }

            @Override
            public void onTaxiFromBeacon(Taxi taxi, LatLng origen, State estadoApp) {
                if( mfragmentBeaconList !=null){
                    mfragmentBeaconList.setOnChangeData(listenerAutocomplete);
                    mfragmentBeaconList.setNewTaxiRecive(taxi);
                }
            }

            @Override
            public void onSetCostChange(final ServiceConnection.StructurCost mCost) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( containe_cost.getVisibility() != View.VISIBLE){
                            containe_cost.setVisibility(View.VISIBLE);
                        }
                        // A null cost shows as 0. The cost container is made visible in both
                        // cases.
                        if(mCost !=null) {
                            mcostoCarrera = mCost.getMeter();
                        }else{
                            mcostoCarrera = 0;
                        }
                        if (fragmentConfirm != null) {
                            fragmentConfirm.setCost(mCost);
                        }

                    }
                });
            }

            @Override
            public void onCantGetDriver() {
            }

            @Override
            public void onPreViewFoto(Taxi taxi) {
            }

            @Override
            public void onRemoveTaxiFavorite(String driverKeyFavorite) {
            }

            @Override
            public void onShareDriver(String url) {
            }

        };
        estado_antes_confirmar = false;
        listenerStateConnection = new OnStateConenction() {
            @Override
            public void onStateOffline(String message) {
                // Set first, so ride actions started while the UI runnable is pending already see
                // the offline state.
                mPassengerDesconectado = 0;
                if (mFeedbackReconectar.getVisibility() == View.VISIBLE) {
                    mFeedbackReconectar.setVisibility(View.GONE);
                }
                if (linearFeedbackConfirm.getVisibility() == View.VISIBLE) {
                    linearFeedbackConfirm.setVisibility(View.GONE);
                }
                if (relativeLayoutprogres != null) {
                    relativeLayoutprogres.setVisibility(View.GONE);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setBackgroundColor(getResources().getColor(R.color.gray_3));
                        containerDetail.setVisibility(View.GONE);
                        textsinconexion.setVisibility(View.VISIBLE);
                        // The end drawer is locked closed while offline.
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                        desHabilitarOptions();
                        // Marks the offline period for onStateOnline, which runs its reconnection
                        // handling once while this is 0.
                        stateconnection = 0;
                        if (mHandlerOverConfirm != null) {
                            mHandlerOverConfirm.removeCallbacksAndMessages(null);
                        }
                        if (mFragmentListFavoritos != null && mFragmentListFavoritos.isVisible()) {
                            mFragmentListFavoritos.setShowDisconnect(mPassengerDesconectado);
                        }
                        if (mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()) {
                            mfragmentSectionSearch.setShowDisconnect(mPassengerDesconectado);
                        }
                        if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
                            mFragmentPiqueras.setShowDisconnect(mPassengerDesconectado);
                        }
                        // A pending taxi list cannot continue offline. The fragment is removed
                        // together with its menu item and the list of removed vehicle keys.
                        if (fragmentTaxistaList != null && fragmentTaxistaList.isAdded()) {
                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentTaxistaList).commitAllowingStateLoss();
                            btnNext.setVisibility(View.GONE);
                            if (menuItemTaxiList != null) {
                                if (menuItemTaxiList.isVisible()) {
                                    menuItemTaxiList.setVisible(false);
                                    mStatusItem = false;
                                }
                                if (taxidelleted_list != null) {
                                    taxidelleted_list.clear();
                                }
                            }
                            toolbar.setSubtitle("");
                        }
                        // A confirmed ride stays on screen, but cancelling is disabled. Alert 0 is
                        // not shown again if fragDialog is already visible.
                        if (fragmentConfirm != null && fragmentConfirm.isAdded()) {
                            fragmentConfirm.setEnableCancel(false);
                            btnNext.setVisibility(View.GONE);
                            if (mFragmentRideChat != null && menuItemChat.isVisible()) {
                                menuItemChat.setVisible(false);
                            }
                            toolbar.setSubtitle("");
                            if (!isFinishing()) {
                                if (fragDialog == null) {
                                    showAlertDialog(0);
                                } else if (!fragDialog.isVisible()) {
                                    showAlertDialog(0);
                                }
                            }
                        }
                        // While waiting for drivers, the last driver marker is taken off the map.
                        if (estadoPrincipal == StatePrincipal.WAITING) {
                            if (markertaxi != null) {
                                mMap.getAnnotation(markertaxi.getId()).remove();
                                markertaxi = null;
                            }
                            if (menuItemTaxiList != null && menuItemTaxiList.isVisible()) {
                                menuItemTaxiList.setVisible(false);
                                mStatusItem = false;
                                if (taxidelleted_list != null) {
                                    taxidelleted_list.clear();
                                }
                            }
                        }
                    }
                });
                if (mDialogConfirmarTaxi != null && mDialogConfirmarTaxi.isShowing()) {
                    mDialogConfirmarTaxi.dismiss();
                }
                if (mDialogCancelarCarrera != null && mDialogCancelarCarrera.isShowing()) {
                    mDialogCancelarCarrera.dismiss();
                }
            }

            @Override
            public void onStateOnline(String message) {
                // mPassengerDesconectado is 1 while online and 0 while offline. Ride actions check
                // for != 0 before talking to the server.
                mPassengerDesconectado = 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textsinconexion.setVisibility(View.GONE);
                        toolbar.setBackgroundColor(getResources().getColor(R.color.oficial_yellow));
                        habilitarOption();
                        if (mFragmentListFavoritos != null && mFragmentListFavoritos.isVisible()) {
                            mFragmentListFavoritos.seTHideDisconnect(mPassengerDesconectado);
                        }
                        if (mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()) {
                            mfragmentSectionSearch.setHideDisconnect(mPassengerDesconectado);
                        }
                        if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
                            mFragmentPiqueras.setHideDisconnect(mPassengerDesconectado);
                        }
                        // dismissDialog runs only while the activity is not resumed.
                        if (!isOnresume) {
                            dismissDialog();
                        }
                        // Ask the server for the ride state after reconnecting
                        if (confirmada && stateconnection == 0) {
                            // With no selected taxi, the echo stays empty and is still passed to
                            // sendMessage.
                            String echo = "";
                            if (taxiseleccionado != null) {
                                echo = Creajsonecho("echo", taxiseleccionado.getRideid());
                            }
                            if (isBound) {
                                if (estadoPrincipal != null && estadoPrincipal != StatePrincipal.RIDESHARE) {
                                    // Only a ride that is not a ride share clears the service's
                                    // shared-ride flag. A null estadoPrincipal leaves the flag
                                    // untouched.
                                    mService.setCompartida(false);
                                }
                                mService.estadoreconect = 1;
                                mService.sendMessage(echo);
                            }
                        } else if (stateconnection == 0 && estado_antes_confirmar) {
                            String echo = "";
                            if (taxiseleccionado != null) {
                                echo = Creajsonecho("echo", taxiseleccionado.getRideid());
                            }
                            if (isBound) {
                                if (estadoPrincipal != null && estadoPrincipal != StatePrincipal.RIDESHARE) {
                                    mService.setCompartida(false);
                                }
                                mService.estadoreconect = 1;
                                mService.sendMessage(echo);
                            }
                        }
                        // stateconnection is 0 only after onStateOffline, or after the reset at
                        // the end of this method. So this block runs once per offline period, and
                        // every path inside it sets the value back to 1.
                        if (stateconnection == 0) {
                            if (estadoPrincipal != StatePrincipal.FINAL) {
                                // In WAITING, the retry panel is offered only when the service
                                // socket is closed. A null mService skips it but still marks the
                                // reconnection as handled.
                                if (estadoPrincipal == StatePrincipal.WAITING) {
                                    btnNext.setVisibility(View.GONE);
                                    if (mService != null && !mService.isOpen()) {
                                        fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                        estadoPrincipal.conectado(fragmentManager, fragmentReinteintar, fragmentdesconectado, "Hubo un problema de comunicaci\u00f3n");
                                        fragmentReinteintar.setOnStateRide(listenerRaid);
                                        TextVieworigen.setEnabled(true);
                                        TextViewdestino.setEnabled(true);
                                        btnOrigin.setEnabled(true);
                                        btnDestino.setEnabled(true);
                                        containerDetail.setVisibility(View.VISIBLE);
                                    }
                                    stateconnection = 1;
                                } else if (estadoPrincipal != StatePrincipal.RIDESHARE && estadoPrincipal != StatePrincipal.RIDEBARCODE) {
                                    estadoPrincipal.conectado(fragmentManager, fragmentdesconectado, fragmentdesconectado, "Hubo un problema de comunicaci\u00f3n");
                                    containerDetail.setVisibility(View.GONE);
                                    stateconnection = 1;
                                } else {
                                    stateconnection = 1;
                                }
                            } else {
                                stateconnection = 1;
                                boolean open;
                                if (isBound) {
                                    open = mService.isOpen();
                                } else {
                                    open = false;
                                }
                                // Reached in the FINAL state. For a confirmed ride with an open
                                // socket, not cancelled by the user, and a cause other than 0, 1
                                // or 4, the taxi drawer is closed and its list state cleared.
                                if (!mcanceladaporUsuario && mCauseAbort != 0 && mCauseAbort != 1 && mCauseAbort != 4 && confirmada && open) {
                                    if (isBound) {
                                        if (!fragmentdesconectado.isVisible() && !fragmentdesconectado.isAdded()) {
                                            if (!open && !isFinishing()) {
                                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containerdesconectado, fragmentdesconectado, FragmentDesconectar.TAG).commitAllowingStateLoss();
                                                container_desconectado.setVisibility(View.VISIBLE);
                                            }
                                            mDrawerLayout.closeDrawer(GravityCompat.END);
                                            if (menuItemTaxiList != null) {
                                                if (menuItemTaxiList.isVisible()) {
                                                    menuItemTaxiList.setVisible(false);
                                                }
                                                mStatusItem = false;
                                                if (taxidelleted_list != null) {
                                                    taxidelleted_list.clear();
                                                }
                                            }
                                        }
                                        mcanceladaporUsuario = false;
                                    }
                                } else {
                                    if (isBound) {
                                        mstadoApp = mService.getEstadoApp();
                                    } else {
                                        mstadoApp = null;
                                    }
                                    // Otherwise, a retry panel appears for a lost ride or one at
                                    // STEP_ACEPT, but not while the service reports BEFORECONFIRM.
                                    // It also needs an earlier fragmentReinteintar to exist.
                                    if (mstadoApp != null && (carreraPerdida || mstadoApp.equals(State.STEP_ACEPT))) {
                                        if (mstadoApp.equals(State.BEFORECONFIRM)) {
                                            return;
                                        }
                                        if (fragmentReinteintar != null) {
                                            fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                            if (!isFinishing()) {
                                                fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                            }
                                            fragmentReinteintar.setOnStateRide(listenerRaid);
                                            containerDetail.setVisibility(View.VISIBLE);
                                            TextViewdestino.setEnabled(true);
                                            TextVieworigen.setEnabled(true);
                                            btnDestino.setEnabled(true);
                                            btnOrigin.setEnabled(true);
                                        }
                                    }
                                }
                            }
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                        } else if (!fragmentDialogReconectar.isVisible() && !mcanceladaporUsuario && !mCarreraTerminada && estadoPrincipal != StatePrincipal.INICIO) {
                            stateconnection = 0;
                        }
                    }
                });
            }

            @Override
            public void onStateConnectionGoogleMap() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clear();
                    }
                });
            }

            @Override
            public void onPositionFromGoogle(LatLng position, int typeSearch) {
                if (position != null) {
                    if (typeSearch == 0) {
                        origenlat = position;
                    } else {
                        destlat = position;
                    }
                    if (isMapLoaded) {
                        createMarker(typeSearch);
                    }
                }
            }
        };
        onwebsocketConnect = new WebSoketCon() {
            @Override
            public void onConnError(final String message, final State _estadoRide) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFeedbackReconectar.getVisibility() == View.VISIBLE) {
                            mFeedbackReconectar.setVisibility(View.GONE);
                        }
                        if (linearFeedbackConfirm.getVisibility() == View.VISIBLE) {
                            linearFeedbackConfirm.setVisibility(View.GONE);
                        }
                        if (mDialogFragmentPreView != null && mDialogFragmentPreView.getDialog() != null) {
                            mDialogFragmentPreView.getDialog().dismiss();
                        }
                        if (malert_cantConfirm != null && !isFinishing() && malert_cantConfirm.isShowing()) {
                            malert_cantConfirm.dismiss();
                        }
                        if (mDialogCancelarCarreraBarcode != null && mDialogCancelarCarreraBarcode.isShowing()) {
                            mDialogCancelarCarreraBarcode.dismiss();
                            confirmada = false;
                            if (isBound && mService != null) {
                                mService.restoreEstadoApp();
                            }
                            estadoPrincipal = StatePrincipal.INICIO;
                        }
                        if (menuCarrer_Curso != null) {
                            menuCarrer_Curso.setVisible(false);
                        }
                        if (mHandlerOverConfirm != null) {
                            mHandlerOverConfirm.removeCallbacksAndMessages(null);
                        }
                        if (mHandlerSendStateGps != null) {
                            mHandlerSendStateGps.removeCallbacksAndMessages(null);
                        }
                        if (mDrawerLayout != null) {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
                            mDrawerLayout.closeDrawer(GravityCompat.END);
                        }
                        // While mTerminadoAlIniciar is true, one connection error is ignored
                        // entirely. The else branch at the end resets it, so the next error is
                        // handled normally.
                        if (!mTerminadoAlIniciar) {
                            // First case: the socket failed before confirmation, the cause is none
                            // of 1, 4 or 6, the user did not cancel, and the device is online. A
                            // reconnect attempt is scheduled and the disconnected panel is shown.
                            if (!mcanceladaporUsuario && mCauseAbort != 1 && mCauseAbort != 4 && mCauseAbort != 6 && !confirmada
                                    && _estadoRide == State.BEFORECONFIRM && mPassengerDesconectado == 1) {
                                relativeLayoutprogres.setVisibility(View.GONE);
                                relativeLayoutprogres.setVisibility(View.INVISIBLE);
                                if (mPassengerDesconectado == 1) {
                                    // delaytask runs 7002 ms later. It acts only if the device is
                                    // still online, the service is bound, and its socket is still
                                    // closed.
                                    pingHandler.postDelayed(delaytask, 7002);
                                }
                                if (!fragmentdesconectado.isVisible() && !fragmentdesconectado.isAdded()) {
                                    if (!fragmentdesconectado.isRemoving() && !isFinishing()) {
                                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containerdesconectado, fragmentdesconectado, FragmentDesconectar.TAG).commitAllowingStateLoss();
                                        container_desconectado.setVisibility(View.VISIBLE);
                                    }
                                    mDrawerLayout.closeDrawer(GravityCompat.END);
                                    if (menuItemTaxiList != null) {
                                        if (menuItemTaxiList.isVisible()) {
                                            menuItemTaxiList.setVisible(false);
                                        }
                                        mStatusItem = false;
                                        if (taxidelleted_list != null) {
                                            taxidelleted_list.clear();
                                        }
                                    }
                                }
                                // Reset so that the next error is judged on its own, not treated
                                // as a user cancellation.
                                mcanceladaporUsuario = false;
                            } else if (!mcanceladaporUsuario && mCauseAbort != 0 && mCauseAbort != 1 && mCauseAbort != 4 && mCauseAbort != 6
                                    && confirmada && mPassengerDesconectado == 1) {
                                relativeLayoutprogres.setVisibility(View.GONE);
                                relativeLayoutprogres.setVisibility(View.INVISIBLE);
                                if (mPassengerDesconectado == 1) {
                                    pingHandler.postDelayed(delaytask, 7002);
                                }
                                if (!fragmentdesconectado.isVisible() && !fragmentdesconectado.isAdded()) {
                                    if (!fragmentdesconectado.isRemoving() && !isFinishing()) {
                                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containerdesconectado, fragmentdesconectado, FragmentDesconectar.TAG).commitAllowingStateLoss();
                                        container_desconectado.setVisibility(View.VISIBLE);
                                    }
                                    mDrawerLayout.closeDrawer(GravityCompat.END);
                                    if (menuItemTaxiList != null) {
                                        if (menuItemTaxiList.isVisible()) {
                                            menuItemTaxiList.setVisible(false);
                                        }
                                        mStatusItem = false;
                                        if (taxidelleted_list != null) {
                                            taxidelleted_list.clear();
                                        }
                                    }
                                }
                                mcanceladaporUsuario = false;
                            } else if (!isRideShare) {
                                // Cause 4 blanks the saved ride keys and asks the server about the
                                // stored ride number. mlistenerChekRide then decides which panel
                                // appears.
                                if (mCauseAbort == 4) {
                                    relativeLayoutprogres.setVisibility(View.GONE);
                                    preferens.setStateApp("stateapp", "", getApplicationContext());
                                    preferens.saveStateRide("saveride", "", getApplicationContext());
                                    preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                                    String nUmeroDeCarrera = preferens.getNUmeroDeCarrera(getApplicationContext());
                                    new ActionApp().checkLastRideClient(getApplicationContext(), nUmeroDeCarrera, mlistenerChekRide, Passenger_Activity.this);
                                } else if (mCauseAbort != 3 && mCauseAbort != 7) {
                                    // This branch runs unless the screen is FINAL, or is WAITING
                                    // with the ride already in CONFIRM. Those two cases fall to
                                    // the else below, which only offers a retry panel for a lost
                                    // ride.
                                    if (estadoPrincipal != StatePrincipal.FINAL && (estadoPrincipal != StatePrincipal.WAITING || _estadoRide != State.CONFIRM)) {
                                        if (estadoPrincipal == StatePrincipal.INICIO && !openSocket && !mcanceladaporUsuario) {
                                            btnNext.setVisibility(View.GONE);
                                            relativeLayoutprogres.setVisibility(View.GONE);
                                            RemoverFragment();
                                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                                            mDrawerLayout.closeDrawer(GravityCompat.END);
                                            fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                            if (!isFinishing()) {
                                                fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                            }
                                            openSocket = false;
                                            containerDetail.setVisibility(View.VISIBLE);
                                            TextVieworigen.setEnabled(true);
                                            TextViewdestino.setEnabled(true);
                                            btnDestino.setEnabled(true);
                                            btnOrigin.setEnabled(true);
                                            fragmentReinteintar.setOnStateRide(listenerRaid);
                                        } else if (estadoPrincipal == StatePrincipal.FINAL
                                                || estadoPrincipal == StatePrincipal.WAITING && !mcanceladaporUsuario) {
                                            if (!waitingOf && !message.equals("timeout")) {
                                                btnNext.setVisibility(View.GONE);
                                                // Cause 6 ends the session. Token, client key, saved
                                                // session and client id are all blanked before the
                                                // login error dialog. The return skips the retry
                                                // panel.
                                                if (mCauseAbort == 6) {
                                                    token = "";
                                                    clientKey = "";
                                                    preferens.SaveSession("", getApplicationContext());
                                                    preferens.setClientId("clientid", "", getApplicationContext());
                                                    getString(R.string.error_problema_login);
                                                    MostrarDialogErrorLogin();
                                                    return;
                                                }
                                                relativeLayoutprogres.setVisibility(View.GONE);
                                                RemoverFragment();
                                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                                                mDrawerLayout.closeDrawer(GravityCompat.END);
                                                fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                                if (!isFinishing()) {
                                                    fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                                }
                                                openSocket = false;
                                                containerDetail.setVisibility(View.VISIBLE);
                                                TextVieworigen.setEnabled(true);
                                                TextViewdestino.setEnabled(true);
                                                btnDestino.setEnabled(true);
                                                btnOrigin.setEnabled(true);
                                                fragmentReinteintar.setOnStateRide(listenerRaid);
                                            } else if (!waitingOf && message.equals("timeout")) {
                                                btnNext.setVisibility(View.GONE);
                                                relativeLayoutprogres.setVisibility(View.GONE);
                                                RemoverFragment();
                                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                                                mDrawerLayout.closeDrawer(GravityCompat.END);
                                                fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                                if (!isFinishing()) {
                                                    fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                                }
                                                openSocket = false;
                                                containerDetail.setVisibility(View.VISIBLE);
                                                TextVieworigen.setEnabled(true);
                                                TextViewdestino.setEnabled(true);
                                                btnDestino.setEnabled(true);
                                                btnOrigin.setEnabled(true);
                                                fragmentReinteintar.setOnStateRide(listenerRaid);
                                            }
                                        }
                                    } else {
                                        btnNext.setVisibility(View.GONE);
                                        if (carreraPerdida && fragmentReinteintar != null
                                                && (!fragmentReinteintar.isVisible() || !fragmentReinteintar.isAdded())) {
                                            // A lost ride that is still in BEFORECONFIRM gets no
                                            // retry panel from this handler.
                                            if (_estadoRide.equals(State.BEFORECONFIRM)) {
                                                return;
                                            }
                                            fragmentReinteintar = FragmentReintentarRaid.newInstance("Hubo un problema de comunicaci\u00f3n", "");
                                            if (!isFinishing()) {
                                                fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                            }
                                            fragmentReinteintar.setOnStateRide(listenerRaid);
                                            containerDetail.setVisibility(View.VISIBLE);
                                            TextVieworigen.setEnabled(true);
                                            TextViewdestino.setEnabled(true);
                                            btnDestino.setEnabled(true);
                                            btnOrigin.setEnabled(true);
                                        }
                                    }
                                } else {
                                    // Only causes 3 and 7 reach this branch, since the else-if
                                    // above excludes them. The saved ride state is cleared, and
                                    // the retry panel text depends on which cause it was.
                                    relativeLayoutprogres.setVisibility(View.GONE);
                                    containerDetail.setVisibility(View.VISIBLE);
                                    if (menuItemTaxiList != null) {
                                        menuItemTaxiList.setVisible(false);
                                    }
                                    if (fragmentTaxistaList != null && fragmentTaxistaList.isAdded() && !isFinishing()) {
                                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentTaxistaList).commitAllowingStateLoss();
                                    }
                                    if (mDrawerLayout != null) {
                                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
                                        mDrawerLayout.closeDrawer(GravityCompat.END);
                                    }
                                    if (lista_Fav_seleccionados != null) {
                                        lista_Fav_seleccionados.clear();
                                    }
                                    preferens.setStateApp("stateapp", "", getApplicationContext());
                                    preferens.saveStateRide("saveride", "", getApplicationContext());
                                    preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());
                                    if (fragmentReinteintar != null && (!fragmentReinteintar.isVisible() || !fragmentReinteintar.isAdded())) {
                                        // Cause 3 shows tu_favorito_no_disponible. The only other
                                        // value that gets here, 7, shows
                                        // no_hay_piqueras_en_tu_zona.
                                        String mensaje = mCauseAbort == 3
                                                ? getString(R.string.tu_favorito_no_disponible)
                                                : getString(R.string.no_hay_piqueras_en_tu_zona);
                                        fragmentReinteintar = FragmentReintentarRaid.newInstance(mensaje, "");
                                        if (!isFinishing()) {
                                            fragmentManager.beginTransaction().replace(R.id.containerdetailraid, fragmentReinteintar, FragmentReintentarRaid.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                                        }
                                        openSocket = false;
                                        fragmentReinteintar.setOnStateRide(listenerRaid);
                                        TextVieworigen.setEnabled(true);
                                        TextViewdestino.setEnabled(true);
                                        btnDestino.setEnabled(true);
                                        btnOrigin.setEnabled(true);
                                    }
                                }
                            }
                        } else {
                            mTerminadoAlIniciar = false;
                        }
                        // The confirm-taxi and cancel-ride dialogs are closed after every
                        // connection error, whichever branch ran above.
                        if (mDialogConfirmarTaxi != null && mDialogConfirmarTaxi.isShowing()) {
                            mDialogConfirmarTaxi.dismiss();
                        }
                        if (mDialogCancelarCarrera != null && mDialogCancelarCarrera.isShowing()) {
                            mDialogCancelarCarrera.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onConnectServer(String message, final State _estadpoApp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // statusSocket becomes true on connect, and isDisconnect sets it back to
                        // false.
                        statusSocket = true;
                        ejecutarOpcion(_estadpoApp);
                    }
                });
            }

            @Override
            public boolean isDisconnect() {
                // Returns false in every case.
                statusSocket = false;
                return false;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public void onReturnConnecServer(State estadoApp) {
            }
        };
        handlerClear = new Handler();
        mClearTask = new Runnable() {
            @Override
            public void run() {
                clear();
            }
        };
        pingHandler = new Handler();
        delaytask = new Runnable() {
            @Override
            public void run() {
                // The scheduled reconnect does something only when online, bound, and with the
                // socket closed. It sets the reconnect flag to 1 and then calls ProcesarCarrera
                // with null.
                if (mPassengerDesconectado == 1 && isBound && !mService.isOpen()) {
                    if (mFeedbackReconectar.getVisibility() == View.GONE) {
                        mFeedbackReconectar.setVisibility(View.VISIBLE);
                    }
                    mService.setReconnect(1);
                    mService.ProcesarCarrera(null);
                }
            }
        };
        delayGetPoint = new Runnable() {
            @Override
            public void run() {
                // Retried only while online and with MapInfo present, using the side stored in
                // mtypeSearch.
                if (mPassengerDesconectado == 1 && mMapInfo != null) {
                    mMapInfo.findPosition(origenlat, mtypeSearch);
                }
            }
        };
        delayGetPointDestino = new Runnable() {
            @Override
            public void run() {
                // Same retry for the destination point.
                if (mPassengerDesconectado == 1 && mMapInfo != null) {
                    mMapInfo.findPosition(destlat, mtypeSearch);
                }
            }
        };
        delaytaskGetPhoto = new Runnable() {
            @Override
            public void run() {
                String urlProfile = preferens.getUrlProfile(getApplicationContext());
                showFotoUser(urlProfile);
            }
        };
        delayDrawRoute = new Runnable() {
            @Override
            public void run() {
                updatePositionTaxi();
            }
        };
        onLoginListener = new OnLoginListener() {
            @Override
            public void OnLoginWithSucces(final JsonArray jsonfavorite, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawers();
                        // A non-null server list replaces mListadeFavoritos only when a list
                        // already exists. A null list empties both the field and the stored value.
                        if (jsonfavorite != null) {
                            if (mListadeFavoritos == null) {
                                mListadeFavoritos = null;
                            } else {
                                try {
                                    mListadeFavoritos = new JSONArray(jsonfavorite.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (preferens != null) {
                                preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, mListadeFavoritos.toString(), getApplicationContext());
                            }
                        } else {
                            mListadeFavoritos = new JSONArray();
                            preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, "", getApplicationContext());
                        }
                    }
                });
            }

            @Override
            public void OnBadLogin() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageComunicate(getString(R.string.error_login));
                    }
                });
            }

            @Override
            public void OnAuthorizationError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setTitle("");
                        toolbar.setNavigationIcon(R.mipmap.ic_menuaction);
                        usuarioSinAutorizacion();
                    }
                });
            }

            @Override
            public void OnError(String message) {
                badLoginError(message);
            }

            @Override
            public void OnSigin() {
                relativeLayoutprogres.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnLogOut() {
                if (menuSesion != null) {
                    menuSesion.setTitle(R.string.iniciarsesion);
                }
            }
        };
        listenerOnTochDriverAlert = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDrawerLayout.openDrawer(GravityCompat.END);
                Log.d(TAG, "OPEN DRAWER LAYOUT");
                return false;
            }
        };
        toastView = null;
        listenerCollapsedOrExpanded = new FragmentConfirm.OnCollapsedOrExpanded() {
            @Override
            public void OnActionCollapsedExpanded(int action) {
                if (fragmentConfirm != null && slidingPaneLayout != null) {
                    if (slidingPaneLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    } else {
                        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
            }
        };
        mServiceConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceConnection.ServiceBinder serviceBinder = (ServiceConnection.ServiceBinder) binder;
                mService = serviceBinder.getService();
                // Config receives every listener plus the redireq held at bind time. A redireq
                // built later is not part of this call.
                mService.Config(onLoginListener, listenerRaid, mylistener, onwebsocketConnect, redireq, Passenger_Activity.this, listenerCheckUpdate);
                // A ride share reconnects to the shared ride at once and skips optionRestoreInfo.
                if (isRideShare) {
                    mService.setReconnect(1);
                    mService.carreraCompartida();
                }
                isBound = true;
                if (isBound) {
                    mService.ChangeModeService(false);
                }
                isServiceRunn = true;
                if (isServiceRunn && !isRideShare) {
                    optionRestoreInfo();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Disconnecting Service");
                // Cleared so that every isBound check fails until the next bind.
                isBound = false;
                mService = null;
            }
        };
        mlistenerVehiculos = new ActionApp.TipoVehicluosListener() {
            @Override
            public void onGettypeVehicle(ArrayList<TipoVehiculo> list) {
                // An empty list keeps the vehicle types stored earlier.
                if (list.size() > 0) {
                    String listaVehiculos = new Gson().toJson(list);
                    preferens.setTipoVehiculos("listavehiculos", listaVehiculos, getApplicationContext());
                }
            }

            @Override
            public void onCantGetVehicleType() {
            }

            @Override
            public void onNotChangeEtag() {
            }
        };
        mlistenerLugaresFavoritos = new ActionApp.OnFavoritePlace() {
            @Override
            public void ongetFavoritePlace(ArrayList<Ubicacion> list, int type) {
                // Only type 0 refreshes the visible favorites panel.
                if (mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos.isVisible() && type == 0) {
                    mFragmentPuntosFavoritos.setChangeList();
                }
            }

            @Override
            public void onShouldUpdate() {
                new ActionApp().GetLugarFrecuentesAsync(getApplicationContext(), mlistenerLugaresFavoritos, 1, onLoginListener);
            }

            @Override
            public void onRemoveFavoritePlace(Ubicacion ubicacion, ArrayList<Ubicacion> list) {
                // The server sync starts before the field is replaced with the new list.
                new ActionApp().AgregarFavoritoAsync(getApplicationContext(), mlistenerLugaresFavoritos, onLoginListener);
                mListadeLugaresFavoritos = list;
            }

            @Override
            public void onCantGetFavoritePlace() {
            }

            @Override
            public void onCantSetFavoritePlace() {
            }

            @Override
            public void onNotChangeList() {
            }

            @Override
            public void onNotMethod() {
            }
        };
        mlistenerChekRide = new ActionApp.onCheckLastRide() {
            @Override
            public void onCantCheckLastRide() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContainerCarreraNoDisponible();
                    }
                });
            }

            @Override
            public void onDiferentRide() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved taxi is cleared before the not-available panel is shown.
                        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                        showContainerCarreraNoDisponible();
                    }
                });
            }

            @Override
            public void onEqualsRide(int type) {
                showEndRide(type);
            }

            @Override
            public void onRideCancelForTaxi() {
                // The saved taxi is cleared before the cancellation is shown.
                preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
                showCanceladaTaxi();
            }

            @Override
            public void onGetLastRide() {
            }
        };
        listenerCheckUpdate = new ActionApp.onChekUpdateApp() {
            @Override
            public void onShouldUpdateApp() {
                mcontainer_update.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCantCheckUpdate() {
            }
        };
        onDataFromBeacon = new ActionApp.onScannBeacon() {
            @Override
            public void onGetDataFromBeacon(String code) {
                ActionApp app = new ActionApp();
                // busquedaBarcode 2 marks the beacon path. onGetTaxiForBarcode and
                // onCantConnectWithTaxi branch on it.
                busquedaBarcode = 2;
                app.getSessionTaxiForUnit(code, getApplicationContext(), onLoginListener, mylistener, busquedaBarcode, isRideShare);
            }

            @Override
            public void onCheckBeacon(String code) {
            }
        };
        listenerMapCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                // mMap is set first, but isMapLoaded becomes true only after configInitMap and the
                // tooltip. Handlers that check isMapLoaded skip camera work until that point.
                mMap = map;
                containerLoadMap.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
                configInitMap();
                showTooltipMap();
                Log.d(TAG, "ON MAP READY ");
                isMapLoaded = true;
                // The marker and offer lists are created here, so taxi-offer handling needs the
                // map to be ready first.
                listademarker = new ArrayList<>();
                mListadeTaxistasAcept = new ArrayList<>();
                mMapInfo.setOnStateConnection(listenerStateConnection);
                mMapInfo.setmMap(mMap);
                mMapInfo.setOrigenlat(origenlat);
                mMapInfo.setDestlat(destlat);
                mMapInfo.setContext(Passenger_Activity.this);
                mMapInfo.setActivity(Passenger_Activity.this);
                mMapInfo.setAutoCompleteTextViewdestino(TextViewdestino);
                mMapInfo.setAutoCompleteTextVieworigen(TextVieworigen);
                mMapInfo.setOnchangeListenerAutoComplete(listenerAutocomplete);
                restorerout = 1;
                // Saved states are read only when non-empty. "CONFIRM" restores State.CONFIRM, a
                // saved "WAITING" screen restarts at INICIO, and "FINAL" keeps FINAL with state 4.
                if (!preferens.getStateApp(getApplicationContext()).equals("")) {
                    estadoString = preferens.getStateApp(getApplicationContext());
                    mEstadoActualActivity = preferens.getEstadoPrincipalActividad(getApplicationContext());
                }
                new Criteria();
                // Zoom is 15 on a known origin, and 7 on the GPS fix or the default position.
                if (origenlat != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(origenlat.getLatitude(), origenlat.getLongitude()), 15.0));
                } else {
                    double latitude;
                    double longitude;
                    if (mLocationFromGps != null) {
                        latitude = mLocationFromGps.getLatitude();
                        longitude = mLocationFromGps.getLongitude();
                    } else {
                        // Default camera position when no location is known
                        mPositionNoEncontrada = 1;
                        longitude = -79.52;
                        latitude = 8.99;
                    }
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 7.0));
                }
                if (estadoString.equals("CONFIRM")) {
                    _estadoApp = State.CONFIRM;
                }
                if (mEstadoActualActivity.equals("WAITING")) {
                    estadoPrincipal = StatePrincipal.INICIO;
                }
                if (mEstadoActualActivity.equals("FINAL")) {
                    estadoPrincipal = StatePrincipal.FINAL;
                    state = 4;
                    btncenter.setVisibility(View.GONE);
                }
                // The origin is prefilled with mtuposicion only when there are no saved points, no
                // ride share, no origin, a known location and a non-empty client key.
                if (preferens.getPuntosdeCarrera(getApplicationContext()).equals("") && !isRideShare && origenlat == null
                        && mLastLocation != null && !clientKey.equals("")) {
                    TextVieworigen.setText(mtuposicion);
                }
                if (mMap != null) {
                    getPuntos();
                    if (estadoPrincipal == StatePrincipal.INICIO) {
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                    }
                    // Runs after getPuntos. When neither point exists, the camera returns to the
                    // default position and mPositionNoEncontrada is 1, even if a GPS fix was used
                    // above.
                    if (origenlat == null && destlat == null) {
                        mPositionNoEncontrada = 1;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(8.99, -79.52), 7.0));
                    }
                    getOpenLocationMap();
                } else {
                    Log.d(TAG, "El map is null");
                }
            }
        };
        onGestureEvent = new OnGesture() {
            @Override
            public void onZoomIn() {
                chekState();
            }

            @Override
            public void onZoomOut() {
                chekState();
            }
        };
        listenerScroll = new MapboxMap.OnScrollListener() {
            @Override
            public void onScroll() {
                // Scroll and fling both end with the map kept inside its bounding box.
                restrictMapToBoundingBox();
            }
        };
        listenerFling = new MapboxMap.OnFlingListener() {
            @Override
            public void onFling() {
                restrictMapToBoundingBox();
            }
        };
        mcategoryListener = new ActionCategory() {
            @Override
            public void onNotChangedCategory() {
                Log.d(TAG, "Not change category");
            }

            @Override
            public void onCantGetCategory() {
            }

            @Override
            public void onGetDataCategory() {
            }
        };
    }

    /**
     * Uses the application context, with this activity receiving the LocationEvents callbacks.
     */
    private void configureLocationService() {
        mlocationHandler = new LocationHandler(getApplicationContext(), this, 0);
    }
}
