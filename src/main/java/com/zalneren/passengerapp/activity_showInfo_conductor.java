/*
 * Shows one past ride received as a parcelable extra: driver name, origin and destination
 * descriptions, and driver photo. From this screen the user can save the origin or destination as
 * a favourite place, add the driver to a favourites list or a blacklist, open a message screen for
 * the ride, or preview the photo. Every clickable view goes through one listener into optionClick.
 * Server calls go through ActionApp and return through the mListenerDatAutoComplete callbacks.
 * Both driver lists are JSON arrays of driver keys kept in preferences through PreferensActivity.
 * getkeyFavoritos reads both lists at start, and the add callbacks rewrite them so a key moves
 * from one list to the other.
 */
package com.zalneren.passengerapp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class activity_showInfo_conductor extends AppCompatActivity {
    private static final String TAG = activity_showInfo_conductor.class.getSimpleName();
    LinearLayout mcontainer_origen ;
    LinearLayout mcontainer_destino ;
    ImageButton btn_button_origen ;
    ImageButton btn_button_destino ;
    ImageButton btnimg_favorito ;
    ProgressBar mprogressDialog ;
    ProgressBar mprogressDialogExcluido;
    LinearLayout container_favorito ;
    LinearLayout container_blacklist ;
    ImageButton btn_addToBlackList;
    TextView mtextlabel_blacklist ;

    TextView mtext_labelfavorito ;
    /**
     * The ride on display. It is set in onCreate only when the "mcurrentTaxi" extra exists, and
     * every handler below reads it for the driver key, coordinates, ride id or photo.
     */
    HistorialCarreras mtaxiSeleccionado;
    TextView mtxtnombreDriver ;
    ImageView imv_phtoconductor;
    TextView mtxt_origen ;
    TextView mtxt_destino ;
    FragmentManager mfragmentManager ;
     FloatingActionButton btn_mensaje_piquera ;
    /**
     * Holds the dialog from the most recent origin/destination click, so onAddFavoritePlace
     * dismisses that instance.
     */
    Fragment_AgregarLugarFavorito mFragmentAgregarLugarFavorito;
    /**
     * Together with txt_esfavorito this is one status indicator shared by the favourite (heart)
     * and blocked states; whichever code runs last sets the icon and text.
     */
    ImageView ImvFavorito;
    TextView txt_esfavorito;
    /**
     * Parsed copy of the stored favourites, filled by getkeyFavoritos. onDriverAddToBlackList
     * filters this in-memory copy rather than re-reading preferences.
     */
    private   JSONArray mListadeFavoritos;
    /**
     * Set to an empty array in onCreate before getkeyFavoritos runs, then replaced whenever a
     * stored blacklist is parsed.
     */
    private   JSONArray mBlackList;
    private  Taxi mtaxiPreview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_show_info_conductor);
        // setAllowEnterTransitionOverlap exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mfragmentManager = getFragmentManager();

        // May be null when the extra is missing; then the views keep their layout defaults and
        // only a log line is written.
        HistorialCarreras mTaxi = getIntent().getParcelableExtra("mcurrentTaxi");
        mtxtnombreDriver =(TextView)findViewById(R.id.txt_nombreConductor);

        mtxt_origen =(TextView)findViewById(R.id.txt_origen_historial);
        mtxt_destino = (TextView)findViewById(R.id.txt_destino_historial);
        imv_phtoconductor = (ImageView) findViewById(R.id.imv_photoTaxi);


        mcontainer_origen  = (LinearLayout)findViewById(R.id.container_origen);
        mcontainer_destino  = (LinearLayout)findViewById(R.id.container_destino);
        btn_button_origen  = (ImageButton)findViewById(R.id.imagebtn_origen);
        btn_button_destino  =(ImageButton)findViewById(R.id.imagebtn_destino);
        btnimg_favorito = (ImageButton)findViewById(R.id.btimg_favorito);
        btn_mensaje_piquera=(FloatingActionButton)findViewById(R.id.btnmensaje_piquera);
        mprogressDialog = (ProgressBar)findViewById(R.id.progressbar_add_favorite);
        mprogressDialogExcluido = (ProgressBar)findViewById(R.id.progressbar_add_blacklist);

        container_favorito = (LinearLayout)findViewById(R.id.container_favorito);
        container_blacklist = (LinearLayout)findViewById(R.id.container_blacklist);

        mtext_labelfavorito = (TextView)findViewById(R.id.label_favorito);
        mtextlabel_blacklist = (TextView)findViewById(R.id.label_blaklist);

        btn_addToBlackList = (ImageButton)findViewById(R.id.btimg_blacklist);

        ImvFavorito  = (ImageView)findViewById(R.id.imageView2);
        txt_esfavorito = (TextView)findViewById(R.id.txt_esfavorito);

        // All seven views share one listener, and optionClick tells them apart by view id.
        mcontainer_destino.setOnClickListener(clickListener);
        mcontainer_origen.setOnClickListener(clickListener);
        btnimg_favorito.setOnClickListener(clickListener);
        btn_button_origen.setOnClickListener(clickListener);
        btn_button_destino.setOnClickListener(clickListener);
        btn_addToBlackList.setOnClickListener(clickListener);
        imv_phtoconductor.setOnClickListener(clickListener);

        // Initialised first so the blacklist reference is never null, even when nothing is stored.
        mBlackList = new JSONArray();
        if(mTaxi!=null){
            mtxtnombreDriver.setText(mTaxi.getNombre());
            mtxt_origen.setText(mTaxi.getDescripcionOrigen());
            mtxt_destino.setText(mTaxi.getDescripxiondestino());

            String URLPHOTO = mTaxi.getFotodriver();

            // Must be assigned before getkeyFavoritos, which reads this ride's driver key to
            // decide which buttons to hide.
            mtaxiSeleccionado  = mTaxi;
            getkeyFavoritos();
            // The suffix "=s80-c" is appended to the stored photo URL. The same person icon serves
            // as placeholder and error image, and fit() scales the picture to the ImageView's
            // bounds.
            Picasso.with(getApplicationContext()).load(URLPHOTO+"=s80-c").
                    error(getResources().getDrawable(R.drawable.ic_person_black_24dp)).placeholder(getResources().getDrawable(R.drawable.ic_person_black_24dp)).fit().into(imv_phtoconductor);

        }else{
            Log.d(TAG, "Es un valor null");
        }

        btn_mensaje_piquera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ride id travels under the "RIDEID" key; without a ride the tap does nothing.
                if(mtaxiSeleccionado!=null) {
                    Intent mIntent = new Intent(activity_showInfo_conductor.this, MensajePiquera.class);
                    mIntent.putExtra("RIDEID", mtaxiSeleccionado.getRideid());
                    startActivity(mIntent);
                }
            }
        });

        // The toolbar's up arrow only finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * True when the last click came from the destination container or button; it decides which
     * coordinates the place dialog receives.
     */
    private boolean estadoDestino=false;
    private void optionClick(int clickId) {
        // Set before the switch because the shared place branch below reads it.
        if(clickId == R.id.imagebtn_destino || clickId==R.id.container_destino){
            estadoDestino=true;
        }else{
            estadoDestino = false;
        }

        // The four place cases fall through to one block. For example, a tap on container_destino
        // sets estadoDestino to true, so mPosition gets getDestinolat().
        switch (clickId){
            case R.id.container_destino:

            case R.id.container_origen:

            case R.id.imagebtn_destino:

            case R.id.imagebtn_origen:
                // A new instance is built on each click, so the listener is attached every time
                // before show.
                mFragmentAgregarLugarFavorito = new Fragment_AgregarLugarFavorito();

                if(mFragmentAgregarLugarFavorito!=null){
                    if(!mFragmentAgregarLugarFavorito.isAdded() && !mFragmentAgregarLugarFavorito.isVisible()){
                        mFragmentAgregarLugarFavorito.setListenerChangeData(mListenerDatAutoComplete);
                    }

                    if(estadoDestino){
                        mFragmentAgregarLugarFavorito.mPosition = mtaxiSeleccionado.getDestinolat();
                    }else{
                        mFragmentAgregarLugarFavorito.mPosition = mtaxiSeleccionado.getOrigenlat();
                    }

                    mFragmentAgregarLugarFavorito.show(mfragmentManager,Fragment_AgregarLugarFavorito.TAG);
                }
                break;

            case R.id.btimg_favorito:
                // Sends the driver key to the server. The button stays disabled and the spinner
                // visible until onDriverAddFavorite or CantAddFavorite answers.
                if(mtaxiSeleccionado.getDriverkey()!=null) {
                    ActionApp action = new ActionApp();
                    action.setListenerOnStateConnection(loginListener);
                    action.agregarConductorFavoritoIon(getApplicationContext(), mtaxiSeleccionado.getDriverkey(), mListenerDatAutoComplete);
                    btnimg_favorito.setEnabled(false);
                    mprogressDialog.setVisibility(View.VISIBLE);
                }else{
                    // With no driver key no request is made; the user only sees the failure
                    // dialog.
                    showMessageComunicate(getString(R.string.nose_logro_agregar));
                    mprogressDialog.setVisibility(View.GONE);
                }
                break;

            case R.id.btimg_blacklist:
                // Same flow as favourites but with its own spinner; the answer arrives in
                // onDriverAddToBlackList or onCantAddToBlacklist.
                if(mtaxiSeleccionado.getDriverkey()!=null) {
                    ActionApp action = new ActionApp();
                    action.setListenerOnStateConnection(loginListener);
                    action.agregaraBlackList(getApplicationContext(), mtaxiSeleccionado.getDriverkey(), mListenerDatAutoComplete);
                    btn_addToBlackList.setEnabled(false);
                    mprogressDialogExcluido.setVisibility(View.VISIBLE);
                }else{
                    showMessageComunicate(getString(R.string.noselogro_agregar_clacklisit));
                    mprogressDialogExcluido.setVisibility(View.GONE);
                }

                break;

            // Opens the photo preview with info type 1.
            case R.id.imv_photoTaxi:
                if(mtaxiSeleccionado!=null){
                    MostrarDialogreviewPhoto(mtaxiSeleccionado,1);
                }
                break;
        }
    }

    /**
     * Loads both stored lists. If this driver is a favourite, it hides the favourite controls and
     * shows the status row. If the driver is blacklisted, it hides the blacklist controls and
     * switches the status row to the blocked icon and text. The blacklist check runs second, so a
     * key present in both lists ends up showing as blocked.
     */
    void  getkeyFavoritos(){
        mListadeFavoritos = new JSONArray();
        PreferensActivity mPreferensActivity = new PreferensActivity();
        String FavoritoList = mPreferensActivity.getListadeFavoritos(getApplicationContext());
        String BlackList = mPreferensActivity.getListadeBlackList(getApplicationContext());

        if(FavoritoList!=null && FavoritoList.length()>0){
            try {
                 // A parse error is only printed, and mListadeFavoritos stays the empty array
                 // created above.
                 mListadeFavoritos =  new JSONArray(mPreferensActivity.getListadeFavoritos(getApplicationContext()));

                // The favourite branch changes no image, so the status icon keeps whatever the
                // layout declares.
                if(comprobarConductorFavorito(mtaxiSeleccionado.getDriverkey(),mListadeFavoritos)){
                    txt_esfavorito.setText(getString(R.string.es_favorito));
                    btnimg_favorito.setVisibility(View.GONE);
                    container_favorito.setVisibility(View.GONE);
                    mtext_labelfavorito.setVisibility(View.GONE);
                    txt_esfavorito.setVisibility(View.VISIBLE);
                    ImvFavorito.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(BlackList!=null && BlackList.length()>0){
            try {
                mBlackList = new JSONArray(mPreferensActivity.getListadeBlackList(getApplicationContext()));
                // The same membership test is reused for the blacklist.
                if(comprobarConductorFavorito(mtaxiSeleccionado.getDriverkey(),mBlackList)){
                    btn_addToBlackList.setVisibility(View.GONE);
                    container_blacklist.setVisibility(View.GONE);
                    mtextlabel_blacklist.setVisibility(View.GONE);


                    ImvFavorito.setImageResource(R.drawable.ic_bloqueados);
                    txt_esfavorito.setText(getString(R.string.es_bloqueado));
                    ImvFavorito.setVisibility(View.VISIBLE);
                    txt_esfavorito.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            optionClick(view.getId());
        }
    };

    /**
     * Passed both to ActionApp requests and to the place dialog. Only onDriverAddFavorite,
     * CantAddFavorite, onAddFavoritePlace, onDriverAddToBlackList and onCantAddToBlacklist have
     * bodies; every other callback is empty.
     */
    final OnChangeDataAutoComplete mListenerDatAutoComplete = new OnChangeDataAutoComplete() {
        @Override
        public void onChangeDataAutoCompleteOrigen(String description) {
        }

        @Override
        public void onChangeDataAutoCompleteDestino(String description) {

        }

        @Override
        public void onChangeDataChekDistance() {

        }

        @Override
        public void onDistanceAndTime(String currentTime, String currentDistance, Polyline mRouteLine, double currentDistanceGLOBAL, double mCurrentTimeGLOBAL, LatLngBounds mlatLngBounds) {

        }

        @Override
        public void onCantGetRoute(String message) {

        }

        @Override
        public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener mListener) {

        }

        @Override
        public void onTimeDurationTaxist(int time) {

        }

        @Override
        public void onGetMyPosition(int _positionTaxist) {

        }

        @Override
        public void onFavoriteChanged(String action) {

        }

        @Override
        public void onCancelRideForUser(boolean cancelride) {

        }

        @Override
        public void onEmailSend() {

        }

        @Override
        public void onSendEmailClient(String rideKey) {

        }

        @Override
        public void onCantSentEmail() {

        }

        @Override
        public void onBackDissmisLugar() {

        }

        @Override
        public void CantGetMyFavorite(ProgressDialog mDialog) {

        }

        // Appends the shown ride's driver key to the stored favourites and uses DriverKEY to drop
        // that driver from the stored blacklist. Example: favourites ["a"], blacklist ["b","c"],
        // DriverKEY "c" gives favourites ["a","c"] and blacklist ["b"]. The append does not check
        // for an existing copy of the key.
        @Override
        public void onDriverAddFavorite(final String DriverKEY) {
            JSONArray mArrayFavoritos = new JSONArray();
            PreferensActivity mPreferensActivity = new PreferensActivity();
            String oldDataFavorito = mPreferensActivity.getListadeFavoritos(getApplicationContext());
            ArrayList<String> Lista;
            // A null or empty stored value starts a fresh one-element array instead of parsing.
            if(oldDataFavorito!=null && oldDataFavorito.length()>0 && !oldDataFavorito.equals("")){
                try {

                    mArrayFavoritos = new JSONArray(mPreferensActivity.getListadeFavoritos(getApplicationContext()));
                    mArrayFavoritos.put(mArrayFavoritos.length(),mtaxiSeleccionado.getDriverkey());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                try {
                    mArrayFavoritos.put(0,mtaxiSeleccionado.getDriverkey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String oldDataBlackList = mPreferensActivity.getListadeBlackList(getApplicationContext());
            if(oldDataBlackList!=null && oldDataBlackList.length()>0 && !oldDataBlackList.equals("")){
                try {
                    mBlackList = new JSONArray(mPreferensActivity.getListadeBlackList(getApplicationContext()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Gson turns the JSON into an ArrayList<String> so entries can be removed by
                // value.
                Type type2 = new TypeToken<ArrayList<String>>() {
                }.getType();
                Lista = new Gson().fromJson(mBlackList.toString(), type2);


                // The loop walks mBlackList while removing from Lista, so indexes stay valid
                // during removal. Matching compares trimmed strings, but the removal passes the
                // untrimmed stored value.
                for(int k=0; k<mBlackList.length();k++){
                    try {
                        if(mBlackList.get(k).toString().trim().equals(DriverKEY.trim())){
                            Lista.remove(mBlackList.get(k).toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mBlackList = new JSONArray(Lista);
                // The filtered blacklist is saved under the literal key "blacklist", the same key
                // onDriverAddToBlackList uses.
                mPreferensActivity.setBlackList(getApplicationContext(),"blacklist",mBlackList.toString());

            }

            // The button is not re-enabled here, so a driver who was just added cannot be
            // submitted again from this screen.
            mprogressDialog.setVisibility(View.GONE);
            ImvFavorito.setVisibility(View.VISIBLE);
            txt_esfavorito.setVisibility(View.VISIBLE);
            showMessageComunicate(getString(R.string.agregado_favorito));
            // The dialog shown just before does not block, so the favourites are stored right
            // away.
            mPreferensActivity.setListadeFavoritos(Constants.LISTADEFAVORITOS,mArrayFavoritos.toString(),getApplicationContext());
            btnimg_favorito.setImageResource(R.drawable.ic_heart);
            ImvFavorito.setImageResource(R.drawable.ic_heart);
            txt_esfavorito.setText(getString(R.string.es_favorito));
            ImvFavorito.setVisibility(View.VISIBLE);
            txt_esfavorito.setVisibility(View.VISIBLE);
        }

        @Override
        public void CantAddFavorite(ProgressDialog mDialog, String mensaje) {
            mprogressDialog.setVisibility(View.GONE);
            btnimg_favorito.setEnabled(true);
            showMessageComunicate(getString(R.string.nose_logro_agregar));
        }

        @Override
        public void onGoBack() {

        }

        @Override
        public void onPlacePiker() {

        }

        @Override
        public void onSelectedItemAutoComplete(MyPlaces item, int origenOdestino) {

        }

        @Override
        public void onSelectPositionMap(int origenOdestino) {

        }

        @Override
        public void onPositionFromAdress(LatLng mLatLng, int origenOdestino) {

        }

        @Override
        public void onCantGetPlace(int origenOdestino, String message, LatLng mLatLng) {

        }

        // Loads the stored favourite places, starting empty if none exist. When isShouldUpdate is
        // true it rewrites the entries with the same name; otherwise it appends a new Ubicacion.
        // It then saves the list as Gson JSON, dismisses the dialog and starts
        // AgregarFavoritoAsync. Nothing happens when no ride is shown.
        @Override
        public void onAddFavoritePlace(String NombreLugar, String areaLugar, LatLng GmapPositionLatLng, boolean isShouldUpdate) {
            if(mtaxiSeleccionado!=null){
                ActionApp mActionApp = new ActionApp();
                ArrayList<Ubicacion> mlistadelugaresFavoritos = mActionApp.getListadeLugaresFavoritos(getApplicationContext());
                if(mlistadelugaresFavoritos==null){
                    mlistadelugaresFavoritos = new ArrayList<Ubicacion>();
                }
                // Copies the coordinates into a new LatLng used both for the update and for the
                // new entry.
                LatLng ll =new LatLng(GmapPositionLatLng.getLatitude(), GmapPositionLatLng.getLongitude());
                if(isShouldUpdate){
                    mlistadelugaresFavoritos = updateList(mlistadelugaresFavoritos,ll,NombreLugar,areaLugar);
                }else{
                    // New entries get the location icon, a 0 and false alongside the name,
                    // coordinates and area.
                    Ubicacion mubicacion = new Ubicacion(R.mipmap.ic_location,NombreLugar,ll.getLatitude(),ll.getLongitude(),areaLugar,0,false);
                    mlistadelugaresFavoritos.add(mubicacion);
                }
                JsonArray jsonLugares = new GsonBuilder().create().toJsonTree(mlistadelugaresFavoritos).getAsJsonArray();
                PreferensActivity mPreferenesApp = new PreferensActivity();
                mPreferenesApp.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS,jsonLugares.toString(),getApplicationContext());
                // The dialog is dismissed only after the list is stored, so the sync below sees
                // the new data.
                mFragmentAgregarLugarFavorito.dismiss();

                mActionApp.AgregarFavoritoAsync(getApplicationContext(),listenerFavoritePlace,loginListener);
                showMessageComunicate(getString(R.string.place_added));

            }
        }

        @Override
        public void onShowSelectFavorite() {

        }

        // Mirror of onDriverAddFavorite. It appends the shown ride's key to the stored blacklist
        // and removes DriverKEY from the favourites. Example: blacklist empty, favourites
        // ["d","e"], key "d" gives blacklist ["d"] and favourites ["e"]. The favourites are
        // filtered from the copy in mListadeFavoritos, but only when a stored favourites string
        // exists.
        @Override
        public void onDriverAddToBlackList(final String DriverKEY) {
            JSONArray mArrayBlackList = new JSONArray();
            PreferensActivity mPreferensActivity = new PreferensActivity();

            String olblackList = mPreferensActivity.getListadeBlackList(getApplicationContext());
            String oldDataFavorito = mPreferensActivity.getListadeFavoritos(getApplicationContext());

            if(olblackList!=null && olblackList.length()>0 && !olblackList.equals("")){
                try {

                    mArrayBlackList = new JSONArray(mPreferensActivity.getListadeBlackList(getApplicationContext()));
                    mArrayBlackList.put(mArrayBlackList.length(),mtaxiSeleccionado.getDriverkey());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                try {
                    mArrayBlackList.put(0,mtaxiSeleccionado.getDriverkey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayList<String> Lista;

            if(oldDataFavorito!=null && oldDataFavorito.length()>0 && !oldDataFavorito.equals("")){
                // This empty list is replaced at once by the Gson result below.
                Lista = new ArrayList<String>();
                Type type2 = new TypeToken<ArrayList<String>>() {
                }.getType();
                Lista = new Gson().fromJson(mListadeFavoritos.toString(), type2);


                // As with the blacklist, the loop indexes into the JSON array and removes from the
                // separate Java list.
                for(int k=0; k<mListadeFavoritos.length();k++){
                    try {
                        if(mListadeFavoritos.get(k).toString().trim().equals(DriverKEY.trim())){
                            Lista.remove(mListadeFavoritos.get(k).toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mListadeFavoritos = new JSONArray(Lista);
                mPreferensActivity.setListadeFavoritos(Constants.LISTADEFAVORITOS,mListadeFavoritos.toString(),getApplicationContext());
            }

            mprogressDialogExcluido.setVisibility(View.GONE);

            ImvFavorito.setImageResource(R.drawable.ic_bloqueados);
            txt_esfavorito.setText(getString(R.string.es_bloqueado));
            ImvFavorito.setVisibility(View.VISIBLE);
            txt_esfavorito.setVisibility(View.VISIBLE);
            showMessageComunicate(getString(R.string.agregado_blacklist));
            // The blacklist is written last, after the favourites have been rewritten and the
            // dialog shown.
            mPreferensActivity.setBlackList(getApplicationContext(),"blacklist",mArrayBlackList.toString());
        }

        @Override
        public void onCantAddToBlacklist(ProgressDialog mDialog, String mensaje) {
            // Hides the blacklist spinner and re-enables its button so the request can be retried.
            mprogressDialogExcluido.setVisibility(View.GONE);
            btn_addToBlackList.setEnabled(true);
            showMessageComunicate(getString(R.string.nose_logro_agregar));
        }

        @Override
        public void onGetPiquerasList(String ListPiqueras) {

        }

        @Override
        public void CantRemoveTaxi(ProgressDialog mDialog) {

        }

        @Override
        public void onChangedFavoritePlaceList(ArrayList<Ubicacion> newList) {

        }

        @Override
        public void onListPiquerasSelected(ArrayList<Piqueras> mckecklistPiqueras, int itemPosition) {

        }

        @Override
        public void onGetPositionFromFavoritePlace(int origenOdestino, Ubicacion mubicacion) {

        }

        @Override
        public void onFavoriteSelect(ArrayList<FavoriteSelect> mListSelectedFavorite) {

        }

        @Override
        public void onCantGetPiqueras() {

        }

        @Override
        public void onMoreOptionHistorial(HistorialCarreras mTaxistSelected) {

        }


    };

  /**
   * Given to every ActionApp call as the connection-state listener; all of its callbacks are
   * empty.
   */
  final OnLoginListener loginListener=new OnLoginListener() {
      @Override
      public void OnLoginWithSucces(JsonArray data, String state) {

      }

      @Override
      public void OnBadLogin() {

      }

      @Override
      public void OnAuthorizationError() {

      }

      @Override
      public void OnError(String message) {

      }


      @Override
      public void OnSigin() {

      }

      @Override
      public void OnLogOut() {

      }
  };

    /**
     * Receives the outcome of the favourite-place sync. Only onShouldUpdate acts; the other
     * callbacks are empty.
     */
    final ActionApp.OnFavoritePlace listenerFavoritePlace = new ActionApp.OnFavoritePlace() {
        @Override
        public void onShouldUpdate() {
            Log.d(TAG, "Esta es la forma onshould update ");
            ActionApp mAction = new ActionApp();
            // Re-fetches the frequent places with mode 1, passing this same listener to receive
            // the result.
            mAction.GetLugarFrecuentesAsync(getApplicationContext(),listenerFavoritePlace,1,loginListener);

        }

        @Override
        public void onCantSetFavoritePlace() {

        }

        @Override
        public void ongetFavoritePlace(ArrayList<Ubicacion> mListaLugares, int getPlacesResultEvente) {

        }

        @Override
        public void onNotMethod() {

        }

        @Override
        public void onNotChangeList() {

        }

        @Override
        public void onRemoveFavoritePlace(Ubicacion ubicacionRemove, ArrayList<Ubicacion> NewList) {

        }

        @Override
        public void onCantGetFavoritePlace() {

        }


    };


    /**
     * Walks the old list in order and copies every entry into the new list. For each entry whose
     * trimmed name equals the trimmed NombreLugar, it first overwrites the detail and coordinates
     * in place. Several matches are all updated. With no match the list comes back unchanged and
     * nothing is appended. The JSON built below is used only for the log line.
     */
    private  ArrayList<Ubicacion> updateList(ArrayList<Ubicacion> oldlist, LatLng position, String NombreLugar, String  detalleLugar) {

        ArrayList<Ubicacion> nuevaLista= new ArrayList<Ubicacion>();
        for(Ubicacion u : oldlist){
            if(u.getItem().trim().equals(NombreLugar.trim())){
                u.setDetalle_punto(detalleLugar);
                u.setLat(position.getLatitude());
                u.setLon(position.getLongitude());
            }

            nuevaLista.add(u);
        }

        JsonArray jsonLugares = new GsonBuilder().create().toJsonTree(nuevaLista).getAsJsonArray();
        Log.d(TAG, "Esta es la lista actualizada "+jsonLugares.toString());

        return nuevaLista;
    }
    /**
     * Shows a non-cancelable info dialog; only its OK button closes it.
     */
    private void showMessageComunicate(String mMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity_showInfo_conductor.this);
        builder.setTitle(getString(R.string.aviso)).
                setMessage(mMessage).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setIcon(android.R.drawable.ic_dialog_info).show();

    }
    /**
     * Linear scan that compares each element's trimmed string to the trimmed driverKey. It returns
     * false for a null or empty array. Example: [" k1","k2 "] with "k2" matches at index 1 and
     * returns true. driverKey itself must not be null.
     */
    private boolean comprobarConductorFavorito(String driverKey,final JSONArray listaConductoFavorito) {
        if(listaConductoFavorito!=null && listaConductoFavorito.length()>0){
            for(int k=0; k<listaConductoFavorito.length();k++){
                try {
                    if(listaConductoFavorito.get(k).toString().trim().equals(driverKey.trim())){
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * Does nothing when the ride has no photo URL. Otherwise it builds a new preview fragment with
     * the photo, driver name and info type, and shows it on the activity's fragment manager.
     */
    private void MostrarDialogreviewPhoto(HistorialCarreras mTaxist,int tipoinfo){
        if(mTaxist.getFotodriver()!=null){
            DialogFragmentPreView mDialogFragmentPreView = DialogFragmentPreView.newInstance(mTaxist.getFotodriver(),mTaxist.getNombre(),tipoinfo);
            if(!mDialogFragmentPreView.isVisible()){
                mDialogFragmentPreView.show(getFragmentManager(), DialogFragmentPreView.TAG);
            }
        }

    }
}
