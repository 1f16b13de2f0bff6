/*
 * Shows the user's favourite places in a list, fetching them through
 * ActionApp.GetLugarFrecuentesAsync and falling back to the JSON copy kept by PreferensActivity
 * when the fetch fails or reports no change. Loading starts in onCreateView and again in
 * setChangeList. Each outcome comes back through the single mFavoritePLace callback, which hides
 * the loading row and then either binds a new AdapterListPuntosFavoritos to the ListView or shows
 * the empty-list text. mcontext, set in onCreateView, gates the loaders, so nothing is fetched
 * before the view exists. Taps on the add button and key presses are passed on to the
 * OnChangeDataAutoComplete listener.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.AdapterListPuntosFavoritos;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Fragment_PuntosFavoritos extends Fragment {
    public static final String TAG="Fragment_PuntosFavoritos";
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    LinearLayout mcontainerPuntos;
    Button btnPuntosFavoritos,btnReintentarPuntos;
    Context mcontext;
    ListView mLvPuntosFavoritos;
    AdapterListPuntosFavoritos mAdapterPuntosFavoritos;
    ArrayList<Ubicacion> mListaPuntosFavoritos;
    TextView txt_sinPuntosFavoritos;
    LinearLayout mloadinglayout;
    String sin_puntos_favoritos = "";
    PreferensActivity preferensActivity;
    private OnChangeDataAutoComplete mListenerChanged;
    private OnLoginListener listenerLoguin;

    public Fragment_PuntosFavoritos() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Fragment_PuntosFavoritos.
     */
    public static Fragment_PuntosFavoritos newInstance(String param1, String param2) {
        Fragment_PuntosFavoritos fragment = new Fragment_PuntosFavoritos();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Without this the fragment never receives onPrepareOptionsMenu, so the location item would
       // stay visible.
       setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the location action while this list is on screen; the item must be in the menu,
        // because findItem's result is used without a check.
        MenuItem item = menu.findItem(R.id.ic_menulocation);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View mDetalleLugaresFrecuentes =  inflater.inflate(R.layout.fragment_puntos_favoritos, container, false);
        // The application context outlives this fragment, and it is also the flag the loaders
        // test: a load requested before this line returns without doing anything.
        mcontext = getActivity().getApplicationContext();
        mLvPuntosFavoritos = (ListView) mDetalleLugaresFrecuentes.findViewById(R.id.lista_puntos_favoritos);
        // This placeholder adapter is never attached to the ListView; the list is only bound once
        // a callback delivers data. It shares the mFavoritePLace callback with the loader.
        mAdapterPuntosFavoritos = new AdapterListPuntosFavoritos(mcontext,new ArrayList(),mFavoritePLace);
        mListaPuntosFavoritos = new ArrayList<>();
        preferensActivity = new PreferensActivity();
        txt_sinPuntosFavoritos = (TextView) mDetalleLugaresFrecuentes.findViewById(R.id.txtsin_puntos_favoritos);
        sin_puntos_favoritos = getResources().getString(R.string.sinPuntosFavoritos);
        btnPuntosFavoritos = (Button) mDetalleLugaresFrecuentes.findViewById(R.id.btnagregar_lugar);
        mloadinglayout = (LinearLayout) mDetalleLugaresFrecuentes.findViewById(R.id.linear_cargando_frecuentes);
        // Starts the first load; its result arrives later through mFavoritePLace.
        getListadeLugaresFavoritos();

        btnPuntosFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set the tap is ignored; the place picker belongs to whoever
                // called setOnChangeListener.
                if (mListenerChanged==null){
                    return;
                }
                mListenerChanged.onPlacePiker();
            }
        });
        return mDetalleLugaresFrecuentes;
    }

  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
  }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * keyCode is not inspected: any key passed on by the host triggers onGoBack, if a listener is
     * set.
     */
    public void keyDown( int keyCode){

        if (mListenerChanged==null){
            return;
        }
        mListenerChanged.onGoBack();

    }

    public void setOnChangeListener(OnChangeDataAutoComplete listener){

        mListenerChanged = listener;
    }

    /**
     * Reload entry point for the host after the favourites change. The empty-list text is hidden
     * first so a non-empty result is not shown under it; a result that is still empty makes it
     * visible again.
     */
    public void setChangeList(){

        if (txt_sinPuntosFavoritos.getVisibility()==View.VISIBLE){
            txt_sinPuntosFavoritos.setVisibility(View.GONE);
        }
        getListadeLugaresFavoritos();
    }

    public void setOnloguinListener(OnLoginListener listener){
        listenerLoguin= listener;
    }

    public void getListadeLugaresFavoritos(){

        if (mcontext==null){
            return;
        }

        // The loading row is shown only when a previous update time is stored. With 0 stored, the
        // list loads without it; any other value shows it until a callback hides it.
        int ultimaupdate = preferensActivity.getLastUpdateLugares(mcontext);
        if (ultimaupdate!=0){
            mloadinglayout.setVisibility(View.VISIBLE);
        }
        // The first request passes 0 and the onShouldUpdate repeat passes 1. listenerLoguin stays
        // null unless setOnloguinListener was called before this.
        new ActionApp().GetLugarFrecuentesAsync(mcontext,mFavoritePLace,0,listenerLoguin);
    }

    /**
     * Offline fallback: parses the stored favourites, a JSON array of Ubicacion, with Gson and
     * binds them. An empty stored string, a null parse result or an empty array each end with the
     * empty-list text visible and the previous adapter left in place.
     */
    void puntosFrecuentesCatch(){

        if (mcontext==null){
            return;
        }
        if (  !preferensActivity.getListadodeLugaresFavoritos(mcontext).isEmpty()){
            Gson gson = new Gson();
            ArrayList<Ubicacion> mlistadeLugaresFavoritos = new ArrayList<>();
            JsonArray jsonArray= new JsonArray();
            String listajson = preferensActivity.getListadodeLugaresFavoritos(mcontext);
            // getAsJsonArray throws if the stored text is not a JSON array, so the stored value
            // must keep that shape.
            jsonArray = new JsonParser().parse(listajson).getAsJsonArray();
            Type listaubicaciones = new TypeToken<ArrayList<Ubicacion>>(){}.getType();
            mListaPuntosFavoritos = gson.fromJson(listajson, listaubicaciones);
            if(mListaPuntosFavoritos!=null){
                if (mListaPuntosFavoritos.size()>0){
                    // A fresh adapter is built for each load, so the ListView shows the very list
                    // object held in mListaPuntosFavoritos.
                    mAdapterPuntosFavoritos = new AdapterListPuntosFavoritos(mcontext,mListaPuntosFavoritos,mFavoritePLace);
                    mLvPuntosFavoritos.setAdapter(mAdapterPuntosFavoritos);
                    mAdapterPuntosFavoritos.notifyDataSetChanged();
                }else{
                    txt_sinPuntosFavoritos.setVisibility(View.VISIBLE);
                }
            }else{

                txt_sinPuntosFavoritos.setVisibility(View.VISIBLE);
            }

        }else{
            txt_sinPuntosFavoritos.setVisibility(View.VISIBLE);
        }
    }


    /*
            *Validamos el resultado del servicio de lugares frecuentes
             *Si el resultado es correcto mostramos los sitios favoritos del usuario
             *Si hubo un error mostramos la lista guardada localmente
            */

    ActionApp.OnFavoritePlace mFavoritePLace = new ActionApp.OnFavoritePlace() {
        // Success path: the received list replaces mListaPuntosFavoritos, and lastupdate is not
        // used here. A null list leaves the list view and the empty text as they were; only the
        // loading row is hidden.
        @Override
        public void ongetFavoritePlace(ArrayList<Ubicacion> mListaFavorita, int lastupdate) {

            mloadinglayout.setVisibility(View.GONE);

            if (mListaFavorita!=null){
                mListaPuntosFavoritos=mListaFavorita;
                if(mListaPuntosFavoritos.size()>0){
                    // Data is bound only when a context was captured in onCreateView.
                    if (mcontext!=null){
                        mAdapterPuntosFavoritos = new AdapterListPuntosFavoritos(mcontext,mListaPuntosFavoritos,mFavoritePLace);
                        mLvPuntosFavoritos.setAdapter(mAdapterPuntosFavoritos);
                        mAdapterPuntosFavoritos.notifyDataSetChanged();
                    }
                }else{
                    txt_sinPuntosFavoritos.setVisibility(View.VISIBLE);
                }
            }
        }

        // A failed fetch falls back to the locally stored copy.
        @Override
        public void onCantGetFavoritePlace() {
            mloadinglayout.setVisibility(View.GONE);
            puntosFrecuentesCatch();

        }

        // Shows the empty-list text without consulting the stored copy.
        @Override
        public void onNotMethod() {

            mloadinglayout.setVisibility(View.GONE);
            txt_sinPuntosFavoritos.setVisibility(View.VISIBLE);

        }

        // The loading row is not hidden here. It stays up until the mode-1 request answers through
        // this same callback.
        @Override
        public void onShouldUpdate() {

            if (mcontext!=null){
                new ActionApp().GetLugarFrecuentesAsync(mcontext,mFavoritePLace,1,listenerLoguin);
            }
        }

        // The server reported no change, so the stored copy is shown.
        @Override
        public void onNotChangeList() {

            mloadinglayout.setVisibility(View.GONE);
            puntosFrecuentesCatch();
        }

        @Override
        public void onCantSetFavoritePlace() {

        }

        // Sends the removal with AgregarFavoritoAsync, whose answer comes back through this
        // callback. mNewList replaces the held list without rebinding the adapter. Nothing happens
        // when no context was captured.
        @Override
        public void onRemoveFavoritePlace(Ubicacion mDeletePlace, ArrayList<Ubicacion> mNewList) {

            if (mcontext!=null){
                new ActionApp().AgregarFavoritoAsync(mcontext,mFavoritePLace,listenerLoguin);
                mListaPuntosFavoritos = mNewList;
            }

        }
    };
}
