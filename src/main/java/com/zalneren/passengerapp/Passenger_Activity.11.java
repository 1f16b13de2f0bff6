package com.zalneren.passengerapp;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener, onDialogListener,LocationHandler.LocationEvents,Fragment_PedirCarrera.OnFragmentInteractionListener {
    private final static String TAG;
    private JSONObject jsonTaxiSeleccionado;
    DialogCancelarRide mDialogCancelarRide;
    public FragmentManager fragmentManager;
    private Handler pingHandler;
    public int estadoSession;
    public int mPassengerDesconectado;
    private String token;
    String cancelar_carrera_session;
    Fragment_PedirCarrera fragmentcarrera;
    public FrameLayout container_carrera;
    private int state;
    private int pickuppassenger;
    private State _estadoApp;
    private StatePrincipal estadoPrincipal;
    private int mCauseAbort;
    private BlackListFragment mFragmentBlackList;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;
    private FragmentFavoriteList mFragmentListFavoritos;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private SectionSearch mfragmentSectionSearch;
    private Dialog_Message fragDialog;
    private boolean isBound;
    private ServiceConnection mService;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private String clientKey;
    PreferensActivity preferens;
    private boolean mTerminadoAlIniciar = false;
    public boolean isRideShare=false;
    private LinearLayout mcontainer_bloqueado;
    private Button btncenter;
    private FloatingActionButton btnNext;
    private MenuItem menuItemLOcation;
    private MenuItem menuItemChat;
    private MenuItem menuItemCompartir;
    private MenuItem menuSesion;
    private boolean mcanceladaporUsuario=false;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnChangeData mylistener;
    final OnLoginListener onLoginListener;
    private Handler handlerClear;
    private Runnable mClearTask;
    private ImageView profile_image;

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
                    showAlertDialog(0);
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
                        // started-ride dialog. Both paths break out without clearing.
                        if(pickuppassenger!=1&& pingStatus ){
                            state=4;
                            MostrarAdvertiseCancelRide(false,false);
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
    private String creatJsonTaxistaSeleccionado(Taxi t){
        try {
            // The keys written here are the ones getTaxiseleccionado reads back, so a rename must
            // be made in both places. Note the mapping: "photo" comes from getPiquera,
            // "vehiclephoto" from getCedulatxt and "raid" from the ride id.
            jsonTaxiSeleccionado.put("name",t.getDriver());
            jsonTaxiSeleccionado.put("driverkey",t.getDriverkey());
            jsonTaxiSeleccionado.put("unidad",t.getUnit());
            jsonTaxiSeleccionado.put("placa",t.getPlate());
            jsonTaxiSeleccionado.put("vehiclekey",t.getVehiclekey());
            jsonTaxiSeleccionado.put("raid",t.getRideid());
            jsonTaxiSeleccionado.put("photo",t.getPiquera());
            jsonTaxiSeleccionado.put("vehiclephoto",t.getCedulatxt());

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
}
