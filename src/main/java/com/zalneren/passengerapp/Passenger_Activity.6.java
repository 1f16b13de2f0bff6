package com.zalneren.passengerapp;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main passenger screen: map, ride request, confirmation, chat and cancellation. It also takes
 * callbacks from the Google API client, text-to-speech, location updates, dialogs and the
 * ride-request fragment.
 */
public class Passenger_Activity extends AppCompatActivity implements
        View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener, onDialogListener,
        LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG=Passenger_Activity.class.getSimpleName();
    FragmentConfirm fragmentConfirm;
    public boolean isRideShare=false; //Esta en una carrera compartida
    public boolean isShareDriver=false; //Es el driver que recibe una carrera compartida
    ImageView btnadvertise_origen;
    ImageView btnadvertise_destino;

    Fragment_PedirCarrera fragmentcarrera;
    FragmentTaxistaList fragmentTaxistaList;
    private Toolbar toolbar;
    private LatLng destlat;
    private LatLng origenlat;
    /**
     * Step of the request flow. The code here uses 0, 1, 3 and 4, and clear() resets it to 0.
     */
    private int state;
    private JSONArray jsonFilterArray;
    String nameOplcode;
    private int busquedaBarcode;
    public int mPassengerDesconectado;
    final OnLoginListener onLoginListener;
    private boolean mcanceladaporUsuario=false;
    private boolean cancelando;
    private Menu menu;
    private boolean isBound;
    private List<Taxi> mListadeTaxistasAcept;
    private Handler pingHandler;
    public MapInfo mMapInfo;
    PreferensActivity preferens;
    private TextView txtCantGetRideShare;
    public LinearLayout containerfeedbackpuntos;
    private FragmentFavoriteList mFragmentListFavoritos;


    public FragmentManager fragmentManager;
    private ServiceConnection mService;
    private boolean openSocket;
    private boolean retry;
    private DrawerLayout mDrawerLayout;
    private Handler mHandlerSendStateGps;
    private Handler mHandlerOverConfirm;
    private boolean onlyTaxi;
    private TextView TextVieworigen;
    private TextView TextViewdestino;
    private boolean estado_antes_confirmar;
    private double zoomModificado;
    int mPositionNoEncontrada;
    private int pickuppassenger;
    public ArrayList<FavoriteSelect> lista_Fav_seleccionados;
    String mtuposicion;
    int origenAgregado;
    private MenuItem menuCarrer_Curso;
    private Taxi taxiseleccionado;
    boolean confirmada;
    private JSONObject redireq;
    private JSONArray mFavoritosSeleccionados;
    private LatLngBounds.Builder MboundsTaxis;
    final OnChangeDataAutoComplete listenerAutocomplete;
    private LinearLayout linearFeedbackConfirm;
    private StatePrincipal estadoPrincipal;
    TextView tvDistanceDuration;
    private LinearLayout containe_cost;
    private FloatingActionButton btnNext;
    private ImageButton btnDestino;
    private MenuItem menuItemLOcation;
    private MenuItem menuItemChat;
    private MenuItem menuItemCompartir;
    private MenuItem menuItemTaxiList;
    private int mcontadorget;
    private int mcontadordestino;
    private FrameLayout containerDetail;

    private RelativeLayout relativeLayoutprogres;
    MarkerView markertaxi;
    private MarkerView markerdestino;
    private MarkerView markerorigen;
    private ArrayList<Piqueras> mLista_piqueras;
    private SlidingUpPanelLayout slidingPaneLayout;
    private Button btncenter;
    private Fragment_ridechat mFragmentRideChat;

    private int mtypeRide;

    private State _estadoApp;
    private ImageButton btnswap;
    private boolean mCarreraTerminada;

    private RelativeLayout mcontainer_feedback_info;
    private boolean carreraPerdida;
    private int mCantidadPasajeros;
    private String mFavoriteShare;
    private LinearLayout mFeedbackReconectar;
    private ArrayList<String> taxidelleted_list;
    private String mDescripcionDestino;
    private MainApp mainApp;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;

    RelativeLayout mcontainer_pedir_compartida;
    private boolean waitingOf;
    private int contadorMensajes;

    private int mtipovehiculo;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private ArrayList<LatLng> mrouteListaPolylineTaxi;

    private int mDistanciaRelativa;
    String mSnipetorigen;
    private ImageButton btnOrigin;

    String nota_descripcion;
    private PolylineOptions mpolyLineRoute;
    private boolean istalk;

    private MapboxMap mMap;
    protected Location mLastLocation;
    Icon icon_start_location;
    private String mdetalle_lugarFrecuente;
    private String clientKey;
    private String mRideCompartida;
    private String mrideToken;
    private int mCountTaxiSelect;
    private int mCauseAbort;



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
}
