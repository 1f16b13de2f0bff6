/*
 * Shows the summary screen at the end of a ride. onCreate reads the fare, the cost breakdown, the
 * driver key, the photo URL and the name from the launching Intent, formats the fare and routes
 * every button to one click listener. The favorite and blacklist buttons start a request through
 * ActionApp, and mlistenerAutoComplete receives the result. On success the listener swaps the
 * button for a label and calls agregarFavorito or agregarBloqueado. Those methods rewrite the JSON
 * lists kept by PreferensActivity so the driver key is added to one list and removed from the
 * other.
 */
package com.zalneren.passengerapp;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class CarreraFinalActivty extends AppCompatActivity {


    /**
     * Time of the last accepted favorite or blacklist click, from SystemClock.elapsedRealtime.
     * Both buttons share it, so a click on either within 1000 ms of the last one is dropped.
     */
    private long mLastClickTime;
    ImageButton btn_bloquear;
    ImageButton btnFavorito;
    ImageView mImg_taxista;;
    Button btnAceptar;
    TextView mtextPrecio;
    TextView txtgraciasyovoy;
    RelativeLayout mlinearDetalles;
    /**
     * Taken from the Intent; when true, onCreate hides the favorite button and shows txtFavorito
     * in its place.
     */
    boolean isFavorite;
    /**
     * Taken from the Intent; when true, onCreate hides the blacklist button and shows txtbloqueado
     * in its place.
     */
    boolean isBlacklist;
    TextView txtdescripcion;
    TextView txtnombre;
    TextView txtbloqueado;
    TextView txtFavorito;
    private String urlimage;
    private String nombretxt;
    Taxi mcurrentTaxi = null;
    LinearLayout container_cargando;
    private String driverKey = "";
    /**
     * Fare in hundredths of the currency unit, since onCreate divides it by 100 for display. A
     * value of zero or less hides the detail section and stops the cost breakdown dialog from
     * opening.
     */
    private int costTotal = 0;
    /**
     * Flag passed to DialogFragmentPreView when the driver photo is tapped.
     */
    private static int CONDUCTOR = 1;
    public static final String TAG = CarreraFinalActivty.class.getSimpleName();
    private int tiempo;
    private int duracion;
    private int mcostoadj;
    private int mtip;
    private int mtolls;
    /**
     * Distance part of the cost; a value of zero or less hides the link that opens the breakdown.
     */
    private int mcostoxdistancia = 0;
    TextView tv_verDetalleCosto;
    View mviewSeparate;
    LinearLayout mcontainercalificacion;

    /**
     * Intent extra keys for the cost breakdown values, read in onCreate.
     */
    private final static String TIEMPO = "tiempo";
    private final static String DURACION = "duracion";
    private final static String COSTADJ = "costadj";
    private final static String TOLLS = "tolls";
    private final static String TIP = "tip";
    private final static String METER = "meter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrera_final_activty);
        // Missing int extras become 0 and missing booleans become false, so a bare Intent shows no
        // price and no detail section.
        costTotal = getIntent().getIntExtra("precioCarrera", 0);
        isFavorite =  getIntent().getBooleanExtra("isfavorite", false);
        isBlacklist = getIntent().getBooleanExtra("isBlacklist",false);
        tiempo = getIntent().getIntExtra(TIEMPO,0);
        duracion = getIntent().getIntExtra(DURACION,0);
        mcostoadj = getIntent().getIntExtra(COSTADJ,0);
        mtolls = getIntent().getIntExtra(TOLLS,0);
        mtip=   getIntent().getIntExtra(TIP,0);
        mcostoxdistancia = getIntent().getIntExtra(METER, 0);
        // getStringExtra returns null when the extra is missing, and that null replaces the
        // empty-string default of the field.
        driverKey = getIntent().getStringExtra("driverKey");
        urlimage = getIntent().getStringExtra("url");
        nombretxt = getIntent().getStringExtra("nombre");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar was called on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnAceptar = (Button) findViewById(R.id.btn_aceptar);
        mtextPrecio = (TextView) findViewById(R.id.txtpreciofinal);
        mImg_taxista = (ImageView) findViewById(R.id.imagetaxista);
        btn_bloquear = (ImageButton)findViewById(R.id.btnblacklist);
        btnFavorito = (ImageButton)findViewById(R.id.btn_favoritos);
        mlinearDetalles = (RelativeLayout) findViewById(R.id.layout_detalles_carrera);
        txtgraciasyovoy = (TextView) findViewById(R.id.graciastxt);
        txtnombre = (TextView)findViewById(R.id.title_agregar_conductor);
        txtFavorito = (TextView)findViewById(R.id.txt_favorite);
        txtbloqueado = (TextView)findViewById(R.id.txtes_bloqueado);
        // The cents value is turned into a two-decimal string, so 1250 becomes 12.5f and then
        // "12.50". Because the default locale is used, some locales print "12,50".
        float costo = costTotal / 100.0f;
        String costoTotal = String.format(Locale.getDefault(), "%1$.2f",costo);
        txtdescripcion = (TextView)findViewById(R.id.txtdescripcion);
        container_cargando = (LinearLayout)findViewById(R.id.container_cargando);
        tv_verDetalleCosto = (TextView) findViewById(R.id.txt_detailCostlink);
        txtnombre.setText(nombretxt);
        mImg_taxista.setOnClickListener(mClicklistener);
        tv_verDetalleCosto.setOnClickListener(mClicklistener);
        // With no distance cost the breakdown link is hidden, so the breakdown dialog can only be
        // reached when this value is positive.
        if(mcostoxdistancia <= 0){
            tv_verDetalleCosto.setVisibility(View.GONE);
        }

        // When there is no positive fare, the whole detail section is hidden and mtextPrecio keeps
        // its layout text.
        if(costTotal > 0){

            mtextPrecio.setText("$ "+ costoTotal);

        }else{
            mlinearDetalles.setVisibility(View.GONE);


        }
        btnAceptar.setOnClickListener(mClicklistener);
        btnFavorito.setOnClickListener(mClicklistener);
        btn_bloquear.setOnClickListener(mClicklistener);

        if(isBlacklist){
            btn_bloquear.setVisibility(View.GONE);
            txtbloqueado.setVisibility(View.VISIBLE);

        }
        if(isFavorite){
            btnFavorito.setVisibility(View.GONE);
            txtFavorito.setVisibility(View.VISIBLE);

        }

        // Picasso is only asked to load when a non-empty URL was passed; otherwise the layout
        // image stays in place.
        if(urlimage != null && !urlimage.equals("")){
            showFotoConductor(urlimage);


        }

        // The toolbar back arrow closes the screen and does nothing else.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });



    }

    /**
     * Opens a full-size preview of the driver photo with the name. Nothing happens when no URL was
     * passed.
     */
    private void mostrarPreviewFotoConductor(int esimageConductor) {

        if(urlimage != null && !urlimage.equals("")){
            DialogFragmentPreView nuevoFragmento    = DialogFragmentPreView.newInstance(urlimage, nombretxt, esimageConductor);
            if (!nuevoFragmento.isVisible())
                nuevoFragmento.show(getFragmentManager(), DialogFragmentPreView.TAG);
        }


    }

    /**
     * Loads the URL with a fixed suffix appended. It shows the person icon until the load
     * finishes, and fit() scales the image to the ImageView bounds after layout.
     */
    void showFotoConductor(String url){
        Picasso.with(getApplicationContext())
                .load(url+"=s80-c")
                .placeholder(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                .fit()
                .into(mImg_taxista);
    }




    /**
     * Single handler for every clickable view on the screen, chosen by view id.
     */
    final View.OnClickListener mClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            switch (v.getId()) {
                case R.id.btn_aceptar:
                    finish();
                    break;

                case R.id.btn_favoritos:

                    // Debounce: taps on either action button within one second of the last
                    // accepted tap return at once.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    txtdescripcion.setText(getString(R.string.agregando));
                    container_cargando.setVisibility(View.VISIBLE);
                    // Both action buttons are disabled while a request is pending, so the driver
                    // cannot be sent to both lists at once.
                    btn_bloquear.setEnabled(false);
                    btnFavorito.setEnabled(false);
                    ActionApp action = new ActionApp();
                    action.setListenerOnStateConnection(mlistenerLogin);
                    // The reply comes back on mlistenerAutoComplete, either as onDriverAddFavorite
                    // or as CantAddFavorite.
                    action.agregarConductorFavoritoIon(getApplicationContext(),driverKey, mlistenerAutoComplete);

                    break;
                case R.id.btnblacklist:
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    btnFavorito.setEnabled(false);
                    btn_bloquear.setEnabled(false);
                    txtdescripcion.setText(getString(R.string.agregando));
                    container_cargando.setVisibility(View.VISIBLE);

                    ActionApp actionBlackList = new ActionApp();
                    actionBlackList.setListenerOnStateConnection(mlistenerLogin);
                    // The reply comes back on mlistenerAutoComplete, either as
                    // onDriverAddToBlackList or as onCantAddToBlacklist.
                    actionBlackList.agregaraBlackList(getApplicationContext(), driverKey, mlistenerAutoComplete);

                    break;

                case R.id.imagetaxista:
                    mostrarPreviewFotoConductor(CONDUCTOR);
                    break;
                case R.id.txt_detailCostlink:

                    // The breakdown dialog gets every cost part together with the total and is
                    // only shown when the fare is positive.
                    if(costTotal > 0){
                        DialogFragmentDetailsConst nuevoFragmento    = DialogFragmentDetailsConst.newInstance(tiempo, mcostoadj, mtolls, mtip, duracion, costTotal, mcostoxdistancia);
                        if (!nuevoFragmento.isVisible())
                            nuevoFragmento.show(getFragmentManager(), DialogFragmentPreView.TAG);
                    }



                    break;

            }
        }
    };

    /**
     * Registered as the connection-state listener for both ActionApp requests; every method is
     * empty, so connection events change nothing on this screen.
     */
    final OnLoginListener mlistenerLogin = new OnLoginListener() {
        @Override
        public void OnError(String error) {

        }

        @Override
        public void OnLoginWithSucces(JsonArray data, String state) {

        }

        @Override
        public void OnBadLogin() {

        }

        @Override
        public void OnSigin() {

        }

        @Override
        public void OnLogOut() {

        }

        @Override
        public void OnAuthorizationError() {

        }
    };

    /**
     * Implements the whole callback interface, but only the two success and two failure callbacks
     * for favorite and blacklist have bodies; all other callbacks do nothing here.
     */
    final OnChangeDataAutoComplete mlistenerAutoComplete = new OnChangeDataAutoComplete() {
        @Override
        public void onSelectedItemAutoComplete(MyPlaces position, int id) {

        }

        @Override
        public void onChangedFavoritePlaceList(ArrayList<Ubicacion> mListFavoritePlace) {

        }

        @Override
        public void onFavoriteChanged(String favoriteKeySelected) {

        }

        @Override
        public void onFavoriteSelect(ArrayList<FavoriteSelect> mfavoritelist) {

        }

        @Override
        public void onGetMyPosition(int idMarker) {

        }

        @Override
        public void onChangeDataAutoCompleteOrigen(String change) {

        }

        @Override
        public void onChangeDataAutoCompleteDestino(String change) {

        }

        @Override
        public void onGetPiquerasList(String listPiqueras) {

        }

        @Override
        public void onBackDissmisLugar() {

        }

        @Override
        public void onSendEmailClient(String email) {

        }

        @Override
        public void onCantSentEmail() {

        }

        @Override
        public void onEmailSend() {


        }

        @Override
        public void onListPiquerasSelected(ArrayList<Piqueras> myPiquera, int indicepiquera) {

        }

        @Override
        public void onAddFavoritePlace(String title, String description, LatLng latLng, boolean isFavorite) {

        }

        @Override
        public void onGoBack() {

        }

        @Override
        public void onPlacePiker() {

        }


        @Override
        public void onCantGetRoute(String notiAdrres) {

        }

        @Override
        public void onPositionFromAdress(LatLng position, int accion) {

        }

        @Override
        public void onGetPositionFromFavoritePlace(int accion, Ubicacion ubicacion) {

        }

        @Override
        public void CantAddFavorite(ProgressDialog progressdialo, String mensaje) {

            // Re-enables only the favorite button and hides the progress view; the blacklist
            // button keeps the disabled state set when the click was handled.
            btnFavorito.setEnabled(true);
            container_cargando.setVisibility(View.GONE);

        }

        @Override
        public void onCantAddToBlacklist(ProgressDialog progresselect, String mensaje) {


            // Re-enables only the blacklist button and hides the progress view; the favorite
            // button keeps the disabled state set when the click was handled.
            btn_bloquear.setEnabled(true);
            container_cargando.setVisibility(View.GONE);


        }

        @Override
        public void onDriverAddFavorite(String key) {


            // txtbloqueado is hidden as well, because agregarFavorito also removes this driver
            // from the stored blacklist.
            btnFavorito.setVisibility(View.GONE);
            txtFavorito.setVisibility(View.VISIBLE);
            txtbloqueado.setVisibility(View.GONE);
            container_cargando.setVisibility(View.GONE);

            // Uses the driverKey field from the Intent, not the key passed to the callback.
            agregarFavorito(driverKey);

        }

        @Override
        public void onDriverAddToBlackList(String key) {

            // txtFavorito is hidden as well, because agregarBloqueado also removes this driver
            // from the stored favorites.
            btn_bloquear.setVisibility(View.GONE);
            txtbloqueado.setVisibility(View.VISIBLE);
            txtFavorito.setVisibility(View.GONE);
            container_cargando.setVisibility(View.GONE);

            agregarBloqueado(driverKey);


        }

        @Override
        public void onDistanceAndTime(String t, String d, Polyline l, double bpf, double pl, LatLngBounds mBounds) {

        }

        @Override
        public void CantGetMyFavorite(ProgressDialog a) {

        }

        @Override
        public void onShowSelectFavorite() {

        }

        @Override
        public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener callB) {

        }

        @Override
        public void onSelectPositionMap(int selectIdMarker) {

        }

        @Override
        public void onCancelRideForUser(boolean IsCerrarSesion) {

        }

        @Override
        public void onMoreOptionHistorial(HistorialCarreras objhistorial) {

        }

        @Override
        public void onChangeDataChekDistance() {

        }

        @Override
        public void onCantGetPiqueras() {

        }

        @Override
        public void CantRemoveTaxi(ProgressDialog e) {

        }

        @Override
        public void onCantGetPlace(int status, String mensaje, LatLng place) {

        }

        @Override
        public void onTimeDurationTaxist(int time) {

        }
    };

    /**
     * Appends the key to the stored favorites, removes it from the stored blacklist and saves both
     * lists. For example, favorites ["a"], blacklist ["b","c"] and key "c" give favorites
     * ["a","c"] and blacklist ["b"]. No duplicate check is made, so adding a key that is already
     * stored adds it a second time.
     */
    private void agregarFavorito(String driverKey) {

        JSONArray  arrayListFavoritos = new JSONArray();;
        PreferensActivity mpreferen = new PreferensActivity();
        String recuperarListaFavoritoalmacenada = mpreferen.getListadeFavoritos(getApplicationContext());
        // The length check already rules out the empty string, so a stored list is parsed only
        // when it has text.
        if(recuperarListaFavoritoalmacenada != null && recuperarListaFavoritoalmacenada.length() > 0 && !recuperarListaFavoritoalmacenada.equals("")){

            try {

                // put at index length() appends at the end. If the stored text does not parse, the
                // assignment never happens, the array stays empty and the key is not added.
                arrayListFavoritos = new JSONArray(mpreferen.getListadeFavoritos(getApplicationContext()));
                arrayListFavoritos.put(arrayListFavoritos.length(), driverKey);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            try {
                // With nothing stored, the new list holds just this key.
                arrayListFavoritos.put(0, driverKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Any stored blacklist is cleaned of this driver so the key is not kept in both lists.
        String listaBlackList = mpreferen.getListadeBlackList(getApplicationContext());
        if(listaBlackList != null && listaBlackList.length() > 0 && !listaBlackList.equals("")){
            JSONArray  arrayListBlackListaRemove = null;
            try {
                arrayListBlackListaRemove =  new JSONArray(mpreferen.getListadeBlackList(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Removal works on a Gson-parsed copy, by value, and the copy is then written back.
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            // Each JSON entry is compared after trimming, but remove(Object) takes out the first
            // exact match of the untrimmed entry. Because of this, a key stored several times is
            // removed once for each match.
            ArrayList<String> listBlack  = new Gson().fromJson(arrayListBlackListaRemove.toString(), listType);

            for(int i = 0; i < arrayListBlackListaRemove.length(); i++){
                try {
                    String id = arrayListBlackListaRemove.get(i).toString();
                    if(id.trim().equals(driverKey.trim())){
                        listBlack.remove(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The cleaned copy is serialized again and stored under the "blacklist" key, replacing
            // the old text.
            arrayListBlackListaRemove = new JSONArray(listBlack);
            mpreferen.setBlackList(getApplicationContext(),"blacklist", arrayListBlackListaRemove.toString());

        }
        // Favorites are written last, after the blacklist, and the write happens even when neither
        // list was stored before.
        mpreferen.setListadeFavoritos(Constants.LISTADEFAVORITOS, arrayListFavoritos.toString(), CarreraFinalActivty.this.getApplicationContext());

    }

    /**
     * Mirror of agregarFavorito. It appends the key to the stored blacklist, removes it from the
     * stored favorites and saves both lists. For example, blacklist [] and favorites ["x","y"]
     * with key "y" give blacklist ["y"] and favorites ["x"].
     */
    private void agregarBloqueado(String driverKey) {

        JSONArray arrayListBlackList = new JSONArray();
        PreferensActivity mpreferen = new PreferensActivity();
        String recuperarListaBlockListaalmacenada = mpreferen.getListadeBlackList(getApplicationContext());
        // Favorites are read before any write, so the removal below works on the list as it was
        // before this call.
        String listaFavoritos = mpreferen.getListadeFavoritos(getApplicationContext());
        if(recuperarListaBlockListaalmacenada != null && recuperarListaBlockListaalmacenada.length() > 0 && !recuperarListaBlockListaalmacenada.equals("")){

            try {

                arrayListBlackList = new JSONArray(mpreferen.getListadeBlackList(getApplicationContext()));
                arrayListBlackList.put(arrayListBlackList.length(), driverKey);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{

            try {
                arrayListBlackList.put(0, driverKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
       if(listaFavoritos != null && listaFavoritos.length() > 0 && !listaFavoritos.equals("")){
            //removerlo del listado favorito;
            ArrayList<String> listFavoritos = new ArrayList<String>();
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            // Gson turns the stored text directly into the list that gets edited; the JSONArray
            // parsed next only drives the loop.
            listFavoritos = new Gson().fromJson(listaFavoritos, listType);
            JSONArray arraylistaFavoritos = null;
            try {
                arraylistaFavoritos =  new JSONArray(listaFavoritos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for(int i = 0; i < arraylistaFavoritos.length(); i++){
                try {
                    String id = arraylistaFavoritos.get(i).toString();
                    if(id.trim().equals(driverKey.trim())){
                        // Removes the first exact match of the untrimmed entry; every matching
                        // index removes one more copy.
                        listFavoritos.remove(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray jsonArrayList = new JSONArray(listFavoritos);
            mpreferen.setListadeFavoritos(Constants.LISTADEFAVORITOS, jsonArrayList.toString(), CarreraFinalActivty.this.getApplicationContext());

        }
        // The blacklist is saved whether or not a favorites list existed.
        mpreferen.setBlackList(CarreraFinalActivty.this.getApplicationContext(),"blacklist", arrayListBlackList.toString());
    }

}
