package com.zalneren.passengerapp;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.internal.NavigationMenuPresenter;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View.MeasureSpec;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.login.LoginManager;
import com.github.xizzhu.simpletooltip.ToolTip;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.openlocationcode.OpenLocationCode;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.services.commons.models.Position;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Config.NetworkUtil;
import com.zalneren.passengerapp.Config.PassengerReceiver;
import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ActionCategory;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.MyGestureMap;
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
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Response;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;

/**
 * Main passenger screen. It hosts the map, origin and destination entry, driver offers, confirmed
 * ride, chat and connection feedback. Listener bodies that touch views wrap that work in
 * runOnUiThread so they can be called from other threads. The ride is persisted under "stateapp",
 * "saveride" and related keys so a later start can restore it.
 */
public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener {
    /*
     * Main passenger screen. It hosts the map, the navigation drawer, the sliding confirm panel and
     * the ride fragments, and it receives Google API, text-to-speech, dialog, location and
     * ride-request callbacks.
     *
     * Main passenger screen: it holds the map, the origin and destination fields, the ride request
     * flow and the binding to ServiceConnection, and it receives location, speech and dialog
     * callbacks.
     *
     * Passenger screen where the rider places origin and destination on a Mapbox map, draws the route
     * between them through mMapInfo and opens Fragment_PedirCarrera to request the ride. Most methods
     * share the selection cursor "state" and the two marker fields, so the order in which they are set
     * matters.
     *
     * Main passenger screen: map, ride request, confirmation, chat and cancellation. It also takes
     * callbacks from the Google API client, text-to-speech, location updates, dialogs and the
     * ride-request fragment.
     *
     * Main passenger screen: builds and sends the ride request, drives the options menu from the GPS
     * and ride state, and shows the confirm panel for a selected taxi.
     *
     * Main passenger screen. It receives callbacks from Google API client connection, text-to-speech
     * init, dialogs, location updates and the ride-request fragment, so many of its fields are touched
     * from several entry points.
     *
     * Main passenger screen: handles location and GPS events, location permissions, ride dialogs and
     * the map origin marker.
     *
     * Screen that follows a requested ride on the map: taxi marker, camera framing, route line and the
     * panels shown when a ride ends, is cancelled, times out or is unavailable.
     */

    private static final String TAG = Passenger_Activity.class.getSimpleName();

    private Handler mHandlerSendStateGps;
    // variable to track event time
    private long mLastClickTime;
    /*
      Estado del taxi
     */
    /**
     * Selection cursor. 0 means the next point placed becomes the origin and 1 means it becomes
     * the destination. In iniciarCarrera, 4 skips the request fragment and calls next(true)
     * instead.
     *
     * Step of the request flow. The code here uses 0, 1, 3 and 4, and clear() resets it to 0.
     */
    private int state;
    private boolean restaurar_ruta;
    /**
     * True when the incoming offer's vehicle is in taxidelleted_list; such offers are not listed
     * again.
     */
    private boolean banderaRemove;
    private ScaleGestureDetector scaleGestureDetector;

    private String nametaxista;
    private String duracionTaxista;
    private Taxi mtaxiPreview;
    private int mtypeSearch;
    private int concurrentZoom;
    /**
     * Request codes must differ from one another so each returned result maps back to one request.
     * Codes passed through AppCompatActivity must also fit in the low 16 bits; 22, 18 and 4098 all
     * do.
     */
    static final int PICK_ACCOUNT_REQUEST = 22;
    private ArrayList<Piqueras> mLista_piqueras;
    ArrayList<Piqueras> mlista_piquera_global;
    /**
     * Set before intentional disconnects. The connection error handlers check it so they do not
     * show failure panels for those disconnects.
     */
    private boolean mcanceladaporUsuario = false;
    /**
     * Holds one single-entry map per driver offer. It is emptied when a ride is confirmed.
     */
    ArrayList<HashMap<String, MarkerView>> listademarker;
    /**
     * Blank final: every constructor has to assign it exactly once, and it cannot be changed
     * afterwards. The same holds for the other final fields declared without a value.
     */
    final int SHOW_PREFERENCES;
    /**
     * Static, so one value is shared by every instance of this activity. It outlives an activity
     * being destroyed and recreated for as long as the process lives.
     *
     * Static, so the value outlives a single activity instance. It is 0 after going offline and 1
     * once onStateOnline has handled the reconnection.
     *
     * Static, so all instances share it. showDesconectado sets it to 0, and RemoverFragment only
     * removes the reconnect, search and favorite points fragments when it is 0.
     */
    private static int stateconnection;
    private String serverProxy;
    String cancelar_carrera_session;
    String no_se_lee_qrcode;
    String agregado_favorito;
    String sin_comunicacion;
    String mSnipetorigen;
    String mSnipetdestino;
    String mtuposicion;
    public TextView textsinconexion;
    private TextView txtprogresbar;
    RelativeLayout containerLoadMap;
    private boolean mTextosoportado;
    private Toolbar toolbar;
    //navigation
    private DrawerLayout mDrawerLayout;
    private ImageView profile_image;
    private CharSequence mdrawerOpen;
    private TextView emailuser, nameuser;
    public ActionBarDrawerToggle drawertoolbar;
    private NavigationView navigationView;
    private boolean isMapLoaded;
    private MapView mMapView;

    private MapboxMap mMap;
    final OnMapReadyCallback listenerMapCallback;
    private Handler mHandlerOverConfirm;

    public FrameLayout container_carrera;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private FragmentFavoriteList mFragmentListFavoritos;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;
    Fragment_PedirCarrera fragmentcarrera;
    private BlackListFragment mFragmentBlackList;
    FragmentTaxistaList fragmentTaxistaList;
    public FragmentManager fragmentManager;
    private SectionSearch mfragmentSectionSearch;
    private Dialog_Message fragDialog;
    private FragmentReconectar fragmentDialogReconectar;
    private FloatingActionButton btnNext;
    private StatePrincipal estadoPrincipal;
    private ImageButton btnDestino;
    private ImageButton btnOrigin;
    private RelativeLayout mcontainer_error_descripcion_puntos;
    private List<Taxi> mListadeTaxistasAcept;
    private Button btncenter;


    private AlertDialog mDialogCancelarCarrera;
    private AlertDialog mDialogCancelarCarreraBarcode;
    private AlertDialog mDialogCancelarEmail;
    private AlertDialog malert_cantConfirm;

    private RelativeLayout relativeLayoutprogres;
    private String host;
    private String Origen;
    // clave del cliente
    private String clientKey;
    private AlertDialog mAlertDialogAdvertise;
    private AlertDialog mAlertDialogAdvertisePoint;
    private LinearLayout linearcontainer;
    private MenuItem menuItemChat;


    FragmentConfirm fragmentConfirm;


    private LatLng destlat, origenlat;
    private boolean retry;
    private int contador;
    private boolean estado_antes_confirmar;
    RelativeLayout mcontainer_pedir_compartida;
    private ServiceConnection mService;
    private NetworkUtil networkUtil;
    private TaxiPosiTionTask posiTionTask;

    private Handler pingHandler;
    private int mcontadorget;
    private int mcontadordestino;
    private JSONArray jsonFilterArray;


    ArrayList<String> mFilterA;
    // the box the map is kept in (restrictMapToBoundingBox, easeCameraBackToBoundingBox)
    private static final LatLngBounds latLngBoundscolombia = new LatLngBounds.Builder()
            .include(new LatLng(7.175063, -83.081417))
            .include(new LatLng(9.739418, -77.121334))
            .build();
    private LatLngBounds myBoundPositionTaxi;
    private LatLngBounds.Builder MboundsTaxis;
    private Polyline myPolyLineRoad;


    //Esta en una carrera compartida
    public boolean isRideShare = false;
    //Es el driver que recibe una carrera compartida
    public boolean isShareDriver = false;
    FragmentAddFavoriteDialog mFragmentAddFavorito;
    SeleccionFragment mFragmentSelecFavorite;
    Fragment_AgregarLugarFavorito mFragmentAgregarLugarFavorito;

    Button btnActualizar;
    private int mtipovehiculo;
    private int pickuppassenger;
    View.OnTouchListener listenerOnTochDriverAlert;
    private ImageButton btnCloseUpdate;
    private RelativeLayout mcontainer_update;
    private boolean mStatusItem;

    private boolean mCarreraTerminada;

    private double mtiempo;
    private double mdistancia;


    private int mCantidadPasajeros;
    public LocationHandler mlocationHandler;
    FragmentPiqueras mFragmentPiqueras;
    private boolean isOnresume;

    private Fragment_ridechat mFragmentRideChat;

    private TextView textFeedbackError;

    String nameOplcode;
    private boolean waitingOf;
    private String estadoString;
    private boolean istalk;
    ImageButton btn_close_feedback_info;
    final OnSelcetedData mListenerdata;
    private boolean isconfirmado;
    private int mcostoCarrera;
    private String mRideCompartida;
    private String mFavoriteShare;
    TextView tvDistanceDuration;
    private MainApp mainApp;
    ProgressDialog progress;
    FragmentReintentarRaid fragmentReinteintar;

    /**
     * When true, the next connection error is skipped and the flag is reset.
     */
    private boolean mTerminadoAlIniciar = false;
    private boolean carreraPerdida;
    private boolean valueRestore;
    /**
     * Keep this distinct from the other request codes so the permission result can be told apart
     * from activity results.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 18;
    private boolean openSocket;
    // para hablar texto
    private TextToSpeech txtSpeech;
    /**
     * 4098 is still within the 16-bit limit on request codes. Raising it past 65535 would break
     * the request.
     */
    private static final int RC_SIGN_IN = 4098;
    private String mdetalle_lugarFrecuente;
    int origenAgregado;
    private boolean isServiceRunn;
    private boolean onlyTaxi;
    private boolean cancelando;
    private PolylineOptions mpolyLineRoute;
    private boolean isBound;
    private WebView mWebViewTerminosCondiciones;
    private int mCauseAbort;
    private int mDistanciaRelativa;
    private DialogFragmentPreView mDialogFragmentPreView;
    private String mDescripcionOrigen;
    private String mDescripcionDestino;
    private String descripcionOrigen;
    private String descripcionDestino;
    /**
     * 0 until the drawer header has been filled with the user's name and photo, then 1.
     */
    public int estadoSession;
    /**
     * 1 when the GPS provider was enabled at creation, else 0.
     */
    private int mEstadoGps;

    private LinearLayout mFeedbackReconectar;
    private ScrollView mscrollview_prueba;
    boolean confirmada;
    String nota_descripcion;
    /**
     * Set to 1 elsewhere and reset to 0 after the origin is placed in onLocationChanged.
     */
    int mPositionNoEncontrada;
    String carrera_activa;
    private JSONArray mListadeFavoritos;
    /*
        Preferencias
     */
    PreferensActivity preferens;
    private ArrayList<LatLng> mrouteListaPolylineTaxi;
    private String NO_SEARCH;
    private boolean estado_checkbox;
    private FragmentDesconectar fragmentdesconectado;
    public boolean isOplLocation = false;
    final OnChangeDataAutoComplete listenerAutocomplete;
    private ArrayList<LatLng> mrutaLatLng;
    private LatLng mLastPositionMarker;
    public String musuario;

    public String mprofile;
    ImageButton btn_ocultar_container_compartida;
    Button btn_pedir_comparitda;
    private int REQ_BARCODE;
    private JSONObject redireq;

    private LinearLayout containe_cost;


    private JSONObject jsonTaxiSeleccionado;
    private String token;
    private int busquedaBarcode;

    /**
     * Cleared to 0 when the drawer tagged mViewTag is closed.
     */
    private int contadorMensajes;
    private String mEstadoActualActivity;
    private int mCountTaxiSelect;
    private RelativeLayout mcontainer_feedback_info;

    private ToolTipView toolTipView;
    private TextView containerbloqueado;

    private TextView txtCantGetRideShare;
    private FrameLayout containerDetail;
    private FrameLayout containercarreradetalles;
    private TextView TextViewdestino;
    private TextView TextVieworigen;

    private JSONArray mFavoritosSeleccionados;

    private int mtypeRide;


    Icon icon_end_location;
    Icon icon_start_location, icon_marker_location;


    private String mrideToken;


    final FragmentConfirm.OnCollapsedOrExpanded listenerCollapsedOrExpanded;
    private LinearLayout mcontainer_bloqueado;
    /**
     * DATOS PARA RECONECTAR carrera en curso
     */
    private JSONObject jsonReconect;
    private Polyline polylinered;

    private Runnable delayGetPoint;

    private ImageButton btncerrar_problema_posicion;

    final ActionCategory mcategoryListener;

    final View.OnClickListener clickListener;

    private MenuItem menuCarrer_Curso;

    private State _estadoApp;
    ImageView btnadvertise_destino;
    ImageView btnadvertise_origen;
    ImageButton btncerrar_bloqueado;
    private ImageButton btnmenozoom;
    private ImageButton btnswap;
    private ImageButton btnzoom;
    FrameLayout container_desconectado;
    public LinearLayout containerfeedbackpuntos;
    private LinearLayout linearFeedbackConfirm;
    public ArrayList<FavoriteSelect> lista_Fav_seleccionados;
    DialogCancelarRide mDialogCancelarRide;
    private Dialog mDialogConfirmTypeScann;
    private AlertDialog mDialogConfirmarTaxi;
    protected GoogleApiClient mGoogleApiClient;
    @SuppressWarnings({"MissingPermission"})
    protected Location mLastLocation;
    private ArrayList<Ubicacion> mListadeLugaresFavoritos;
    private Location mLocationFromGps;
    public MapInfo mMapInfo;
    private MarkerView markerdestino;
    private MarkerViewOptions markeroption;
    //*************cargar markers en el mapa*****************
    private MarkerView markerorigen;
    MarkerView markertaxi;
    private Menu menu;
    private MenuItem menuItemCompartir;
    private MenuItem menuItemLOcation;
    private MenuItem menuItemTaxiList;
    private MenuItem menuSesion;
    FragmentListBeacon mfragmentBeaconList;
    private State mstadoApp;
    private SlidingUpPanelLayout slidingPaneLayout;
    /**
     * Vehicle keys removed from the current search. It is cleared when the search ends or the
     * device goes offline.
     */
    private ArrayList<String> taxidelleted_list;
    private Taxi taxiseleccionado;
    TextView txt_favorito_ya_agregado;
    public boolean statusSocket = true;
    private int restorerout = 0;
    private String mHostShare;
    /**
     * A non-zero value lets the next button request a ride; zero makes it take the no-connection
     * branch.
     *
     * While this is 0, centerButton and positionFromFavoritePlace only show alert dialog 0 and
     * leave every point and marker unchanged.
     */
    public int mPassengerDesconectado;
    /**
     * Set to 1 when the next button sent the user to login instead of requesting a ride.
     */
    private int iniciarCarreraShowLogin;
    private String mOplDestino;
    private String mViewTag;
    private int PLACE_PICKER_REQUEST;
    private double zoomModificado;
    final OnStateRide listenerRaid;
    final OnChangeData mylistener;
    final OnStateConenction listenerStateConnection;
    final WebSoketCon onwebsocketConnect;
    private Handler handlerClear;
    private Runnable mClearTask;
    private Runnable delaytask;
    private Runnable delayGetPointDestino;
    private Runnable delaytaskGetPhoto;
    private Runnable delayDrawRoute;
    final OnLoginListener onLoginListener;
    private View toastView;
    private android.content.ServiceConnection mServiceConnection;
    final ActionApp.TipoVehicluosListener mlistenerVehiculos;
    private final ActionApp.OnFavoritePlace mlistenerLugaresFavoritos;
    private final ActionApp.onCheckLastRide mlistenerChekRide;
    private final ActionApp.onChekUpdateApp listenerCheckUpdate;
    final ActionApp.onScannBeacon onDataFromBeacon;
    final OnGesture onGestureEvent;
    final MapboxMap.OnScrollListener listenerScroll;
    final MapboxMap.OnFlingListener listenerFling;


    // Marks the taxi position on the map with the GPS data it holds
    /**
     * Runnable that draws a taxi position. setStructGps lets one instance be reposted with new
     * data.
     */
    private class TaxiPosiTionTask implements Runnable {
        /**
         * Read only when run() executes, not when the task is created or scheduled. A setStructGps
         * call made before that point changes which position gets drawn. The field is neither
         * volatile nor guarded, so set it on the same thread that runs the task.
         */
        private StructGps mstrucGps;

        /**
         * Replaces the data on an existing instance, so one task object can be reused for each new
         * position instead of allocating a new one.
         */
        public void setStructGps(StructGps mstrucGps) {
            this.mstrucGps = mstrucGps;

        }

        /**
         * Private, but the enclosing activity can still call it because Java lets an outer class
         * reach the private members of its nested classes.
         */
        private TaxiPosiTionTask(StructGps mstrucGps) {

            this.mstrucGps = mstrucGps;
        }

        @Override
        public void run() {


            // The stored value is passed on unchanged, with no null check here. As a non-static
            // inner class, the task keeps a reference to the enclosing activity, so the activity
            // stays reachable for as long as the task is held.
            marcarPosicionTaxi(mstrucGps);
        }
    }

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
                            showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);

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
                        showDialogAdvertisePoint("");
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
                    showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);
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
                                    JSONArray jsonListFavorites = new JSONArray(stringListFavoritesTaxi);
                                    esFavorito = verificarKeyFavOrBlack(taxiseleccionado.getDriverkey(), jsonListFavorites);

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

                        Taxi taxiFinal = null;

                        if (taxiseleccionado != null) {
                            taxiFinal = taxiseleccionado;
                        }
                        // Taxi and ride-share flag are copied before clear(), so the summary
                        // screen uses the values from before that call.
                        boolean wasRideShare= isRideShare;
                        clear();
                        // The summary activity opens only for a normal ride with a known driver.
                        // Cost fields are added only when a stop structure arrived.
                        if(taxiFinal != null && !wasRideShare  ){
                            boolean isLackList = false;
                            String stringListLackTaxi = preferens.getListadeBlackList(getApplicationContext());
                            if ( stringListLackTaxi.length() > 0 && !stringListLackTaxi.equals("")) {
                                try {
                                    JSONArray jsonListBlack = new JSONArray(stringListLackTaxi);
                                    isLackList = verificarKeyFavOrBlack(taxiFinal.getDriverkey(), jsonListBlack);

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

                            carreraFinal.putExtra("nombre", taxiFinal.getDriver());
                            carreraFinal.putExtra("isfavorite", esFavorito);
                            carreraFinal.putExtra("isBlacklist", isLackList);

                            if(taxiFinal.getPiquera() != null) {
                                carreraFinal.putExtra("url", taxiFinal.getPiquera());

                            }
                            carreraFinal.putExtra("driverKey", taxiFinal.getDriverkey());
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
                        if( (myPolyLineRoad == null) && isMapLoaded){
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
                        // number of hours such as 7200 s gives " 2 h00 min".
                        if (h > 0) {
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
                        myPolyLineRoad = kmydrawRoad;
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
                                Type listType = new TypeToken<ArrayList<String>>() {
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
                                            newListBlackList = gsonCount.fromJson(jsonblackList.toString(), listType);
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
                if(myPolyLineRoad !=null){
                    mMap.removeAnnotation(myPolyLineRoad.getId());
                    myPolyLineRoad = null;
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
                    if(!jsonFavorite.isEmpty()){
                        mListadeFavoritos = new JSONArray(preferens.getListadeFavoritos(getApplicationContext()));

                    }
                    // An empty result is replaced with a new empty JSONArray.
                    if( jsonFavorite.isEmpty() ){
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

                    Polyline polylineblack = mMapInfo.getPolylineblack();
                    polylinered = mMapInfo.getPolylinered();
                    // The route lines are removed only when both exist.
                    if (polylineblack != null && polylinered != null) {
                        polylinered.remove();
                        polylineblack.remove();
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
                                            break;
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
                                    showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);
                                } else if (!fragDialog.isVisible()) {
                                    showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);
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
        mlocationHandler = new LocationHandler(getApplicationContext(), this, LocationHandler.GOOGLE_LOCATION_PROVIDER);
    }

    /**
     * Setup order matters here: Mapbox first, then service and API client, then layout, then view
     * lookup, then restored state, and session, GPS and connectivity checks last.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        preferens=new PreferensActivity();

        // The Mapbox instance must be set up before setContentView inflates the MapView below, or
        // the map view cannot be created.
        Mapbox.getInstance(  Passenger_Activity.this, getString(R.string.mapbox_access_token));

        IconFactory iconFactory = IconFactory.getInstance(this);
        icon_start_location = iconFactory.fromResource(R.drawable.marker_green);
        icon_end_location = iconFactory.fromResource(R.drawable.marker_red);
        icon_marker_location = iconFactory.fromResource(R.drawable.taxipin74);



        if (Build.VERSION.SDK_INT >=21) {
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        // An already running connection service is bound right away. Otherwise it is only started
        // here, and isServiceRunn records which case happened.
        if (isMyServiceRunning(ServiceConnection.class)) {
            isServiceRunn=true;
            bindServiceConn();}
        else{
            isServiceRunn=false;
            startService(new Intent(this, ServiceConnection.class));
        }


        // This is the platform android.app.FragmentManager, not the support library one.
        fragmentManager = getFragmentManager();
        // The Google API client is built only once; a client that already exists is kept.
        if (mGoogleApiClient == null) {
            rebuildGoogleApiClient();
        }
        // getDataString returns null when the launching intent carries no data URI.
        geDataStringUrl(getIntent().getDataString());
        mainApp=(MainApp)getApplication();
        estadoPrincipal = StatePrincipal.INICIO;

        networkUtil=new NetworkUtil();


        // Register the connection-state listener with the receiver.
        PassengerReceiver.SetOnstateConnection(listenerStateConnection);


        // Every findViewById call below depends on this layout being set first; lookups made
        // before it would return null.
        setContentView(R.layout.activity_passenger);

        btnNext=(FloatingActionButton)findViewById(R.id.nextButton);



        mMapView = (MapView)findViewById(R.id.mapview);
        // MapView needs the activity lifecycle forwarded to it, starting here; the bundle is null
        // on a fresh start and holds saved map state after recreation.
        mMapView.onCreate(bundle);
        mMapView.getMapAsync(listenerMapCallback);


        scaleGestureDetector=new ScaleGestureDetector(this,new MyGestureMap(onGestureEvent));


        btnCloseUpdate=(ImageButton)findViewById(R.id.btnclose_update);
        textsinconexion=(TextView)findViewById(R.id.txtmessageError);

        lista_Fav_seleccionados=new ArrayList<>();
        btncenter = (Button) findViewById(R.id.centerButton);

        btncerrar_problema_posicion = (ImageButton)findViewById(R.id.btnclose_close_error);

        btnswap = (ImageButton)findViewById(R.id.swapButton);
        btnOrigin = (ImageButton) findViewById(R.id.origButton);
        btnDestino = (ImageButton) findViewById(R.id.destButton);

        txtprogresbar=(TextView)findViewById(R.id.txtprogrebar);

        mWebViewTerminosCondiciones=(WebView)findViewById(R.id.webviewterminosycondicones);

        btnzoom = (ImageButton)findViewById(R.id.btnzoomMap);
        btnmenozoom = (ImageButton)findViewById(R.id.btnmenozoom);
        btnadvertise_origen=(ImageView)findViewById(R.id.imv_advertencia_origen);
        btnadvertise_destino=(ImageView)findViewById(R.id.imv_advertencia_destino);


        btnadvertise_destino.setOnClickListener(clickListener);
        btnadvertise_origen.setOnClickListener(clickListener);
        containerfeedbackpuntos=(LinearLayout)findViewById(R.id.feedbackcargandopuntos);
        mLista_piqueras=new ArrayList<>();
        mListadeLugaresFavoritos=new ArrayList<>();

        // This activity is the init listener; the engine cannot speak until onInit has been
        // called.
        txtSpeech = new TextToSpeech(this, this);
        txtCantGetRideShare=(TextView)findViewById(R.id.txtmessageCantRideShare);
        linearFeedbackConfirm=(LinearLayout)findViewById(R.id.empty_viewConfirm);

        taxidelleted_list=new ArrayList<>();
        mrouteListaPolylineTaxi=new ArrayList<>();
        mpolyLineRoute=new PolylineOptions();
        mrutaLatLng=new ArrayList<>();

        no_se_lee_qrcode=getString(R.string.no_lee_qrcode);
        agregado_favorito=getString(R.string.agregado_favorito);
        sin_comunicacion=getString(R.string.sin_conexion_internet);


        mSnipetorigen=getString(R.string.origen_tv);
        mSnipetdestino=getString(R.string.destino_tv);
        mtuposicion=getString(R.string.tu_posision);
        txt_favorito_ya_agregado=(TextView)findViewById(R.id.txt_favoritoyaagregado);

        mcontainer_pedir_compartida=(RelativeLayout)findViewById(R.id.container_compartir_carrera);
        mcontainer_error_descripcion_puntos=(RelativeLayout)findViewById(R.id.container_error_descripcion);
        btn_pedir_comparitda=(Button)findViewById(R.id.btn_pedir_compartida);
        btn_ocultar_container_compartida=(ImageButton) findViewById(R.id.btn_cerrar_container_compartida);
        containe_cost=(LinearLayout)findViewById(R.id.container_cost);

        mFeedbackReconectar=(LinearLayout)findViewById(R.id.feedbackreconectar);
        mcontainer_update=(RelativeLayout)findViewById(R.id.container_update);
        btnActualizar=(Button)findViewById(R.id.btnupdate);



        // These two views are looked up inside the included error container, so their ids only
        // need to be unique within that subtree.
        View includeView = findViewById(R.id.container_error_feedback);
        textFeedbackError = (TextView) includeView.findViewById(R.id.txt_error_feedback);
        btn_close_feedback_info=(ImageButton)includeView.findViewById(R.id.btn_close_fav_error);
        btn_close_feedback_info.setOnClickListener(clickListener);
        mcontainer_feedback_info =(RelativeLayout)findViewById(R.id.container_feedback_info);

        containerbloqueado = (TextView)findViewById(R.id.txtuser_bloqueado);
        mcontainer_bloqueado = (LinearLayout)findViewById(R.id.container_bloqueado);

        btncerrar_bloqueado=(ImageButton) findViewById(R.id.btn_cerrar_boqueado);

        btn_pedir_comparitda.setOnClickListener(clickListener);
        btn_ocultar_container_compartida.setOnClickListener(clickListener);
        btnCloseUpdate.setOnClickListener(clickListener);
        btnActualizar.setOnClickListener(clickListener);


        container_carrera=(FrameLayout)findViewById(R.id.containerhistorialcarrrera);
        container_carrera.setVisibility(View.GONE);

        containerLoadMap=(RelativeLayout)findViewById(R.id.waiting_map_panel);

        container_desconectado=(FrameLayout)findViewById(R.id.containerdesconectado);

        mMapInfo=new MapInfo(getApplicationContext());
        TextVieworigen=(TextView) findViewById(R.id.origin);

        TextViewdestino=(TextView)findViewById(R.id.dest);

        // State is restored only after the views above are bound, so restored values have views to
        // go into.
        restoreIntance(bundle);


        toolbar = (Toolbar)findViewById(R.id.toolbar);


        // The navigation icon and empty title are set before setSupportActionBar hands the toolbar
        // to the action bar.
        toolbar.setNavigationIcon(R.mipmap.ic_menuaction);

        toolbar.setTitle("");
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        mFragmentAgregarLugarFavorito=new Fragment_AgregarLugarFavorito();

        fragmentTaxistaList=new FragmentTaxistaList();
        mDialogCancelarRide =new DialogCancelarRide();

        fragmentDialogReconectar=new FragmentReconectar();
        fragmentdesconectado=new FragmentDesconectar();

        fragmentReinteintar=new FragmentReintentarRaid();

        mFragmentPiqueras=new FragmentPiqueras();
        mFragmentAddFavorito =new FragmentAddFavoriteDialog();
        fragmentConfirm=new FragmentConfirm();

         mFragmentSelecFavorite =new SeleccionFragment();

        mFragmentListFavoritos=new FragmentFavoriteList();
        // Both JSON holders start empty rather than null, so later reads need no null check.
        jsonTaxiSeleccionado=new JSONObject();
        mListadeFavoritos=new JSONArray();
        mfragmentSectionSearch=new SectionSearch();
        mFragmentRideChat=new Fragment_ridechat();

        mFragmentHistorialCarrera=new Fragment_HistorialCarreras();

        mFragmentPuntosFavoritos=new Fragment_PuntosFavoritos();
        mFragmentBlackList=new BlackListFragment();

        mlista_piquera_global=new ArrayList<>();


        if(!preferens.getListadeFavoritos(getApplicationContext()).equals(""))
        {
            // If the stored favorites fail to parse, mListadeFavoritos keeps the empty JSONArray
            // created above, so it is never null.
            try {
                mListadeFavoritos=new JSONArray(preferens.getListadeFavoritos(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        token=preferens.Getsession(this);

        tvDistanceDuration = (TextView) findViewById(R.id.tv_distance_time);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        relativeLayoutprogres=(RelativeLayout) findViewById(R.id.relativeprogress);

        containerDetail = (FrameLayout)findViewById(R.id.containerdetailraid);
        containercarreradetalles=(FrameLayout)findViewById(R.id.containercarrera);

        linearcontainer= (LinearLayout) findViewById(R.id.linearcontainer);




        // Locate Sliding Layout
        slidingPaneLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // Set to hidden
        slidingPaneLayout.setPanelState(PanelState.HIDDEN);
        slidingPaneLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            public void onPanelSlide(View panel, float slideOffset) {
            }
            @Override
            public void onPanelStateChanged(View view, PanelState previousState, PanelState newState) {
                // Only the EXPANDED and COLLAPSED states change the confirm fragment; dragging and
                // other states are ignored.
                if (newState == PanelState.EXPANDED) {
                    if (fragmentConfirm != null) {
                        fragmentConfirm.hideCollapseExpanded();
                    }
                } else if (newState == PanelState.COLLAPSED) {
                    if (fragmentConfirm != null) {
                        fragmentConfirm.hideCollapseViewCollapsed();
                    }
                }
            }
        });
        // Listen to panel click
        slidingPaneLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the faded area behind the panel gets the same handling as a collapse.
                if (fragmentConfirm != null) {
                    fragmentConfirm.hideCollapseViewCollapsed();
                }
            }
        });

         carrera_activa=getString(R.string.cancelar_todo_carrera);
         cancelar_carrera_session=getString(R.string.cancelar_carrera_session);


        drawertoolbar =new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.btnlogin_facebook,R.string.btnlogin_google) {


            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);


               }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();             // creates call to onPrepareOptionsMenu()

            }
        };


        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                // Respond when the drawer's position changes
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden as soon as the drawer starts moving, so it never stays
                // open over the drawer.
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override public void onDrawerOpened(View drawerView) {
                // Respond when the drawer is opened

                if(mFragmentRideChat!=null || isRideShare){

                if(mFragmentRideChat.isAdded() || isRideShare) {
                    // While the ride chat is added or a shared ride is active, opening the drawer
                    // hides the sliding panel so the two don't overlap.
                    slidingPaneLayout.setPanelState(PanelState.HIDDEN);
                }


            }
            }

            @Override public void onDrawerClosed(View drawerView) {
                // Respond when the drawer is closed

                if(mFragmentRideChat.isAdded()) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

                    // Closing the drawer whose tag equals mViewTag clears the unread message
                    // counter and redraws the options menu so the count updates.
                    if(drawerView.getTag().equals(mViewTag)){
                        contadorMensajes=0;
                        invalidateOptionsMenu();
                    }
                    // The collapsed panel comes back only under the same non-zero
                    // mPassengerDesconectado check the next button uses, and only while the
                    // confirm fragment is visible and the service reports open.
                    if (mPassengerDesconectado != 0) {
                        if (fragmentConfirm != null && fragmentConfirm.isVisible() && mService!=null) {
                            if (mService.isOpen()) {
                                slidingPaneLayout.setPanelState(PanelState.COLLAPSED);
                            }
                        }
                    }
                }
            }

            @Override public void onDrawerStateChanged(int newState) {
                // Respond when the drawer motion state changes

                if(newState==DrawerLayout.STATE_DRAGGING){
                    // drawer detected as opened because dragged open
                    Log.v(TAG, "Drawer opened by dragging");
                    // Dragging records the END drawer's title in mdrawerOpen.
                    mdrawerOpen = mDrawerLayout.getDrawerTitle(GravityCompat.END);
                }
            }
        });


        // The END drawer is locked closed, so it cannot be swiped open; only code can open it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);


        navigationView = (NavigationView)findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }

        View headerview=navigationView.inflateHeaderView(R.layout.nav_header);


        nameuser=(TextView)headerview.findViewById(R.id.username);
        emailuser=(TextView)headerview.findViewById(R.id.emailidentity);
        profile_image=(ImageView)headerview.findViewById(R.id.profileimage);

        Menu menu=navigationView.getMenu();
        menuSesion=menu.findItem(R.id.nav_log_out);
        menuCarrer_Curso=menu.findItem(R.id.nav_carrera_activa);

        TextVieworigen.setOnClickListener(clickListener);
        TextViewdestino.setOnClickListener(clickListener);
        btnOrigin.setOnClickListener(clickListener);
        btnDestino.setOnClickListener(clickListener);
        btnmenozoom.setOnClickListener(clickListener);
        btnzoom.setOnClickListener(clickListener);
        btncenter.setOnClickListener(clickListener);
        btncerrar_problema_posicion.setOnClickListener(clickListener);
        btncerrar_bloqueado.setOnClickListener(clickListener);

        clientKey=preferens.getClientId(this);

        preferens.setClientId("clientid", clientKey, this);

        getListadeLugaresFavoritos();

       int updateApp= preferens.getUpdateApp(getApplicationContext());

       // Zero means no value is stored. The update banner shows only for stored values above 102;
       // anything from 1 to 102 leaves it hidden.
       if(updateApp!=0){

           if (updateApp > 102) {

               mcontainer_update.setVisibility(View.VISIBLE);

           }

       }

        btnNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Only ACTION_UP (value 1) does anything. Every other action skips the body and
                // returns true, so the touch is consumed and no click is fired.
                if(event.getAction()==1) {

                if(toolTipView!=null){
                    toolTipView.remove();
                }

                // A non-zero mPassengerDesconectado is the only state in which the button goes on
                // to request a ride; zero takes the no-connection branch.
                if (mPassengerDesconectado != 0) {

                    // An empty client key sends the user to login instead of requesting a ride.
                    // iniciarCarreraShowLogin is set to 1 to record that the request came from
                    // this button.
                    if (!clientKey.equals("")) {

                            // mis-clicking prevention, using threshold of 1000 ms
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                // Taps less than 1000 ms after the last accepted tap are dropped.
                                // mLastClickTime only moves on accepted taps, so with a tap at
                                // 5000 ms, one at 5600 ms is ignored and one at 6100 ms starts a
                                // ride.
                                return false;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            iniciarCarrera();



                    } else {

                        showViewLogin();
                        if (menuSesion != null) {
                            updateNavigationView();
                        }
                        iniciarCarreraShowLogin = 1;
                        return true;
                    }

                } else {
                    getString(R.string.sin_conexion_internet);
                    return true;
                }
                }

                return true;
            }
        });



        btnswap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOnclickSwapp();

            }
        });


        token=preferens.Getsession(this);

        // The session block runs when a token exists or the blocked-user view is showing; with
        // neither, the UI is set to logged out.
        if(!token.equals("") || mcontainer_bloqueado.getVisibility()==View.VISIBLE) {

            // estadoSession goes from 0 to 1 only after the header has been filled, so the header
            // is set once and only while nameuser is bound.
            if(estadoSession==0) {
               updateUI(true);
                if(nameuser!=null) {
                    nameuser.setText(preferens.getUsername(getApplicationContext()));
                    String urlprofile = preferens.getUrlProfile(getApplicationContext());

                    // A stored Base64 image is used first. Without one, a placeholder is shown,
                    // and the photo is fetched from the profile URL only when a URL is stored.
                    if (!preferens.getUserProfileImage(getApplicationContext()).equals("")) {

                        Bitmap bitmap = decodeBase64(preferens.getUserProfileImage(getApplicationContext()));

                        profile_image.setImageBitmap(bitmap);
                    } else {

                        profile_image.setImageResource(R.drawable.ic_account_circle_black_24dp);

                        if (!urlprofile.equals("")) {
                            pingHandler.post(delaytaskGetPhoto);
                        }
                    }
                    estadoSession = 1;
                }
            }
        }
        else{

            if(menuSesion!=null) {
                updateNavigationView();
            }
            updateUI(false);
        }
        getTipoCategories();
        getTipoVehiculos();

        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // mEstadoGps is 1 when the GPS provider is on at creation. Otherwise it is 0 and the user
        // is prompted to turn GPS on.
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            mEstadoGps =1;

        }
        else{
            mEstadoGps =0;
            showGPSDisabledAlertToUser();
        }

        // In ride-share mode the request and centre controls are hidden and both address fields
        // are read-only. The progress view shows only when a client key exists.
        if(isRideShare){
            btnNext.setVisibility(View.GONE);
            btncenter.setVisibility(View.GONE);
            TextViewdestino.setEnabled(false);
            TextVieworigen.setEnabled(false);
            if(!clientKey.equals("")){relativeLayoutprogres.setVisibility(View.VISIBLE);}
        }


        configureLocationService();

        // This runs last, so connectivity handling finds every view and listener already in place.
        selectOption(NetworkUtil.getConnectivityStatusString(getApplicationContext()));

    }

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
            String origen = savedInstanceState.getString("dtorigen");
            TextVieworigen.setText(origen);
            String destino = savedInstanceState.getString("dtdestino");
            TextViewdestino.setText(destino);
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
        retry = false;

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

    /**
     * A cancel or add-favourite dialog that the system restores after a recreation gets back the
     * listeners its plain fields lost.
     */
    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof DialogCancelarRide) {
            ((DialogCancelarRide) fragment).setListenerComplete(listenerAutocomplete);
        }
        if (fragment instanceof FragmentAddFavoriteDialog) {
            ((FragmentAddFavoriteDialog) fragment).setOnLoginListener(onLoginListener);
            ((FragmentAddFavoriteDialog) fragment).setOnChangeComplete(listenerAutocomplete);
        }
    }

    /**
     * Keys written here are origen, destino, statebtn, visible, itemlist, stgps, dtorigen,
     * dtdestino and frag_pedir. Code that restores state must read these same names.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The MapView needs its own save call so its camera and internal state come back after
        // recreation.
        mMapView.onSaveInstanceState(outState);
        outState.putParcelable("origen", origenlat);
        outState.putParcelable("destino", destlat);
        outState.putInt("statebtn", state);
        outState.putInt("visible", btnNext.getVisibility());
        outState.putBoolean("itemlist", mStatusItem);
        outState.putInt("stgps", mEstadoGps);
        // A null TextView text is stored as an empty string, so restoring code never receives a
        // null description.
        outState.putString("dtorigen", (TextVieworigen.getText() != null) ?
                TextVieworigen.getText().toString() : "");
        outState.putString("dtdestino", (TextViewdestino.getText() != null)
                ? TextViewdestino.getText().toString() : "");
        // The request fragment is saved only while it is showing. A fragment that was added but
        // hidden is not written to the bundle.
        if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
            getFragmentManager().putFragment(outState, "frag_pedir", fragmentcarrera);
        }


    }

    /**
     * Rebuilds the client and replaces the previous reference. With enableAutoManage, the
     * connection is tied to this activity's lifecycle, so it is connected and disconnected
     * automatically. Only one auto-managed client may use clientId 0 per activity.
     */
    protected synchronized void rebuildGoogleApiClient() {
        // When we build the GoogleApiClient we specify where connected and
        // connection failed callbacks should be returned, which Google APIs our app
        // uses and which OAuth 2.0 scopes our app requests.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */,
                        0 /* clientId */,
                        this /* OnConnectionFailedListener */)
                .addConnectionCallbacks(this)
                .addApi(ActivityRecognition.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }


    /**
     * The text is forwarded to the bound service only in the WAITING or FINAL states. In every
     * other case it is logged and discarded.
     */
    void changeMessage(String menssage) {

        if (isBound) {
            if (estadoPrincipal == StatePrincipal.WAITING || estadoPrincipal == StatePrincipal.FINAL) {
                mService.changeText(menssage);
            } else {
                Log.d(TAG, "Other state");

            }
        } else {
            Log.d(TAG, "No esta bound");
        }
    }

    /**
     * Any value other than R.string.origin selects the destination and clears the toolbar
     * subtitle.
     */
    void selectInput(int value) {
        if (value == R.string.origin) {
            state = 0;
        } else {
            toolbar.setSubtitle("");
            state = 1;
        }

    }

    /**
     * Returns true only when both points are set and lie at most 100 metres apart, since
     * Location.distanceTo returns metres. For example, two points 0.0009 degrees of latitude apart
     * are about 100 m apart and count as too short. If either point is null it returns false.
     */
    Boolean CheckShortDistance() {
        if (origenlat != null && destlat != null) {
            Location locationA = new Location("point A");

            locationA.setLatitude(origenlat.getLatitude());
            locationA.setLongitude(origenlat.getLongitude());

            Location locationB = new Location("point B");

            locationB.setLatitude(destlat.getLatitude());
            locationB.setLongitude(destlat.getLongitude());

            float distance = locationA.distanceTo(locationB);
            if (distance <= 100) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Places the point under the map's camera centre as the origin or destination, depending on
     * state. It does nothing until the map is loaded, and it does nothing while the passenger is
     * BANNED.
     */
    void centerButton() {
        if (isMapLoaded && estadoPrincipal != StatePrincipal.BANNED) {
            CameraPosition position = mMap.getCameraPosition();
            LatLng target = position.target;

            if (mPassengerDesconectado == 0) {
                showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);
            } else {


                switch (state) {
                    case 0:
                        containerfeedbackpuntos.setVisibility(View.VISIBLE);
                        origenlat = target;
                        if (mcontadorget == 1) {
                            mcontadorget = 0;
                        }
                        mdetalle_lugarFrecuente = "";
                        if (origenlat != null) {
                            mainApp.getGroupArea(origenlat, onLoginListener, listenerAutocomplete);
                        }

                        // An origin and destination that are too close are rejected. A toast is
                        // shown and clear() resets the selection, so no marker or route is drawn.
                        if (CheckShortDistance()) {
                            containerfeedbackpuntos.setVisibility(View.GONE);
                            showToast(1);
                            clear();
                        } else {
                            btnOrigin.setBackgroundResource(0);
                            btnDestino.setBackgroundResource(R.drawable.roundbutton);
                            mDescripcionOrigen = "";


                            // Placing the very first point starts a position lookup with the
                            // cursor still at 0, and only then advances it to the destination.
                            if (markerorigen == null && markerdestino == null) {
                                mMapInfo.findPosition(origenlat, state);
                                state = 1;


                            }


                            descripcionOrigen = "Origen";


                            // The marker is reused from mMapInfo when one exists there, so the map
                            // never receives a second origin marker.
                            if (markerorigen == null && mMapInfo.getMarkerpointorigen() != null) {
                                markerorigen = mMapInfo.getMarkerpointorigen();
                            }
                            if (markerorigen == null) {
                                markerorigen = mMap.addMarker(new MarkerViewOptions()
                                        .title(descripcionOrigen)
                                        .snippet("")
                                        .icon(icon_start_location)
                                        .position(origenlat));
                                mMapInfo.setMarkerpointorigen(markerorigen);
                                mMapInfo.setOrigenlat(origenlat);


                            } else {
                                markerorigen.setPosition(origenlat);
                                markerorigen.setTitle(descripcionOrigen);
                                markerorigen.setIcon(icon_start_location);
                                mMapInfo.setMarkerpointorigen(markerorigen);
                                btncenter.setVisibility(View.GONE);

                            }


                            // The route is requested only when both ends are known. If the fields
                            // are missing but mMapInfo still holds both coordinates, the fields
                            // are restored from it first.
                            if (origenlat != null && destlat != null) {

                                if (markerorigen == null) {
                                    markerorigen = mMapInfo.getMarkerpointorigen();
                                    markerdestino = mMapInfo.getMarkerpointdestino();

                                }
                                mMapInfo.setOrigenlat(origenlat);
                                mMapInfo.setDestlat(destlat);
                                mMapInfo.findRoute(state, 3, true);

                            } else if (mMapInfo.getOrigenlat() != null && mMapInfo.getDestlat() != null) {
                                origenlat = mMapInfo.getOrigenlat();
                                destlat = mMapInfo.getDestlat();
                                mMapInfo.findRoute(state, 3, true);

                            }


                            // Both branches advance to 1, so after any accepted origin the next
                            // placement is always the destination.
                            if (markerdestino == null) {
                                state = 1;
                            } else {
                                state = 1;
                            }


                            if (markerorigen == null) {
                                markerorigen = mMapInfo.getMarkerpointorigen();
                            }

                            if (markerdestino == null) {
                                markerdestino = mMapInfo.getMarkerpointdestino();
                            }


                            // Swapping is offered only when both markers exist.
                            if (markerdestino != null && markerorigen != null) {
                                btnswap.setVisibility(View.VISIBLE);
                            } else {
                                btnswap.setVisibility(View.GONE);
                            }

                        }
                        break;
                    case 1:
                        destlat = target;

                        if (mcontadordestino == 1) {
                            mcontadordestino = 0;
                        }

                        containerfeedbackpuntos.setVisibility(View.VISIBLE);

                        btnOrigin.setBackgroundResource(0);
                        btnDestino.setBackgroundResource(R.drawable.roundbutton);


                        if (CheckShortDistance()) {
                            containerfeedbackpuntos.setVisibility(View.GONE);
                            showToast(1);
                            clear();
                        } else {

                            // When the destination is placed first on an empty map, the cursor
                            // moves back to 0 so the next placement fills the origin.
                            if (markerorigen == null && markerdestino == null) {
                                mMapInfo.findPosition(destlat, state);
                                state = 0;

                            }
                            mMapInfo.setDestlat(destlat);

                            mDescripcionDestino = "";

                            // The destination text typed or chosen by the user becomes the marker
                            // title. "Destino" is used when that text is empty.
                            if (!TextViewdestino.getText().toString().equals("")) {
                                descripcionDestino = TextViewdestino.getText().toString();
                            } else {
                                descripcionDestino = "Destino";
                            }


                            if (markerdestino == null) {

                                markerdestino = mMap.addMarker(new MarkerViewOptions()
                                        .title(descripcionDestino)
                                        .snippet("")
                                        .icon(icon_end_location)
                                        .position(destlat));

                                mMapInfo.setMarkerpointdestino(markerdestino);
                            } else {


                                markerdestino.setPosition(destlat);
                                markerdestino.setTitle(descripcionDestino);
                                markerdestino.setIcon(icon_end_location);
                                mMapInfo.setMarkerpointdestino(markerdestino);

                            }

                            mMapInfo.setMarkerpointdestino(markerdestino);
                            mMapInfo.setDestlat(destlat);

                            if (origenlat != null && destlat != null) {
                                mMapInfo.setOrigenlat(origenlat);
                                mMapInfo.setDestlat(destlat);

                                mMapInfo.findRoute(state, 3, true);

                            } else if (mMapInfo.getOrigenlat() != null && mMapInfo.getDestlat() != null) {
                                origenlat = mMapInfo.getOrigenlat();
                                destlat = mMapInfo.getDestlat();
                                mMapInfo.findRoute(state, 3, true);

                            }

                            if (markerorigen == null) {
                                markerorigen = mMapInfo.getMarkerpointorigen();
                            }


                            if (markerdestino == null) {
                                markerdestino = mMapInfo.getMarkerpointdestino();
                            }

                            if (markerorigen != null) {
                                if (markerdestino != null && markerorigen != null) {
                                    btnswap.setVisibility(View.VISIBLE);
                                } else {
                                    btnswap.setVisibility(View.GONE);
                                }
                            }
                        }


                        break;

                }
            }
        }

    }

    /**
     * Same placement flow as centerButton, but the point and label come from a saved favourite
     * place. The estado argument overrides the cursor before the switch. It also makes the
     * location menu item visible again.
     */
    void positionFromFavoritePlace(int estado, LatLng posicion, String tag_descripcion, String mdescripcionselect) {
        if (menuItemLOcation != null) {
            if (!menuItemLOcation.isVisible()) {
                menuItemLOcation.setVisible(true);
            }
        }

        if (mPassengerDesconectado == 0) {

            showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);


        } else {
            state = estado;


            switch (state) {
                case 0:
                    containerfeedbackpuntos.setVisibility(View.VISIBLE);

                    origenlat = posicion;

                    // The favourite's tag becomes the ride detail. iniciarCarrera later merges it
                    // with nota_descripcion.
                    mdetalle_lugarFrecuente = tag_descripcion;
                    if (CheckShortDistance()) {
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        showToast(1);
                        clear();
                    } else {

                        TextVieworigen.setText(mdescripcionselect);
                        btnOrigin.setBackgroundResource(0);
                        btnDestino.setBackgroundResource(R.drawable.roundbutton);
                        mDescripcionOrigen = "";


                        // Unlike centerButton, the position lookup always runs here, not only when
                        // no marker exists yet.
                        mMapInfo.findPosition(origenlat, state);

                        descripcionOrigen = "Origen";


                        if (markerorigen == null && mMapInfo.getMarkerpointorigen() != null) {
                            markerorigen = mMapInfo.getMarkerpointorigen();
                        }
                        if (markerorigen == null) {
                            markerorigen = mMap.addMarker(new MarkerViewOptions()
                                    .title(mdescripcionselect)
                                    .snippet("")
                                    .icon(icon_start_location)
                                    .position(origenlat));
                            mMapInfo.setMarkerpointorigen(markerorigen);
                            mMapInfo.setOrigenlat(origenlat);


                        } else {
                            markerorigen.setPosition(origenlat);
                            markerorigen.setTitle(mdescripcionselect);
                            markerorigen.setIcon(icon_start_location);
                            mMapInfo.setMarkerpointorigen(markerorigen);
                            btncenter.setVisibility(View.GONE);

                        }


                        if (origenlat != null && destlat != null) {

                            if (markerorigen == null) {
                                markerorigen = mMapInfo.getMarkerpointorigen();
                                markerdestino = mMapInfo.getMarkerpointdestino();

                            }
                            // The route endpoints are taken from the marker positions, not from
                            // the coordinate fields.
                            mMapInfo.setOrigenlat(markerorigen.getPosition());
                            mMapInfo.setDestlat(markerdestino.getPosition());
                            mMapInfo.findRoute(state, 3, true);

                        } else if (mMapInfo.getOrigenlat() != null && mMapInfo.getDestlat() != null) {
                            origenlat = mMapInfo.getOrigenlat();
                            destlat = mMapInfo.getDestlat();
                            mMapInfo.findRoute(state, 3, true);

                        }


                        // Both branches advance to 1, so after an origin is chosen the destination
                        // is selected next.
                        if (markerdestino == null) {
                            state = 1;
                        } else {
                            state = 1;
                        }


                        if (markerorigen == null) {
                            markerorigen = mMapInfo.getMarkerpointorigen();
                        }

                        if (markerdestino == null) {
                            markerdestino = mMapInfo.getMarkerpointdestino();
                        }


                        if (markerdestino != null && markerorigen != null) {
                            btnswap.setVisibility(View.VISIBLE);
                        } else {
                            btnswap.setVisibility(View.GONE);
                        }

                    }
                    break;
                case 1:

                    destlat = posicion;

                    containerfeedbackpuntos.setVisibility(View.VISIBLE);

                    btnOrigin.setBackgroundResource(0);
                    btnDestino.setBackgroundResource(R.drawable.roundbutton);


                    if (CheckShortDistance()) {
                        containerfeedbackpuntos.setVisibility(View.GONE);
                        showToast(1);
                        clear();
                    } else {


                        mMapInfo.findPosition(destlat, state);
                        mMapInfo.setDestlat(destlat);

                        mDescripcionDestino = "";

                        TextViewdestino.setText(mdescripcionselect);
                        if (!TextViewdestino.getText().toString().equals("")) {
                            descripcionDestino = TextViewdestino.getText().toString();
                        } else {
                            descripcionDestino = "Destino";
                        }


                        if (markerdestino == null) {

                            markerdestino = mMap.addMarker(new MarkerViewOptions()
                                    .title(mdescripcionselect)
                                    .snippet("")
                                    .icon(icon_end_location)
                                    .position(destlat));
                            mMapInfo.setMarkerpointdestino(markerdestino);
                        } else {


                            markerdestino.setPosition(destlat);
                            markerdestino.setTitle(descripcionDestino);
                            markerdestino.setIcon(icon_end_location);
                            mMapInfo.setMarkerpointdestino(markerdestino);
                            btncenter.setVisibility(View.GONE);

                        }

                        mMapInfo.setMarkerpointdestino(markerdestino);
                        mMapInfo.setDestlat(destlat);

                        if (origenlat != null && destlat != null) {
                            mMapInfo.setOrigenlat(origenlat);
                            mMapInfo.setDestlat(destlat);

                            mMapInfo.findRoute(state, 3, true);

                        } else if (mMapInfo.getOrigenlat() != null && mMapInfo.getDestlat() != null) {
                            origenlat = mMapInfo.getOrigenlat();
                            destlat = mMapInfo.getDestlat();
                            mMapInfo.findRoute(state, 3, true);

                        }

                        if (markerorigen == null) {
                            markerorigen = mMapInfo.getMarkerpointorigen();
                        }


                        if (markerdestino == null) {
                            markerdestino = mMapInfo.getMarkerpointdestino();
                        }

                        if (markerorigen != null) {
                            if (markerdestino != null && markerorigen != null) {
                                btnswap.setVisibility(View.VISIBLE);
                            } else {
                                btnswap.setVisibility(View.GONE);
                            }
                        }
                    }


                    break;

            }

        }
    }

    /**
     * Opens the ride request fragment once both points are set. With an empty client id,
     * usuarioSinAutorizacion() runs instead. With only one point set, nothing happens.
     */
    void iniciarCarrera() {
        if (state == 4) {
            next(true);
        } else {
            clientKey = preferens.getClientId(Passenger_Activity.this);

            if (!clientKey.isEmpty()) {
                if (origenlat != null && destlat != null) {

                    fragmentcarrera = new Fragment_PedirCarrera();
                    if (slidingPaneLayout != null) {
                        slidingPaneLayout.setOverlayed(true);
                    }


                    if (!fragmentcarrera.isVisible() && !fragmentcarrera.isAdded()) {
                        fragmentcarrera.setListenerOnChangeData(listenerAutocomplete);
                        fragmentcarrera.setOnLoginListener(onLoginListener);
                        // Merges the ride note. An empty detail takes nota_descripcion. A
                        // non-empty detail is replaced only when nota_descripcion differs and is
                        // not empty. A null detail is left unchanged.
                        if (mdetalle_lugarFrecuente != null) {
                            if (mdetalle_lugarFrecuente.isEmpty()) {
                                mdetalle_lugarFrecuente = nota_descripcion;
                            } else {

                                if (!mdetalle_lugarFrecuente.equals(nota_descripcion) && !nota_descripcion.equals("")) {
                                    mdetalle_lugarFrecuente = nota_descripcion;
                                }
                            }
                        }
                        // 0 means no vehicle type was chosen, so the fragment keeps its own
                        // default.
                        if (mtipovehiculo != 0) {
                            fragmentcarrera.setTipoVehicle(mtipovehiculo);
                        }
                        fragmentcarrera.setAgregarDetalle(mdetalle_lugarFrecuente);
                        fragmentcarrera.setAgregarCantidadPasajeros(mCantidadPasajeros);
                        fragmentcarrera.myNota = mdetalle_lugarFrecuente;

                        // The commit is skipped once the activity is finishing, so the transaction
                        // does not run after the activity has started shutting down.
                        if (!isFinishing()) {
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.animator.fragment_slide_enter_right,
                                            R.animator.fragment_slide_out_left)
                                    .replace(R.id.containerhistorialcarrrera, fragmentcarrera)
                                    .commit();
                        }

                        container_carrera.setVisibility(View.VISIBLE);
                        btnNext.setVisibility(View.GONE);
                        btncenter.setVisibility(View.GONE);
                        fragmentcarrera.setInitailstateride(listenerRaid);

                        // The fragment is told the origin is missing when the origin field is
                        // empty or still shows one of the placeholder strings tu_posision or
                        // ubicacion_marcada.
                        if (TextVieworigen.getText().length() == 0 ||
                                TextVieworigen.getText().toString().equals(getString(R.string.tu_posision)) ||
                                TextVieworigen.getText().toString().equals(getString(R.string.ubicacion_marcada))) {
                            fragmentcarrera.setOrigenVacio();
                        }
                    }
                }
            } else {
                usuarioSinAutorizacion();
            }
        }
    }



    /**
     * Moves the request flow on from the current state. State 3 only refreshes the subtitle and
     * focus. State 4 cancels the ride and resets everything. With llamarDesconectar false the
     * driver is not told, but the service is still disconnected and the screen cleared. Other
     * states do nothing.
     */
    void next(boolean llamarDesconectar) {
        switch (state)
        {
            case 3:
                toolbar.setSubtitle(R.string.find);
                btnNext.requestFocus();
                state = 3;
                break;
            case 4: {

                // With no selected taxi the cancel message carries an empty ride id.
                String rideid="";
                if(this.taxiseleccionado!=null)
                { rideid=this.taxiseleccionado.getRideid();}
              // Set on every path through case 4, even when the driver is not told.
              mcanceladaporUsuario=true;
                //Enviar notificacion de cancelar al taxista
                if(isBound&& llamarDesconectar){
                    // The cancel message is built and sent before the disconnect further down,
                    // while the connection is still up.
                    String cancelRide=createCancelJson("cancel",rideid,"");
                    // If the socket is closed the cancel message is dropped, but the local
                    // teardown below still runs.
                    if(mService.isOpen()){
                        mService.sendMessage(cancelRide);
                    }
                }

                fragmentConfirm = (FragmentConfirm) fragmentManager.findFragmentByTag(FragmentConfirm.TAG);
                if(fragmentConfirm!=null) {
                    if (fragmentConfirm.isAdded()||fragmentConfirm.isHidden()) {

                        // Uses commit(), so this must run before the activity state is saved, or
                        // it throws IllegalStateException.
                        getFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                                .remove(fragmentConfirm).commit();
                        if(slidingPaneLayout!=null) {
                            slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

                        }
                      // Runs only inside the confirm-fragment branch, and mFragmentRideChat must
                      // be non-null here.
                      fragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                              .remove(mFragmentRideChat).commit();
                    }
                }
                if (isBound)
                {
                   mService.desconectar();
                }
                // clear() runs last and sets state back to 0, which ends the cancelled ride.
                clear();
            }
            break;
        }
    }

    /**
     * State 0 moves on to choosing the destination (state 1). State 1 only hides the center button
     * and keeps its state. State 3 does the same as in next(). Other states are ignored.
     */
    void selectPosition() {
        switch (state) {
            case 0:
                selectInput(R.string.destination);
                state = 1;
                break;
            case 1:
                btncenter.setVisibility(View.GONE);

                break;
            case 3:
                toolbar.setSubtitle(R.string.find);
                btnNext.requestFocus();
                state = 3;
                break;
        }
    }

    /**
     * Resets the activity to a fresh request: fields, handlers, notifications, stored preferences,
     * map annotations and fragments. It needs the views, mMapInfo, preferens,
     * mrouteListaPolylineTaxi, taxidelleted_list and the history and favorites fragments to be
     * non-null.
     */
    void clear() {
        origenAgregado=0;//Valor inicial puede agregar o no una posicion .
        onlyTaxi=false;
        zoomModificado=0.0;
        mtypeRide=0;
        mPositionNoEncontrada=1;//Es para saber si se ve o no la ventana de posicion no encontrada
        mListadeTaxistasAcept=new ArrayList<>();
        btnadvertise_destino.setVisibility(View.GONE);
        btnadvertise_origen.setVisibility(View.GONE);
     // Pending callbacks on this handler, pingHandler and mHandlerOverConfirm are dropped so
     // queued work from the ended ride cannot fire after the reset.
     if(mHandlerSendStateGps!=null){
         mHandlerSendStateGps.removeCallbacksAndMessages(null);
     }
        openSocket=false;
        retry=false;
      if(mpolyLineRoute!=null){
            mpolyLineRoute=null;
      }
        estado_antes_confirmar=false;
        if(pingHandler!=null) {pingHandler.removeCallbacksAndMessages(null);}
        if (mHandlerOverConfirm!=null) mHandlerOverConfirm.removeCallbacksAndMessages(null);
        // The builder is replaced only if one existed, so taxi bounds start empty for the next
        // ride.
        if(MboundsTaxis!=null)
      {MboundsTaxis=new LatLngBounds.Builder();}
        mcontadorget=0;
        mcontadordestino = 0;
        // Cancels every notification this app has posted, not only those for the ride.
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
         mtipovehiculo=0;
        containe_cost.setVisibility(View.GONE);
        istalk=false;
        waitingOf=false;
        carreraPerdida=false;
        mDistanciaRelativa=300;
        mRideCompartida="";
        mrideToken="";
        confirmada=false;
        mrouteListaPolylineTaxi.clear();
        // Stored ride data is blanked here and below so values from this ride are not read back
        // later.
        preferens.setSecondRoute("","rutaIniciada",getApplicationContext());
        mdetalle_lugarFrecuente="";
        mFavoriteShare="";
        isShareDriver=false;
        mcontainer_feedback_info.setVisibility(View.GONE);
        mcontainer_pedir_compartida.setVisibility(View.GONE);
        preferens.setListSelectitem("LISTSELECT","",getApplicationContext());
        preferens.setChatList(Constants.CHATHISTORY,"",getApplicationContext());
        preferens.setPolyLineRoute("polylineroute","",getApplicationContext());
        preferens.setLastCost("COST","",getApplicationContext());
        preferens.setTiempoReconnect("tiemporeconectar",0L,getApplicationContext());

        if(mFeedbackReconectar.getVisibility()==View.VISIBLE){mFeedbackReconectar.setVisibility(View.GONE);}

        mCantidadPasajeros=0;
        menuCarrer_Curso.setVisible(false);
        if(lista_Fav_seleccionados!=null&&lista_Fav_seleccionados.size()>0){lista_Fav_seleccionados.clear();}
        mFavoritosSeleccionados=new JSONArray();
        linearFeedbackConfirm.setVisibility(View.GONE);
        taxidelleted_list.clear();
        nameOplcode="";

        toolbar.setSubtitle("");
        busquedaBarcode=0;
        mDescripcionDestino="";
        mDescripcionDestino="";
        pickuppassenger=0;
        mCountTaxiSelect=0;
        mCarreraTerminada=false;
        mMapInfo.setMarkerpointorigen(null);
        mMapInfo.setMarkerpointdestino(null);
        mMapInfo.setDestlat(null);
        mMapInfo.setOrigenlat(null);
        jsonFilterArray = new JSONArray();
        redireq = null;
        btnNext.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
        if (menuItemCompartir != null) menuItemCompartir.setVisible(false);

        state = 0;
        // Only the taxi marker is removed on its own, and that needs mMap non-null. mMap.clear()
        // below removes all remaining annotations, so the origin and destination markers are just
        // dropped.
        if (markertaxi != null){this.mMap.getAnnotation(markertaxi.getId()).remove();
            markertaxi = null;}
        if (markerorigen != null) markerorigen = null;
        if (markerdestino != null) markerdestino = null;

        if(mMapInfo.getMarkerpointdestino()!=null){
            mMapInfo.setMarkerpointdestino(null);
        }
        if(mMapInfo.getMarkerpointorigen()!=null){
            mMapInfo.setMarkerpointorigen(null);
        }
        if (txtCantGetRideShare.getVisibility() == View.VISIBLE)
            txtCantGetRideShare.setVisibility(View.GONE);

        // The center and next buttons come back only when history, favorite points and the
        // favorites list are all off screen.
        if (!mFragmentHistorialCarrera.isVisible() && !mFragmentPuntosFavoritos.isAdded() && !mFragmentListFavoritos.isVisible()) {
            btncenter.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG,"Value gone ");
        }

        if (mMap != null)
            mMap.clear();
        nota_descripcion = "";
        btnswap.setVisibility(View.GONE);
        origenlat = null;
        destlat = null;
        mCauseAbort = 5;
        tvDistanceDuration.setVisibility(View.GONE);

        if (mLista_piqueras != null) mLista_piqueras.clear();
        if(menuItemTaxiList!=null)menuItemTaxiList.setVisible(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        TextVieworigen.setText((""));
        TextViewdestino .setText("");
        TextViewdestino.setEnabled(true);
        TextVieworigen.setEnabled(true);
        btnOrigin.setEnabled(true);
        btnDestino.setEnabled(true);
        estadoPrincipal = StatePrincipal.INICIO;
        taxiseleccionado = null;
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, estadoPrincipal.toString(),
                getApplicationContext());
        preferens.saveStateRide("saveride", "", getApplicationContext());
        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "", getApplicationContext());
        preferens.setListadePiqueras(Constants.LISTADEPIQUERAS, "", getApplicationContext());
        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
        preferens.setStateApp("stateapp", "", getApplicationContext());
        _estadoApp=State.REQUESTINITIAL;

        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", getApplicationContext());

        // commitAllowingStateLoss lets these removals run even after the state was saved. The
        // isFinishing() check skips them while the activity is closing.
        if(!isFinishing()) {
            if (fragmentConfirm != null)
                if (fragmentConfirm.isVisible() || fragmentConfirm.isHidden()) {
                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .remove(fragmentConfirm).commitAllowingStateLoss();

                }
        }

        if(isRideShare){
             if (menuItemChat!=null)menuItemChat.setVisible(false);
             if (menuItemCompartir!=null)menuItemCompartir.setVisible(false);
             if (menuItemLOcation!=null) {menuItemLOcation.setVisible(true);}
                isRideShare=false;
        }

        cancelando = false;
        if(!isFinishing())
        {
            if (fragmentTaxistaList != null )
            {
                if(fragmentTaxistaList.isVisible())
                {
                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .remove(fragmentTaxistaList).commitAllowingStateLoss();
                }
            }
        }
        if(!isFinishing() && fragmentcarrera!= null){
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(fragmentcarrera).commitAllowingStateLoss();
            Log.d(TAG,"rEMOVER FRAGMENT CARRERA");
        }
        if(mLastLocation!=null){
            // Recenters on the last known location at zoom 15.
            if(mMap!=null){mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude()),15)); }

        }
        //Si viene desconectado vuelve a poner el origen en la ultima ubicacion
        if(mPassengerDesconectado!=0 && !clientKey.equals("") && origenlat==null){
            // origenlat was set to null earlier in clear(), so that part of the outer condition
            // always passes. The origin is put back only when a last location exists; otherwise
            // state stays 0.
            if(mLastLocation!=null){
                origenlat=new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());
                markerorigen = mMap.addMarker(new MarkerViewOptions().title(mSnipetorigen)
                        .snippet("").icon(icon_start_location).position(origenlat));

                // findPosition still receives state 0 here, because state only becomes 1 below.
                mMapInfo.findPosition(origenlat,state);
                if(origenlat!=null){
                    mainApp.getGroupArea(origenlat,onLoginListener,listenerAutocomplete);}
                containerfeedbackpuntos.setVisibility(View.VISIBLE);

                // Overrides the reset to 0, so a reconnected passenger goes straight to choosing a
                // destination.
                state=1;
                mMapInfo.setOrigenlat(origenlat);
                mMapInfo.setMarkerpointorigen(markerorigen);
                TextVieworigen.setText(mtuposicion);
            }
        }

        if(menuItemChat!=null && menuItemChat.isVisible()){
            menuItemChat.setVisible(false);
        }
        if(menuItemLOcation!=null && !menuItemLOcation.isVisible()){
            menuItemLOcation.setVisible(true);
        }
        slidingPaneLayout.setOverlayed(true);
        relativeLayoutprogres.setVisibility(View.GONE);

        // The panel ends hidden, along with the progress overlay and the detail container.
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);



        containerDetail.setVisibility(View.GONE);

    }
    /**
     * Keeps the menu items so other methods can toggle them. Until this runs they are null, which
     * is why they are null-checked elsewhere. The chat icon shows the message counter only while
     * the chat fragment is added, so mFragmentRideChat must already exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_bar, menu);
        this.menu=menu;
        menuItemLOcation=menu.findItem(R.id.ic_menulocation);
        menuItemCompartir=menu.findItem(R.id.ic_menuCompartir);
        menuItemChat=menu.findItem(R.id.ic_menuChat);
        menuItemTaxiList=menu.findItem(R.id.ic_menuListDriver);
        if (menuItemChat!=null)
        {
            if(mFragmentRideChat.isAdded())
            {
                menuItemChat.setIcon(buildCounterDrawable(contadorMensajes));
            }
        }
        return true;
    }

    /**
     * The icon follows mEstadoGps: 0 shows GPS off, 1 shows searching, any other value shows
     * located. Visibility is only ever switched on here, except for the location item at the end.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //check estado del gps y activp
        if (mEstadoGps == 0) {
            if(menuItemLOcation!=null)
                menuItemLOcation.setIcon(R.drawable.ic_gps_off_black_24dp);

        } else if (mEstadoGps == 1) {
            if(menuItemLOcation!=null)
                menuItemLOcation.setIcon(R.drawable.ic_location_searching_black_24dp);
        } else {
            if (menuItemLOcation != null)
                menuItemLOcation.setIcon(R.drawable.ic_my_location_black_24dp);
        }

        //verificar  si esta en estado confirmar o solicitar
        if (_estadoApp == State.CONFIRM || (_estadoApp == State.STOP && !isRideShare)) {
            if (menuItemLOcation != null)
                menuItemLOcation.setVisible(true);
            if (menuItemChat != null)
                menuItemChat.setVisible(true);
            if (menuItemCompartir != null)
                menuItemCompartir.setVisible(true);
            if(menuCarrer_Curso!=null)
                menuCarrer_Curso.setVisible(true);
        } else if(_estadoApp == State.REQUESTINITIAL || ( _estadoApp == null && fragmentConfirm != null && fragmentConfirm.isVisible() && !isRideShare) ) {

            if (fragmentConfirm != null && fragmentConfirm.isVisible() && fragmentConfirm.isAdded()) {
                if(menuItemChat!=null)
                    menuItemChat.setVisible(true);
                if(menuItemCompartir!=null)
                    menuItemCompartir.setVisible(true);
                if(menuCarrer_Curso!=null)
                    menuCarrer_Curso.setVisible(true);
            }

        }

        if (fragmentTaxistaList != null && fragmentTaxistaList.isVisible() && !estado_antes_confirmar) {

            menuItemTaxiList.setVisible(true);
        }


        // These two checks run last, so opening the history or favourites screen hides the
        // location item even when a branch above showed it.
        if (mFragmentHistorialCarrera != null && mFragmentHistorialCarrera.isVisible()) {
          menuItemLOcation.setVisible(false);
        }
        if (mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos.isVisible()) {
            menuItemLOcation.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, PreferensActivity.class);
                startActivityForResult(i, SHOW_PREFERENCES);
                break;

            case R.id.ic_menuChat:
                // The chat drawer opens only once its fragment is added. The END drawer is
                // unlocked first so it can open, and the sliding panel is hidden so it does not
                // cover the chat.
                if (mFragmentRideChat != null && mFragmentRideChat.isAdded()) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                    mDrawerLayout.openDrawer(Gravity.END);
                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
                break;

            case R.id.ic_menuCompartir:
                sharLinkRide();
                break;
            case R.id.ic_menuListDriver:
                if(fragmentReinteintar!=null)
                if (!fragmentReinteintar.isVisible() && !estado_antes_confirmar)
                    mDrawerLayout.openDrawer(Gravity.END);
                break;
            case R.id.ic_menulocation:

                // With a fix and GPS state 1, the camera goes to zoom 15 on the passenger, or on
                // the taxi marker while the confirm panel is visible.
                if (mLastLocation != null && mEstadoGps == 1) {

                    if(fragmentConfirm!=null) {
                        if (!fragmentConfirm.isVisible()) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(),
                                    mLastLocation.getLongitude()), 15));

                        } else if (fragmentConfirm != null && fragmentConfirm.isVisible()) {
                            zoomModificado = 0;

                            if (mMap != null && markertaxi != null) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markertaxi.getPosition(), 15));
                            }
                        }
                    } else {
                        zoomModificado = 0;
                    }

                } else {
                    // Without a usable last location, the camera falls back to the raw GPS fix
                    // when the provider is on. If it is off, the user is asked to enable it.
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        zoomModificado = 0;
                        if (mLocationFromGps != null && mMap != null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocationFromGps.getLatitude(),
                                    mLocationFromGps.getLongitude()), 15));
                        }
                    } else {
                        showGPSDisabledAlertToUser();
                        zoomModificado = 0;
                    }
                }
                break;

            case R.id.acercade:
                AboutDialog aboutDialog = new AboutDialog();
                Bundle bundle = new Bundle();
                bundle.putString("owner_key", "Prueba de correo");
                aboutDialog.setArguments(bundle);
                aboutDialog.show(getFragmentManager(), AboutDialog.TAG);
                break;
        }

        // Handled items still pass through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void sharLinkRide() {

        String url = "";
        if (taxiseleccionado != null) {
            String tokenRide = preferens.getTokenRide(getApplicationContext());
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The host is trimmed before it is compared. A host that matches neither the test nor
            // the production pair leaves url empty, and the chooser still opens with empty text.
            if (preferens.GetHost(getApplicationContext()).trim().equals("http://backend-test.example") || preferens.GetHost(getApplicationContext()).trim().equals("https://backend-test.example")) {
                Uri.Builder b = new Uri.Builder();
                Uri uri = b.scheme("https")
                        .authority("test.rides.example")
                        .path("/")
                        .appendQueryParameter("r", taxiseleccionado.getRideid())
                        .appendQueryParameter("t", tokenRide)
                        .build();
                url = uri.toString();
            } else if (preferens.GetHost(getApplicationContext()).trim().equals(Constants.HOSTPRODUC) || preferens.GetHost(getApplicationContext()).trim().equals(Constants.PRODUCIONTYOVOY)) {
                Uri.Builder b = new Uri.Builder();
                Uri uri = b.scheme("https")
                        .authority("app.rides.example")
                        .path("/")
                        .appendQueryParameter("r", taxiseleccionado.getRideid())
                        .appendQueryParameter("t", tokenRide)
                        .build();
                url = uri.toString();
            }
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.compartir)));
        } else {
            // No taxi is selected yet, so there is nothing to share.
            showToast(10);
        }


    }

    /**
     * The parameter shadows the field. The field keeps the note as typed, while the local copy may
     * be replaced by the origin text below.
     */
    void PedirTaxi(String nota_descripcion) {
        mcanceladaporUsuario = false;
        this.nota_descripcion = nota_descripcion;
        toolbar.setSubtitle(R.string.find);
        // Origin and destination inputs are locked while the request is in progress.
        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);
        txtprogresbar.setText(getString(R.string.conectando));

        // Both calls must run before the request is built, because they fill jsonFilterArray and
        // mFavoritosSeleccionados, which are read below.
        putFilterRaid();
        set_Favoritos();
        redireq = mMapInfo.getRidereq();

        // With no request from the map info, a skeleton is built with empty origin and destination
        // and the client key as id.
        if (redireq == null) {

            try {
                redireq = new JSONObject(" {\"msgtype\":\"ridereq\",\"origin\":{}," +
                        "\"destination\":{}}");
                redireq.put("id", clientKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The points are stored before editing and again after all fields are set.
        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, redireq.toString(), getApplicationContext());
        if (redireq.has("notes"))
            redireq.remove("notes");
        try {
            redireq.put("notes", nota_descripcion);
            // filter de zonas

            if (jsonFilterArray != null && jsonFilterArray.length()>0) {
                redireq.put("groups", jsonFilterArray);

            } else {
                if (redireq.has("groups"))
                    redireq.remove("groups");
            }
            // favoritos
            if (mFavoritosSeleccionados.length() == 0) {
                redireq.remove("onlyfav");
                if (mListadeFavoritos != null && mListadeFavoritos.length() > 0) {
                    redireq.put("favorites", mListadeFavoritos);

                } else {
                    if (redireq.has("favorites"))
                        redireq.remove("favorites");
                }

            } else {
                redireq.put("favorites", mFavoritosSeleccionados);
                redireq.put("onlyfav", true);
            }
            // enviar el parametro de que el usuario marco el estado exclusivo o no
            redireq.put("exclusive", estado_checkbox);

            token = preferens.Getsession(this);

            redireq.put("token", token);
            if (redireq.get("id").toString().isEmpty()) {

                redireq.put("id", clientKey);
            }


            redireq.put("passengers", mCantidadPasajeros);



            // The origin note is the origin text, unless it still shows the current-position
            // placeholder.
            if (!TextVieworigen.getText().toString().equals(getString(R.string.tu_posision))) {
                nota_descripcion = TextVieworigen.getText().toString();
            }
            JSONObject origin = redireq.getJSONObject("origin");
            if (origin.has("note"))
                origin.put("note", nota_descripcion);
            else
                origin.put("note", nota_descripcion);

            if (origenlat != null) {
                origin.put("lat", origenlat.getLatitude());
                origin.put("lon", origenlat.getLongitude());
            }


            JSONObject destination = redireq.getJSONObject("destination");

            if(destlat!=null) {
                destination.put("lat", destlat.getLatitude());
                destination.put("lon", destlat.getLongitude());
            }
            //como puede que no tenga o escribio una dirrecion diferente cambiamos la nota por la que el usuario envio
            String nota;
            // Placeholder texts for the destination are sent as "Sin descripción" rather than as
            // an address.
            if (!TextViewdestino.getText().toString().equals(getString(R.string.ubicacion_marcada)) && !TextViewdestino.getText().toString().equals(getString(R.string.tu_posision))) {
                nota = TextViewdestino.getText().toString();
            } else
                nota = "Sin descripción";

            if (destination.has("note"))
                destination.put("note", nota);
            else
                destination.put("note", nota);


            String mlistablacklis = preferens.getListadeBlackList(getApplicationContext());
            // The stored blacklist is parsed as a JSON array. A malformed string throws and ends
            // the method in the catch below.
            if (!mlistablacklis.isEmpty()) {
                JSONArray blacklis = new JSONArray(mlistablacklis);
                redireq.put("blacklist", blacklis);
            }


            // si estan en 0 nose calculo aun
            if (mdistancia != 0.0 && mtiempo != 0.0) {
                redireq.put("duration", mtiempo);
                redireq.put("dist", mdistancia);
            }

            if (!redireq.has("kind"))
                redireq.put("kind", mtipovehiculo);
            else
                redireq.put("kind", mtipovehiculo);

            // retry and category are sent only when set, so a false or 0 never reaches the
            // request.
            redireq.remove("retry");
            if (retry){
                redireq.put("retry", retry);
            }
            if(mtypeRide!=0)
                redireq.put("category", mtypeRide);


            // the session token is left out of the log
            JSONObject loggedRequest = new JSONObject(redireq.toString());
            loggedRequest.remove("token");
            Log.d(TAG, "Ride request: " + loggedRequest.toString());
            btnadvertise_destino.setVisibility(View.GONE);
            btnadvertise_origen.setVisibility(View.GONE);


            preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, redireq.toString(), getApplicationContext());

            // The ride is started only when the service is bound and not already open. Its app
            // state is restored before the ride is processed.
            if (isBound && !mService.isOpen()) {
                mService.restoreEstadoApp();
                mService.ProcesarCarrera(origenlat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored zone list and collects the ids of checked zones into mFilterA and
     * jsonFilterArray. When nothing is stored or the list is empty, jsonFilterArray keeps its
     * previous value.
     */
    void putFilterRaid() {
        if (!(preferens.getListadePiqueras(getApplicationContext())).equals("")) {
            String jsonpierqueras = preferens.getListadePiqueras(getApplicationContext());
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Piqueras>>() {
            }.getType();
            // Parsing twice gives two separate list instances.
            mLista_piqueras = gson.fromJson(jsonpierqueras, listType);
            mlista_piquera_global = gson.fromJson(jsonpierqueras, listType);
            if (mLista_piqueras != null) {
                if (mLista_piqueras.size() > 0) {
                    mFilterA = new ArrayList<>();
                    jsonFilterArray= new JSONArray();
                    for (Piqueras piqueras : mLista_piqueras) {
                        if (piqueras.getChecked()) {
                            mFilterA.add(piqueras.getId());
                            jsonFilterArray.put(piqueras.getId());
                        }

                    }

                }
            }
        }
    }

    /**
     * Replaces the ride container with a confirm panel for the selected taxi. taxiseleccionado
     * must not be null.
     */
    private void ShowRideShare(int estado_taxi) {

        String estado = "";
        mFeedbackReconectar.setVisibility(View.GONE);
        estado = updateStatusRide(estado_taxi);
        fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(), estado, taxiseleccionado.getUnit(), taxiseleccionado.getDriver(), taxiseleccionado.getPiquera(), isRideShare,taxiseleccionado.getCedulatxt());
        fragmentConfirm.setOnChangelistener(listenerAutocomplete);
        fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);
        fragmentConfirm.setListenerSelectTaxi(mListenerdata);
        // Cancel is enabled only for taxi state 0.
        if (estado_taxi == 0)
            fragmentConfirm.setEnableCancel(true);

        if (!isFinishing()) {

            // commitAllowingStateLoss lets the replace go through after the state has been saved,
            // at the cost of losing it if the activity is recreated.
            fragmentManager
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG)
                    .commitAllowingStateLoss();
        }
        // The panel is collapsed even when the transaction was skipped.
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void ShowSpecialRide(String originpoint, String rideid) {

        // The stop state and the barcode-ride state are stored before any view work, so a restart
        // of the activity sees a ride in progress even if the code below returns early.
        preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, StatePrincipal.RIDEBARCODE.toString(), getApplicationContext());

        if (taxiseleccionado != null) {

            taxiseleccionado.setRideid(rideid);
            // The reconnect payload is built from the selected taxi's vehicle key and the ride id
            // just assigned. It is stored under "saveride" so the ride can be resumed later.
            jsonReconect = CreateJsonReconnect(taxiseleccionado.getVehiclekey(), rideid);
            if (slidingPaneLayout != null) {
                slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            preferens.saveStateRide("saveride", jsonReconect.toString(), getApplicationContext());
            String taxi = creatJsonTaxistaSeleccionado(taxiseleccionado);
            preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, taxi, getApplicationContext());
        }


        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);
        btncenter.setVisibility(View.GONE);
        btnswap.setVisibility(View.GONE);
        btnNext.setVisibility(View.INVISIBLE);
        if (menuCarrer_Curso != null) {
            menuCarrer_Curso.setVisible(true);
        }
        fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(), originpoint, taxiseleccionado.getUnit(), taxiseleccionado.getDriver(), taxiseleccionado.getPiquera(), isRideShare, taxiseleccionado.getCedulatxt());
        fragmentConfirm.setOnChangelistener(listenerAutocomplete);
        fragmentConfirm.setListenerSelectTaxi(mListenerdata);
        fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);
        if (!isFinishing()) {
            // The commit is allowed after state is saved so a late server callback still swaps in
            // the confirm panel. It is skipped while the activity is finishing.
            fragmentManager.beginTransaction().setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG).commitAllowingStateLoss();
        }

        if (mDialogCancelarCarreraBarcode != null) {
            if (mDialogCancelarCarreraBarcode.isShowing()) {
                mDialogCancelarCarreraBarcode.dismiss();
            }
        }

        relativeLayoutprogres.setVisibility(View.GONE);
        addViewChat();
        updateMenuItem();

    }

    public void updateMenuItem() {
        if (menuItemLOcation != null) {
            menuItemLOcation.setVisible(true);
        }

        if (menuItemChat != null) {
            if (!menuItemChat.isVisible()) {
                menuItemChat.setVisible(true);
            }
        }

        if (!menuCarrer_Curso.isVisible()) {
            menuCarrer_Curso.setVisible(true);
        }

        btnNext.setVisibility(View.GONE);
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (menuItemCompartir != null) {
            menuItemCompartir.setVisible(true);
        }
    }

    private void addViewChat() {
        if (mFragmentRideChat != null) {
            // The chat fragment is attached only once. Later calls just resend pending chat
            // through reenviarChat.
            if (!mFragmentRideChat.isAdded() && !mFragmentRideChat.isVisible()) {
                if (!isFinishing()) {
                    fragmentManager.beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.left_drawerr, mFragmentRideChat, Fragment_ridechat.TAG).commitAllowingStateLoss();
                }
                mFragmentRideChat.setTaxiSeleccionado(taxiseleccionado);
                mFragmentRideChat.setListeneOnChangeData(mylistener);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            }
            mFragmentRideChat.reenviarChat();
        }
    }

    /**
     * Maps a ride status code to its label. Any nonzero code means the ride has started and marks
     * the passenger as picked up. Zero means the ride is only confirmed. With ride id "42" the
     * result is "42 " followed by the iniciada or confirmada string.
     */
    private String updateStatusRide(int idstatus) {
        String txtstatus;

        if (idstatus != 0) {

            // Once set to 1 here, nothing in this method sets pickuppassenger back.
            pickuppassenger = 1;
            txtstatus = taxiseleccionado.getRideid() + " " + getResources().getString(R.string.iniciada);
            mFeedbackReconectar.setVisibility(View.GONE);

            btnNext.setVisibility(View.VISIBLE);
            preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());

            TextViewdestino.setEnabled(false);
            TextVieworigen.setEnabled(false);
            btnOrigin.setEnabled(false);
            btnDestino.setEnabled(false);

        } else {
            txtstatus = taxiseleccionado.getRideid() + " " + getResources().getString(R.string.confirmada);
        }

        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);

        btnswap.setVisibility(View.GONE);
        btncenter.setVisibility(View.GONE);
        btnNext.setVisibility(View.INVISIBLE);

        if (menuCarrer_Curso != null) {
            menuCarrer_Curso.setVisible(true);
        }

        return txtstatus;

    }

    private void updateViewChat() {
        if (mFragmentRideChat != null) {
            if (!mFragmentRideChat.isAdded() && !mFragmentRideChat.isVisible()) {
                if (!isFinishing()) {
                    fragmentManager.beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.left_drawerr, mFragmentRideChat, Fragment_ridechat.TAG).commitAllowingStateLoss();
                }
                mFragmentRideChat.setTaxiSeleccionado(taxiseleccionado);
                mFragmentRideChat.setListeneOnChangeData(mylistener);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            }
            mFragmentRideChat.reenviarChat();
            // Restore the saved chat history of the ride
            Type listMessage = new TypeToken<ArrayList<ChatMessage>>() {
            }.getType();
            ArrayList<ChatMessage> mchats = new ArrayList<>();
            String jsonchatstring = preferens.getChatList(getApplicationContext());
            if (jsonchatstring != null && !jsonchatstring.isEmpty()) {
                Gson gson = new Gson();
                mchats = gson.fromJson(jsonchatstring, listMessage);
            }

            // Gson returns null when the stored text is the JSON literal null, so the list is
            // checked before it is restored.
            if (mchats != null) {
                mFragmentRideChat.restoreChatList(mchats);
            }


        }
    }

    private void removerFragmentTaxiList() {
        // The fragment is looked up by tag rather than through the field, so a list added by an
        // earlier instance of the activity is also removed.
        fragmentTaxistaList = (FragmentTaxistaList) fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
        if (fragmentTaxistaList != null) {
            if (!isFinishing()) {
                getFragmentManager().beginTransaction().setTransition(
                        FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentTaxistaList).commitAllowingStateLoss();
            }
        }
    }

    /**
     * True only when the stored favorites list is non-empty and the in-memory list holds the key.
     * Keys are compared as trimmed strings. When the stored list is empty, the in-memory list is
     * reset to empty.
     */
    private boolean comprobarConductorFavorito(String vehivclekey) {

        if (preferens.getListadeFavoritos(getApplicationContext()).length() > 0) {
            if (mListadeFavoritos != null && mListadeFavoritos.length() > 0) {
                for (int i = 0; i < mListadeFavoritos.length(); i++) {
                    try {
                        if (mListadeFavoritos.get(i).toString().trim().equals(vehivclekey.trim())) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        } else {
            mListadeFavoritos = new JSONArray();
        }

        return false;
    }

    /**
     * Compares trimmed string forms. A null key, a null or empty list, or no match returns false.
     * An element that fails to read is skipped rather than ending the search.
     */
    private boolean verificarKeyFavOrBlack(String key, JSONArray listadekey) {

        if (listadekey != null && listadekey.length() > 0) {
            for (int i = 0; i < listadekey.length(); i++) {
                try {
                    if (key != null && listadekey.get(i) != null) {
                        String keys = listadekey.get(i).toString();
                        if (keys.trim().equals(key.trim())) {
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }


        return false;
    }

    private void restorePositionTaxi() {
        String positiontaxi = preferens.getPositionTaxi(getApplicationContext());
        if (isMapLoaded && positiontaxi != null) {
            // The stored position is expected as "lat,lng", for example "19.43,-99.13", which
            // splits into two parts that are parsed as doubles.
            String string[] = positiontaxi.split(",");


            if (string.length > 1 && !string[0].equals("") && !string[1].equals("")) {
                LatLng position = new LatLng(Double.parseDouble(string[0].toString()), Double.parseDouble(string[1].toString()));
                // The taxi marker is created once and moved on later calls, so the map never holds
                // two taxi markers from this method.
                if (markertaxi == null) {
                    markeroption = new MarkerViewOptions()
                            .position(position)
                            .title(nametaxista)
                            .snippet("Taxista")
                            .flat(false)
                            .rotation(360);
                    markeroption.icon(icon_marker_location);
                    markertaxi = mMap.addMarker(markeroption);
                } else {
                    markertaxi.setPosition(position);
                }
            } else {
                // An empty stored position, or one with an empty part, is cleared so it is not read
                // again.
                preferens.setPositionTaxi("taxiposition", "", getApplicationContext());
            }
        }
    }

    /**
     * Entries whose trimmed name equals the selected name are changed in place, which also changes
     * the objects held in mListadeLugaresFavoritos. Every entry is returned in its original order,
     * whether it matched or not.
     */
    private ArrayList<Ubicacion> updateList(LatLng manterior, String namepuntoseleccionado, String direccion) {
        ArrayList<Ubicacion> listaFavoritas = new ArrayList<>();

        for (Ubicacion lugar : mListadeLugaresFavoritos) {

            if (lugar.getItem().trim().equals(namepuntoseleccionado.trim())) {
                lugar.setDetalle_punto(direccion);
                lugar.setLat(manterior.getLatitude());
                lugar.setLon(manterior.getLongitude());
            }

            listaFavoritas.add(lugar);
        }

        Gson gson = new GsonBuilder().create();
        gson.toJsonTree(listaFavoritas).getAsJsonArray();
        return listaFavoritas;
    }

    private void actionFailDestino(String estatus, LatLng puntodestino) {

        btnadvertise_destino.setVisibility(View.VISIBLE);

        // Quota and permission errors are not retried. The field shows the marked-location text
        // instead.
        if (estatus.equals("OVER_QUERY_LIMIT") || estatus.equals("REQUEST_DENIED")) {
            TextViewdestino.setText(getString(R.string.ubicacion_marcada));

        } else if (puntodestino != null) {

            // This is a reference comparison. A failure is handled only for the LatLng object that
            // is still the current destination, so a reply for an older destination object is
            // ignored.
            if (puntodestino == destlat) {
                // Retry the lookup once before falling back to the marked location
                if (mcontadordestino < 1) {
                    // A NO_SEARCH status skips the retry and falls back at once.
                    if (!estatus.equals(NO_SEARCH)) {
                        // The retry runs after 5000 ms. mcontadordestino is not reset here, so
                        // this method retries at most once until another part of the class resets
                        // the counter.
                        pingHandler.postDelayed(delayGetPointDestino, 5000);
                        containerfeedbackpuntos.setVisibility(View.VISIBLE);
                        mcontadordestino++;
                    } else {
                        TextViewdestino.setText(getString(R.string.ubicacion_marcada));
                    }


                } else {
                    TextViewdestino.setText(getString(R.string.ubicacion_marcada));
                    if (TextViewdestino.getText().length() < 0 || TextViewdestino.getText().equals(getString(R.string.tu_posision))) {
                        if (mMapInfo != null) {
                            mMapInfo.dismmissRuta();
                        }
                    }
                }
            }
        }
    }

    private void actionFailOrigen(String estatus, LatLng point) {
        btnadvertise_origen.setVisibility(View.VISIBLE);
        // As with the destination, quota and permission errors are not retried and the field falls
        // back to the current-position text.
        if (estatus.equals("OVER_QUERY_LIMIT") || estatus.equals("REQUEST_DENIED")) {
            getResources().getString(R.string.hubo_problema_comunicacion_point);
            TextVieworigen.setText(getString(R.string.tu_posision));
        } else {
            getString(R.string.no_encontro_posicion);
            if (point != null) {
                // Retry the lookup once before falling back to the current position
                if (mcontadorget < 1) {
                    if (!estatus.equals(NO_SEARCH)) {
                        containerfeedbackpuntos.setVisibility(View.VISIBLE);
                        // The origin lookup is retried after 5000 ms, at most once per value of
                        // mcontadorget.
                        pingHandler.postDelayed(delayGetPoint, 5000);
                        mcontadorget++;
                    } else {
                        TextVieworigen.setText(getString(R.string.tu_posision));
                    }
                } else {

                    TextVieworigen.setText(getString(R.string.tu_posision));
                    if (mMapInfo != null) {
                        mMapInfo.dismmissRuta();
                    }
                }
            }
        }
    }

    private void showCaseViewPedir() {
        String validarShowCasePedir = preferens.getShowCaseViewPedirTaxi(getApplicationContext());
        // The tutorial overlay appears only while the stored flag is empty. Storing the flag right
        // after showing it keeps it from appearing again.
        if (validarShowCasePedir.equals("")) {

            new MaterialShowcaseView.Builder(this)
                    .setTarget(btnNext)
                    .setDismissOnTouch(false)
                    .setDismissText(getResources().getText(android.R.string.ok))
                    .setDismissTextColor(Color.WHITE)
                    .setMaskColour(Color.argb(150, 0, 0, 0))
                    .setContentText(getString(R.string.pedir_taxi_showcase))
                    .show();
            preferens.setShowCaseViewPedirTaxi("PEDIRTAXII", "PEDIRTAXII", getApplicationContext());
        }

    }

    /**
     * Parses the server's array of taxi stands, which are read from "Name" and "K". A missing
     * "Name" or "K" throws JSONException and stops the whole parse before mLista_piqueras or the
     * preferences change.
     */
    private void createListPiquerasFromResponse(String response) {
        final ArrayList<Piqueras> list_piqueras_response;
        try {
            JSONArray objectResponse = new JSONArray(response);
            list_piqueras_response = new ArrayList<>();
            String jsonlistapiqueras;
            int category = 0;
            boolean hasDiferentCategory = false;
            for (int i = 0; i < objectResponse.length(); i++) {

                if (objectResponse.getJSONObject(i).has("category")) {
                    // An element without "category" keeps the category read for the previous
                    // element, or 0 if it is the first.
                    category = objectResponse.getJSONObject(i).getInt("category");
                    // The stored "has_turismo" flag becomes true if any element has category 1.
                    if(category==1){
                        hasDiferentCategory=true;
                    }
                } else {
                    Log.d(TAG, "Sin campo categoria en el objeto");
                }


                if (mLista_piqueras.size() == 0) {

                    Piqueras piquera;
                    piquera = new Piqueras(objectResponse.getJSONObject(i).getString("Name"), objectResponse.getJSONObject(i).getString("K"), false, category);
                    list_piqueras_response.add(piquera);

                } else {
                    Piqueras piquera;
                    piquera = new Piqueras(objectResponse.getJSONObject(i).getString("Name"), objectResponse.getJSONObject(i).getString("K"), false, category);
                    list_piqueras_response.add(piquera);

                }
            }

            mLista_piqueras = list_piqueras_response;
            jsonlistapiqueras = saveListPiqueras(mLista_piqueras);

            preferens.setListadePiqueras(Constants.LISTADEPIQUERAS, "", Passenger_Activity.this);
            preferens.setListadePiqueras(Constants.LISTADEPIQUERAS, jsonlistapiqueras, Passenger_Activity.this);
            preferens.setHasDiferentGroup("has_turismo",hasDiferentCategory,getApplicationContext());
            // The global list is written only while its stored value is the empty string. Later
            // responses update only the regular list.
            if ("".equals(preferens.getListadePiquerasGlobal(Passenger_Activity.this))) {
                preferens.setListadePiquerasGlobal(Constants.LISTADEPIQUERASGlobal, jsonlistapiqueras, Passenger_Activity.this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void mostrarPreviewFotoConductor(String previewurl, String nametaxista, int vehicleid) {

        // No preview dialog is shown for a null or empty photo URL.
        if (previewurl != null && !previewurl.equals("")) {
            mDialogFragmentPreView = DialogFragmentPreView.newInstance(previewurl, nametaxista, vehicleid);
            if (!mDialogFragmentPreView.isVisible()) {
                mDialogFragmentPreView.show(getFragmentManager(), DialogFragmentPreView.TAG);
            }
        }

    }

    /**
     * The ride id sent under "rideid" comes from the colornumber parameter. The object is created
     * before any put, so a put that throws, for example on a NaN coordinate, returns a partly
     * filled object rather than null.
     */
    JSONObject CreateJson(String vehicleid, String colornumber, double lat, double lng) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("msgtype", "commit");
            jsonobj.put("vehicleid", vehicleid);
            jsonobj.put("rideid", colornumber);
            jsonobj.put("lat", lat);
            jsonobj.put("longitud", lng);

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return jsonobj;
    }

    /**
     * Side effects: this refreshes the token field from the stored session and stores the current
     * time as the reconnect time. The message type is "share" for shared rides and "reconnect"
     * otherwise. "ridetoken" is added only when mrideToken is non-empty.
     */
    JSONObject CreateJsonReconnect(String vehicleid, String colornumber) {
        JSONObject jsonobj = null;
        token = preferens.Getsession(getApplicationContext());
        long tiempo = System.currentTimeMillis();
        preferens.setTiempoReconnect("tiemporeconectar", tiempo, getApplicationContext());
        String msgtypecommit = "reconnect";
        if (isRideShare) {
            msgtypecommit = "share";
        }

        try {
            jsonobj = new JSONObject();
            jsonobj.put("msgtype", msgtypecommit);
            jsonobj.put("vehicleid", vehicleid);
            jsonobj.put("rideid", colornumber);
            jsonobj.put("note", "My Nota");
            jsonobj.put("token", token);
            if (mrideToken != null && !mrideToken.isEmpty()) {
                jsonobj.put("ridetoken", mrideToken);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return jsonobj;
    }

    /**
     * Dismisses the confirm dialog only when the taxi being previewed has the given vehicle key.
     * Other taxis leave the dialog open.
     */
    private void isShowinTaxi(String taxikey) {

        if (mDialogConfirmarTaxi != null) {
            if (mtaxiPreview != null) {
                if (mtaxiPreview.getVehiclekey().equals(taxikey)) {
                    mDialogConfirmarTaxi.dismiss();
                }
            }
        }

    }

	/**
	 * In INICIO the next button shows only while none of the overlay fragments is visible.
	 * fragmentcarrera is null-checked, but the other fragments must already exist.
	 */
	private void habilitarOption() {
		if (estadoPrincipal == StatePrincipal.INICIO) {
			btnNext.setVisibility(View.VISIBLE);
			if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentListFavoritos.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentPuntosFavoritos.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentHistorialCarrera.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentBlackList.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
		}
		// In every state except FINAL the centre button and the origin/destination controls are
		// turned back on.
		if (estadoPrincipal != StatePrincipal.FINAL) {
			btncenter.setVisibility(View.VISIBLE);
			TextVieworigen.setEnabled(true);
			TextViewdestino.setEnabled(true);
			btnDestino.setEnabled(true);
			btnOrigin.setEnabled(true);
		}
	}

	/**
	 * Hides the next and centre buttons and locks the origin/destination inputs. Whether the
	 * inputs are already locked is judged from btnDestino alone.
	 */
	private void desHabilitarOptions() {
		if (btnNext.getVisibility() == View.VISIBLE) {
			btnNext.setVisibility(View.GONE);
		}
		if (btncenter.getVisibility() == View.VISIBLE) {
			btncenter.setVisibility(View.GONE);
		}
		if (btnDestino.isEnabled()) {
			TextVieworigen.setEnabled(false);
			TextViewdestino.setEnabled(false);
			btnDestino.setEnabled(false);
			btnOrigin.setEnabled(false);
		}
	}

	/**
	 * tipoBusqueda 0 places the origin marker and 1 places the destination marker. Existing
	 * markers are moved instead of added again, so each end has at most one marker.
	 */
	private void createMarker(final int tipoBusqueda) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (tipoBusqueda) {
					case 0:
						if (mMap != null) {
							if (markerorigen == null) {
								markerorigen = mMap.addMarker(new MarkerViewOptions()
										.title(TextVieworigen.getText().toString())
										.snippet(mSnipetorigen)
										.icon(icon_start_location)
										.position(origenlat));

							} else {
								markerorigen.setPosition(new LatLng(origenlat.getLatitude(), origenlat.getLongitude()));
								markerorigen.setIcon(icon_start_location);
								markerorigen.setTitle(TextVieworigen.getText().toString());
							}
						}

						mMap.animateCamera(CameraUpdateFactory.newLatLng(origenlat));

						if (markerorigen != null && markerdestino != null) {
							Location pointAl = new Location("point A");
							pointAl.setLatitude(origenlat.getLatitude());
							pointAl.setLongitude(origenlat.getLongitude());

							Location pointBl = new Location("point B");
							pointBl.setLatitude(destlat.getLatitude());
							pointBl.setLongitude(destlat.getLongitude());

							//Calculate distance
							float distance = pointAl.distanceTo(pointBl);
							// distanceTo gives metres. A route is requested only when both markers
							// exist and the points are more than 100 m apart in a straight line;
							// closer points show an error and clear the trip.
							if (distance > 100) {
								mMapInfo.setDestlat(destlat);
								mMapInfo.setOrigenlat(origenlat);
								mMapInfo.findRoute(state, 0, true);
								btnswap.setVisibility(View.VISIBLE);
							} else {
								showMessageComunicate(getString(R.string.error_dist));
								clear();
							}
						}
						break;
					case 1:
						if (mMap != null) {
							if (markerdestino == null) {
								markerdestino = mMap.addMarker(new MarkerViewOptions()
										.title(TextViewdestino.getText().toString())
										.snippet(mSnipetdestino)
										.position(destlat)
										.flat(true)
										.rotation(360f)
										.icon(icon_end_location));
							} else {
								markerdestino.setPosition(new LatLng(destlat.getLatitude(), destlat.getLongitude()));
								markerdestino.setIcon(icon_end_location);
								markerdestino.setTitle(TextViewdestino.getText().toString());
							}
						}
						if (markerorigen != null && markerdestino != null) {
							Location pointAl = new Location("point A");
							pointAl.setLatitude(origenlat.getLatitude());
							pointAl.setLongitude(origenlat.getLongitude());

							Location pointBl = new Location("point B");
							pointBl.setLatitude(destlat.getLatitude());
							pointBl.setLongitude(destlat.getLongitude());

							//Calculate distance
							float distance = pointAl.distanceTo(pointBl);
							if (distance > 100) {
								mMapInfo.setDestlat(destlat);
								mMapInfo.setOrigenlat(origenlat);
								mMapInfo.findRoute(state, 0, true);
								btnswap.setVisibility(View.VISIBLE);
							} else {
								showMessageComunicate(getString(R.string.error_dist));
								clear();
							}
						}
						break;
				}
			}
		});
	}

	/**
	 * Builds the street-ride request, stores it under PUNTOSDECARRERA and moves the state to
	 * RIDEBARCODE. The state changes even when the service is not bound; then only the stored copy
	 * exists.
	 */
	public String CreajsonRideStreet(String did) {
		JSONObject ridereq = null;
		try {
			ridereq = new JSONObject(
					"{\"msgtype\":\"ridereq\",\"origin\":{},\"destination\":{}}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// seccion origen de la carrera
		try {
			JSONObject origen_ruta = ridereq.getJSONObject("origin");
			origen_ruta.put("note", TextVieworigen.getText().toString());
			// A missing point is sent as lat/lon 0 rather than left out.
			if (origenlat == null) {
				origen_ruta.put("lat", 0);
				origen_ruta.put("lon", 0);
			} else {
				origen_ruta.put("lat", origenlat.getLatitude());
				origen_ruta.put("lon", origenlat.getLongitude());
			}

			JSONObject destino_ruta = ridereq
					.getJSONObject("destination");
			destino_ruta.put("note", TextViewdestino.getText().toString());
			if (destlat == null) {
				destino_ruta.put("lat", 0);
				destino_ruta.put("lon", 0);
			} else {
				destino_ruta.put("lat", destlat.getLatitude());
				destino_ruta.put("lon", destlat.getLongitude());
			}

			// Duration and distance are added only when both are nonzero; a route with either
			// value at 0 sends neither.
			if (mdistancia != 0 && mtiempo != 0) {
				ridereq.put("duration", mtiempo);
				ridereq.put("dist", mdistancia);
			}

			token = preferens.Getsession(this);
			ridereq.put("token", token);
			// This replaces the "ridereq" msgtype from the template above, so the message goes out
			// as "enter".
			ridereq.put("msgtype", "enter");
			ridereq.put("id", clientKey);
			ridereq.put("did", did);
			ridereq.put("passengers", 1);
			ridereq.put("notes", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA,
				ridereq.toString(), getApplicationContext());
		estadoPrincipal = StatePrincipal.RIDEBARCODE;
		if (isBound) {
			mService.restoreEstadoApp();
			mService.setReconnect(1);
			mService.setCompartida(false);
			txtCantGetRideShare.setVisibility(View.GONE);
			mService.ProcesarCarrera(null);
		}
		return ridereq.toString();
	}

	/**
	 * Rebuilds the list from scratch on each call. Indexes stay dense: if only the 1st and 3rd
	 * entries are checked, their driver keys land at positions 0 and 1.
	 */
	public void set_Favoritos() {
		mFavoritosSeleccionados = new JSONArray();
		int k = 0;
		if (lista_Fav_seleccionados.size() > 0) {
			for (FavoriteSelect selectFav : lista_Fav_seleccionados) {
				if (selectFav.isChecked()) {
					try {
						mFavoritosSeleccionados.put(k, selectFav.driverKey);
						k++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Centres the map at zoom 15 on the last location only when clientKey is empty and the map
		// has finished loading.
		if (clientKey.equals("")) {
			if (mLastLocation != null) {
				if (mMap != null && isMapLoaded) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation
							.getLongitude()), 15));
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mTextosoportado = true;
		} else {
			Log.w(TAG, "TTS: Initilization Failed!");
			mTextosoportado = false;
		}
	}

	/**
	 * Spoken proximity warning with a falling threshold. With mDistanciaRelativa = 300: a distance
	 * of 250 adds the 300 message and drops the threshold to 200; a later 150 adds the 200 message
	 * and drops it to 100; a later 80 replaces the text with the final warning and sets it to 0. A
	 * distance above the threshold does nothing.
	 */
	public void yovoyTalk(float distancia) {
		String mensajeVoz = getResources().getString(
				R.string.aviso_taxicerca);
		int distanciaEntera = (int) distancia;
		if (distanciaEntera <= mDistanciaRelativa) {
			if (distanciaEntera <= mDistanciaRelativa && distanciaEntera > 200) {
				mensajeVoz = mensajeVoz + " "
						+ getResources().getString(R.string.taxi_proximo_300);
				mDistanciaRelativa = mDistanciaRelativa - 100;
			}
			if (distanciaEntera <= mDistanciaRelativa && distanciaEntera > 100) {
				mensajeVoz = mensajeVoz + " "
						+ getString(R.string.taxi_proximo_200);
				mDistanciaRelativa = mDistanciaRelativa - 100;
			}
			// A distance of exactly 100 matches no band, so only the base warning is given and the
			// threshold stays.
			if (distanciaEntera <= mDistanciaRelativa && distanciaEntera < 100) {
				mensajeVoz = getResources().getString(R.string.taxi_proximo);
				mDistanciaRelativa = 0;
			}
			if (mDistanciaRelativa >= 0 && istalk == false) {

				// preferencias de aviso: vibrar (0) y hablar (1)
				ArrayList<Boolean> notificacionPreferencias = preferens
						.getLIstCheckboxPreference(this);
				// Reaching 0 sets istalk, so after the final warning no further warnings are
				// given.
				if (mDistanciaRelativa == 0) {
					istalk = true;
				}
				if (notificacionPreferencias.get(0) && notificacionPreferencias.get(1)) {
					vibrar();
					if (mTextosoportado && txtSpeech != null) {
						txtSpeech.speak(mensajeVoz,TextToSpeech.QUEUE_FLUSH,null);
					}
				} else {
					if (notificacionPreferencias.get(0)) {
						vibrar();
					}
					if (notificacionPreferencias.get(1) && mTextosoportado && txtSpeech != null) {
						txtSpeech.speak(mensajeVoz,TextToSpeech.QUEUE_FLUSH,null);
					}
				}

			}
		}
	}

	public void vibrar() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(2000);
		v.vibrate(100);
	}

	/**
	 * The motivo argument is not shown; the user always sees the generic login error.
	 */
	public void badLoginError(String motivo) {
		showMessageComunicate(getString(R.string.error_login));
	}

	/**
	 * The mensaje argument is not used; the dialog always shows the fixed "position not found"
	 * text.
	 */
	private void showDialogAdvertisePoint(String mensaje) {
		mAlertDialogAdvertisePoint = new AlertDialog.Builder(this)
				.setTitle("RideApp")
				.setMessage(getString(R.string.no_encontro_posicion))
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setIcon(R.drawable.mapbox_info_icon_default)
				.show();

	}

	/**
	 * Cannot be dismissed by tapping outside; the user must answer Yes or No.
	 */
	private void MostrarAdvertiseCancelRide(final boolean cerrar,
											final boolean cerrarsesion) {
		mAlertDialogAdvertise = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.aviso)).setMessage(carrera_activa)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.SI),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int which) {
								// Pending pings are removed before the ride is left so none fire
								// against the ended ride.
								if (pingHandler != null) {
									pingHandler.removeCallbacksAndMessages(null);
								}

								cancelando = true;
								slidingPaneLayout.setOverlayed(true);
								slidingPaneLayout
										.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
								if (mFragmentRideChat != null) {
									mFragmentRideChat.clearMessageList();
								}
								// next runs before logout, so the ride is ended while the session
								// still exists.
								next(cerrarsesion);
								if (cerrar) {
									logout();
								}
							}
						}).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Confirms cancelling the ride. The "don't show again" checkbox is saved as soon as it is
	 * toggled, even if the dialog is then dismissed.
	 */
	private void MostrarDialogAlertCancelar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		View view = inflater
				.inflate(R.layout.linear_dialog_cancelar, null);
		CheckBox check_no_mostrar_mensaje = (CheckBox) view
				.findViewById(R.id.check_no_mostrar_mensaje);
		check_no_mostrar_mensaje.setChecked(preferens
				.getCheckMensaje(getApplicationContext()));
		check_no_mostrar_mensaje
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						preferens.setCheckMensaje("mostrarmensaje",
								isChecked, getApplicationContext());
					}
				});

		builder.setView(view);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.SI,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelRide();
					}
				});
		builder.setNegativeButton(R.string.NO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining clears cancelando so later ride events are handled normally.
						cancelando = false;
						dialog.dismiss();
					}
				});
		mDialogCancelarCarrera = builder.create();
		mDialogCancelarCarrera.show();

	}

	/**
	 * Cannot be dismissed by tapping outside; Cancel is the only way out of the barcode ride
	 * dialog.
	 */
	private void MostrarDialogAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_carrera_barcode, null);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTerminadoAlIniciar = true;
						// The cancel message is sent only when the service is bound and its
						// connection is open. The trip is cleared locally either way.
						if (mService != null && isBound) {
							// enviar un msg de cancel
							String puntosCancel = createCancelJson("cancel", "", "");
							if (mService.isOpen()) {
								mService.sendMessage(puntosCancel);
							}
						}

						clear();
						dialog.dismiss();
					}
				});
		mDialogCancelarCarreraBarcode = builder.create();
		mDialogCancelarCarreraBarcode.show();

	}


   private void MostrarReintentar(){
        // Not cancelable, so back and outside touches do nothing. Retry calls logout again, and
        // cancel leaves the session as it is.
        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(getString(R.string.problema_logOut)).setCancelable(false)
                .setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    private void MostrarDialogErrorLogin(){
        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(getString(R.string.error_problema_login)).setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       // Preferences and in-memory state are cleared before the login view is
                       // shown, so the login view never sees the old session.
                       clearPreferences();
                       clear();
                       showViewLogin();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    private void DialogNoSePudoAsociar(String message){

        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(message).setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    public void getImageBitmapIon(String url, Context context, ImageView imageView, Drawable placeHolder) {

        // Concatenation only: a url "X" becomes "X=s140-c". fit() scales to the ImageView bounds,
        // and the placeholder stays until the load finishes.
        Picasso.with(context).load(url + "=s" + 140 + "-c").fit().placeholder(placeHolder).into(imageView);
    }

     private void onclickScannBluetooth(){

        if (!clientKey.equals("")){
            // Beacon search is only offered when state is 0 or 1 and the main state is not FINAL,
            // WAITING, RIDEBARCODE or RIDESHARE. Every other case shows the sin_acceso_opcion
            // dialog.
            if(state==0||state==1){
            if(estadoPrincipal==StatePrincipal.FINAL||estadoPrincipal==StatePrincipal.WAITING||estadoPrincipal==StatePrincipal.RIDEBARCODE
                    ||estadoPrincipal==StatePrincipal.RIDESHARE){
                DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
            }else {
                // The list fragments are removed before the beacon list takes the container, so
                // they do not stay behind it.
                if(mFragmentBlackList!=null) {
                    fragmentManager.beginTransaction().remove(mFragmentBlackList).commitAllowingStateLoss();
                }
                if (mFragmentListFavoritos!=null){
                    fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
                }
                if(fragmentcarrera!=null&&fragmentcarrera.isVisible()){
                    fragmentManager.beginTransaction().remove(fragmentcarrera).commitAllowingStateLoss();
                }

                btnNext.setVisibility(View.GONE);
                if (fragmentManager!=null) {
                    toolbar.setTitle(getString(R.string.buscando));
                    mfragmentBeaconList = new FragmentListBeacon();

                    // commit only schedules the transaction, so on the main thread the listeners
                    // below are set before the fragment is attached.
                    fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mfragmentBeaconList).commitAllowingStateLoss();
                    mfragmentBeaconList.setonDataFromBeacon(onDataFromBeacon);
                    mfragmentBeaconList.setOnChangeData(listenerAutocomplete);
                    mfragmentBeaconList.setOnChangeDataRide(mylistener);
                    container_carrera.setVisibility(View.VISIBLE);
                }
                mDrawerLayout.closeDrawer(Gravity.START);
                }

            }else {
                DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
            }
        }else{
            usuarioSinAutorizacion();
        }


    }

    private void MostrarDialogAlertConfirmar(final Taxi taxi) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater=getLayoutInflater();
        final View view= inflater.inflate(R.layout.dialog_confirmar_carrera,null);
        ImageView imageTaxista = (ImageView)view.findViewById(R.id.image_taxista_confirmar);
        TextView textConfirm = (TextView)view.findViewById(R.id.confirmartaxi);
        // Set before the user answers, so mtaxiPreview keeps this taxi even after NO.
        mtaxiPreview = taxi;
        // The layout's own prompt text is extended with the driver name, giving "<prompt>
        // <driver>?".
        String mnombre = textConfirm.getText().toString()+" "+taxi.getDriver()+"?";
        textConfirm.setText(mnombre);
        getImageBitmapIon(taxi.getPiquera(),getApplicationContext(),imageTaxista,getResources().getDrawable(R.drawable.ic_person_black_24dp));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.SI, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(taxi!=null){
                    ConfirmarTaxiSeleccionado(taxi);
                }

            }
        });
        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // Kept in a field so the dialog can be reached after it is shown.
        mDialogConfirmarTaxi = builder.create();
        mDialogConfirmarTaxi.show();
    }

    public void ConfirmarTaxiSeleccionado(Taxi taxiseleccionado) {
        this.taxiseleccionado=taxiseleccionado;
        btncenter.setVisibility(View.GONE);
        // Counts every confirmation made in this activity.
        mCountTaxiSelect += 1;
       // The taxi is written to preferences before the message goes out. If CreateJson returns
       // null, clear() runs on the UI thread instead, but finalizarSendCommit and setCurrentTaxi
       // are still called.
       JSONObject Mjsonobject= CreateJson(this.taxiseleccionado.getVehiclekey(), this.taxiseleccionado.getRideid(), this.taxiseleccionado.getLat(), this.taxiseleccionado.getLongitud());
        if (mService!=null) {
            String JSONTAXISELECCIONADO = creatJsonTaxistaSeleccionado(this.taxiseleccionado);
            //save taxista seleccionado
             preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, JSONTAXISELECCIONADO, getApplicationContext());
            // Marks that a confirmation was sent. It is only set when mService exists.
            estado_antes_confirmar=true;
            if(Mjsonobject!=null){
                mService.sendMessage(Mjsonobject.toString());
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clear();
                    }
                });
            }
            finalizarSendCommit(35000,this.taxiseleccionado.getRideid(),this.taxiseleccionado.getVehiclekey());
            mService.setCurrentTaxi();
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
            }
        }
        // Persists what a reconnect needs: state BEFORECONFIRM, the vehicle key and ride id under
        // "saveride", main state FINAL, and the taxi position as "lat,lon", for example -12.05 and
        // -77.04 give "-12.05,-77.04".
        preferens.setStateApp("stateapp", State.BEFORECONFIRM.toString(),getApplicationContext());
        jsonReconect = CreateJsonReconnect(this.taxiseleccionado.getVehiclekey(), this.taxiseleccionado.getRideid());
        preferens.saveStateRide("saveride", jsonReconect.toString(),getApplicationContext());
        estadoPrincipal = StatePrincipal.FINAL;
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL,estadoPrincipal.toString(),getApplicationContext());
        double latTaxi=taxiseleccionado.getLat();
        double lontaxi= taxiseleccionado.getLongitud();
        String posicionTaxi = latTaxi+","+lontaxi;
        preferens.setPositionTaxi("taxiposition",posicionTaxi,getApplicationContext());
        fragmentTaxistaList = (FragmentTaxistaList)fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
       fragmentTaxistaList.StopTimer();
        // Origin and destination are locked once a taxi is confirmed, so the route cannot change
        // while the ride is pending.
        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);
        mDrawerLayout.closeDrawer(Gravity.END);
        linearFeedbackConfirm.setVisibility(View.VISIBLE);
        if(menuItemTaxiList!=null){
            menuItemTaxiList.setVisible(false);
            mStatusItem = false;
        }
        // Reconnection reports ride state changes through listenerRaid from here on.
        fragmentDialogReconectar.setListenerStateRide(listenerRaid);
    }

    void RemoverFragment() {
        // No transactions are started on a finishing activity.
        if(!isFinishing()) {
            // A hidden fragment is still added, so the confirm fragment is removed whether it is
            // shown or hidden.
            if (fragmentConfirm != null && (fragmentConfirm.isVisible()||fragmentConfirm.isHidden())) {
                fragmentManager.beginTransaction().remove(fragmentConfirm).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentTaxistaList != null && fragmentTaxistaList.isVisible()) {
                fragmentManager.beginTransaction().remove(fragmentTaxistaList).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentReinteintar != null && fragmentReinteintar.isVisible()) {
                fragmentManager.beginTransaction().remove(fragmentReinteintar).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentDialogReconectar != null && fragmentDialogReconectar.isVisible()&&stateconnection==0) {
                fragmentManager.beginTransaction().remove(fragmentDialogReconectar).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()&&stateconnection==0) {
                fragmentManager.beginTransaction().remove(mfragmentSectionSearch).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if(mFragmentPuntosFavoritos!=null&&mFragmentPuntosFavoritos.isVisible()&&stateconnection==0){
                fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
        }

    }

    public void selectOption(String key) {
        // The stored list selection is cleared on every option, before the switch.
        preferens.setListSelectitem("LISTSELECT","",getApplicationContext());

        switch (key){
            // The match is exact. Only this text resets mPassengerDesconectado and shows the
            // disconnected screen before the shared reconnect path.
            case "Not connected to Internet":
                mPassengerDesconectado=0;
                showDesconectado();
                optionReconect(preferens.getStateApp(getApplicationContext()));
                break;
            default:
                optionReconect(preferens.getStateApp(getApplicationContext()));
                break;
        }
    }

    public void showDesconectado() {
        stateconnection=0;
        RemoverFragment();
        if(!isFinishing()) {
            // Adding only when the fragment is neither visible nor added keeps a repeated
            // disconnect from adding it twice, which the fragment manager rejects with an
            // IllegalStateException.
            if (fragmentdesconectado != null && !fragmentdesconectado.isVisible() && !fragmentdesconectado.isAdded()) {
                fragmentManager.beginTransaction().replace(R.id.containerdesconectado, fragmentdesconectado, FragmentDesconectar.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                container_desconectado.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "REQUEST passenger " +requestCode + " "+resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            // nothing to do for these request codes
            case 4097:
            case RC_SIGN_IN:
            case 64206:
                break;
            default:
                // The order of this chain matters: request 22 and the place picker are matched
                // first, and any other request that returns RESULT_OK is treated as a barcode
                // scan. A new request code therefore needs its own branch above this one, or its
                // result reaches procesBarcode.
                if(requestCode==PICK_ACCOUNT_REQUEST&&resultCode==RESULT_OK){
                    intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                }
                else if(requestCode==PICK_ACCOUNT_REQUEST&&resultCode==RESULT_CANCELED){
                    showViewLogin();
                }
                else if(requestCode==PLACE_PICKER_REQUEST && resultCode==RESULT_OK){
                        // The "place" extra holds JSON that Gson reads into MyPlaces.
                        if (intent!=null){
                            String place=intent.getStringExtra("place");
                                displayPlace(new Gson().fromJson(place,MyPlaces.class));
                        }
                }
                else if(resultCode==RESULT_OK){
                    procesBarcode(intent);

                }

                else if(resultCode==RESULT_CANCELED&&requestCode!=PLACE_PICKER_REQUEST){
                    btnNext.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void displayPlace(MyPlaces placeName) {
        // Nothing is shown without a location. The description is optional.
        if (placeName==null) return;
        mFragmentAgregarLugarFavorito = new Fragment_AgregarLugarFavorito();
        mFragmentAgregarLugarFavorito.setListenerChangeData(listenerAutocomplete);
        if (placeName.loc!=null) {
                if (placeName.desc!=null){
                    mFragmentAgregarLugarFavorito.mdescripcion = placeName.desc;
                }
                LatLng latLng = placeName.loc;
                // mPosition is static, so it is shared by every Fragment_AgregarLugarFavorito, not
                // held per dialog.
                Fragment_AgregarLugarFavorito.mPosition = latLng;
                mFragmentAgregarLugarFavorito.show(fragmentManager,Fragment_AgregarLugarFavorito.TAG);
        }

    }

    private void procesBarcode(Intent intent) {
        String scanContent = intent.getStringExtra("SCAN_RESULT");
        MostrarDialogAlert();

        if (!scanContent.equals("")){
            busquedaBarcode=1;
            // The scan is read as a URI, and only its "c" query parameter is used. A scan whose
            // query holds c=ABC passes "ABC" to the session lookup.
            Uri uri = Uri.parse(scanContent);
            String value = uri.getQueryParameter("c");
            if (value!=null){

                btnNext.setVisibility(View.GONE);
                // RIDEBARCODE is set before the lookup starts, so beacon search is refused while
                // it runs.
                estadoPrincipal = StatePrincipal.RIDEBARCODE;
                new ActionApp().getSessionTaxiForUnit(value, getApplicationContext(), onLoginListener, mylistener, busquedaBarcode,isRideShare);
            }
            else {
                // On both failure paths busquedaBarcode returns to 0, btnNext comes back and
                // mDialogCancelarCarreraBarcode is dismissed.
                busquedaBarcode=0;
                btnNext.setVisibility(View.VISIBLE);
                showMessageComunicate(no_se_lee_qrcode);
                mDialogCancelarCarreraBarcode.dismiss();
            }
        }else{
            busquedaBarcode=0;
            showMessageComunicate(no_se_lee_qrcode);
            btnNext.setVisibility(View.VISIBLE);
            mDialogCancelarCarreraBarcode.dismiss();
        }

    }

    public void show_Map(){
        // The history, favorite points, favorites list and black list fragments are removed, and
        // only if they are visible.
        if(mFragmentHistorialCarrera!=null&&mFragmentHistorialCarrera.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentHistorialCarrera).commitAllowingStateLoss();
        }
        if(mFragmentPuntosFavoritos!=null&&mFragmentPuntosFavoritos.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).commitAllowingStateLoss();
        }
        if(mFragmentListFavoritos!=null&&mFragmentListFavoritos.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
        }
        if(mFragmentBlackList!=null&&mFragmentBlackList.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentBlackList).commitAllowingStateLoss();
        }
    }

    /**
     * Handles a navigation drawer selection by id, and any open tooltip is cleared first. Ids not
     * listed do nothing.
     */
    public void itemNavigationBar(int itemId) {
        clearTooltip();
        switch (itemId){
            case R.id.nav_tutorial:
                preferens.setShowCaseViewPreferences("SHOWCASEVIEW","",getApplicationContext());
                preferens.setShapeNotaCarrera("NOTACARRERA","",getApplicationContext());
                preferens.setShowCaseViewPedirTaxi("PEDIRTAXII","",getApplicationContext());

                // The tutorial restarts only when none of the list or search fragments is visible,
                // no ride share is active and the blocked container is not shown. The preferences
                // are reset in any case.
                if(!mFragmentHistorialCarrera.isVisible()&&!mFragmentListFavoritos.isVisible()&&!mFragmentBlackList.isVisible()&&
                        !mfragmentSectionSearch.isVisible()&&!mFragmentPuntosFavoritos.isVisible()&&
                        !isRideShare&&mcontainer_bloqueado.getVisibility()!=View.VISIBLE){
                    showTutorial(0);
                }

                break;
            case R.id.nav_log_out://logout
                // Logout runs in layers. With mPassengerDesconectado at 0 only the alert is shown,
                // and with no session the login screen opens. Otherwise a ride in the FINAL state
                // must be cancelled first, and once the passenger is picked up (pickuppassenger 1)
                // only a toast is shown.
                if(mPassengerDesconectado!=0)
                    if(estadoSession!=0) {
                        if (verificarRide()) {
                            if(pickuppassenger!=1) {
                                // Keeps a second cancel dialog from opening over the first. It
                                // calls isVisible on the existing instance, so mDialogCancelarRide
                                // must already be assigned when logout is reached.
                                if(!mDialogCancelarRide.isVisible()) {
                                    mDialogCancelarRide = DialogCancelarRide.newInstance(cancelar_carrera_session, "session");
                                    mDialogCancelarRide.show(fragmentManager, DialogCancelarRide.TAG);
                                    mDialogCancelarRide.setListenerComplete(listenerAutocomplete);
                                }
                            }else showToast(7);
                        } else {
                            String provider=preferens.getProviderLogin(getApplicationContext());
                            // An empty provider means no third-party sign-in, so only the stored
                            // provider and profile URL are cleared. Any provider other than
                            // "google" is signed out through the Facebook LoginManager.
                            if(!provider.equals("")) {
                                if (provider.equals("google")) {
                                    signOut();
                                }else  LoginManager.getInstance().logOut();

                            }
                            preferens.setProviderLogin("providerlogin","",getApplicationContext());
                            preferens.setUrlProfile("profileurl","",getApplicationContext());
                            estadoSession=0;
                            updateUI(false);
                        }
                    }else{
                        startActivity(new Intent(Passenger_Activity.this,FragementLogin.class));
                        // The navigation view is refreshed only after the session menu item has
                        // been captured.
                        if(menuSesion!=null) {
                            updateNavigationView();
                        }
                    }
                else {
                    showAlertDialog(Dialog_Message.DIALOG_TYPE_NO_CONNECTION);
                }

                break;
            case R.id.nav_barcode:
                    // The Bluetooth scan requires a client id, state 0 or 1, and a principal state
                    // outside FINAL, WAITING, RIDEBARCODE and RIDESHARE. Every other case shows
                    // the no-access dialog.
                    clientKey=preferens.getClientId(this);
                    if(!clientKey.equals("")) {
                        if (state == 0 || state == 1) {
                            if (estadoPrincipal == StatePrincipal.FINAL || estadoPrincipal == StatePrincipal.WAITING ||
                                    estadoPrincipal == StatePrincipal.RIDEBARCODE ||estadoPrincipal == StatePrincipal.RIDESHARE) {
                                DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
                            }else {
                                if (mFragmentBlackList != null)
                                    fragmentManager.beginTransaction().remove(mFragmentBlackList).commitAllowingStateLoss();
                                if (mFragmentListFavoritos != null)
                                    fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
                                if (fragmentcarrera != null) {
                                    if (fragmentcarrera.isVisible()) {
                                        fragmentManager.beginTransaction().remove(fragmentcarrera).commitAllowingStateLoss();
                                    }
                                }
                                mDrawerLayout.closeDrawer(Gravity.START);
                                // The scan only starts on Lollipop (API 21) and later. On older
                                // versions the lists are still removed and the drawer closed, and
                                // nothing else happens.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                                    onclickScannBluetooth();
                                }
                                return;
                            }
                        } else {
                            DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
                        }
                    }else usuarioSinAutorizacion();
                    break;
            case R.id.nav_carrera_activa://ride active

                    show_Map();
                    toolbar.setNavigationIcon(R.mipmap.ic_menuaction);
                    toolbar.setTitle("");
                    // Subtitle priority is CONFIRM showing waiting, then WAITING showing find,
                    // then pickuppassenger 0 showing find. Otherwise, or when _estadoApp is null,
                    // the previous subtitle stays.
                    if(_estadoApp!=null){
                        if(_estadoApp==State.CONFIRM){
                            toolbar.setSubtitle(getResources().getString(R.string.waiting));
                        }else if(estadoPrincipal==StatePrincipal.WAITING){
                            toolbar.setSubtitle(getResources().getString(R.string.find));
                        }
                        else if(pickuppassenger==0) toolbar.setSubtitle(getResources().getString(R.string.find));//searching

                    }

                break;
            case R.id.nav_favorito:
                    clientKey=preferens.getClientId(this);
                    if(!clientKey.isEmpty()) {
                        // isVisible is called on the existing list, so mFragmentListFavoritos must
                        // be non-null here. A hidden list is replaced by a new instance, while a
                        // visible one is shown again under FragmentFavoriteList.TAG with the
                        // location menu item hidden.
                        if (!mFragmentListFavoritos.isVisible()) {
                            toolbar.setTitle(getResources().getString(R.string.descripcionfavoritos));
                            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                            mFragmentListFavoritos =new FragmentFavoriteList();
                            if(!isFinishing()) {
                                fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mFragmentListFavoritos).commitAllowingStateLoss();
                                btnNext.setVisibility(View.GONE);
                            }
                            container_carrera.setVisibility(View.VISIBLE);
                            btncenter.setVisibility(View.GONE);
                            btnNext.setVisibility(View.GONE);
                            // commitAllowingStateLoss only schedules the replace, so listeners
                            // attached right after it are in place before the fragment is attached
                            // on a later pass of the main thread.
                            mFragmentListFavoritos.setOnChangeDataListener(listenerAutocomplete);
                            mFragmentListFavoritos.setListenerLogin(onLoginListener);
                            mFragmentListFavoritos.setOnclickListenerRemoveFavorite(mylistener);
                            mDrawerLayout.closeDrawers();
                        }else {
                            toolbar.setTitle(getResources().getString(R.string.descripcionfavoritos));
                            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                            if(menuItemLOcation!=null)
                                menuItemLOcation.setVisible(false);
                            if(!isFinishing())
                            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containerhistorialcarrrera,mFragmentListFavoritos,FragmentFavoriteList.TAG).commitAllowingStateLoss();
                            container_carrera.setVisibility(View.VISIBLE);
                        }
                    }else showViewLogin();

                break;
            case R.id.nav_blacklist:
                    clientKey=preferens.getClientId(this);
                    if(!clientKey.equals("")) {
                        toolbar.setTitle(getResources().getString(R.string.conductores_bloqueados));
                        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                        mFragmentBlackList=new BlackListFragment();
                        // Plain commit throws IllegalStateException if called after the activity
                        // state is saved, unlike the commitAllowingStateLoss used in the other
                        // branches.
                        fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mFragmentBlackList).commit();
                        mFragmentBlackList.setOnchangeListener(listenerAutocomplete);
                        mFragmentBlackList.setLoginListener(onLoginListener);
                        container_carrera.setVisibility(View.VISIBLE);
                        btnNext.setVisibility(View.GONE);
                    }else showViewLogin();
                break;
            case R.id.nav_historialcarreras:
                // Either a non-empty token or a non-empty client key is enough to open the
                // history.
                if (!token.isEmpty()||!clientKey.equals("")) {
                    toolbar.setTitle(getResources().getString(R.string.historial_carreras));
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                    mFragmentHistorialCarrera = new Fragment_HistorialCarreras();
                    mFragmentHistorialCarrera.setOnChangeListener(listenerAutocomplete);
                    mFragmentHistorialCarrera.setOnLonginLinestener(onLoginListener);
                    fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mFragmentHistorialCarrera).commit();
                    container_carrera.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.GONE);
                } else showViewLogin();

                break;
            case R.id.nav_lugaresfavoritos:
                if (!token.isEmpty()||!clientKey.equals("")) {
                    toolbar.setTitle(getResources().getString(R.string.lugares_favoritos));
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                    mFragmentPuntosFavoritos =new Fragment_PuntosFavoritos();
                    mFragmentPuntosFavoritos.setOnChangeListener(listenerAutocomplete);
                    mFragmentPuntosFavoritos.setOnloguinListener(onLoginListener);
                    fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mFragmentPuntosFavoritos).commit();
                    container_carrera.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.GONE);
                } else showViewLogin();

                break;
            case R.id.nav_nuevacarrera://ride new
                if (estadoPrincipal == StatePrincipal.FINAL || estadoPrincipal==StatePrincipal.WAITING) {

                        // pingStatus is true only when the service is bound and reports an open
                        // connection.
                        boolean pingStatus=false;
                        if(isBound&&mService!=null) pingStatus=mService.isOpen();

                        // With the connection open, a passenger not yet picked up gets the cancel
                        // warning with state set to 4, while a picked-up passenger gets the
                        // started-ride dialog. Both paths break out without clearing. A yes to
                        // the warning sends the driver the cancel, as the panel's cancel does.
                        if(pickuppassenger!=1&& pingStatus ){
                            state=4;
                            MostrarAdvertiseCancelRide(false,true);
                            break;
                        }
                        if(pingStatus) {
                            Dialog_cancelar_iniciada();
                            break;
                        }else {
                            // With the connection closed the ride is cleared locally. Every
                            // pending ping callback is also dropped, since
                            // removeCallbacksAndMessages(null) removes all of them.
                            mTerminadoAlIniciar = true;
                            clear();
                            if(pingHandler!=null)
                                pingHandler.removeCallbacksAndMessages(null);
                        }

                } else {
                    handlerClear.post(mClearTask);
                    mDrawerLayout.closeDrawers();
                    toolbar.setNavigationIcon(R.mipmap.ic_menuaction);
                    toolbar.setTitle("");
                    removeVisibleFragment();
                    refrescarToolbar();
                    // Abort cause 5 and the user-cancel flag are recorded before the service is
                    // disconnected.
                    mCauseAbort =5;
                    mcanceladaporUsuario=true;
                    if(isBound){
                        mService.desconectar();
                    }

                }

                break;
            case R.id.nav_terminoscondiicones:
                startActivity(new Intent(Passenger_Activity.this,TerminosCondicionesActivity.class));

                break;
        }

    }

    private void refrescarToolbar() {
        boolean flag=false;
        if(menuItemLOcation!=null) {
            menuItemLOcation.setVisible(true);
            flag=true;
        }
        if(menuItemChat!=null) {
            flag=true;
            menuItemChat.setVisible(false);
        }

        if(menuItemCompartir!=null) {
            flag=true;
            menuItemCompartir.setVisible(false);
        }

        // invalidateOptionsMenu runs only when at least one item exists, so nothing is rebuilt
        // before the menu has been inflated.
        if(flag){
            invalidateOptionsMenu();
        }
    }

    /**
     * Each visible list fragment is removed and the center and next buttons are restored. The
     * container is hidden even when nothing was visible.
     */
    private void removeVisibleFragment() {
        if(mFragmentHistorialCarrera!=null)
            if(mFragmentHistorialCarrera.isVisible()) {
                fragmentManager.beginTransaction().remove(mFragmentHistorialCarrera).commitAllowingStateLoss();
                btncenter.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        if(mFragmentBlackList!=null)
            if(mFragmentBlackList.isVisible()){
                fragmentManager.beginTransaction().remove(mFragmentBlackList).commitAllowingStateLoss();
                btncenter.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        if(mFragmentPuntosFavoritos !=null)
            if(mFragmentPuntosFavoritos.isVisible()) {
                fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).commitAllowingStateLoss();
                btncenter.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        if(mFragmentListFavoritos!=null)
            if(mFragmentListFavoritos.isVisible()){
                fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
                btncenter.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
            }
        container_carrera.setVisibility(View.GONE);
    }
    /**
     * True only for FINAL, which makes logout ask for the ride to be cancelled first.
     */
    private boolean verificarRide() {
        return estadoPrincipal == StatePrincipal.FINAL ? true : false;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link intent is only logged. Extras are acted on only in the FINAL state, and a missing
        // "notificationId" reads as 0, which falls into the default case.
        if (intent.getData() != null) {
            Log.d(TAG, intent.getData().toString());
        } else {
            Bundle extra = intent.getExtras();
            if (estadoPrincipal == StatePrincipal.FINAL) {
                if (extra != null) {
                    showViewNotification(extra.getInt("notificationId"));
                }
            }
        }
    }
    /**
     * Ids 1 and 2 are handled the same way. The notification is cancelled only when the service
     * connection is open; otherwise it stays and the drawer is not opened.
     */
    private void showViewNotification(int idNotification) {
        switch (idNotification) {
            case 1:
                if(mService!=null) {
                    if (mService.isOpen()) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(Gravity.END);
                        }
                        Log.d(TAG, "Open drawer");
                        NotificationManager manager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        manager.cancel(idNotification);
                    }
                }
                break;
            case 2:
                if(mService!=null) {
                    if (mService.isOpen()) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(Gravity.END);
                        }
                        Log.d(TAG, "Open drawer");
                        NotificationManager manager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        manager.cancel(idNotification);
                    }
                }
                break;
            default:
                break;
        }
    }
    private void showFotoUser(String photo){
        // fit() scales to the measured size of profile_image, so the image is only set once that
        // view has been laid out.
        Picasso.with(getApplicationContext()).load(photo).fit().into(profile_image);
    }
    /**
     * Fills the shared jsonTaxiSeleccionado field in place and returns its text; each call
     * overwrites the same eight keys. If a put throws, the trace is printed and the keys written
     * so far are still returned.
     */
    private String creatJsonTaxistaSeleccionado(Taxi taxi){
        try {
            // The keys written here are the ones getTaxiseleccionado reads back, so a rename must
            // be made in both places. Note the mapping: "photo" comes from getPiquera,
            // "vehiclephoto" from getCedulatxt and "raid" from the ride id.
            jsonTaxiSeleccionado.put("name",taxi.getDriver());
            jsonTaxiSeleccionado.put("driverkey",taxi.getDriverkey());
            jsonTaxiSeleccionado.put("unidad",taxi.getUnit());
            jsonTaxiSeleccionado.put("placa",taxi.getPlate());
            jsonTaxiSeleccionado.put("vehiclekey",taxi.getVehiclekey());
            jsonTaxiSeleccionado.put("raid",taxi.getRideid());
            jsonTaxiSeleccionado.put("photo",taxi.getPiquera());
            jsonTaxiSeleccionado.put("vehiclephoto",taxi.getCedulatxt());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonTaxiSeleccionado.toString();
    }
    /**
     * Rebuilds a Taxi from the text made by creatJsonTaxistaSeleccionado. Null or empty input
     * returns null, so callers must handle a missing taxi.
     */
    private Taxi getTaxiseleccionado(String jsonTaxista){
        Taxi taxi=null;
        Gson gson=new Gson();
        if(jsonTaxista==null||jsonTaxista.equals("")){
            return taxi;
        }else{
            JsonObject jsonObject=gson.fromJson(jsonTaxista,JsonObject.class);
            String photo="";
            String cedula="";
            String rideid="";
            if(jsonObject.has("photo"))
            if(jsonObject.get("photo").getAsString()!=null){
                photo=jsonObject.get("photo").getAsString();
            }
            if(jsonObject.has("vehiclephoto"))
            if(jsonObject.get("vehiclephoto").getAsString()!=null){
                cedula=jsonObject.get("vehiclephoto").getAsString();
            }
            if(jsonObject.has("raid")){
                rideid=jsonObject.get("raid").getAsString();
            }
            // "driverkey", "name", "unidad", "placa" and "vehiclekey" are read without a has()
            // check, so they must be present in the stored text. Only "photo", "vehiclephoto" and
            // "raid" may be absent, and they default to "".
            taxi=new Taxi(jsonObject.get("driverkey").getAsString(),cedula,jsonObject.get("name").getAsString(),
                    jsonObject.get("unidad").getAsString(),jsonObject.get("placa").getAsString(),null,null
                    ,jsonObject.get("vehiclekey").getAsString(),rideid, 0, 0,null,null,null,
                    null,null,null,null,photo,false,0);
        }
        return taxi;
    }

	/**
	 * El metodo localiza la posicion de origen y destino para poder marcarlo en el mapa
	 */

	private void getPuntos(){

		String contenido_puntos = preferens.getPuntosdeCarrera(getApplicationContext());
		if (!contenido_puntos.equals("") && contenido_puntos != null) {
			try {
				redireq=new JSONObject(contenido_puntos.toString());
				Gson gson = new Gson();
				JsonObject jSonData = gson.fromJson(redireq.toString(), JsonObject.class);
				if (jSonData != null) {
					JsonObject jsonorigen = gson.fromJson(jSonData.get("origin").toString(), JsonObject.class);
					if (jsonorigen.has("lat")) {
						// The latitude is compared as JSON text, so only the exact text 0 is
						// skipped; 0.0 still builds a point. When skipped, origenlat keeps
						// whatever value it already had.
						if (!jsonorigen.get("lat").toString().equals("0")) {
							origenlat = new LatLng(jsonorigen.get("lat").getAsDouble(), jsonorigen.get("lon").getAsDouble());
						}
						// The activity is handed to mMapInfo before findPosition can be called
						// below.
						mMapInfo.setActivity(this);
						if (origenlat != null) {
							mMapInfo.setOrigenlat(origenlat);
							if (jsonorigen.has("note")) {
								TextVieworigen.setText(jsonorigen.get("note").getAsString());
							} else {
								TextVieworigen.setText(R.string.tu_ubicacion);
								// Without a stored note, the label falls back to a generic text
								// and findPosition is asked for the origin (index 0). The
								// destination uses index 1.
								mMapInfo.findPosition(origenlat, 0);
							}
						}
					}
					JsonObject jsondestination = gson.fromJson(jSonData.get("destination").toString(), JsonObject.class);
					if (jsondestination.has("lat")) {
						if (!jsondestination.get("lat").toString().equals("0")) {
							destlat = new LatLng(jsondestination.get("lat").getAsDouble(), jsondestination.get("lon").getAsDouble());
						}
						if (destlat != null) {
							mMapInfo.setDestlat(destlat);
							if (jsondestination.has("note")) {
								TextViewdestino.setText(jsondestination.get("note").getAsString());
							} else {
								TextViewdestino.setText(R.string.este_destino);
								mMapInfo.findPosition(destlat, 1);
							}
						}
					}
					// The bounds are built only when both points exist, since a builder holding a
					// single point is never built.
					LatLngBounds.Builder boundsPuntos = new LatLngBounds.Builder();
					if (destlat != null) {
						markerdestino = mMap.addMarker(new MarkerViewOptions()
								.title(TextViewdestino.getText().toString())
								.snippet("")
								.icon(icon_end_location)
								.position(destlat));
						boundsPuntos.include(destlat);
					}
					if (origenlat != null) {
						markerorigen = mMap.addMarker(new MarkerViewOptions()
								.title(TextVieworigen.getText().toString())
								.snippet(mSnipetorigen)
								.icon(icon_start_location)
								.position(origenlat));
						boundsPuntos.include(origenlat);
					}
					if (origenlat != null && destlat != null) {
						LatLngBounds latLngBounds = boundsPuntos.build();
						// The 140 is the camera padding in pixels and 1000 is the ease duration in
						// milliseconds. The camera moves only once the map has loaded, but the
						// route is still requested.
						final LatLngBounds zoomlatlng = adjustBoundsForMaxZoomLevel(latLngBounds, 0.005);
						if(isMapLoaded)
							mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(zoomlatlng, 140), 1000);
						if (origenlat != null && destlat != null) {
							mMapInfo.findRoute(3, 0, true);
						}
					}

				} else {
					// No parsed data means nothing was restored, so the route is flagged for
					// restoring later.
					restaurar_ruta = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			restaurar_ruta = true;
			LatLngBounds.Builder boundsPuntos = new LatLngBounds.Builder();
			// When points are empty in preferences, markers are redrawn only from coordinates
			// already held in memory, and only if valueRestore is set.
			if(valueRestore) {
				if (origenlat != null) {
					markerorigen = mMap.addMarker(new MarkerViewOptions()
							.title(TextVieworigen.getText().toString())
							.snippet(mSnipetorigen)
							.icon(icon_start_location)
							.position(origenlat));
					boundsPuntos.include(origenlat);
					mMapInfo.setOrigenlat(origenlat);
				}
				if (destlat != null){
					markerdestino = mMap.addMarker(new MarkerViewOptions()
							.title("")
							.snippet("")
							.flat(true)
							.rotation(360f)
							.icon(icon_end_location)
							.position(destlat));
					mMapInfo.setDestlat(destlat);
					boundsPuntos.include(destlat);
				}
				if (origenlat != null && destlat != null) {
					LatLngBounds latLngBounds = boundsPuntos.build();
					final LatLngBounds zoomlatlng = adjustBoundsForMaxZoomLevel(latLngBounds, 0.005);
					if(isMapLoaded)
						mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(zoomlatlng, 140), 1000);
					if (origenlat != null && destlat != null) {
						mMapInfo.findRoute(3, 0, true);
					}
				}
			}
			Log.d(TAG, "Puntos terminados ");
		}
	}
	/**
	 * Returns the list as JSON array text.
	 */
	public String saveListPiqueras(ArrayList<Piqueras> listPiqueras) {
		JSONObject jsonObject = new JSONObject();
		Gson gson = new Gson();
		return gson.toJson(listPiqueras);
	}
	private void btnOnclickSwapp(){
		// The origin text is saved before it is overwritten, so it can become the new destination.
		// An empty destination turns into the generic "your location" origin.
		Origen = TextVieworigen.getText().toString();
		String destino = TextViewdestino.getText().toString();
		btnadvertise_destino.setVisibility(View.GONE);
		btnadvertise_origen.setVisibility(View.GONE);
		if (destino.equals("")) {
			String placeName = getString(R.string.tu_ubicacion);
			TextVieworigen.setText(placeName);
		} else
			TextVieworigen.setText(TextViewdestino.getText().toString());
		TextViewdestino.setText(Origen);
		// The advertise icon shows only for a manually marked location.
		if (TextVieworigen.getText().toString().equals(getString(R.string.ubicacion_marcada)) && !TextVieworigen.getText().toString().equals(getString(R.string.tu_posision))) {
			btnadvertise_origen.setVisibility(View.VISIBLE);
		} else
			btnadvertise_origen.setVisibility(View.GONE);
		if (TextViewdestino.getText().toString().equals(getString(R.string.ubicacion_marcada)) && !TextViewdestino.getText().toString().equals(getString(R.string.tu_posision)))
			btnadvertise_destino.setVisibility(View.VISIBLE);
		else
			btnadvertise_destino.setVisibility(View.GONE);
		// Coordinates are swapped, and the existing markers are moved and re-iconed rather than
		// recreated, so the start and end icons stay with their new roles.
		LatLng origenAnterior = origenlat;
		origenlat = destlat;
		destlat = origenAnterior;
		if (origenlat != null && markerorigen != null) {
			markerorigen.setPosition(origenlat);
			markerorigen.setTitle(TextVieworigen.getText().toString());
			markerorigen.setIcon(icon_start_location);
			mMapInfo.setOrigenlat(origenlat);
			mMapInfo.setMarkerpointorigen(markerorigen);
		}
		if (destlat != null && markerdestino != null) {
			markerdestino.setPosition(destlat);
			markerdestino.setTitle(TextViewdestino.getText().toString());
			markerdestino.setIcon(icon_end_location);
			mMapInfo.setDestlat(destlat);
			mMapInfo.setMarkerpointdestino(markerdestino);
		}
		if (destlat != null && origenlat != null) {
			// The pending ride request is edited in place. Both ends get the swapped coordinates,
			// with the visible texts as notes.
			JSONObject ride_req = mMapInfo.getRidereq();
			if (ride_req != null) {
				try {
					JSONObject origin = ride_req.getJSONObject("origin");
					String nota = TextVieworigen.getText().toString();
					origin.put("lat", origenlat.getLatitude());
					origin.put("lon", origenlat.getLongitude());
					origin.put("note", nota);
					origin.put("accuracy", 6142);
					String destination = TextViewdestino.getText().toString();
					JSONObject jsondestino = ride_req.getJSONObject("destination");
					jsondestino.put("lat", destlat.getLatitude());
					jsondestino.put("lon", destlat.getLongitude());
					jsondestino.put("note", destination);
					jsondestino.put("accuracy", 6142);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (origenlat != null && destlat != null) {
				mMapInfo.setOrigenlat(origenlat);
				mMapInfo.setDestlat(destlat);
				mMapInfo.findRoute(1, 3, true);
			}
		}

	}
	@Override
	public void onCheckConnectivitySettings() {
		// The dialog is closed only when isOnresume is false; the Wi-Fi settings screen opens
		// either way.
		if (!isOnresume)
			dismissDialog();
		Intent myintent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(myintent);
	}

	@Override
	public void onDismiss() {
		if (!isOnresume)
			dismissDialog();
	}
	/**
	 * El metodo se hace cargo de cerrar cualquier dialog
	 */
	private void dismissDialog() {
		// Closes the dialog only while it is actually showing, then clears fragDialog so
		// showAlertDialog can create a new one. dismissAllowingStateLoss avoids the exception a
		// plain dismiss throws after the activity state has been saved.
		if (fragDialog != null && fragDialog.getDialog() != null && fragDialog.getDialog().isShowing()) {
			fragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Log.i(TAG, "Dismissing allowing state loss... ");
			fragDialog.dismissAllowingStateLoss();
			fragDialog = null;
		}
	}

	private void showAlertDialog(int DialogTyype) {
		// Allows only one message dialog at a time, and none while isOnresume is true.
		if (fragDialog == null && !isOnresume) {
			fragDialog = new Dialog_Message();
			Bundle args = new Bundle();
			args.putInt("DialogType", DialogTyype);
			fragDialog.setArguments(args);
			Log.d(TAG, "Dialog");
			fragDialog.getDialog();
			fragDialog.show(fragmentManager, "error");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held back key repeats, so only the first press is handled. The toolbar and menu reset
		// runs on every press, before the branches below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			iniciarCarreraShowLogin =0;
			toolbar.setTitle("");
			toolbar.setNavigationIcon(R.mipmap.ic_menuaction);
			if (menuItemChat != null && !menuItemChat.isVisible()) {
				menuItemLOcation.setVisible(true);
				invalidateOptionsMenu();
			}
			// Order matters here: the first visible fragment takes the back press, drawers close
			// only when no fragment claimed it, and the exit dialog is the last fallback. Every
			// branch returns true, so the key never reaches the default handling.
			if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				fragmentcarrera.keyback(keyCode);
				btnNext.setVisibility(View.VISIBLE);
				return true;
			} else if (mfragmentSectionSearch != null && mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()) {
				mfragmentSectionSearch.keyDown(keyCode);
				return true;
			} else if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
				mFragmentPiqueras.keyBack(keyCode);
				return true;
			} else if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				fragmentcarrera.keyback(keyCode);
				return true;
			} else if (mFragmentListFavoritos != null && mFragmentListFavoritos.isVisible()) {
				mFragmentListFavoritos.keyBack(keyCode);
				return true;
			} else if (mFragmentHistorialCarrera != null && mFragmentHistorialCarrera.isVisible()) {
				mFragmentHistorialCarrera.keyBack(keyCode);
				// The next button comes back only outside the FINAL, WAITING, RIDEBARCODE and
				// RIDESHARE states.
				if(estadoPrincipal!=StatePrincipal.FINAL&&estadoPrincipal!=StatePrincipal.WAITING&&estadoPrincipal!=StatePrincipal.RIDEBARCODE&&estadoPrincipal!=StatePrincipal.RIDESHARE){
					btnNext.setVisibility(View.VISIBLE);
				}
				return true;
			} else if (mFragmentBlackList != null && mFragmentBlackList.isVisible()) {
				mFragmentBlackList.keyBack(keyCode);
				if(estadoPrincipal!=StatePrincipal.FINAL&&estadoPrincipal!=StatePrincipal.WAITING&&estadoPrincipal!=StatePrincipal.RIDEBARCODE&&estadoPrincipal!=StatePrincipal.RIDESHARE){
					btnNext.setVisibility(View.VISIBLE);
				}
				return true;
			} else if (mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos.isVisible()) {
				mFragmentPuntosFavoritos.keyDown(keyCode);
				if(estadoPrincipal!=StatePrincipal.FINAL)
					invalidateOptionsMenu();
				return true;
			} else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
				return true;
			} else if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
				mDrawerLayout.closeDrawer(GravityCompat.END);
				return true;
			} else if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
				mFragmentPiqueras.keyBack(keyCode);
				return true;
			}else if (mfragmentBeaconList != null && mfragmentBeaconList.isVisible()) {
				mfragmentBeaconList.keyBack(keyCode);
				return true;
			}else if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("MyTab Back", "In MyTab ");
				showDialogBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void taxiCercaDelPasajero(StructGps lastGpsPointDriver) {	
		float DistanceTaxi = 0.0f;
		Location locationOrigen = new Location("point A");
		Location point = new Location("point B");
		if (lastGpsPointDriver != null) {
			
			// A distance of 0 from the driver means it must be computed here as a straight line
			// from the origin, in metres. If origenlat is null, DistanceTaxi stays 0 and the
			// announcement still fires.
			float distance_origin_taxi =lastGpsPointDriver.getDistorigin();
			
			if (distance_origin_taxi == 0) {
				if (origenlat != null) {
					locationOrigen.setLatitude(origenlat.getLatitude());
					locationOrigen.setLongitude(origenlat.getLongitude());

					point.setLatitude(lastGpsPointDriver.getLat());
					point.setLongitude(lastGpsPointDriver.getLon());
					DistanceTaxi = locationOrigen.distanceTo(point);
				}
			}else{
				DistanceTaxi =lastGpsPointDriver.getDistorigin();
			}
			// The passenger is alerted within 300 metres, and also for any negative distance.
			if (DistanceTaxi <= 300 || DistanceTaxi < 0) {
				yovoyTalk(DistanceTaxi);
			}
			
		}

	}
	public void updateUI(boolean isOpenSession) {
		if (!isOpenSession) {

			// A closed session with a stored token logs out; with an empty token, the login error
			// dialog is shown instead.
			token = preferens.Getsession(getApplicationContext());
			if (!token.isEmpty()) {
				logout();
			} else {
				MostrarDialogErrorLogin();
				token = "";
			}
		} else {
			estadoSession =1;
			// The menu title changes only once the options menu exists. estadoSession is set to 1
			// regardless.
			if(menuSesion!=null) {
				menuSesion.setTitle(R.string.cerrarsesion);
				updateNavigationView();
			}
		}
	}

    /**
     * Holds the fix it was created with, so the route is drawn from that location even if
     * mLastLocation changes during the 6 s delay before it runs.
     *
     * Runnable that draws the ride path for one captured location.
     */
    class DrawRouteTask implements Runnable {
        private Location _location;

        public DrawRouteTask(Location l) {
            _location = l;
        }

        @Override
        public void run() {
            // Traza la ruta
            drawTaxiRidePath(_location);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLastLocation=location;
            //Guarda la latitud y longitud del usuario en las preferencias
            preferens.setLocationlat("latlocation", location.getLatitude() + "," + location.getLongitude(),getApplicationContext());
        }

        // Solo si el mapa y fragments ya se cargaron
        if (isMapLoaded && estadoPrincipal!= StatePrincipal.BANNED && restaurar_ruta && location != null) {
            // Si no esta confirmado
            if (clientKey.equals("") && mcontainer_bloqueado.getVisibility() != View.VISIBLE) {
                // The origin marker is placed only while markerorigen is null, so later fixes move
                // the camera and marker only once.
                if (mLastLocation != null && mMap != null&& !isRideShare && markerorigen==null ){
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(),
                            mLastLocation.getLongitude()), 15));

                    // Colocar mi ubicación actual
                    origenlat = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    markerorigen= mMap.addMarker(new MarkerViewOptions()
                                    .title(mSnipetorigen)
                                    .snippet("")
                                    .flat(true)
                                    .rotation(100)
                                    .icon(icon_start_location)
                                    .position(origenlat));

                    mMap.getMarkerViewManager().animateVisible(markerorigen,true);
                    if (isOplLocation){
                        state=0;
                    }

                    // Order matters: findPosition gets the current state (0 when isOplLocation),
                    // and only afterwards state becomes 1 for findRoute and later fixes.
                    mMapInfo.findPosition(origenlat, state);

                    if (origenlat != null) {
                        mainApp.getGroupArea(origenlat,onLoginListener,listenerAutocomplete);
                    }

                    containerfeedbackpuntos.setVisibility(View.VISIBLE);

                    state = 1;
                    if (origenlat != null && destlat != null) {
                        mMapInfo.setOrigenlat(origenlat);
                        mMapInfo.setDestlat(destlat);
                        mMapInfo.findRoute(state, 3, true);
                    }

                    mMapInfo.setOrigenlat(origenlat);
                    mMapInfo.setMarkerpointorigen(markerorigen);
                    TextVieworigen.setText(mtuposicion);
                }

            } else {
                if (mMap != null) {
                    // One-shot recentring: the flag is cleared right away, so this runs again only
                    // if mPositionNoEncontrada is set back to 1.
                    if (mPositionNoEncontrada==1 ) {
                        if (markerorigen==null && !isRideShare && markerorigen==null){
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15));
                            mPositionNoEncontrada = 0;
                            origenlat = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                            //Creando el Marcador
                            markerorigen= mMap.addMarker(new MarkerViewOptions()
                                    .title(mSnipetorigen)
                                    .snippet("")
                                    .icon(icon_start_location)
                                    .position(origenlat));


                            if (isOplLocation){
                                state=0;
                            }

                            btnDestino.setBackgroundResource(R.drawable.roundbutton);

                            mMapInfo.findPosition(origenlat, state);

                            if (origenlat != null ) {
                                mainApp.getGroupArea(origenlat,onLoginListener,listenerAutocomplete);
                            }

                            containerfeedbackpuntos.setVisibility(View.VISIBLE);

                            // In this branch isOplLocation keeps state at 0 and redraws the route
                            // when a destination exists; otherwise state becomes 1 and no route is
                            // requested.
                            if (isOplLocation ){
                                state=0;
                                if (origenlat != null && destlat!= null) {
                                    mMapInfo.setOrigenlat(origenlat);
                                    mMapInfo.setDestlat(destlat);
                                    mMapInfo.findRoute(state, 3, true);

                                }
                            }else {
                                state = 1;
                            }

                            mMapInfo.setOrigenlat( origenlat);
                            mMapInfo.setMarkerpointorigen(markerorigen);
                            TextVieworigen.setText(mtuposicion);
                        }
                    }
                } else {
                    Log.d(TAG, "mMap null ");
                }
                // Actualizar ubicación como que el gps está encendido
                mLocationFromGps = location;
            }

            // Cambiar el ícono como gps encendido
            if (mEstadoGps == 1) {
                mEstadoGps = 3;
                invalidateOptionsMenu();
            }

            // Si hay pasajero recogido, la precisión es menor a 60 m y la velocidad es de al menos 9 m/s
            if (pickuppassenger!= 0 && location.getAccuracy() < 60 && location.getSpeed() >= 9 && !isRideShare) {
                pingHandler.postDelayed(new DrawRouteTask(location), 6000);
            }
            mLastLocation = location;
        }
    }


    @Override
    public void onGPSStatusChanged(int event) {
        detectEvent(event);
    }

    @Override
    public void onPlayServicesNotAvailable() {
        slidingPaneLayout.setVisibility(View.GONE);
    }


    @Override
    public void onNeedpermission() {
        checkpermiso();
    }


    private void checkpermiso() {
        // Both requests use code 18, so both results arrive in the case 18 handler below.
        ActivityCompat.requestPermissions(Passenger_Activity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION },MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        ActivityCompat.requestPermissions(Passenger_Activity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Permiso de localización
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // Only the first entry of each result is checked, since each request asks for a
                // single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    configureLocationService();
                    registerGPSStatus();
                } else {
                    // The first denial is only counted. The second and later ones show the
                    // warning.
                    if (contador>=1){
                        showWarningPermission(MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    } else {
                        contador++;
                    }
                }
                break;
            }
        }
    }


    void detectEvent(int event) {
        if (menuItemLOcation != null) {
            // Events other than started, stopped and first fix return without refreshing the menu.
            // Nothing is tracked before the location menu item exists.
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED: // Encendido
                    mEstadoGps = 1;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED: // Apagado
                    mEstadoGps = 0;
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX: // Saber ubicación
                    mEstadoGps = 3;
                    break;
                default:
                    return;
            }
            // Actualizar el icono donde se encuentra
            invalidateOptionsMenu();
        }
    }



    public void logout() {
        new AsyncTaskLogOut().execute();
    }

    /**
     * Clears the token and finishes this activity, so Back from the login screen does not return
     * here.
     */
    void showViewLogin() {
        token = "";
        Intent i = new Intent(Passenger_Activity.this, FragementLogin.class);
        startActivity(i);
        finish();
    }

    /**
     * Flag 0 is Base64.DEFAULT. Invalid Base64 throws IllegalArgumentException, and bytes that are
     * not an image give a null Bitmap.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private void updateNavigationView() {
        // Menu views may only be touched on the UI thread, so this method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forzar la actualización del menú mediante el presenter interno
                try {
                    Field f1;
                    NavigationMenuPresenter presenter = null;
                    // Reads the private "mPresenter" field by reflection. If the library has no
                    // such field, the exception is only printed and the menu simply isn't
                    // refreshed.
                    f1 = navigationView.getClass().getDeclaredField("mPresenter");
                    f1.setAccessible(true);
                    presenter = (NavigationMenuPresenter) f1.get(navigationView);
                    presenter.updateMenuView(false);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Dejar la interfaz en estado sin sesión y abrir el menú lateral
     */
    private void usuarioSinAutorizacion() {

        if (menuSesion != null) {
            menuSesion.setChecked(true);
        }

        // Quitar los fragments de la interface
        RemoverFragment();
        updateUI(false);
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.errorsingps)
                .setCancelable(false)
                .setPositiveButton(R.string.activargps,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * A positive tipo asks the user to pick another ride. Zero or less reports that no drivers are
     * available.
     */
    private void show_AlertDialogCantConfirmRide(int tipo) {
        String msg = "";
        if (tipo > 0) {
             msg = getString(R.string.no_se_confirmo_la_carrera_elegir_otro);
        } else {
             msg = getString(R.string.no_se_confirmo_falta_sin_conductores);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getString(android.R.string.ok)
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        malert_cantConfirm = alertDialogBuilder.create();
        malert_cantConfirm.show();
    }

    private void showWarningPermission(int tipo){
        String msg="";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        msg = getString(R.string.no_podra_acceder_a_su_localizacion);
        alertDialogBuilder.setMessage(msg).setTitle(getString(R.string.aviso)).setCancelable(false).setPositiveButton(R.string.aceptar
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * Mostrar el diálogo de confirmación para salir de la aplicación
     */
    private void showDialogBack(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String msg= getString((R.string.salirdelapp));

        if (!isRideShare) {
            // A live ride keeps its state in "stateapp" (BEFORECONFIRM, CONFIRM, STOP); _estadoApp
            // is otherwise only set when a ride is restored.
            if (!preferens.getStateApp(getApplicationContext()).equals("")) {
                _estadoApp = State.valueOf(preferens.getStateApp(getApplicationContext()));
            }
            if (_estadoApp != null) {


                boolean isCarreraActiva = (_estadoApp.equals(State.BEFORECONFIRM)
                        || _estadoApp.equals(State.CONFIRM)
                        || _estadoApp.equals(State.STOP));
                if (isCarreraActiva) {
                    if (isBound && mService.isOpen()) {
                        msg = getString((R.string.recuperar_carrera)) + "\n" + msg;
                    }
                }
            }
        }
        alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.SI,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //detiene el localization
                                mlocationHandler.stopLocationService();

                                // A ride share leaves no stored ride, app state or ride points, so
                                // the next launch does not restore it.
                                if (isRideShare) {
                                    // Resetear el estado de la aplicación a vacio
                                    preferens.saveStateRide("saveride","",getApplicationContext());
                                    if (isBound) {
                                        mService.restoreEstadoApp();
                                    }
                                    preferens.setStateApp("stateapp","",getApplicationContext());
                                    preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "",getApplicationContext());

                                }
                                finish();
                                // Ends the whole process after finish(), so nothing after this
                                // line runs.
                                System.exit(0);
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.NO,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si el usuario cancelo el dialog
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Codes 0 to 13 map to string resources. Any other code gives an empty message.
     */
    private String prepareMessage(int tipo) {
        String msg = "";
        if (tipo == 0) {
            msg = getString(R.string.error_cerrarsesion);
        } else if (tipo == 1) {
            msg = getString(R.string.error_dist);
        }
        else if (tipo == 2) {
            msg = getString(R.string.error_iniciosesionfallo);

        }else if (tipo== 3) {
            msg = getString(R.string.error_onwaitinglist);

        }
        else if (tipo== 4) {
            msg = getString(R.string.error_favoriteadd);

        }
        else if (tipo == 5) {
            msg = getString(R.string.error_no_selogro_asociarla_carrera);
        }
        else if (tipo == 6) {
            msg = getString(R.string.add_place_ok);
        }
        else if (tipo == 7) {
            msg = getString(R.string.no_puedecancelar_cuando_iniciada);
        }

        else if (tipo == 8) {
            msg = getString(R.string.carrera_rechazada_por_taxista);
        }

        else if (tipo == 9) {
            msg = getString(R.string.debe_inicar_sesion);
        }
        else if (tipo == 10) {
            msg = getString(R.string.debe_tener_carrera_activa);
        }
        else if (tipo == 11) {
            msg = getString(R.string.no_se_recupero_los_datos_deltaxi);
        }
        else if (tipo == 12) {
            msg = getString(R.string.carrera_sin_destino);
        }
        else if (tipo == 13) {
            msg = getString(R.string.fallo_al_iniciar_sesion);

        }

        return msg;
    }

    private void showToast(int tipo) {
        String msg = prepareMessage(tipo);
        showMessageComunicate(msg);
    }

    public void getListadeLugaresFavoritos(){
       // With no stored favourites, mListadeLugaresFavoritos is left as it was.
       if (!preferens.getListadodeLugaresFavoritos(getApplicationContext()).isEmpty()) {
            Gson gson = new Gson();
            JsonArray myCustomArray = new JsonArray();
            String stringLugaresFavoritos = preferens.getListadodeLugaresFavoritos(getApplicationContext());
            JsonParser parser = new JsonParser();
            // have the parser parse your response
            JsonArray jsonArray = parser.parse(stringLugaresFavoritos).getAsJsonArray();
            Type listType = new TypeToken<ArrayList<Ubicacion>>() {
            }.getType();
            mListadeLugaresFavoritos = gson.fromJson(stringLugaresFavoritos, listType);
        }

    }


    /**
     * Renders the badge layout off-screen into a bitmap. A count of 0 hides the number and shows
     * only the icon.
     */
    private Drawable buildCounterDrawable(int count) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_custom_driver, null);

        ImageView imag_icon = (ImageView) view.findViewById(R.id.image_notificationdriver);
        imag_icon.setImageResource(R.drawable.ic_chat_bubble_outline_black_24dp);

        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.tv_notificationdriver);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.tv_notificationdriver);
            textView.setText(""+count);
        }

        // UNSPECIFIED specs let the view take its natural size, because it has no parent to size
        // it.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The cache bitmap is copied before the cache is disabled, because disabling it frees the
        // cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Asks whether to drop a ride that has already started. Confirming hides the details, clears
     * the map, marks it ended on start and disconnects the service if bound.
     */
    private void Dialog_cancelar_iniciada() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.aviso))
                .setMessage(getString(R.string.carrera_no_se_vizualizara))
                .setCancelable(true)

                .setPositiveButton(R.string.positivio,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                containerDetail.setVisibility(View.GONE);
                                if (slidingPaneLayout!=null) {
                                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                                }
                                clear();
                                mTerminadoAlIniciar=true;
                                if (isBound) {
                                    mService.desconectar();
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.negativo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();


    }

    public void limpiarMarkerTaxi() {

        // Each list entry maps keys to taxi markers. Every marker is removed from the map before
        // the list is emptied. A null list is left as it is.
        if (listademarker != null) {
            Iterator<HashMap<String, MarkerView>> iterator = listademarker.iterator();
            HashMap<String, MarkerView> oneClientMark;
            while (iterator.hasNext()) {
                oneClientMark = iterator.next();
                for (Map.Entry<String, MarkerView> entry : oneClientMark.entrySet()) {
                    entry.getValue().remove();
                }
            }
            listademarker.clear();
        }
    }

    void cancelRide() {
        // The flag is set first, even when neither fragment is showing and nothing else changes.
        mcanceladaporUsuario = true;
        if (isBound) {
            mService.restoreEstadoApp();
        }
        // Both fragments are checked on their own. If both are visible, state is set to 4 and
        // next(true) runs twice.
        if ((fragmentTaxistaList != null) && (fragmentTaxistaList.isVisible())) {
            fragmentManager.beginTransaction().remove(fragmentTaxistaList).commit();
            state = 4;
            btnNext.setVisibility(View.VISIBLE);
            next(true);
        }
        if ((fragmentReinteintar != null) && (fragmentReinteintar.isVisible())) {
            fragmentManager.beginTransaction().remove(fragmentReinteintar).commit();
            state = 4;
            btnNext.setVisibility(View.VISIBLE);
            next(true);
        }
    }


    /**
     * <h1> bindService para conectar con el servicio.</h1>
     * <p>
     * Conecta con el servicio en background si aun no esta enlazado.
     */
    private void bindServiceConn() {
        // isBound is not changed here, so a second call before it becomes true requests another
        // bind.
        if (!isBound) {
            bindService(new Intent(getApplicationContext(), ServiceConnection.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            Log.d(TAG, "BOUND YA FUNCIONA ");

        }
    }

    /**
     * <h1> unbind con el Service cliente</h1>
     * <p>
     * Con este metodo se desconecta del sevicio en background.
     */
    private void unbindServiceConn() {
        // unbindService throws IllegalArgumentException for a connection that is not bound. The
        // guard and the reset below keep a repeated call harmless.
        if (isBound) {
            Log.d(TAG, "unbindSericeConn ");

            unbindService(mServiceConnection);
            isBound = false;

        } else {
            Log.d(TAG, "Service not bound");

        }
    }


    private void showTutorial(int typeTutorial) {
        String idShow;
        // Only type 0 shows anything. The fallback id is "showR" plus 65 to 1064, since
        // nextInt(1000) gives 0 to 999; for example 935 + 65 gives "showR1000".
        if (typeTutorial == 0) {
            String preferenceshowcase = preferens.getPreferencesShowCaseView(getApplicationContext());
            if (!preferenceshowcase.equals(""))
                idShow = preferenceshowcase + "1";
            else
                idShow = "showR" + (new Random().nextInt(1000) + 65);

            // The tour only runs while the stored showcase value is empty.
            if (preferens.getPreferencesShowCaseView(getApplicationContext()).equals("")) {
                MaterialShowcaseView.Builder materialShowcaseView1 = null;

                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(200); // ms. between single sequence view
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, idShow);
                sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                    @Override
                    public void onShow(MaterialShowcaseView materialShowcaseView, int i) {
                    }
                });
                sequence.setConfig(config);

                materialShowcaseView1 = new MaterialShowcaseView.Builder(this)
                        .setTarget(TextViewdestino)
                        .withRectangleShape(true)
                        .setDismissOnTouch(false)
                        .setMaskColour(Color.argb(150, 0, 0, 0))
                        .setDismissText(getResources().getText(R.string.siguiente))
                        .setContentText(getString(R.string.cambiar_destino));

                sequence.addSequenceItem(materialShowcaseView1.build());


                MaterialShowcaseView.Builder materialShowcaseViewCenter = new MaterialShowcaseView.Builder(this)
                        .setTarget(btncenter)
                        .setDismissOnTouch(false)
                        .setMaskColour(Color.argb(150, 0, 0, 0))
                        .setDismissText(getResources().getText(android.R.string.ok))
                        .setContentText(getString(R.string.cambiar_posicion_showcase));

                sequence.addSequenceItem(materialShowcaseViewCenter.build());

                sequence.hasFired();
                sequence.start();

                // Storing a non-empty value stops this tour from being shown again.
                preferens.setShowCaseViewPreferences("SHOWCASEVIEW", "SHOWCASEVIEW", getApplicationContext());
            }
        }
    }

    /**
     * org.json drops a key whose value is null, so a null idride or idTaxi leaves that field out
     * of the message.
     */
    public String createCancelJson(String msgtype, String idride, String idTaxi) {

        JSONObject cancelmsg = new JSONObject();
        try {
            cancelmsg.put("msgtype", msgtype);
            cancelmsg.put("rideid", idride);
            cancelmsg.put("vehicleid", idTaxi);
            cancelmsg.put("notes", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cancelmsg.toString();
    }

    /**
     * chatMessage must not be null. Its ride id and text become the rideid and text fields.
     */
    public String CreatejsonText(String msgtype, ChatMessage chatMessage, String idTaxi) {

        JSONObject cancelmsg = new JSONObject();
        try {
            cancelmsg.put("msgtype", msgtype);
            cancelmsg.put("rideid", chatMessage.getRideId());
            cancelmsg.put("vehicleid", idTaxi);
            cancelmsg.put("text", chatMessage.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cancelmsg.toString();

    }

    /**
     * The echo carries only the type and ride id, with vehicleid and notes always sent empty.
     */
    public String Creajsonecho(String msgtype, String idride) {

        JSONObject cancelmsg = new JSONObject();
        try {
            cancelmsg.put("msgtype", msgtype);
            cancelmsg.put("rideid", idride);
            cancelmsg.put("vehicleid", "");
            cancelmsg.put("notes", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cancelmsg.toString();
    }

    public void ejecutarOpcion(State state) {

        // openSocket is set before any check, so it is true even when the method returns early.
        openSocket = true;

        if (!isFinishing()) {
            if (fragmentdesconectado.isVisible()) {
                fragmentManager.beginTransaction().
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).
                        remove(fragmentdesconectado).commitAllowingStateLoss();
                Log.d(TAG, "Removio desconectado ");

            }
        }

        // The first test also catches every RIDESHARE state, so RIDESHARE rides always resend the
        // stored ride JSON here and return before any later branch runs.
        if ((state == State.CONFIRM) || (estadoPrincipal == StatePrincipal.RIDESHARE) ||
                (state == State.BEFORECONFIRM)) {
            try {
                // When the stored ride text fails to parse, jsonReconect keeps whatever it held
                // before, which may be null or an earlier ride.
                jsonReconect = new JSONObject(preferens.getStateRide(getApplicationContext()));
                Log.d(TAG, "Este es el jsonReconnect creado " + jsonReconect.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((jsonReconect != null) && isBound) {
                mFeedbackReconectar.setVisibility(View.VISIBLE);
                Log.d(TAG, "Este es el jsonReconnect se enviooo" + jsonReconect.toString());
                mService.sendMessage(jsonReconect.toString());
            }
            return;
        }

        if ((state == State.STOP) || (estadoPrincipal == StatePrincipal.RIDESHARE)) {
            try {
                jsonReconect = new JSONObject(preferens.getStateRide(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((jsonReconect != null) && isBound) {
                mService.sendMessage(jsonReconect.toString());
            }
            return;
        }

        if ((state == State.INICIADA) || (estadoPrincipal == StatePrincipal.RIDESHARE)) {
            try {
                jsonReconect = new JSONObject(preferens.getStateRide(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((jsonReconect != null) && isBound) {
                mFeedbackReconectar.setVisibility(View.VISIBLE);
                // Unlike the CONFIRM and STOP branches, the reconnect flag is set to 1 before the
                // saved ride is resent.
                mService.setReconnect(1);
                mService.sendMessage(jsonReconect.toString());
            }
            return;
        }
        if (estadoPrincipal == StatePrincipal.RIDEBARCODE) {
            if (isBound) {
                confirmada = true;
                mService.setReconnect(1);
                if (redireq != null) {

                    mService.sendMessage(redireq.toString());
                }
            }
            return;
        }

        if (estadoPrincipal == StatePrincipal.RIDESHARE) {
            if (isBound) {
                confirmada = true;
                mService.setReconnect(1);
                if (redireq != null) {

                    mService.sendMessage(redireq.toString());
                }
            }
            return;
        }

        // Only the INICIO state with a pending request reaches this point. If the service exists
        // but its socket is closed, nothing is sent or persisted, and the UI stays as it is until
        // a later call.
        if ((redireq != null) && (estadoPrincipal == StatePrincipal.INICIO)) {

            if ((mService != null) && (!mService.isOpen())) {
                Log.d(TAG, "ESte es el estado " + mService.isOpen());
                return;
            }

            if (isBound) {
                mService.sendMessage(redireq.toString());
            }
            /*Guardar el estado de la carrera en preferencias*/
            preferens.saveStateRide("saveride", redireq.toString(), getApplicationContext());

            /*Se guarda el estado en la app main se la app  */
            preferens.setStateApp("stateapp", state.toString(), getApplicationContext());

            /**************Se utiliza para manejar los estados waiting*************/
            if (fragmentTaxistaList == null) {
                fragmentTaxistaList = new FragmentTaxistaList();
            }

            fragmentTaxistaList.setDataListener(mListenerdata);

            // This guard keeps the list fragment from being added a second time while it is
            // already shown.
            if (!fragmentTaxistaList.isVisible()) {
                fragmentTaxistaList.SetOnListenerStateRaid(listenerRaid);
                if (!isFinishing()) {
                    // commitAllowingStateLoss lets this run after the activity state is saved
                    // without throwing IllegalStateException. The fragment change may then be lost
                    // on restore.
                    fragmentManager.beginTransaction()
                            .add(R.id.left_drawerr, fragmentTaxistaList, FragmentTaxistaList.TAG)
                            .commitAllowingStateLoss();
                    mDrawerLayout.openDrawer(GravityCompat.END);
                }

                menuItemTaxiList.setVisible(true);
                menuCarrer_Curso.setVisible(true);

                menuItemLOcation.setVisible(false);
                mStatusItem = true;
                TextViewdestino.setEnabled(false);
                TextVieworigen.setEnabled(false);
                btnOrigin.setEnabled(false);
                btnDestino.setEnabled(false);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);

                relativeLayoutprogres.setVisibility(View.INVISIBLE);
                // Moving to WAITING and persisting it keeps a repeated call from entering the
                // INICIO branch again.
                estadoPrincipal = StatePrincipal.WAITING;
                preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, estadoPrincipal.toString(), getApplicationContext());
                btnNext.setVisibility(View.GONE);
                btncenter.setVisibility(View.GONE);
                btnswap.setVisibility(View.GONE);

                toolbar.setSubtitle(R.string.waiting);
            }
        }
    }

    //****************************Metodo para determinar si esta corriendo el servicio*********************
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the running-service list from being cut short. Since Android 8.0
        // the list holds only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matching is on the fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private void getTipoCategories() {
        mainApp.getCategory(mcategoryListener, onLoginListener);
    }


    private void getTipoVehiculos() {
        mainApp.getTypeVehicles(mlistenerVehiculos, onLoginListener);
    }


    /**
     * This clears tokens, cached places, etags, client id and saved ride state. The user name and
     * profile image are written from musuario and mprofile as they are, not blanked.
     */
    public void clearPreferences() {

        /*Esto esta para borar los token que han expirado*/
        preferens.setExpiresEnv("expiress_env", "", getApplicationContext());
        preferens.SaveToken("Token", "", getApplicationContext());
        /*PROFILE IMAGE*/
        preferens.setUserProfileImage("", this);
        preferens.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS, "", getApplicationContext());
        /*Aqui se etag de listadodelugareFrecuentes*/
        preferens.seteEtagLugares("etag_lugaresFrecuentes", "", getApplicationContext());
        /*Fecha de listadoDelugareFavoritos*/
        preferens.setLastUpdateLugares("lastupdateListaLugares", 0, getApplicationContext());
        /*Aqui so coloca el etag del cliente*/
        preferens.setLastEtagCLient("etagcliente", "", getApplicationContext());
        /*Cuando se borra listadodeLugares Preferente esto vuelva a 0  LastUpdateClient*/
        preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, "", getApplicationContext());
        /*Escribir el nombre del usuario*/
        preferens.setUser("username", musuario, this);
        preferens.setUser("profileimage", mprofile, this);
        /*Este es el id del cliente*/
        preferens.setClientId("clientid", "", this);
        /*Guardar el estado del Activity*/
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, "", this);
        /*Esto se tiene que poner en nulo para borrar el json de la carrera que se creo.*/
        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "", this);
        /*Guardar el estado appdeTaxtista Cuando se cierra login session*/
        preferens.setStateApp("stateapp", "", this);

        preferens.setCacheHistorialCarreras("cache_historial_carreras", "", getApplicationContext());
        relativeLayoutprogres.setVisibility(View.INVISIBLE);

    }

    private void actionLogout(Response<ResponseBody> response) {
        // A null response does nothing, and the progress overlay stays as it was.
        if (response != null) {
            /*Se tiene que obtener un response*200 para poder ejecutar esta parte*/
            Boolean success = response.code() == 200;
            if (success) {
                if (profile_image != null)
                    profile_image.setImageResource(R.drawable.ic_account_circle_black_24dp);

                if (menuSesion != null) {
                    menuSesion.setTitle(R.string.iniciarsesion);
                    updateNavigationView();
                }

                if (menuSesion != null) {
                    menuSesion.setTitle(R.string.iniciarsesion);
                    estadoSession = 0;
                    updateNavigationView();
                }
                if (nameuser != null)
                    nameuser.setText("");
                if (emailuser != null)
                    emailuser.setText("");
                /*Colocar clientid en preferencias en bnlanco*/
                preferens.setClientId("clientid", "", this);
                preferens.setLastEtagCLient("etagcliente", "", getApplicationContext());

                // Preferences are cleared before the login view is shown and clear() runs.
                clearPreferences();

                txtprogresbar.setText(getResources().getString(R.string.conectando));

                clientKey = "";
                showViewLogin();
                clear();
            } else {
                Log.w(TAG, "logout:" + response.code());
                relativeLayoutprogres.setVisibility(View.INVISIBLE);
                showToast(0);
            }
        }
    }


    private void getOpenLocationMap() {

        // This only acts when the destination came from an Open Location Code. An invalid code is
        // logged and ignored.
        if (isOplLocation) {
            if (OpenLocationCode.isValidCode(mOplDestino)) {
                OpenLocationCode openLocationCode = new OpenLocationCode(mOplDestino);
                OpenLocationCode.CodeArea codeArea = openLocationCode.decode();
                if (codeArea != null) {
                    // The destination is the centre of the decoded code area, not one of its
                    // corners.
                    destlat = new LatLng(codeArea.getCenterLatitude(), codeArea.getCenterLongitude());
                    // state is set to 1 before findPosition and findRoute, which both receive it.
                    state = 1;
                    mMapInfo.findPosition(destlat, state);
                    /*Asignar marcador al punto de destino*/
                    if (markerdestino == null) {
                        markerdestino = mMap.addMarker(new MarkerViewOptions().title("").snippet("").flat(true).rotation(360).icon(icon_end_location)
                                .position(destlat));
                        /*Punto de destino*/
                        mMapInfo.setMarkerpointdestino(markerdestino);
                        mMapInfo.setDestlat(destlat);
                        // A route is requested only once the origin is known.
                        if (origenlat != null && destlat != null) {
                            mMapInfo.setOrigenlat(origenlat);
                            mMapInfo.setDestlat(destlat);
                            mMapInfo.findRoute(state, 3, true);
                        }
                        if (markerorigen == null) {
                            markerorigen = mMapInfo.getMarkerpointorigen();
                        }
                        // The swap button shows only when both origin and destination markers
                        // exist.
                        if ((markerdestino != null) && (markerorigen != null)) {
                            btnswap.setVisibility(View.VISIBLE);
                        } else {
                            btnswap.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                Log.d(TAG, "Location no valido ");
            }
        }
    }

    /**
     * Moves or creates the taxi marker for a GPS fix and reframes the camera. A null fix does
     * nothing.
     */
    private void marcarPosicionTaxi(StructGps structGps) {
        if (structGps == null)
            return;
        if (taxiseleccionado != null)
            nametaxista = taxiseleccionado.getDriver();
        // The panel update runs before the map-loaded check, so it still happens while the map is
        // not ready.
        if (slidingPaneLayout != null && mDrawerLayout != null && mService != null) {
            // The panel is only collapsed from hidden while the service is closed, the ride is
            // confirmed and neither drawer is open. This avoids covering an open drawer.
            if (slidingPaneLayout.getPanelState() == HIDDEN && !mService.isOpen()
                    && confirmada && !mDrawerLayout.isDrawerOpen(Gravity.END) && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                slidingPaneLayout.setPanelState(COLLAPSED);
            }
        }
        if (!isMapLoaded)
            return;
        // The first fix creates the marker. Later fixes move the same marker, so only one taxi
        // marker exists.
        if (markertaxi == null) {
            markeroption = new MarkerViewOptions()
                    .position(new LatLng(structGps.getLat(), structGps.getLon()))
                    .title(nametaxista)
                    .snippet("Taxi");
            markeroption.icon(icon_marker_location);
            markertaxi = mMap.addMarker(markeroption);
        } else {
            // Keep the previous marker position before it is overwritten by the new fix.
            mLastPositionMarker = new LatLng(markertaxi.getPosition().getLatitude(),
                    markertaxi.getPosition().getLongitude());
            markertaxi.setPosition(new LatLng(structGps.getLat(), structGps.getLon()));
            markertaxi.setFlat(false);
            markertaxi.setRotation(360);
        }
        // With no origin set, the origin stays at 0,0.
        double latOrigin = 0;
        double lonOrigin = 0;
        if (origenlat != null) {
            latOrigin = origenlat.getLatitude();
            lonOrigin = origenlat.getLongitude();
            Location lastLocation = new Location("point A");
            Location currentLocation = new Location("point B");

            lastLocation.setLatitude(origenlat.getLatitude());
            lastLocation.setLongitude(origenlat.getLongitude());
            currentLocation.setLatitude(structGps.getLat());
            currentLocation.setLongitude(structGps.getLon());

        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double latTaxis = markertaxi.getPosition().getLatitude();
        double lonTaxis = markertaxi.getPosition().getLongitude();

        double latDestino = 0;
        double lonDestino = 0;

        // Without a destination marker, onlyTaxi is set and the camera follows the taxi alone
        // instead of fitting bounds.
        if (markerdestino != null) {
            latDestino = markerdestino.getPosition().getLatitude();
            lonDestino = markerdestino.getPosition().getLongitude();
        } else {
            onlyTaxi = true;
        }
        // While pickuppassenger is 0, the frame covers origin and taxi, and the confirm screen may
        // check how close the taxi is. Otherwise it covers destination and taxi.
        if(pickuppassenger==0 ) {
            builder.include(new LatLng(latOrigin, lonOrigin));
            if(fragmentConfirm!=null &&  !isRideShare && fragmentConfirm.isVisible()) {
                taxiCercaDelPasajero(structGps);
            }
        }else if(latDestino!=0 && lonDestino!=0){
            builder.include(new LatLng(latDestino, lonDestino));
        }

        builder.include(new LatLng(latTaxis, lonTaxis));

        // Stored as "lat,lon", for example "19.43,-99.13".
        preferens.setPositionTaxi("taxiposition", structGps.getLat() + "," + structGps.getLon(), getApplicationContext());

        myBoundPositionTaxi = null;

        if (!onlyTaxi)
            myBoundPositionTaxi = builder.build();

        // The camera only moves while zoomModificado is 0.
        if (zoomModificado == 0) {
            // Fits both points with 118 px padding, easing over 1000 ms.
            if (isMapLoaded && !onlyTaxi)
                mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(myBoundPositionTaxi, 118), 1000);
            else if (structGps != null && isMapLoaded) {
                // Falls back to zoom level 15 centred on the taxi.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(structGps.getLat(), structGps.getLon()), 15);
                mMap.easeCamera(update);
            }
            // The zoom is truncated to int, so 15.7 is stored as 15.
            concurrentZoom = (int) mMap.getCameraPosition().zoom;
        }
    }
    /**
     * Appends the last known location to the shared route line and draws it.
     */
    private void updatePositionTaxi() {
        if (mpolyLineRoute == null)
            mpolyLineRoute = new PolylineOptions();
        if (mLastLocation != null && isMapLoaded) {
            // Points accumulate in mpolyLineRoute across calls, so each draw shows the whole route
            // so far.
            mpolyLineRoute.add(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
            // The black 15 px line goes first, so the blue 10 px line drawn after it sits on top.
            // This gives a 2.5 px outline on each side. Swapping the order hides the blue line.
            mMap.addPolyline(mpolyLineRoute.width(15).color(Color.BLACK));
            mMap.addPolyline(mpolyLineRoute.width(10).color(Color.BLUE));
        }
    }
    /**
     * Same as updatePositionTaxi, but takes the point from the given location. Both methods add to
     * the same route.
     */
    private void drawTaxiRidePath(Location location) {
        if (mpolyLineRoute == null)
            mpolyLineRoute = new PolylineOptions();
        if (location != null && isMapLoaded) {
            mpolyLineRoute.add(new LatLng(location.getLatitude(), location.getLongitude()));
            mMap.addPolyline(mpolyLineRoute.width(15).color(Color.BLACK));
            mMap.addPolyline(mpolyLineRoute.width(10).color(Color.BLUE));
        }
    }

    private void displayPlacePicker() {
        Intent i = new Intent(this,PlaceActivity.class);
        startActivityForResult(i, PLACE_PICKER_REQUEST);
    }
    /**
     * Ends the ride: hides the panels and clears the stored ride points and chat history. For a
     * non-shared ride, it opens the summary with price, driver and favourite/blacklist flags.
     */
    private void showEndRide(int precio) {
        containerDetail.setVisibility(View.GONE);
        preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA, "", getApplicationContext());
        preferens.setChatList(Constants.CHATHISTORY, "", getApplicationContext());
        if (slidingPaneLayout != null)
            slidingPaneLayout.setPanelState(HIDDEN);
       if(!isRideShare) {
            Intent intent = new Intent(this, CarreraFinalActivty.class);
            Taxi taxi = getTaxiseleccionado(preferens.getTaxiSeleccionado(getApplicationContext()));
           if(taxi!=null) {
               String keyBlackList = preferens.getListadeBlackList(getApplicationContext());
               String keyFav = preferens.getListadeFavoritos(getApplicationContext());
               boolean isFavoriteChofer=false;
               boolean isBlackList=false;
               // Both lists are stored as JSON arrays. Malformed JSON only logs, leaving the flag
               // false.
               if (keyFav.length() > 0 && !keyFav.equals("")) {
                   try {
                       JSONArray jsonArray = new JSONArray(keyFav);
                       isFavoriteChofer = verificarKeyFavOrBlack(taxi.getDriverkey(), jsonArray);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
               if (keyBlackList.length() > 0 && !keyBlackList.equals("")) {
                   try {
                       JSONArray blackListArray = new JSONArray(keyBlackList);
                       isBlackList = verificarKeyFavOrBlack(taxi.getDriverkey(), blackListArray);
                   } catch (JSONException e1) {
                       e1.printStackTrace();
                   }
               }
           /*Mandamos en un intent los datos a la siguiente actividad */
               intent.putExtra("precioCarrera", precio);
               intent.putExtra("nombre", taxi.getDriver());
               intent.putExtra("isfavorite", isFavoriteChofer);
               intent.putExtra("isBlacklist", isBlackList);
               if (taxi.getPiquera() != null)
                   intent.putExtra("url", taxi.getPiquera());
               // clear() runs after the taxi has been read into a local, so its fields are still
               // available for the extras below.
               clear();
               intent.putExtra("driverKey", taxi.getDriverkey());
               startActivity(intent);
           }else{
               clear();
           }
        }
    }
    /**
     * The taxi cancelled the ride. Dismisses the advert dialog, cancels every notification this
     * app posted, re-enables the origin and destination inputs and shows the retry fragment.
     */
    private void showCanceladaTaxi() {
        if (mAlertDialogAdvertise != null)
            mAlertDialogAdvertise.dismiss();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        removerDesconectado();
        if(slidingPaneLayout!=null){
            slidingPaneLayout.setPanelState(HIDDEN);
            slidingPaneLayout.setOverlayed(true);
        }
        TextViewdestino.setEnabled(true);
        TextVieworigen.setEnabled(true);
        btnOrigin.setEnabled(true);
        btnDestino.setEnabled(true);
        // The message is only shown while the activity is resumed.
        if (isOnresume)
            changeMessage(getString(R.string.carrera_cancela_taxista));

        fragmentReinteintar = FragmentReintentarRaid.newInstance(getString(R.string.carrera_cancela_taxista), "nada");
        if (!isFinishing()) {
            // commitAllowingStateLoss lets the transaction go through even after the instance
            // state has been saved.
            fragmentManager.beginTransaction().replace(R.id.containerdetailraid,
                    fragmentReinteintar, FragmentReintentarRaid.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
        }
        fragmentReinteintar.setOnStateRide(listenerRaid);
        linearcontainer.setVisibility(View.VISIBLE);
        if (menuItemChat != null)
            menuItemChat.setVisible(false);
        menuCarrer_Curso.setVisible(false);
        if (menuItemCompartir != null) menuItemCompartir.setVisible(false);
        if (preferens != null)
            preferens.setChatList(Constants.CHATHISTORY, "", getApplicationContext());
        // Resetting confirmada stops marcarPosicionTaxi from collapsing the panel again on later
        // fixes.
        this.confirmada = false;
        this.openSocket = false;
        containerDetail.setVisibility(View.VISIBLE);
    }


    /**
     * Confirmation timed out. Removes the taxi and candidate markers and clears the stored
     * selected taxi.
     */
    private void showOverTimeConfirm() {
        if (markertaxi != null) {
            Annotation marker = mMap.getAnnotation(markertaxi.getId());
            marker.remove();
            markertaxi = null;
        }
        removerListadeMarker();
        this.isconfirmado = false;
        preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, "", getApplicationContext());
        if (fragmentReinteintar != null) {
            // A new retry fragment is only shown when one already exists and is not visible or not
            // added. If fragmentReinteintar is null, no retry fragment is shown.
            if (!fragmentReinteintar.isVisible() || !fragmentReinteintar.isAdded()) {
                fragmentReinteintar = FragmentReintentarRaid.newInstance(getString(R.string.carrera_no_se_confirmo_timeout), "");
                if (!isFinishing()) {
                    fragmentManager.beginTransaction().replace(R.id.containerdetailraid,
                            fragmentReinteintar, FragmentReintentarRaid.TAG)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                }
                fragmentReinteintar.setOnStateRide(listenerRaid);
                containerDetail.setVisibility(View.VISIBLE);
                TextVieworigen.setEnabled(true);
                TextViewdestino.setEnabled(true);
                btnDestino.setEnabled(true);
                btnOrigin.setEnabled(true);
            }
        }
        linearcontainer.setVisibility(View.VISIBLE);
        if (menuItemChat != null)
            menuItemChat.setVisible(false);
        menuCarrer_Curso.setVisible(false);
        if (menuItemCompartir != null) menuItemCompartir.setVisible(false);

        this.confirmada = false;
        this.openSocket = false;
    }
    /**
     * Removes every candidate marker from the map and empties the list. This only happens while a
     * taxi is selected.
     */
    private void removerListadeMarker() {
        if (listademarker != null && taxiseleccionado != null) {
            for (HashMap<String, MarkerView> myMaps : listademarker) {
                for (Map.Entry<String, MarkerView> entry : myMaps.entrySet()) {
                    entry.getValue().remove();
                }
            }
            listademarker.clear();
        }
    }
    /**
     * The ride is unavailable. Resets the map and inputs and shows the retry fragment.
     */
    private void showContainerCarreraNoDisponible() {
        if (markertaxi != null) {
            Annotation marker = mMap.getAnnotation(markertaxi.getId());
            marker.remove();
            markertaxi = null;
        }
        if (menuItemChat != null)
            menuItemChat.setVisible(false);
        if (menuItemCompartir != null) menuItemCompartir.setVisible(false);//invisble
        removerDesconectado();
        if(slidingPaneLayout!=null) {
            slidingPaneLayout.setPanelState(HIDDEN);
            slidingPaneLayout.setOverlayed(true);
        }

        TextViewdestino.setEnabled(true);
        TextVieworigen.setEnabled(true);
        btnOrigin.setEnabled(true);
        btnDestino.setEnabled(true);
        if (fragmentReinteintar != null) {
            if (!fragmentReinteintar.isVisible() || !fragmentReinteintar.isAdded()) {
                fragmentReinteintar = FragmentReintentarRaid.newInstance(getResources().getString(R.string.carrera_no_disponible), "");
                if (!isFinishing()) {
                    // This uses add, not replace, so the retry fragment goes on top of whatever is
                    // already in the container.
                    fragmentManager.beginTransaction().add(R.id.containerdetailraid,
                            fragmentReinteintar, FragmentReintentarRaid.TAG)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                }
                fragmentReinteintar.setOnStateRide(listenerRaid);
                if (markertaxi != null) {
                    Annotation marker = mMap.getAnnotation(markertaxi.getId());
                    marker.remove();
                    markertaxi = null;
                }
                TextVieworigen.setEnabled(true);
                TextViewdestino.setEnabled(true);
                btnDestino.setEnabled(true);
                btnOrigin.setEnabled(true);
                if (slidingPaneLayout != null)
                    slidingPaneLayout.setPanelState(HIDDEN);
                containerDetail.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sets the pickup point (marker 0) or, for any other value, the drop-off point from the last
     * known device location. Nothing on the map changes until the map has loaded, and a missing
     * fix only shows a notice.
     */
    private void obtenerPosicionActual(int marker) {
        if (menuItemLOcation != null) {
            if (!menuItemLOcation.isVisible()) {
                menuItemLOcation.setVisible(true);
            }
            // Invalidates the options menu so the location item's new visibility is redrawn.
            invalidateOptionsMenu();
        }
        if (isMapLoaded) {
            if (mLastLocation == null) {
                showMessageComunicate(getString(R.string.no_encontro_posicion));
                containerfeedbackpuntos.setVisibility(View.GONE);
                return;
            }
            if(marker == 0){
                containerfeedbackpuntos.setVisibility(View.VISIBLE);
                mdetalle_lugarFrecuente = "";
                origenlat = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                mMapInfo.setOrigenlat(origenlat);
                mDescripcionOrigen = "";
                // A pickup too close to the drop-off is rejected: both points are cleared and the
                // method stops before any marker or route is drawn.
                if (CheckShortDistance()) {
                    showToast(1);
                    clear();
                    containerfeedbackpuntos.setVisibility(View.GONE);
                    return;
                }
                TextVieworigen.setText(mtuposicion);
                mMapInfo.findPosition(origenlat,0);
                descripcionOrigen = "Origen";
                // Reuses the pickup marker held by mMapInfo so a second marker is not added.
                if (markerorigen == null && mMapInfo.getMarkerpointorigen() != null) {
                    markerorigen = mMapInfo.getMarkerpointorigen();
                }
                if (markerorigen == null) {
                    markerorigen = mMap.addMarker(new MarkerViewOptions().title(descripcionOrigen).snippet("").icon(icon_start_location)
                            .position(origenlat));
                    mMapInfo.setMarkerpointorigen(markerorigen);
                } else {
                    markerorigen.setPosition(origenlat);
                    markerorigen.setTitle(descripcionOrigen);
                    markerorigen.setIcon(icon_start_location);
                    mMapInfo.setMarkerpointorigen(markerorigen);
                    // The center button is hidden only when an existing marker is moved, not when
                    // one is first created.
                    btncenter.setVisibility(View.GONE);
                }
                if (origenlat != null && destlat != null) {
                    mMapInfo.setOrigenlat(origenlat);
                    mMapInfo.setDestlat(markerdestino.getPosition());
                    // findRoute receives the state from before this call; state becomes 1 only
                    // afterwards.
                    mMapInfo.findRoute(state, 3, true);
                    state = 1;
                } else {
                    // With no drop-off yet, the camera just centers on the new pickup.
                    CameraUpdate center = CameraUpdateFactory.newLatLng(origenlat);
                    mMap.animateCamera(center);
                    state = 1;
                }
                if (markerdestino != null && markerorigen != null) {
                    btnswap.setVisibility(View.VISIBLE);
                } else {
                    btnswap.setVisibility(View.GONE);
                }
                // The highlight moves to the destination button, the next point to pick.
                btnOrigin.setBackgroundResource(0);
                btnDestino.setBackgroundResource(R.drawable.roundbutton);
            }else{
                mdetalle_lugarFrecuente = "";
                containerfeedbackpuntos.setVisibility(View.VISIBLE);
                destlat = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                mMapInfo.setDestlat(destlat);
                if (CheckShortDistance()) {
                    showToast(1);
                    clear();
                    containerfeedbackpuntos.setVisibility(View.GONE);
                    return;
                }
                // State 0 means no pickup marker exists yet, and 1 means one does. It is set
                // before findRoute, unlike the pickup branch.
                state = (markerorigen == null) ? 0 : 1;
                TextViewdestino.setText(mtuposicion);
                mMapInfo.findPosition(destlat,1);
                mDescripcionDestino = "";
                if (markerdestino == null) {
                    markerdestino = mMap.addMarker(new MarkerViewOptions().title(descripcionDestino).snippet("").flat(true).rotation(360F).icon(icon_end_location)
                            .position(destlat));
                    mMapInfo.setMarkerpointdestino(markerdestino);
                } else {
                    markerdestino.setPosition(destlat);
                    markerdestino.setTitle(descripcionDestino);
                    markerdestino.setIcon(icon_end_location);
                    mMapInfo.setMarkerpointdestino(markerdestino);
                }
                if (origenlat != null && destlat != null) {
                    mMapInfo.setOrigenlat(markerorigen.getPosition());
                    mMapInfo.setDestlat(markerdestino.getPosition());
                    mMapInfo.findRoute(state, 3, true);
                }
                if (markerdestino != null && markerorigen != null) {
                    btnswap.setVisibility(View.VISIBLE);
                } else {
                    btnswap.setVisibility(View.GONE);
                }
                // The highlight moves back to the pickup button.
                btnDestino.setBackgroundResource(0);
                btnOrigin.setBackgroundResource(R.drawable.roundbutton);
            }
        }
    }

    /**
     * Logs the session out on the server. The request is only enqueued, so doInBackground returns
     * an empty string at once and the result arrives in the Retrofit callbacks, which run on the
     * main thread.
     */
    class AsyncTaskLogOut extends AsyncTask<Void, Void, String> {
        String loginState = "";
        @Override
        protected void onPreExecute() {
            txtprogresbar.setText(getResources().getString(R.string.cerrar_session));
            relativeLayoutprogres.setVisibility(View.VISIBLE);
            host = preferens.GetHost(Passenger_Activity.this) + "/" + "c1" + "/" + "logout";
        }
        @Override
        protected String doInBackground(Void... params) {
            Call<ResponseBody> call = mainApp.getConnetionApp().logOut(host, "Bearer " + token);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null) {
                      actionLogout(response);
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (t != null) {
                        Log.e(TAG, "ERROR LOGOUT " + t.toString());
                    }
                    txtprogresbar.setText(getResources().getString(R.string.cerrar_session));
                    relativeLayoutprogres.setVisibility(View.GONE);
                    // A failed logout leaves estadoSession at 1 and offers a retry.
                    estadoSession = 1;
                    MostrarReintentar();
                }
            });
            return loginState;
        }
    }

    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Log.d(TAG, "Logout");
            }
        });
    }
    /**
     * After tiempo milliseconds, if the service is still bound, cancels the ride request, shows
     * the over-time notice and marks the ride as lost.
     */
    public void finalizarSendCommit(int tiempo, final String guid, final String fk_company){
        // Each call creates a new Handler, and a runnable posted by an earlier call stays queued
        // on the previous one.
        mHandlerOverConfirm = new Handler();
        mHandlerOverConfirm.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBound) {
                    linearFeedbackConfirm.setVisibility(View.GONE);
                    if (isBound) {
                        removerFragmentTaxiList();
                        // Flagged as a user cancel before the cancel message is sent.
                        mcanceladaporUsuario = true;
                        markertaxi = null;
                        String mensajeJson = createCancelJson("cancel", guid, fk_company);
                        if (mService != null) {
                            mService.sendMessage(mensajeJson);
                        }
                        showOverTimeConfirm();
                        carreraPerdida = true;
                    }
                }
            }
        }, tiempo);
    }
    /**
     * Sends a log message 40000 ms (40 s) later. The message is built when the delay ends, so the
     * stored taxi position is read at that time.
     */
    private void SendGpsEstado(final LatLng mpositionRequest, final String mEstado, final boolean mshowMarker) {
        mHandlerSendStateGps = new Handler();
        mHandlerSendStateGps.postDelayed(new Runnable() {
            @Override
            public void run() {
                String msgJson = mensajeLog(mpositionRequest, mEstado, mshowMarker);
                if (isBound) {
                    if (mService != null) {
                        mService.sendMessage(msgJson);
                    }
                }
            }
        }, 40000);
    }

    /**
     * Builds the log JSON. lastposition is "(lat ,lon)", for example "(10.5 ,-66.9)". Without a
     * position it falls back to the stored taxi position, and it stays empty if none is stored.
     */
    String mensajeLog(LatLng mpositionRequest, String mEstado, boolean mshowMarker) {
        JSONObject jsonObj = null;
        String mlastposition = "";
        if (mpositionRequest != null) {
            mlastposition = "(" + mpositionRequest.getLatitude()
                    + " ," + mpositionRequest.getLongitude() + ")";
        } else {
            String lastposition = preferens.getPositionTaxi(getApplicationContext());
            if (lastposition != null){
                if (!lastposition.equals("")) {
                    mlastposition = lastposition;
                }
            }
        }
        // put only throws on a null key or a non-finite number, and neither occurs here, so
        // jsonObj is never null at the return.
        try {
            jsonObj = new JSONObject();
            jsonObj.put("msgtype", "log");
            jsonObj.put("lastposition", mlastposition);
            jsonObj.put("State", mEstado);
            jsonObj.put("visible", mshowMarker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * True only when a positive reconnect timestamp is stored and at least five hours have passed
     * since it (5 × 3,600,000 = 18,000,000 ms). No timestamp, or one in the future, gives false.
     */
    boolean revisarTiemporReconeccion() {
        long tiempo = preferens.getTiempoReconect(getApplicationContext());
        if (tiempo > 0) {
            long mtiempo = System.currentTimeMillis() - tiempo;
            if (mtiempo >= AlarmManager.INTERVAL_HOUR * 5) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only the cancel button closes it.
     * It is kept in a field so it can be reached later.
     */
    private void showAlertDialogEmail() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        alertDialog.setView(inflater.inflate(R.layout.container_email_cliente, null));
        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialogCancelarEmail= alertDialog.create();
        mDialogCancelarEmail.show();
    }

    private void showMessageComunicate(String mensaje) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.aviso));
        alertDialog.setMessage(mensaje);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(android.R.string.ok), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setIcon(R.drawable.mapbox_info_icon_default).show();
    }

    private void MostrarDialogInfo(int accion) {
        String mensaje="";
        int icon = 0;
        // 0 shows the send-error message and any other value shows the success message.
        if(accion == 0){
            mensaje = getString(R.string.error_send_email);
            icon = android.R.drawable.ic_dialog_alert;
        }else{
            mensaje = getString(R.string.email_enviado_cliente);
            icon = android.R.drawable.ic_dialog_info;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.aviso));
        alertDialog.setMessage(mensaje);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(android.R.string.ok), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setIcon(icon).show();
    }

    private void configInitMap(){
        // Zoom is limited to levels 7 through 19.
        mMap.setMaxZoomPreference(19);
        mMap.setMinZoomPreference(7);
        String styleMap =  preferens.getStyleMap(getApplicationContext());
        // An empty stored style keeps the map's default style.
        if (!styleMap.isEmpty())  mMap.setStyleUrl(styleMap);
        mMap.getUiSettings().setLogoEnabled(true);
        mMap.getUiSettings().getAttributionMarginLeft();
        mMap.getUiSettings().setAttributionEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setCompassFadeFacingNorth(true);
        mMap.getUiSettings().setCompassGravity(Gravity.END);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setAttributionTintColor(Color.BLACK);
        // Fling and scroll listeners are attached here, so they only apply once the map is
        // configured.
        mMap.setOnFlingListener(listenerFling);
        mMap.setOnScrollListener(listenerScroll);
    }

   @Override
public boolean dispatchTouchEvent( MotionEvent ev ) {
        // The scale detector only sees touches while the map frame holds focus. Every event still
        // goes on to the normal dispatch.
        View view = getCurrentFocus();
        if ( view != null &&
        view.getId() == R.id.mapFrame)
        {
        scaleGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent( ev );
        }

        /**
         * Records the current zoom while the service connection is open or the confirm fragment is
         * visible, falling back to 13 without a map. In every other case zoomModificado keeps its
         * previous value.
         */
        private void chekState(){
        if(mService != null ? mService.isOpen() : false){
        if(mMap != null){
        zoomModificado = mMap.getCameraPosition().zoom;
        }else {
        zoomModificado = 13;
        }
        }else{
            if(fragmentConfirm != null){
                if(fragmentConfirm.isVisible()){
                    if(mMap != null){
                        zoomModificado = mMap.getCameraPosition().zoom;
                    }else {
                        zoomModificado = 13;
                    }
                }
            }
        }
    }

    /**
     * Checks each of the four visible corners against a fixed box: latitude 7.175063 to 9.739418,
     * longitude -83.081417 to -77.121334. The ease-back call runs once per corner outside the box,
     * so up to four times in one check.
     */
    public void restrictMapToBoundingBox() {
        VisibleRegion region = mMap.getProjection().getVisibleRegion(); // points in 4 corners
        Double latNorth = latLngBoundscolombia.getLatNorth();
        Double lonEast = latLngBoundscolombia.getLonEast();
        Double latSouth = latLngBoundscolombia.getLatSouth();
        Double lonWest = latLngBoundscolombia.getLonWest();
        if(
                (region.farLeft.getLatitude() >= latSouth)
                        && (region.farLeft.getLatitude() <= latNorth)
                        && (region.farLeft.getLongitude() >= lonWest)
                        && (region.farLeft.getLongitude() <= lonEast)
                ) {
        } else
        {
            easeCameraBackToBoundingBox();
        }
        if(
                (region.farRight.getLatitude() >= latSouth)
                        && (region.farRight.getLatitude() <= latNorth)
                        && (region.farRight.getLongitude() >= lonWest)
                        && (region.farRight.getLongitude() <= lonEast)
                ) {
        } else
        {
            easeCameraBackToBoundingBox();
        }
        if(
                (region.nearLeft.getLatitude() >= latSouth)
                        && (region.nearLeft.getLatitude() <= latNorth)
                        && (region.nearLeft.getLongitude() >= lonWest)
                        && (region.nearLeft.getLongitude() <= lonEast)
                ) {
        } else
        {
            easeCameraBackToBoundingBox();
        }
        if(
                (region.nearRight.getLatitude() >= latSouth)
                        && (region.nearRight.getLatitude() <= latNorth)
                        && (region.nearRight.getLongitude() >= lonWest)
                        && (region.nearRight.getLongitude() <= lonEast)
                ) {
        } else
        {
            easeCameraBackToBoundingBox();
        }
    }
    private LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds, double zoom) {
        return bounds;
    }

    public void easeCameraBackToBoundingBox() {
        // The centre moves the least that puts the whole view back in the box; a view larger than
        // the box is centred on it.
        VisibleRegion region = mMap.getProjection().getVisibleRegion();
        LatLng centro = mMap.getCameraPosition().target;
        double medioAlto = (region.farLeft.getLatitude() - region.nearLeft.getLatitude()) / 2;
        double medioAncho = (region.farRight.getLongitude() - region.farLeft.getLongitude()) / 2;
        double sur = latLngBoundscolombia.getLatSouth();
        double norte = latLngBoundscolombia.getLatNorth();
        double oeste = latLngBoundscolombia.getLonWest();
        double este = latLngBoundscolombia.getLonEast();
        double lat = medioAlto * 2 >= norte - sur ? (norte + sur) / 2
                : Math.min(Math.max(centro.getLatitude(), sur + medioAlto), norte - medioAlto);
        double lon = medioAncho * 2 >= este - oeste ? (este + oeste) / 2
                : Math.min(Math.max(centro.getLongitude(), oeste + medioAncho), este - medioAncho);
        mMap.easeCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
    }
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
