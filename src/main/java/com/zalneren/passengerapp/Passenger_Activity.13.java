package com.zalneren.passengerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.internal.NavigationMenuPresenter;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Ubicacion;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Main passenger screen: handles location and GPS events, location permissions, ride dialogs and
 * the map origin marker.
 */
public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
    GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks,TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents,
Fragment_PedirCarrera.OnFragmentInteractionListener{
    private static final String TAG;
    private FrameLayout containerDetail;
    private NavigationView navigationView;
    private MenuItem menuItemLOcation,menuSesion;
    private DrawerLayout mDrawerLayout;
    private SlidingUpPanelLayout slidingPaneLayout;
    private boolean isMapLoaded;
    private MainApp mainApp;
    private Handler pingHandler;
    private Location mLocationFromGps;
    protected Location mLastLocation;
    private LatLng origenlat,destlat;
    private State _estadoApp;
    private StatePrincipal estadoPrincipal;

    private boolean isBound;
    private String clientKey;
    private String token;
    private int state;
    public MapInfo mMapInfo;
    private MapboxMap mMap;
    private ServiceConnection mService;
    public LocationHandler mlocationHandler;
    PreferensActivity preferens;
    private AlertDialog malert_cantConfirm;
    private boolean restaurar_ruta;
    private MarkerView markerorigen;
    Icon icon_start_location;
    String mSnipetorigen;
    String mtuposicion;
    private TextView TextVieworigen;
    private ImageButton btnDestino;
    private LinearLayout mcontainer_bloqueado;
    public boolean isRideShare = false;
    public boolean isOplLocation = false;
    private int mEstadoGps;
    private int contador;
    private int pickuppassenger;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnLoginListener onLoginListener;


    public LinearLayout containerfeedbackpuntos;


    private ArrayList<Ubicacion> mListadeLugaresFavoritos;

    /**
     * Holds the fix it was created with, so the route is drawn from that location even if
     * mLastLocation changes during the 6 s delay before it runs.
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
        ActivityCompat.requestPermissions(Passenger_Activity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION },18);
        ActivityCompat.requestPermissions(Passenger_Activity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},18);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Permiso de localización
            case 18: {
                // Only the first entry of each result is checked, since each request asks for a
                // single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    configureLocationService();
                    registerGPSStatus();
                } else {
                    // The first denial is only counted. The second and later ones show the
                    // warning.
                    if (contador>=1){
                        showWarningPermission(18);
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


    /**
     * Set to 1 elsewhere and reset to 0 after the origin is placed in onLocationChanged.
     */
    int mPositionNoEncontrada;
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
            String saveparcerosroses = preferens.getListadodeLugaresFavoritos(getApplicationContext());
            JsonParser parser = new JsonParser();
            // have the parser parse your response
            JsonArray jsonArray = parser.parse(saveparcerosroses).getAsJsonArray();
            Type listType = new TypeToken<ArrayList<Ubicacion>>() {
            }.getType();
            mListadeLugaresFavoritos = gson.fromJson(saveparcerosroses, listType);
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

    private boolean mTerminadoAlIniciar=false;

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



}
