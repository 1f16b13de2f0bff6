/*
 * Shows a dialog with the list of piqueras for the origin LatLng passed to newInstance. It either
 * reuses the JSON list cached in preferences or asks MainApp.getGroupArea for it, depending on
 * whether the stored "origenlat" text matches the current origin. Server results come back through
 * listenerDataComplete. onGetPiquerasList runs the GetPiqueras task, which parses the JSON and
 * merges new keys into piqueras_global_cambio. It then writes both the per-origin list and the
 * global list back to preferences and binds the adapter. If the request fails, onCantGetPiqueras
 * falls back to the global cache when the origin still matches, and otherwise shows the retry
 * layout. The setters for mListenerChangeDataComplete, mlistenerShared and mlistenerLogin are
 * meant to be called before the dialog loads data, because the accept button, the parser and the
 * request use them.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.PiquerasListAdapater;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentPiqueras extends DialogFragment{
    private static final String ARG_ORIGEN = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG=FragmentPiqueras.class.getSimpleName();

    /**
     * Taken from the arguments; its toString text is what gets stored under "origenlat" and
     * compared to decide whether the cached list belongs to this origin.
     */
    private LatLng mOrigen;
    private OnChangeDataAutoComplete mListenerChangeDataComplete;
    private String mParam2;
    ListView mLista_Piqueras;
    private TextView txterrorconexion;
    LinearLayout progresdialogEmpty,mlinearepmty;
    private Button btnAceptarpiqueras;
    private MapInfo mMapInfo;
    private int mPassengerConexion=1;
    private CheckBox checkall;
    TextView txtSinPiqueras;
    RelativeLayout containerAllCheck;
    /**
     * List currently shown. It is replaced both by mostrarListaFromPreference and by
     * GetPiqueras.doInBackground, which assigns it from the background thread.
     */
    private ArrayList<Piqueras> mListadePiqueras;
    private PiquerasListAdapater mAdapterListPiqueras;
    private SharedPreferences.OnSharedPreferenceChangeListener mlistenerShared;
    PreferensActivity preferensActivity;
    /**
     * List accumulated across origins, where each key "K" appears once thanks to
     * containsKeypiquera; it is saved under LISTADEPIQUERASGlobal after a successful load and may
     * become null if parsing gives null.
     */
    private ArrayList<Piqueras> piqueras_global_cambio;
    private ImageButton btnAceptar;
    /**
     * Cached per-origin JSON read from preferences; an empty string means nothing is cached.
     */
    String mpiqueras="";
    OnLoginListener mlistenerLogin;
    MainApp mainApp;
    Button btn_retry_piqueras;

    /**
     * The origin goes into the arguments Bundle so it survives fragment recreation. It becomes
     * mOrigen, which is later compared with the stored origin by its toString text.
     */
    public static FragmentPiqueras newInstance(LatLng origen, String param2) {
        FragmentPiqueras fragment = new FragmentPiqueras();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORIGEN, origen);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentPiqueras() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mOrigen stays null, and the getGroupArea calls below are skipped by
        // their null checks.
        if (getArguments() != null) {
            mOrigen = getArguments().getParcelable(ARG_ORIGEN);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View mView = inflater.inflate(R.layout.fragment_piqueras, container, false);
        mLista_Piqueras=(ListView)mView.findViewById(R.id.listapiqueras);
        txterrorconexion=(TextView)mView.findViewById(R.id.errorsincomunicacion);
        progresdialogEmpty=(LinearLayout)mView.findViewById(R.id.empty_view);
        txtSinPiqueras=(TextView)mView.findViewById(R.id.txtsinpiquerasenelarea);
        btnAceptarpiqueras=(Button)mView.findViewById(R.id.btnaceptarpiqueras);
        // Window features have to be requested before the dialog's content is installed, which is
        // why this is done here during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mMapInfo=new MapInfo(getActivity().getApplicationContext());
        preferensActivity=new PreferensActivity();
        // The spinner stays visible until a list, the no-piqueras text or the retry layout
        // replaces it.
        progresdialogEmpty.setVisibility(View.VISIBLE);
        piqueras_global_cambio=new ArrayList<>();
        mlinearepmty=(LinearLayout)mView.findViewById(R.id.layout_reintentarpiqueras);
        btn_retry_piqueras=(Button)mView.findViewById(R.id.btn_retry_piqueras);
        // Application object that performs the area request; results come back through
        // listenerDataComplete.
        mainApp=(MainApp) getActivity().getApplicationContext();
        btn_retry_piqueras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the retry layout back to the spinner before repeating the request, so a
                // second failure can show it again.
                mlinearepmty.setVisibility(View.GONE);
                progresdialogEmpty.setVisibility(View.VISIBLE);
                // Retry asks again for the stands around the passed origin.
                preferensActivity.setOriginLat("origenlat",mOrigen.toString(),getActivity().getApplicationContext());
                // MapInfo gets the same internal listener, so its callbacks land in
                // listenerDataComplete too.
                mMapInfo.setOnchangeListenerAutoComplete(listenerDataComplete);
                if(mOrigen!=null) {
                    mainApp.getGroupArea(mOrigen,mlistenerLogin,listenerDataComplete);
                }
            }
        });
        // Seeds piqueras_global_cambio from preferences before any server result can be merged
        // into it.
        getPiqueras();
        btnAceptarpiqueras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSinPiqueras.setVisibility(View.GONE);
                // Closing is left to the outside listener, so setListenerChangeDataComplete must
                // have been called before the button is pressed.
                mListenerChangeDataComplete.onGoBack();
            }
        });
        mpiqueras=preferensActivity.getListadePiqueras(getActivity().getApplicationContext());
        String origen_lat=preferensActivity.getOriginLat(getActivity().getApplicationContext());
        // Three cases. If no origin is stored yet, the current one is saved and the list is
        // requested unless a cache exists. If the stored origin equals the current one, the cache
        // is shown. If it differs, the new origin is saved and the list is requested again.
        if(origen_lat.equals("")){
            preferensActivity.setOriginLat("origenlat",mOrigen.toString(),getActivity().getApplicationContext());
            if(mpiqueras.equals("")) {
                mMapInfo.setOnchangeListenerAutoComplete(listenerDataComplete);
                if(mOrigen!=null) {
                    mainApp.getGroupArea(mOrigen,mlistenerLogin,listenerDataComplete);
                }
            }else{
                if(mpiqueras!=null && mpiqueras.length()>0){
                   mostrarListaFromPreference();
                }
            }
        }else{
            // The match is by exact text, so an origin that differs only in the last decimal of
            // the coordinates counts as a new area and triggers a request.
            if(origen_lat.equals(mOrigen.toString())){
                mostrarListaFromPreference();
            }else{
                preferensActivity.setOriginLat("origenlat",mOrigen.toString(),getActivity().getApplicationContext());
                mMapInfo.setOnchangeListenerAutoComplete(listenerDataComplete);
                if(mOrigen!=null) {
                    mainApp.getGroupArea(mOrigen,mlistenerLogin,listenerDataComplete);
                }
            }
        }
        return mView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reassigned here as well so mainApp is set once the activity exists, even if it is used
        // before the view code ran.
        mainApp=(MainApp) getActivity().getApplicationContext();
    }

    /**
     * Shows the cached JSON in mpiqueras and hides the spinner, saying so when the cached list is
     * empty. If parsing gives null, it stores the origin and requests the list from the server
     * instead.
     */
    public void mostrarListaFromPreference(){
        Gson gson=new Gson();
        Type lista=new TypeToken<ArrayList<Piqueras>>(){}.getType();
        Log.i(TAG,"Lista de piquera parametro "+mOrigen);
        mListadePiqueras=gson.fromJson(mpiqueras,lista);
        if(mListadePiqueras!=null){
            Log.i(TAG,"Para notificar "+mOrigen);
            // While no global list has been saved yet, the global merge list starts from the
            // per-origin cache, so the first merge keeps those entries.
            if(preferensActivity.getListadePiquerasGlobal(getActivity()).equals("")){
                String listaPreference=preferensActivity.getListadePiqueras(getActivity());
                piqueras_global_cambio=gson.fromJson(listaPreference,lista);
            }
            // The adapter gets the outside listener, not listenerDataComplete, so item events from
            // the list go to whoever called setListenerChangeDataComplete.
            mAdapterListPiqueras=new PiquerasListAdapater(getActivity().getApplicationContext(),mListadePiqueras,mListenerChangeDataComplete);
            mLista_Piqueras.setAdapter(mAdapterListPiqueras);
            progresdialogEmpty.setVisibility(View.GONE);
            // A parsed but empty cache still hides the spinner, then shows the no-piqueras text
            // instead of requesting again.
            if(mListadePiqueras.isEmpty()){
                txtSinPiqueras.setVisibility(View.VISIBLE);
            }
        }else{
            preferensActivity.setOriginLat("origenlat",mOrigen.toString(),getActivity().getApplicationContext());
            mMapInfo.setOnchangeListenerAutoComplete(listenerDataComplete);
            if(mOrigen!=null) {
                mainApp.getGroupArea(mOrigen,mlistenerLogin,listenerDataComplete);
            }
        }
    }
    /**
     * Checks or unchecks every row through the adapter; it needs an adapter already built by one
     * of the two load paths.
     */
    public void OptionCheck(boolean marcar){
        mAdapterListPiqueras.setAllCheck(mListadePiqueras,marcar);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * Stored listener that GetPiqueras notifies with key "has_turismo" after parsing; it must be
     * set before a server result arrives.
     */
    public void setOnCharedPreferences(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mlistenerShared=listener;
    }
    /**
     * A null result is ignored and leaves the spinner as it was; otherwise parsing moves off the
     * UI thread.
     */
    public void mostrarPiqueras(String result){
        if(result!=null) {
            new GetPiqueras().execute(result);
        }
    }
    public void setOnloginListener(OnLoginListener listener){
        mlistenerLogin=listener;
    }
    public void setListenerChangeDataComplete(OnChangeDataAutoComplete listener){
        mListenerChangeDataComplete=listener;
    }
    /**
     * Internal callback given to MapInfo and getGroupArea. Only onListPiquerasSelected,
     * onGetPiquerasList, onCantGetPiqueras and onChangeDataChekDistance act; the other methods are
     * empty.
     */
    OnChangeDataAutoComplete listenerDataComplete=new OnChangeDataAutoComplete() {
        @Override
        public void onSelectPositionMap(int modelocerrar) {

        }

        @Override
        public void onChangeDataAutoCompleteOrigen(String origen) {

        }
        @Override
        public void onChangeDataAutoCompleteDestino(String data) {

        }
        @Override
        public void onDistanceAndTime(String distancia, String tieme, Polyline mline, double lonfitud, double time, LatLngBounds mbounds) {

        }

        @Override
        public void onBackDissmisLugar() {

        }

        @Override
        public void onTimeDurationTaxist(int duration) {

        }

        @Override
        public void onEmailSend() {

        }
        @Override
        public void onPositionFromAdress(LatLng pos, int from) {

        }

        @Override
        public void onMoreOptionHistorial(HistorialCarreras historial) {

        }
        @Override
        public void onAddFavoritePlace(String name, String direccion, LatLng destino, boolean isGoogle) {

        }

        @Override
        public void onFavoriteChanged(String p) {

        }

        @Override
        public void onShowSelectFavorite() {

        }

        @Override
        public void onGetPositionFromFavoritePlace(int isResultDestino, Ubicacion ubicacion) {

        }

        @Override
        public void onSelectedItemAutoComplete(MyPlaces my,int where) {

        }

        @Override
        public void onCancelRideForUser(boolean isPiking) {

        }

        @Override
        public void onDriverAddFavorite(String driverCode) {

        }

        @Override
        public void onDriverAddToBlackList(String where) {

        }

        @Override
        public void onGoBack() {

        }

        @Override
        public void onGetMyPosition(int getmyPosition) {

        }

        @Override
        public void onPlacePiker() {

        }

        @Override
        public void onFavoriteSelect(ArrayList<FavoriteSelect> seleccionfavoritos) {

        }

        @Override
        public void onCantGetPlace(int what,String status,LatLng noencontrado) {

        }

        @Override
        public void onCantSentEmail() {

        }

        @Override
        public void onChangedFavoritePlaceList(ArrayList<Ubicacion> list) {

        }

        @Override
        public void onSendEmailClient(String texto) {

        }

        @Override
        public void onCantGetRoute(String reason) {

        }


        @Override
        public void CantGetMyFavorite(ProgressDialog mDialog) {

        }

        @Override
        public void CantRemoveTaxi(ProgressDialog dialog) {

        }

        @Override
        public void onCantAddToBlacklist(ProgressDialog dialog,String reason) {

        }

        @Override
        public void CantAddFavorite(ProgressDialog dialog,String reason) {

        }
        @Override
        public void onListPiquerasSelected(ArrayList<Piqueras> list,int id) {
            // The selected list replaces the per-origin cache, so the next opening for the same
            // origin shows these choices.
            String mpiquera_list=saveListPiqueras(list);
            preferensActivity.setListadePiqueras(Constants.LISTADEPIQUERAS,mpiquera_list,getActivity().getApplicationContext());
        }

        @Override
        public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener listlisteners) {

        }

        @Override
        public void onGetPiquerasList(final String result) {
            // The callback may come from another thread after the dialog is gone; with no activity
            // it does nothing, and otherwise the view work is posted to the UI thread.
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button may have been hidden by an earlier failure in
                        // onCantGetPiqueras, so it is shown again once data arrives.
                        if(btnAceptarpiqueras.getVisibility()==View.GONE) {
                            btnAceptarpiqueras.setVisibility(View.VISIBLE);
                        }
                        mostrarPiqueras(result);
                    }
                });
            }
        }

        @Override
        public void onCantGetPiqueras() {
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (preferensActivity != null) {

                            // With a per-origin cache, it is shown. Without one, the global list
                            // is used only if it exists and the stored origin equals mOrigen;
                            // every other case ends in the retry layout.
                            if (preferensActivity.getListadePiqueras(getActivity()).equals("")) {
                                if (!preferensActivity.getListadePiquerasGlobal(getActivity()).equals("")) {
                                    String origen_lat=preferensActivity.getOriginLat(getActivity());
                                    if (mOrigen != null && origen_lat.equals(mOrigen.toString())) {
                                        // The global list is copied into the per-origin cache and
                                        // into mpiqueras before display, since
                                        // mostrarListaFromPreference parses mpiqueras.
                                        preferensActivity.setListadePiqueras(Constants.LISTADEPIQUERAS, preferensActivity.getListadePiquerasGlobal(getActivity()), getActivity());
                                        mpiqueras=preferensActivity.getListadePiquerasGlobal(getActivity());
                                        mostrarListaFromPreference();
                                    } else {
                                        progresdialogEmpty.setVisibility(View.GONE);
                                        btnAceptarpiqueras.setVisibility(View.GONE);
                                        mlinearepmty.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    progresdialogEmpty.setVisibility(View.GONE);
                                    btnAceptarpiqueras.setVisibility(View.GONE);
                                    mlinearepmty.setVisibility(View.VISIBLE);
                                }
                            } else {
                                progresdialogEmpty.setVisibility(View.GONE);
                                mostrarListaFromPreference();
                            }
                        }
                    }
                });
            }
        }
        // A non-empty cache is shown again. getPiqueras runs only when mpiqueras is null, and an
        // empty string does nothing. After detach nothing is updated.
        @Override
        public void onChangeDataChekDistance() {
            if(getActivity()==null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mpiqueras!=null) {
                        if (mpiqueras.length() > 0) {
                            mostrarListaFromPreference();
                        }
                    }else{
                        getPiqueras();
                    }
                }
            });
        }
    };
    /**
     * Gson JSON for the list, the same format that TypeToken<ArrayList<Piqueras>> parses back when
     * the cache is read.
     */
    public String saveListPiqueras(ArrayList<Piqueras> lis){
        return new Gson().toJson(lis);
    }
    /**
     * keyCode is not examined; every call closes through onGoBack.
     */
    public void keyBack(int keyCode){
        mListenerChangeDataComplete.onGoBack();
    }
    /**
     * Records the connection value and shows the offline text. Before the view exists only the
     * value is stored.
     */
    public void setShowDisconnect(int conexion){
        mPassengerConexion=conexion;
        if(txterrorconexion!=null){
            txterrorconexion.setVisibility(View.VISIBLE);
        }
    }
    public void setHideDisconnect(int conexion){
        mPassengerConexion=conexion;
        if(txterrorconexion!=null){
            txterrorconexion.setVisibility(View.GONE);
        }
    }
    /**
     * Parses the server's JSON array into Piqueras on a background thread, then binds and caches
     * the result on the UI thread. The constructor needs an attached activity for its
     * ProgressDialog.
     */
    public class GetPiqueras extends AsyncTask<Object,Void,ArrayList<Piqueras>>{
        private ProgressDialog mdialog;
        public GetPiqueras(){
            mdialog= new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Piqueras> doInBackground(Object... params) {
            mListadePiqueras=new ArrayList<>();
            JsonArray mj=new Gson().fromJson(params[0].toString(), JsonArray.class);
            try {
                JSONArray mjson=new JSONArray(params[0].toString());
                // Becomes true if at least one entry has category 1 and is saved as "has_turismo"
                // below.
                boolean isTurismo=false;
                int categoryType=0;
                for(int res=0;res<mjson.length();res++){
                    // categoryType is not reset per entry, so an entry without "category" keeps
                    // the previous entry's value, and 0 only before the first one. For example,
                    // categories [1, absent] give both entries category 1.
                    if(mjson.getJSONObject(res).has("category")){
                        categoryType=mjson.getJSONObject(res).getInt("category");
                        if(categoryType==1) {
                            isTurismo = true;
                        }
                    }
                    // Every entry needs "Name" and "K"; if either is missing, JSONException jumps
                    // to the catch, leaving the entries parsed so far in the list.
                    Piqueras piquera=new Piqueras(mjson.getJSONObject(res).getString("Name"),mjson.getJSONObject(res).getString("K"),false,categoryType);
                    mListadePiqueras.add(piquera);
                    String key=mjson.getJSONObject(res).getString("K");
                    // Only keys not yet in the global list are added. For example, global {a, b}
                    // plus server {b, c} gives {a, b, c}.
                    if(piqueras_global_cambio!=null) {
                        if (!containsKeypiquera(piqueras_global_cambio,key)) {
                            piqueras_global_cambio.add(piquera);
                        }
                    }
                }
                // The flag is written before the listener is told, so a listener reading
                // "has_turismo" sees the new value; it is called with a null SharedPreferences.
                preferensActivity.setHasDiferentGroup("has_turismo",isTurismo,getActivity().getApplicationContext());
                mlistenerShared.onSharedPreferenceChanged(null,"has_turismo");
            } catch (JSONException mexc) {
                mexc.printStackTrace();
                // Views can only be touched on the UI thread, so hiding the spinner is posted
                // there from the background method.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progresdialogEmpty.setVisibility(View.GONE);
                    }
                });

                // After cancel(true), onPostExecute is not invoked, so the partial list returned
                // below is not displayed or cached.
                cancel(true);
            }
            // Returns the same object as the field, so onPostExecute's result and mListadePiqueras
            // refer to one list.
            return mListadePiqueras;
        }

        @Override
        protected void onPostExecute(ArrayList<Piqueras> result) {

            // An empty list writes nothing to preferences; the spinner gives way to the
            // no-piqueras message.
            if (result.size()>0){
                // Runs on the UI thread, so the adapter and preferences can be updated directly
                // here.
                mdialog.dismiss();
                if(mListadePiqueras.size()>0){
                    if(getActivity()!=null) {
                        if (mLista_Piqueras != null) {
                            mAdapterListPiqueras= new PiquerasListAdapater(getActivity().getApplicationContext(),mListadePiqueras,mListenerChangeDataComplete);
                        }
                        mLista_Piqueras.setAdapter(mAdapterListPiqueras);
                        // Both caches are written, the per-origin list under LISTADEPIQUERAS and
                        // the merged list under LISTADEPIQUERASGlobal, so later openings and
                        // onCantGetPiqueras can reuse them.
                        String mpiquera_list = saveListPiqueras(mListadePiqueras);
                        if (piqueras_global_cambio != null) {
                            String mpiquera_list_global = saveListPiqueras(piqueras_global_cambio);
                            if (getActivity() != null) {
                                preferensActivity.setListadePiquerasGlobal(Constants.LISTADEPIQUERASGlobal, mpiquera_list_global, getActivity().getApplicationContext());
                            }
                        }
                        if (getActivity() != null) {
                            preferensActivity.setListadePiqueras(Constants.LISTADEPIQUERAS, mpiquera_list, getActivity().getApplicationContext());
                        }
                        // The spinner is hidden only after binding; if the activity is gone, the
                        // views are left untouched.
                        progresdialogEmpty.setVisibility(View.GONE);
                    }
                }
            }else{
                progresdialogEmpty.setVisibility(View.GONE);
                txtSinPiqueras.setVisibility(View.VISIBLE);
            }
        }

    }// fin del asynctask clase

    /**
     * Linear search comparing each getId with key; a null list gives false and null elements are
     * skipped.
     */
    public boolean containsKeypiquera(ArrayList<Piqueras> lista,String key){
        if(lista!=null){
            for(Piqueras piquera:lista){
                if(piquera!=null){
                    if(piquera.getId().equals(key)){
                        return true;
                    }
                }
            }
            return false;
        }else{
            return false;
        }
    }
    /**
     * When a global list has been saved, piqueras_global_cambio is rebuilt by parsing the list
     * returned by getListadePiqueras; otherwise it keeps its current contents.
     */
    void getPiqueras(){
        if(getActivity()!=null) {
            if (!preferensActivity.getListadePiquerasGlobal(getActivity()).equals("")) {
                String listaPreference = preferensActivity.getListadePiqueras(getActivity());
                piqueras_global_cambio = new Gson().fromJson(listaPreference, new TypeToken<ArrayList<Piqueras>>() {
                }.getType());
            }
        }
    }

    public void onButtonPressed(Uri uri) {
    }

}
