package com.zalneren.passengerapp;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.StructGps;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;

import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class Passenger_Activity extends AppCompatActivity
        implements  View.OnFocusChangeListener,GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener, onDialogListener,LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener{
    private static final String TAG;
    private ImageButton btnOrigin, btnswap, btnDestino;
    private Button btncenter;
    MarkerView  markertaxi;
    private TextView TextVieworigen, TextViewdestino;
    private Handler mHandlerSendStateGps, mHandlerOverConfirm;
    private MarkerView markerorigen, markerdestino;
    Icon icon_start_location, icon_end_location;
    private MenuItem menuItemLOcation;
    private AlertDialog mDialogCancelarEmail ;
    PreferensActivity preferens;
    private LinearLayout linearFeedbackConfirm;
    private ScaleGestureDetector scaleGestureDetector;
    protected GoogleApiClient mGoogleApiClient;
    private TextView txtprogresbar;
    String mtuposicion;
    private RelativeLayout relativeLayoutprogres;
    public int estadoSession;
    private String host;
    private String mDescripcionOrigen, mDescripcionDestino, mdetalle_lugarFrecuente;
    private String descripcionOrigen,descripcionDestino;
    private MainApp mainApp;
    private int state;
    FragmentConfirm fragmentConfirm;
    private boolean carreraPerdida;
    private MapboxMap mMap;
    private boolean isMapLoaded;
    private double zoomModificado;
    private boolean mcanceladaporUsuario = false;
    private String token;
    private boolean isBound;
    private ServiceConnection mService;
    private LatLng destlat, origenlat;
    public LinearLayout containerfeedbackpuntos;
    public MapInfo mMapInfo;
    @SuppressWarnings({"MissingPermission"})
    protected Location mLastLocation;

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
            // The token field is overwritten with the full Authorization header value.
            token = "Bearer " + token;
        }
        @Override
        protected String doInBackground(Void... params) {
            Call<ResponseBody> call = mainApp.getConnetionApp().logOut(host, token);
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

    /**
     * Runnable that draws a taxi position. setStructGps lets one instance be reposted with new
     * data.
     */
    private class TaxiPosiTionTask implements Runnable {
        private StructGps mstrucGps;
        public void setStructGps(StructGps mstrucGps) {
            this.mstrucGps = mstrucGps;
        }
        private TaxiPosiTionTask(StructGps mstrucGps) {
            this.mstrucGps = mstrucGps;
        }

        @Override
        public void run() {
            marcarPosicionTaxi(mstrucGps);
        }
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

    final MapboxMap.OnFlingListener listenerFling;

    final MapboxMap.OnScrollListener listenerScroll;

    /**
     * Checks each of the four visible corners against a fixed box: latitude 7.175063 to 9.739418,
     * longitude -83.081417 to -77.121334. The ease-back call runs once per corner outside the box,
     * so up to four times in one check.
     */
    public void restrictMapToBoundingBox() {
        VisibleRegion region = mMap.getProjection().getVisibleRegion(); // points in 4 corners
        LatLngBounds latLngBoundscolombia = new LatLngBounds.Builder()
                .include(new LatLng(7.175063, -83.081417))
                .include(new LatLng(9.739418, -77.121334))
                .build();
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

    /**
     * Runnable that draws the ride path for one captured location.
     */
    class DrawRouteTask implements Runnable {
        private Location _location;
        public DrawRouteTask( Location mlocation) {
            _location = mlocation;
        }
        @Override
        public void run() {
            drawTaxiRidePath(_location);
        }
    }
}
