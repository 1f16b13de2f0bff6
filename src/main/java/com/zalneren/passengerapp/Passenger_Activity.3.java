package com.zalneren.passengerapp;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.zalneren.passengerapp.Config.NetworkUtil;
import com.zalneren.passengerapp.Config.PassengerReceiver;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.MyGestureMap;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Ubicacion;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen. It hosts the map, the navigation drawer, the sliding confirm panel and
 * the ride fragments, and it receives Google API, text-to-speech, dialog, location and
 * ride-request callbacks.
 */
public class Passenger_Activity extends AppCompatActivity implements
        android.view.View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener,
        onDialogListener,
        LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener
{

    private static final String TAG;

    private MainApp mainApp;

    String carrera_activa;

    String cancelar_carrera_session;

    String no_se_lee_qrcode;

    String agregado_favorito;

    String sin_comunicacion;

    private String token;

    String mSnipetorigen;

    String mSnipetdestino;

    private TextToSpeech txtSpeech;
    private boolean isServiceRunn;
    private ServiceConnection mService;


    private Toolbar toolbar;

    public ActionBarDrawerToggle drawertoolbar;

    private CharSequence mdrawerOpen;

    private DrawerLayout mDrawerLayout;


    private NavigationView navigationView;

    private ArrayList<Piqueras> mLista_piqueras;

    private ImageView profile_image;

    private StatePrincipal estadoPrincipal;

    Fragment_AgregarLugarFavorito mFragmentAgregarLugarFavorito;

    private ArrayList<Ubicacion> mListadeLugaresFavoritos;

    private String clientKey;

    private ArrayList<String> taxidelleted_list;

    private FrameLayout containerDetail;

    private JSONObject jsonTaxiSeleccionado;

    private TextView TextVieworigen;
    private TextView TextViewdestino;

    private JSONArray mListadeFavoritos;

    private TextView nameuser;
    private TextView emailuser;

    private FrameLayout containercarreradetalles;

    private LinearLayout linearcontainer;

    /**
     * A non-zero value lets the next button request a ride; zero makes it take the no-connection
     * branch.
     */
    public int mPassengerDesconectado;

    public boolean isRideShare=false;

    private MenuItem menuSesion;
    private MenuItem menuCarrer_Curso;

    ImageButton btncerrar_bloqueado;

    RelativeLayout mcontainer_pedir_compartida;

    ArrayList<Piqueras> mlista_piquera_global;

    RelativeLayout containerLoadMap;

    ImageButton btn_ocultar_container_compartida;

    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;

    private ImageButton btnCloseUpdate;
    private LinearLayout mFeedbackReconectar;
    private RelativeLayout mcontainer_update;
    Button btnActualizar;

    FragmentConfirm fragmentConfirm;

    private Fragment_ridechat mFragmentRideChat;

    FragmentPiqueras mFragmentPiqueras;

    public FragmentManager fragmentManager;

    private FragmentDesconectar fragmentdesconectado;

    private SectionSearch mfragmentSectionSearch;

    private FragmentFavoriteList mFragmentListFavoritos;

    private ArrayList<LatLng> mrouteListaPolylineTaxi;

    public LinearLayout containerfeedbackpuntos;

    /**
     * 0 until the drawer header has been filled with the user's name and photo, then 1.
     */
    public int estadoSession;

    /**
     * 1 when the GPS provider was enabled at creation, else 0.
     */
    private int mEstadoGps;

    private Fragment_HistorialCarreras mFragmentHistorialCarrera;

    private ToolTipView toolTipView;

    PreferensActivity preferens;

    /**
     * Set to 1 when the next button sent the user to login instead of requesting a ride.
     */
    private int iniciarCarreraShowLogin;

    private ScaleGestureDetector scaleGestureDetector;

    private FloatingActionButton btnNext;

    FrameLayout container_desconectado;

    private FragmentReconectar fragmentDialogReconectar;

    FragmentReintentarRaid fragmentReinteintar;

    FragmentTaxistaList fragmentTaxistaList;

    DialogCancelarRide mDialogCancelarRide;

    FragmentAddFavoriteDialog mFragmentAddFavorito;

    SeleccionFragment mFragmentSelecFavorite;

    private BlackListFragment mFragmentBlackList;

    protected GoogleApiClient mGoogleApiClient;

    public MapInfo mMapInfo;

    public ArrayList<FavoriteSelect> lista_Fav_seleccionados;

    Icon icon_end_location;
    Icon icon_marker_location;
    Icon icon_start_location;

    ImageView btnadvertise_destino;
    ImageView btnadvertise_origen;

    private TextView containerbloqueado;

    private LinearLayout mcontainer_bloqueado;

    private RelativeLayout mcontainer_error_descripcion_puntos;

    private RelativeLayout mcontainer_feedback_info;

    private TextView textFeedbackError;

    public TextView textsinconexion;

    TextView txt_favorito_ya_agregado;

    ImageButton  btn_close_feedback_info;
    private ImageButton btnmenozoom;

    private ImageButton  btnOrigin;

    private ImageButton  btnDestino;

    private ImageButton  btnzoom;

    // variable to track event time
    private long mLastClickTime = 0;

    private MapView mMapView;

    private Button btncenter;

    private ImageButton btncerrar_problema_posicion;

    private ImageButton btnswap;

    TextView tvDistanceDuration;

    private NetworkUtil networkUtil;

    private PolylineOptions mpolyLineRoute;

    private TextView txtprogresbar;

    public FrameLayout container_carrera;

    private RelativeLayout relativeLayoutprogres;

    /**
     * Cleared to 0 when the drawer tagged mViewTag is closed.
     */
    private int contadorMensajes;

    private WebView mWebViewTerminosCondiciones;

    Button btn_pedir_comparitda;

    private TextView  txtCantGetRideShare;

    private LinearLayout containe_cost;

    String mtuposicion;

    private LinearLayout linearFeedbackConfirm;

    private ArrayList<LatLng> mrutaLatLng;

    private String mViewTag;

    private SlidingUpPanelLayout slidingPaneLayout;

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
        Mapbox.getInstance(  Passenger_Activity.this, "YOUR_MAPBOX_ACCESS_TOKEN");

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


        if(preferens.getListadeFavoritos(getApplicationContext())!="")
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




}
