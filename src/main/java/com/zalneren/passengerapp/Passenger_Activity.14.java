package com.zalneren.passengerapp;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ActionCategory;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.OpenLocationCode;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Response;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class Passenger_Activity extends AppCompatActivity
        implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener,
        onDialogListener, LocationHandler.LocationEvents,
        Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG;
    public boolean isOplLocation = false;
    public String musuario, mprofile;
    private TextView TextViewdestino, TextVieworigen;
    private Button btncenter;
    private TextView txtprogresbar;

    private ImageButton btnswap;
    private FragmentDesconectar fragmentdesconectado;
    private ImageButton btnOrigin;
    private ImageButton btnDestino;
    private FloatingActionButton btnNext;
    private ImageView profile_image;
    private TextView nameuser;
    private TextView emailuser;
    private MenuItem menuSesion;
    private RelativeLayout relativeLayoutprogres;

    private Toolbar toolbar;
    private LinearLayout mFeedbackReconectar;

    private DrawerLayout mDrawerLayout;
    private MenuItem menuItemLOcation, menuItemTaxiList, menuCarrer_Curso;
    private boolean mStatusItem;
    private boolean mcanceladaporUsuario = false;

    /*
        Preferencias
     */
    PreferensActivity preferens;
    public int estadoSession;
    private MainApp mainApp;

    private boolean openSocket;
    private ServiceConnection mService;
    private boolean isBound;
    private android.content.ServiceConnection mServiceConnection;
    private JSONObject redireq;
    private JSONObject jsonReconect;
    private StatePrincipal estadoPrincipal;
    private String mOplDestino;

    private LatLng destlat;
    private LatLng origenlat;
    public FragmentManager fragmentManager;

    private MapboxMap mMap;
    public MapInfo mMapInfo;
    private String clientKey;
    private MarkerView markerdestino;
    private MarkerView markerorigen;
    ArrayList<HashMap<String, MarkerView>> listademarker;

    /*
      Estado del taxi
     */

    private int state;
    boolean confirmada;

    FragmentTaxistaList fragmentTaxistaList;
    FragmentReintentarRaid fragmentReinteintar;

    Icon icon_end_location;

    final OnStateRide listenerRaid;
    final OnSelcetedData mListenerdata;
    final OnLoginListener onLoginListener;
    final ActionApp.TipoVehicluosListener mlistenerVehiculos;
    final ActionCategory mcategoryListener;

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
            String col = preferens.getPreferencesShowCaseView(getApplicationContext());
            if (!col.equals(""))
                idShow = col + "1";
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

}
