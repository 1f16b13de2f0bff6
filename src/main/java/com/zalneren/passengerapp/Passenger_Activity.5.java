package com.zalneren.passengerapp;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;

/**
 * Passenger screen where the rider places origin and destination on a Mapbox map, draws the route
 * between them through mMapInfo and opens Fragment_PedirCarrera to request the ride. Most methods
 * share the selection cursor "state" and the two marker fields, so the order in which they are set
 * matters.
 */
public class Passenger_Activity extends AppCompatActivity implements
        View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents
        , Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG;
    final OnStateRide listenerRaid;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnLoginListener onLoginListener;
    public MapInfo mMapInfo;
    Fragment_PedirCarrera fragmentcarrera;
    /**
     * While this is 0, centerButton and positionFromFavoritePlace only show alert dialog 0 and
     * leave every point and marker unchanged.
     */
    public int mPassengerDesconectado;
    protected GoogleApiClient mGoogleApiClient;
    PreferensActivity preferens;
    String nota_descripcion;
    public FragmentManager fragmentManager;
    public FrameLayout container_carrera;
    public LinearLayout containerfeedbackpuntos;
    private ImageButton btnswap;
    private MenuItem menuItemLOcation;
    private MainApp mainApp;
    private String clientKey;
    private int mcontadordestino;
    private MarkerView markerorigen;
    private MarkerView markerdestino;
    private TextView TextVieworigen;
    private ImageButton btnOrigin;
    private ImageButton btnDestino;
    private TextView TextViewdestino;
    private FloatingActionButton btnNext;
    private SlidingUpPanelLayout slidingPaneLayout;
    private Toolbar toolbar;
    private MapView mMapView;
    private MapboxMap mMap;
    private boolean isMapLoaded;
    private String descripcionOrigen;
    private String descripcionDestino;
    private StatePrincipal estadoPrincipal;
    private ServiceConnection mService;
    private boolean isBound;
    private Button btncenter;
    private LatLng origenlat;
    private LatLng destlat;
    private int mtipovehiculo;
    private int mcontadorget;
    private String mdetalle_lugarFrecuente;
    private boolean mStatusItem;
    private int mEstadoGps;
    private Dialog_Message fragDialog;
    Icon icon_start_location;
    Icon icon_end_location;
    private String mDescripcionOrigen;
    private String mDescripcionDestino;
    private int mCantidadPasajeros;
    /**
     * Selection cursor. 0 means the next point placed becomes the origin and 1 means it becomes
     * the destination. In iniciarCarrera, 4 skips the request fragment and calls next(true)
     * instead.
     */
    private int state;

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
                showAlertDialog(0);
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

            showAlertDialog(0);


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

}
