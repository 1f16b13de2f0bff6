package com.zalneren.passengerapp;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import org.json.JSONObject;

public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, TextToSpeech.OnInitListener,
        onDialogListener, LocationHandler.LocationEvents, Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG;
    private boolean mStatusItem;
    private DrawerLayout mDrawerLayout;
    private LinearLayout linearFeedbackConfirm;
   private TextView TextViewdestino,TextVieworigen;
    FragmentReintentarRaid fragmentReinteintar;
    FragmentListBeacon mfragmentBeaconList;

    private boolean estado_antes_confirmar;
    private int state;
    private int mCountTaxiSelect;
    public int mPassengerDesconectado;
    /**
     * Static, so all instances share it. showDesconectado sets it to 0, and RemoverFragment only
     * removes the reconnect, search and favorite points fragments when it is 0.
     */
    private static int stateconnection;
    private StatePrincipal estadoPrincipal;
    private String clientKey;
    private Taxi taxiseleccionado,mtaxiPreview;
    public boolean isRideShare=false;
    private FloatingActionButton btnNext;

    private ImageButton btnDestino, btnOrigin;
    private Toolbar toolbar;
    private MenuItem menuItemTaxiList;
    private AlertDialog mDialogConfirmarTaxi;
    Fragment_PedirCarrera fragmentcarrera;
    FragmentTaxistaList fragmentTaxistaList;
   public FragmentManager fragmentManager;
    FragmentConfirm fragmentConfirm;
    private BlackListFragment mFragmentBlackList;
    private FragmentFavoriteList mFragmentListFavoritos;
    private Fragment_HistorialCarreras mFragmentHistorialCarrera;
    private FragmentDesconectar fragmentdesconectado;
    private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
    private FragmentReconectar fragmentDialogReconectar;
    private SectionSearch mfragmentSectionSearch;
    final OnLoginListener onLoginListener;
    private ServiceConnection mService;
    private AlertDialog mDialogCancelarCarreraBarcode;
   PreferensActivity preferens;
    Fragment_AgregarLugarFavorito mFragmentAgregarLugarFavorito;
    public FrameLayout container_carrera;
    FrameLayout container_desconectado;
    String no_se_lee_qrcode;
    private int busquedaBarcode;
    final  OnStateRide listenerRaid;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnChangeData mylistener;
    private JSONObject jsonReconect;
    private int PLACE_PICKER_REQUEST;
    private Button btncenter;
    final ActionApp.onScannBeacon  onDataFromBeacon;


   private void MostrarReintentar(){
        // Not cancelable, so back and outside touches do nothing. Retry calls logout again, and
        // cancel leaves the session as it is.
        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(getString(R.string.problema_logOut)).setCancelable(false)
                .setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    private void MostrarDialogErrorLogin(){
        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(getString(R.string.error_problema_login)).setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       // Preferences and in-memory state are cleared before the login view is
                       // shown, so the login view never sees the old session.
                       clearPreferences();
                       clear();
                       showViewLogin();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    private void DialogNoSePudoAsociar(String message){

        new AlertDialog.Builder(Passenger_Activity.this)
                .setTitle(getString(R.string.aviso)).setMessage(message).setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    public void getImageBitmapIon(String url, Context context, ImageView imageView, Drawable placeHolder) {

        // Concatenation only: a url "X" becomes "X=s140-c". fit() scales to the ImageView bounds,
        // and the placeholder stays until the load finishes.
        Picasso.with(context).load(url + "=s" + 140 + "-c").fit().placeholder(placeHolder).into(imageView);
    }

     private void onclickScannBluetooth(){

        if (clientKey!=""){
            // Beacon search is only offered when state is 0 or 1 and the main state is not FINAL,
            // WAITING, RIDEBARCODE or RIDESHARE. Every other case shows the sin_acceso_opcion
            // dialog.
            if(state==0||state==1){
            if(estadoPrincipal==StatePrincipal.FINAL||estadoPrincipal==StatePrincipal.WAITING||estadoPrincipal==StatePrincipal.RIDEBARCODE
                    ||estadoPrincipal==StatePrincipal.RIDESHARE){
                DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
            }else {
                // The list fragments are removed before the beacon list takes the container, so
                // they do not stay behind it.
                if(mFragmentBlackList!=null) {
                    fragmentManager.beginTransaction().remove(mFragmentBlackList).commitAllowingStateLoss();
                }
                if (mFragmentListFavoritos!=null){
                    fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
                }
                if(fragmentcarrera!=null&&fragmentcarrera.isVisible()){
                    fragmentManager.beginTransaction().remove(fragmentcarrera).commitAllowingStateLoss();
                }

                btnNext.setVisibility(View.GONE);
                if (fragmentManager!=null) {
                    toolbar.setTitle(getString(R.string.buscando));
                    mfragmentBeaconList = new FragmentListBeacon();

                    // commit only schedules the transaction, so on the main thread the listeners
                    // below are set before the fragment is attached.
                    fragmentManager.beginTransaction().replace(R.id.containerhistorialcarrrera, mfragmentBeaconList).commitAllowingStateLoss();
                    mfragmentBeaconList.setonDataFromBeacon(onDataFromBeacon);
                    mfragmentBeaconList.setOnChangeData(listenerAutocomplete);
                    mfragmentBeaconList.setOnChangeDataRide(mylistener);
                    container_carrera.setVisibility(View.VISIBLE);
                }
                mDrawerLayout.closeDrawer(Gravity.START);
                }

            }else {
                DialogNoSePudoAsociar(getString(R.string.sin_acceso_opcion));
            }
        }else{
            usuarioSinAutorizacion();
        }


    }

    private void MostrarDialogAlertConfirmar(final Taxi taxi) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater=getLayoutInflater();
        final View view= inflater.inflate(R.layout.dialog_confirmar_carrera,null);
        ImageView imageTaxista = (ImageView)view.findViewById(R.id.image_taxista_confirmar);
        TextView textConfirm = (TextView)view.findViewById(R.id.confirmartaxi);
        // Set before the user answers, so mtaxiPreview keeps this taxi even after NO.
        mtaxiPreview = taxi;
        // The layout's own prompt text is extended with the driver name, giving "<prompt>
        // <driver>?".
        String mnombre = textConfirm.getText().toString()+" "+taxi.getDriver()+"?";
        textConfirm.setText(mnombre);
        getImageBitmapIon(taxi.getPiquera(),getApplicationContext(),imageTaxista,getResources().getDrawable(R.drawable.ic_person_black_24dp));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.SI, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(taxi!=null){
                    ConfirmarTaxiSeleccionado(taxi);
                }

            }
        });
        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // Kept in a field so the dialog can be reached after it is shown.
        mDialogConfirmarTaxi = builder.create();
        mDialogConfirmarTaxi.show();
    }

    public void ConfirmarTaxiSeleccionado(Taxi taxiseleccionado) {
        this.taxiseleccionado=taxiseleccionado;
        btncenter.setVisibility(View.GONE);
        // Counts every confirmation made in this activity.
        mCountTaxiSelect += 1;
       // The taxi is written to preferences before the message goes out. If CreateJson returns
       // null, clear() runs on the UI thread instead, but finalizarSendCommit and setCurrentTaxi
       // are still called.
       JSONObject Mjsonobject= CreateJson(this.taxiseleccionado.getVehiclekey(), this.taxiseleccionado.getRideid(), this.taxiseleccionado.getLat(), this.taxiseleccionado.getLongitud());
        if (mService!=null) {
            String JSONTAXISELECCIONADO = creatJsonTaxistaSeleccionado(this.taxiseleccionado);
            //save taxista seleccionado
             preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, JSONTAXISELECCIONADO, getApplicationContext());
            // Marks that a confirmation was sent. It is only set when mService exists.
            estado_antes_confirmar=true;
            if(Mjsonobject!=null){
                mService.sendMessage(Mjsonobject.toString());
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clear();
                    }
                });
            }
            finalizarSendCommit(35000,this.taxiseleccionado.getRideid(),this.taxiseleccionado.getVehiclekey());
            mService.setCurrentTaxi();
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
            }
        }
        // Persists what a reconnect needs: state BEFORECONFIRM, the vehicle key and ride id under
        // "saveride", main state FINAL, and the taxi position as "lat,lon", for example -12.05 and
        // -77.04 give "-12.05,-77.04".
        preferens.setStateApp("stateapp", State.BEFORECONFIRM.toString(),getApplicationContext());
        jsonReconect = CreateJsonReconnect(this.taxiseleccionado.getVehiclekey(), this.taxiseleccionado.getRideid());
        preferens.saveStateRide("saveride", jsonReconect.toString(),getApplicationContext());
        estadoPrincipal = StatePrincipal.FINAL;
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL,estadoPrincipal.toString(),getApplicationContext());
        double latTaxi=taxiseleccionado.getLat();
        double lontaxi= taxiseleccionado.getLongitud();
        String posicionTaxi = latTaxi+","+lontaxi;
        preferens.setPositionTaxi("taxiposition",posicionTaxi,getApplicationContext());
        fragmentTaxistaList = (FragmentTaxistaList)fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
       fragmentTaxistaList.StopTimer();
        // Origin and destination are locked once a taxi is confirmed, so the route cannot change
        // while the ride is pending.
        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);
        mDrawerLayout.closeDrawer(Gravity.END);
        linearFeedbackConfirm.setVisibility(View.VISIBLE);
        if(menuItemTaxiList!=null){
            menuItemTaxiList.setVisible(false);
            mStatusItem = false;
        }
        // Reconnection reports ride state changes through listenerRaid from here on.
        fragmentDialogReconectar.setListenerStateRide(listenerRaid);
    }

    void RemoverFragment() {
        // No transactions are started on a finishing activity.
        if(!isFinishing()) {
            // A hidden fragment is still added, so the confirm fragment is removed whether it is
            // shown or hidden.
            if (fragmentConfirm != null && (fragmentConfirm.isVisible()||fragmentConfirm.isHidden())) {
                fragmentManager.beginTransaction().remove(fragmentConfirm).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentTaxistaList != null && fragmentTaxistaList.isVisible()) {
                fragmentManager.beginTransaction().remove(fragmentTaxistaList).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentReinteintar != null && fragmentReinteintar.isVisible()) {
                fragmentManager.beginTransaction().remove(fragmentReinteintar).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (fragmentDialogReconectar != null && fragmentDialogReconectar.isVisible()&&stateconnection==0) {
                fragmentManager.beginTransaction().remove(fragmentDialogReconectar).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if (mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()&&stateconnection==0) {
                fragmentManager.beginTransaction().remove(mfragmentSectionSearch).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            if(mFragmentPuntosFavoritos!=null&&mFragmentPuntosFavoritos.isVisible()&&stateconnection==0){
                fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
        }

    }

    public void selectOption(String key) {
        // The stored list selection is cleared on every option, before the switch.
        preferens.setListSelectitem("LISTSELECT","",getApplicationContext());

        switch (key){
            // The match is exact. Only this text resets mPassengerDesconectado and shows the
            // disconnected screen before the shared reconnect path.
            case "Not connected to Internet":
                mPassengerDesconectado=0;
                showDesconectado();
                optionReconect(preferens.getStateApp(getApplicationContext()));
                break;
            default:
                optionReconect(preferens.getStateApp(getApplicationContext()));
                break;
        }
    }

    public void showDesconectado() {
        stateconnection=0;
        RemoverFragment();
        if(!isFinishing()) {
            // Adding only when the fragment is neither visible nor added keeps a repeated
            // disconnect from adding it twice, which the fragment manager rejects with an
            // IllegalStateException.
            if (fragmentdesconectado != null && !fragmentdesconectado.isVisible() && !fragmentdesconectado.isAdded()) {
                fragmentManager.beginTransaction().replace(R.id.containerdesconectado, fragmentdesconectado, FragmentDesconectar.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                container_desconectado.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "REQUEST passenger " +requestCode + " "+resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            // nothing to do for these request codes
            case 4097:
            case 4098:
            case 64206:
                break;
            default:
                // The order of this chain matters: request 22 and the place picker are matched
                // first, and any other request that returns RESULT_OK is treated as a barcode
                // scan. A new request code therefore needs its own branch above this one, or its
                // result reaches procesBarcode.
                if(requestCode==22&&resultCode==RESULT_OK){
                    intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                }
                else if(requestCode==22&&resultCode==RESULT_CANCELED){
                    showViewLogin();
                }
                else if(requestCode==PLACE_PICKER_REQUEST && resultCode==RESULT_OK){
                        // The "place" extra holds JSON that Gson reads into MyPlaces.
                        if (intent!=null){
                            String place=intent.getStringExtra("place");
                                displayPlace(new Gson().fromJson(place,MyPlaces.class));
                        }
                }
                else if(resultCode==RESULT_OK){
                    procesBarcode(intent);

                }

                else if(resultCode==RESULT_CANCELED&&requestCode!=PLACE_PICKER_REQUEST){
                    btnNext.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void displayPlace(MyPlaces placeName) {
        // Nothing is shown without a location. The description is optional.
        if (placeName==null) return;
        mFragmentAgregarLugarFavorito = new Fragment_AgregarLugarFavorito();
        mFragmentAgregarLugarFavorito.setListenerChangeData(listenerAutocomplete);
        if (placeName.loc!=null) {
                if (placeName.desc!=null){
                    mFragmentAgregarLugarFavorito.mdescripcion = placeName.desc;
                }
                LatLng latLng = placeName.loc;
                // mPosition is static, so it is shared by every Fragment_AgregarLugarFavorito, not
                // held per dialog.
                Fragment_AgregarLugarFavorito.mPosition = latLng;
                mFragmentAgregarLugarFavorito.show(fragmentManager,Fragment_AgregarLugarFavorito.TAG);
        }

    }

    private void procesBarcode(Intent intent) {
        String scanContent = intent.getStringExtra("SCAN_RESULT");
        MostrarDialogAlert();

        if (!scanContent.equals("")){
            busquedaBarcode=1;
            // The scan is read as a URI, and only its "c" query parameter is used. A scan whose
            // query holds c=ABC passes "ABC" to the session lookup.
            Uri uri = Uri.parse(scanContent);
            String value = uri.getQueryParameter("c");
            if (value!=null){

                btnNext.setVisibility(View.GONE);
                // RIDEBARCODE is set before the lookup starts, so beacon search is refused while
                // it runs.
                estadoPrincipal = StatePrincipal.RIDEBARCODE;
                new ActionApp().getSessionTaxiForUnit(value, getApplicationContext(), onLoginListener, mylistener, busquedaBarcode,isRideShare);
            }
            else {
                // On both failure paths busquedaBarcode returns to 0, btnNext comes back and
                // mDialogCancelarCarreraBarcode is dismissed.
                busquedaBarcode=0;
                btnNext.setVisibility(View.VISIBLE);
                showMessageComunicate(no_se_lee_qrcode);
                mDialogCancelarCarreraBarcode.dismiss();
            }
        }else{
            busquedaBarcode=0;
            showMessageComunicate(no_se_lee_qrcode);
            btnNext.setVisibility(View.VISIBLE);
            mDialogCancelarCarreraBarcode.dismiss();
        }

    }

    public void show_Map(){
        // Only the history, favorite points and favorites list fragments are removed, and only if
        // they are visible.
        if(mFragmentHistorialCarrera!=null&&mFragmentHistorialCarrera.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentHistorialCarrera).commitAllowingStateLoss();
        }
        if(mFragmentPuntosFavoritos!=null&&mFragmentPuntosFavoritos.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentPuntosFavoritos).commitAllowingStateLoss();
        }
        if(mFragmentListFavoritos!=null&&mFragmentListFavoritos.isVisible()){
            fragmentManager.beginTransaction().remove(mFragmentListFavoritos).commitAllowingStateLoss();
        }
    }
}
