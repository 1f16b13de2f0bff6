package com.zalneren.passengerapp;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen: builds and sends the ride request, drives the options menu from the GPS
 * and ride state, and shows the confirm panel for a selected taxi.
 */
public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener, onDialogListener,
        LocationHandler.LocationEvents, Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG;

    private int mEstadoGps;
    private MenuItem menuItemCompartir, menuItemTaxiList, menuCarrer_Curso, menuItemLOcation, menuItemChat;
    private boolean mcanceladaporUsuario = false;
    private TextView TextViewdestino;
    private TextView TextVieworigen;
    private State _estadoApp;
    private ImageButton btnDestino;
    private ImageButton btnOrigin;
    ImageView btnadvertise_destino;
    ImageView btnadvertise_origen;
    private String clientKey;
    private LatLng destlat;
    FragmentConfirm fragmentConfirm;
    FragmentReintentarRaid fragmentReinteintar;
    FragmentTaxistaList fragmentTaxistaList;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mFeedbackReconectar;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private Fragment_ridechat mFragmentRideChat;
    protected Location mLastLocation;
    private ArrayList<Piqueras> mLista_piqueras;
    private Location mLocationFromGps;
    private MapboxMap mMap;
    private ServiceConnection mService;
    MarkerView markertaxi;
    ArrayList<Piqueras> mlista_piquera_global;
    private LatLng origenlat;
    private SlidingUpPanelLayout slidingPaneLayout;
    private Taxi taxiseleccionado;
    private Toolbar toolbar;
    private TextView txtprogresbar;
    PreferensActivity preferens;
    private boolean isBound;
    private double zoomModificado;
    private boolean estado_checkbox;
    private int mCantidadPasajeros;
    private int mtipovehiculo;
    private boolean retry;
    private int mtypeRide;
    private double mtiempo;
    private double mdistancia;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnSelcetedData mListenerdata;
    private boolean estado_antes_confirmar;
    final FragmentConfirm.OnCollapsedOrExpanded listenerCollapsedOrExpanded;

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
                startActivityForResult(i, 0);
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

    String nota_descripcion;
    public FragmentManager fragmentManager;
    public MapInfo mMapInfo;
    private JSONObject redireq;
    private String token;
    private JSONArray mListadeFavoritos;
    private JSONArray jsonFilterArray;

    private JSONArray mFavoritosSeleccionados;

    ArrayList<String> mFilterA = null;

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
            if (!redireq.has("exclusive"))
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

    public boolean isRideShare = false;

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

}
