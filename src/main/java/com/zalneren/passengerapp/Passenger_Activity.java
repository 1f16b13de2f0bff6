package com.zalneren.passengerapp;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.NetworkUtil;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ActionCategory;
import com.zalneren.passengerapp.models.FavoriteSelect;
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
import com.zalneren.passengerapp.models.Ubicacion;
import com.zalneren.passengerapp.models.WebSoketCon;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener {
    private static final String TAG = Passenger_Activity.class.getSimpleName();

    private Handler mHandlerSendStateGps;
    private long mLastClickTime;
    private int state;
    private boolean restaurar_ruta;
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
    private boolean mcanceladaporUsuario = false;
    ArrayList<HashMap<String, MarkerView>> listademarker;
    /**
     * Blank final: every constructor has to assign it exactly once, and it cannot be changed
     * afterwards. The same holds for the other final fields declared without a value.
     */
    final int SHOW_PREFERENCES;
    /**
     * Static, so one value is shared by every instance of this activity. It outlives an activity
     * being destroyed and recreated for as long as the process lives.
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
    private LatLngBounds myBoundPositionTaxi;
    private LatLngBounds.Builder MboundsTaxis;
    private Polyline myPolyLineOptions;


    public boolean isRideShare = false;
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

    private boolean mTerminadoAlIniciar = false;
    private boolean carreraPerdida;
    private boolean valueRestore;
    /**
     * Keep this distinct from the other request codes so the permission result can be told apart
     * from activity results.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 18;
    private boolean openSocket;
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
    public int estadoSession;
    private int mEstadoGps;

    private LinearLayout mFeedbackReconectar;
    private ScrollView mscrollview_prueba;
    boolean confirmada;
    String nota_descripcion;
    int mPositionNoEncontrada;
    String carrera_activa;
    private JSONArray mListadeFavoritos;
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
    protected Location mLastLocation;
    private ArrayList<Ubicacion> mListadeLugaresFavoritos;
    private Location mLocationFromGps;
    public MapInfo mMapInfo;
    private MarkerView markerdestino;
    private MarkerViewOptions markeroption;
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
    private ArrayList<String> taxidelleted_list;
    private Taxi taxiseleccionado;
    TextView txt_favorito_ya_agregado;
    public boolean statusSocket = true;
    private int restorerout = 0;
    private String mHostShare;
    public int mPassengerDesconectado;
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

}
