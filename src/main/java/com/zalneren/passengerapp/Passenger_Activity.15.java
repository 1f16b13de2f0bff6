package com.zalneren.passengerapp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.StructGps;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;

/**
 * Screen that follows a requested ride on the map: taxi marker, camera framing, route line and the
 * panels shown when a ride ends, is cancelled, times out or is unavailable.
 */
public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener{
    public FragmentManager fragmentManager;
    MarkerView markertaxi;
    private DrawerLayout mDrawerLayout;
    private LatLng origenlat;

    private TextView TextViewdestino;
    private TextView TextVieworigen;
    private ImageButton btnDestino;
    private ImageButton btnOrigin;

    private int pickuppassenger;
    private MenuItem menuItemChat;
    private boolean isOnresume;
    FragmentReintentarRaid fragmentReinteintar;
    private boolean isMapLoaded;
    private FrameLayout containerDetail;
    private LinearLayout linearcontainer;
    FragmentConfirm fragmentConfirm;
    private MapboxMap mMap;
    private boolean onlyTaxi;
    private boolean isconfirmado;
    protected Location mLastLocation;
    private LatLng mLastPositionMarker;
    private MarkerViewOptions markeroption;
    private double zoomModificado;
    private MarkerView markerdestino;
    private LatLngBounds myBoundPositionTaxi;
    private int concurrentZoom;
    private MenuItem menuCarrer_Curso;
    private PolylineOptions mpolyLineRoute;
    boolean confirmada;
    private AlertDialog mAlertDialogAdvertise;
    private boolean openSocket;
    private MenuItem menuItemCompartir;
    private Taxi taxiseleccionado;
    private String nametaxista;
    public boolean isRideShare=false;
    Icon icon_marker_location;
    ArrayList<HashMap<String, MarkerView>> listademarker;
    private ServiceConnection mService;
    private SlidingUpPanelLayout slidingPaneLayout;
    PreferensActivity preferens;
    final OnStateRide listenerRaid;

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
    private int PLACE_PICKER_REQUEST;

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
}
