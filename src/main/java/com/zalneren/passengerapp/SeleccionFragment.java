/*
 * Shows a title-less dialog listing the user's favourite taxi drivers with checkboxes, plus a
 * "select all" box and an accept button. It first tries a previously saved selection list from
 * preferences; otherwise it turns the stored favourite driver keys into a queue and fetches each
 * driver's details one at a time. getListadeFavoritos requests the queue's head,
 * consumeResponseDriver turns a 200 reply into an OwnerTaxi, and LoadFavoritos redraws the list,
 * pops the head, saves the list and calls getListadeFavoritos again until the queue is empty. A
 * failed or non-200 reply shows a retry panel, and the retry button restarts the chain from
 * jsonArrayKeyDriver.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.FavoritosSelectAdapter;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SeleccionFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    ListView mlv_favoritos;
    private FavoritosSelectAdapter mfavorite_select_adapter;
    /**
     * Drivers fetched so far in this chain; each 200 reply appends one and the whole list is
     * redrawn.
     */
    private ArrayList<OwnerTaxi> mArraydriver;
    private ArrayList<OwnerTaxi> lista_favoritos;
    private MainApp mMainApp;
    /**
     * Queue of driver keys still to fetch; index 0 is the one in flight and is removed only after
     * its row is shown.
     */
    private ArrayList<String> listDriverId;
    TextView textViewEmpty;
    private LinearLayout progresdialogEmpty;
    /**
     * Kept so the retry button can rebuild the queue from the same keys.
     */
    private JSONArray jsonArrayKeyDriver;
    Button btnreintentar;
    LinearLayout linear_reintentar;
    CheckBox mCheck_marcar_favoritos;
    Button btnAceptar;
    /**
     * The list currently bound to the adapter; the select-all listener edits its items directly.
     */
    private ArrayList<OwnerTaxi> mglobalListTaxi;
    private OnChangeDataAutoComplete mlistener_onchangeData;
    private  int mvalueList;
    private PreferensActivity preferensActivity;
    private ActionApp actionApp;
    ProgressDialog progressDialog;
    /**
     * Session token sent as a Bearer header, and also required to be non-empty for image URLs to
     * be built.
     */
    String tokens;
    Context mcontext;
    private int mcontador = 0;
    public static final String TAG = "SeleccionFragment";
    public SeleccionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SeleccionFragment.
     */
    public static SeleccionFragment newInstance(String param1, String param2) {
        // Stores both strings in the argument bundle so onCreate can read them back after the
        // fragment is re-created.
        SeleccionFragment fragment = new SeleccionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before the dialog window gets its content, which happens after this method
        // returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_seleccion, container, false);
        listDriverId = new ArrayList<>();
        actionApp = new ActionApp();
        lista_favoritos = new ArrayList<>();
        preferensActivity = new PreferensActivity();
        mcontext = getActivity().getApplicationContext();
        progresdialogEmpty =  (LinearLayout)view.findViewById(R.id.empty_view);
        tokens = preferensActivity.Getsession(getActivity().getApplicationContext());
        jsonArrayKeyDriver = new JSONArray();
        // Captures mlistener_onchangeData as it is now, so setOnchangeList must be called before
        // the dialog is shown for this adapter to get it; later adapters read the field again.
        mfavorite_select_adapter = new FavoritosSelectAdapter(getActivity().getApplicationContext(), new ArrayList<OwnerTaxi>(), this.mlistener_onchangeData, mlistenerSelectedValueList);
        mlv_favoritos = (ListView)view.findViewById(R.id.list_favoritos);
        textViewEmpty = (TextView)view.findViewById(R.id.emptyListView);
        linear_reintentar = (LinearLayout)view.findViewById(R.id.layout_reintentarFavoritos);
        btnAceptar = (Button)view.findViewById(R.id.btnaceptarFav);
        btnreintentar = (Button)view.findViewById(R.id.btn_retry_favoritos);
        mCheck_marcar_favoritos = (CheckBox)view.findViewById(R.id.check_all_favorites);
        mArraydriver = new ArrayList<>();
        // This listener is detached for a moment in checkListFavorite so that unchecking the box
        // there does not clear every row.
        mCheck_marcar_favoritos.setOnCheckedChangeListener(mlistenerChangeCheckbok);
        mMainApp = (MainApp)getActivity().getApplication();

        //Boton reintentar
        btnreintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the queue first means only the keys from jsonArrayKeyDriver are fetched
                // again.
                listDriverId.clear();
                mfavorite_select_adapter.clear();
                linear_reintentar.setVisibility(View.GONE);
                progresdialogEmpty.setVisibility(View.VISIBLE);
                // With no stored keys the retry panel is hidden and the spinner shows, but no
                // request is sent.
                if(jsonArrayKeyDriver != null && jsonArrayKeyDriver.length() > 0){
                    getListadeTaxisFavoritos(jsonArrayKeyDriver);
                }
            }
        });

        // A stored favourites string that is not valid JSON only logs the JSONException, so the
        // view is returned with its spinner still visible.
        try {
            String jsonReturnFavoritos = preferensActivity.getListadeFavoritos(getActivity());
            String listSelected = preferensActivity.getListaFavoritosSeleccionados(getActivity());
            if(jsonReturnFavoritos.length() > 0){
                //validar lista seleccionado

                //Si lista seleccionado ya existe pintar en el form
                if(!listSelected.equals("")&& !listSelected.equals("null")){
                    mostrarListaFromPreference(listSelected);
                }
                else{
                    //Si  no hay lista con los seleccionado entonces consultar a la api
                    if(!preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()).equals("")) {
                        // The stored string must be a JSON array of driver keys, for example
                        // ["a","b"], which starts a two-step fetch chain.
                        jsonArrayKeyDriver = new JSONArray(preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()));
                        if(jsonArrayKeyDriver != null && jsonArrayKeyDriver.length() > 0){
                            getListadeTaxisFavoritos(jsonArrayKeyDriver);
                        }
                        else{
                            // No favourites: hide accept and select-all and let the list view show
                            // its empty text.
                            btnAceptar.setVisibility(View.GONE);
                            progresdialogEmpty.setVisibility(View.GONE);
                            mlv_favoritos.setEmptyView(textViewEmpty);
                            mCheck_marcar_favoritos.setVisibility(View.GONE);
                        }
                    }
                    else{
                        btnAceptar.setVisibility(View.GONE);
                        progresdialogEmpty.setVisibility(View.GONE);
                        mlv_favoritos.setEmptyView(textViewEmpty);
                        mCheck_marcar_favoritos.setVisibility(View.GONE);
                    }
                }
            }
            else{
                if(!preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()).equals("")) {
                    jsonArrayKeyDriver = new JSONArray(preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()));
                    if (jsonArrayKeyDriver != null && jsonArrayKeyDriver.length() > 0) {
                        getListadeTaxisFavoritos(jsonArrayKeyDriver);
                    }
                    else {
                        btnAceptar.setVisibility(View.GONE);
                        progresdialogEmpty.setVisibility(View.GONE);
                        mlv_favoritos.setEmptyView(textViewEmpty);
                    }
                }else {
                    btnAceptar.setVisibility(View.GONE);
                    progresdialogEmpty.setVisibility(View.GONE);
                    mlv_favoritos.setEmptyView(textViewEmpty);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Accept only closes the dialog; the choices live in the OwnerTaxi objects the adapter and
        // the saved list share.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;

    }

    /**
     * Restores a list saved by LoadFavoritos without any network call, then sets the select-all
     * box from the restored flags.
     */
    public void mostrarListaFromPreference(String lista){
        Gson gson = new Gson();
        Type listType = new TypeToken< ArrayList<OwnerTaxi> >(){}.getType();
        // Gson returns null for the text "null", which the next check skips.
        lista_favoritos  =  gson.fromJson(lista, listType);
        if(lista_favoritos != null){
            mfavorite_select_adapter = new FavoritosSelectAdapter(getActivity().getApplicationContext(), lista_favoritos, this.mlistener_onchangeData, mlistenerSelectedValueList);
            mlv_favoritos.setAdapter(mfavorite_select_adapter);
            progresdialogEmpty.setVisibility(View.GONE);
            mglobalListTaxi = lista_favoritos;
            mCheck_marcar_favoritos.setVisibility(View.VISIBLE);
            checkListFavorite(lista_favoritos);
            if(btnAceptar.getVisibility() == View.GONE) btnAceptar.setVisibility(View.VISIBLE);
        }
    }


    public void onButtonPressed(Uri uri) {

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
     * Gson builds an ArrayList for a Collection type, which makes the cast hold; this replaces the
     * queue rather than adding to it.
     */
    private void getListadeTaxisFavoritos(JSONArray jsonArray){
        Type collectionType = new TypeToken<Collection<String>>(){}.getType();
        listDriverId = (ArrayList<String>)new Gson().
                fromJson(jsonArray.toString(), collectionType);
        getListadeFavoritos();
    }

    /**
     * Sends one request at a time for the queue head; an empty queue ends the chain.
     */
    void getListadeFavoritos(){
        String host = preferensActivity.GetHost(mcontext);


        if( listDriverId.size() > 0) {
            String url = host +"/c1/driver/" + listDriverId.get(0).toString() + "/details";
            getInfoDriverAsync getinfodriver = new getInfoDriverAsync();
            getinfodriver.execute(url, listDriverId.get(0).toString());
        }
    }

    class getInfoDriverAsync extends AsyncTask<String, Void, JsonObject>{
        String url = "";
        String host = "";
        String key ="";
        ApiServer _mAppConnection;
        /**
         * Makes sure preferences exist and reads the host used to rewrite image URLs; if mcontext
         * is null the host stays empty.
         */
        public getInfoDriverAsync(){
            if(preferensActivity == null)preferensActivity = new PreferensActivity();
            if(mcontext != null)host = preferensActivity.GetHost(mcontext);
        }

        @Override
        protected JsonObject doInBackground(String... strings) {
            // The task's key is fixed here, so each task handles exactly one driver.
            url = strings[0].toString();
            key = strings[1].toString();
            // Without a context no request is sent and the chain stops with the spinner still
            // showing.
            if(mcontext != null){
                _mAppConnection = mMainApp.getConnetionApp();
                Call<JsonObject> getdriver = _mAppConnection.getDriverInformation(url,
                        "Bearer " + tokens);
                // Only queues the call; the reply arrives later through this callback, not through
                // the task's return value.
                getdriver.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Log.d(TAG, "Entro al response ");
                        if(response != null)consumeResponseDriver(response);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if(t != null){
                            Log.e(TAG,"Error " + t.toString());
                        }
                        reintentarFavoritosList();
                    }
                });
            }
            // The empty object carries no data; results flow only through the callback.
            return new JsonObject();

        }


        private  void consumeResponseDriver(Response<JsonObject> response){
            String urlimage;
            String name;
            // 400 and any unlisted code show the retry panel; 401 changes nothing, so the chain
            // stops and the screen stays as it was.
            int codeResponse = response.code();
            switch (codeResponse){
                case 400:
                    reintentarFavoritosList();
                    break;
                case 401:
                    break;
                case 200:
                    JsonObject json_response_driver = response.body();
                    // A driver without photos (null or an empty array) gets no image URL.
                    urlimage = !tokens.equals("") ? (json_response_driver.get("smallImages").isJsonArray() && json_response_driver.get("smallImages").getAsJsonArray().size() > 0 ? json_response_driver.get("smallImages").getAsJsonArray().get(0).toString().replaceAll("\"","").replace("http://0.0.0.0:8000", host) + "=s80-c": null): null;
                    // Assumes the reply has a "name" field; the driver starts unselected.
                    name = json_response_driver.get("name").getAsString();
                    OwnerTaxi ownertaxi = new OwnerTaxi(key,name,false,urlimage);
                    mArraydriver.add(ownertaxi);
                    LoadFavoritos(mArraydriver);
                    break;
                default:
                    reintentarFavoritosList();
                    break;
            }

        }
    }

    /**
     * Runs the UI changes on the main thread so it can be called from the network callback; a
     * detached fragment is skipped.
     */
    private void reintentarFavoritosList(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnAceptar.setVisibility(View.GONE);
                    mCheck_marcar_favoritos.setVisibility(View.GONE);
                    progresdialogEmpty.setVisibility(View.GONE);
                    linear_reintentar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

   /**
    * Rebuilds the adapter on each call with the full list so far, scrolls to the newest row, then
    * continues the chain.
    */
   public void LoadFavoritos(final ArrayList<OwnerTaxi> listadetaxis){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listadetaxis != null){
                        if(mCheck_marcar_favoritos.getVisibility() == View.GONE)mCheck_marcar_favoritos.setVisibility(View.VISIBLE);
                        mfavorite_select_adapter = new FavoritosSelectAdapter(getActivity().getApplicationContext(), listadetaxis, mlistener_onchangeData, mlistenerSelectedValueList);
                        mlv_favoritos.setAdapter(mfavorite_select_adapter);
                        // With 3 rows the selection moves to position 2, the driver just added.
                        mlv_favoritos.setSelection(mfavorite_select_adapter.getCount() - 1);
                        progresdialogEmpty.setVisibility(View.GONE);
                        mglobalListTaxi = listadetaxis;
                        // Popping the head here is what moves the chain forward; without it the
                        // next getListadeFavoritos would ask for the same driver again.
                        if( listDriverId.size() > 0) listDriverId.remove(0);
                    }

                    // Saves after every driver, so a partly loaded list is kept if the chain stops
                    // midway.
                    String jsonTaxis = new Gson().toJson(mglobalListTaxi);
                    preferensActivity.setListSelectitem("LISTSELECT", jsonTaxis ,getActivity());
                    // Request the next pending driver, if any
                    getListadeFavoritos();
                    if(btnAceptar.getVisibility() == View.GONE) btnAceptar.setVisibility(View.VISIBLE);
                }
            });
        }
   }

    /**
     * Callback type through which an adapter reports the list after a row's choice changes.
     */
    public interface OnCheckSelectList{
        public void onCheckValuesSelectedList(ArrayList<OwnerTaxi> listTaxis);
    }

    /**
     * Row model shared by the adapter and the select-all listener, so changing selected here is
     * what the list shows after notifyDataSetChanged.
     */
    public class OwnerTaxi{
        String key;
        String name;
        boolean selected;
        String urlimage;


        public OwnerTaxi (String key, String name, boolean selected, String urlimage){
            this.key = key;
            this.name = name;
            this.selected = selected;
            this.urlimage = urlimage;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getUrlimage() {return urlimage;}

        public void setUrlimage(String urlimage) {this.urlimage = urlimage;}
    }

    /**
     * Takes effect only for adapters built after it is called.
     */
    public void setOnchangeList(OnChangeDataAutoComplete mlistener){
        mlistener_onchangeData = mlistener;
    }

    /**
     * Given to every adapter; keeps the select-all box in step with the rows.
     */
    final OnCheckSelectList mlistenerSelectedValueList = new OnCheckSelectList() {
        @Override
        public void onCheckValuesSelectedList(ArrayList<OwnerTaxi> listTaxis) {
            if(listTaxis != null){
                checkListFavorite(listTaxis);
            }
        }
    };

    /**
     * Checks the box when every row is selected, for example 3 of 3; with 2 of 3 it unchecks it.
     * An empty list counts as all selected.
     */
    public void checkListFavorite(ArrayList<OwnerTaxi> listTaxis){
        if(listTaxis != null ){
            int seleccionados = 0;
            int countList = listTaxis.size();
            for(OwnerTaxi taxi : listTaxis){
                if(taxi.isSelected())++seleccionados;
            }
            if(seleccionados == countList) {
                // This fires the select-all listener, which marks every row selected again and
                // refreshes the adapter.
                mCheck_marcar_favoritos.setChecked(true);
            }
            else{
                if(mCheck_marcar_favoritos.isChecked()){
                    // Uncheck without triggering the select-all listener
                    mCheck_marcar_favoritos.setOnCheckedChangeListener(null);
                    // Kept silent so that deselecting one row unchecks the box without clearing
                    // the other rows.
                    mCheck_marcar_favoritos.setChecked(false);
                    mCheck_marcar_favoritos.setOnCheckedChangeListener(mlistenerChangeCheckbok);
                }
            }
        }
    }

    final CheckBox.OnCheckedChangeListener mlistenerChangeCheckbok = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Before any list is shown there is nothing to change, so toggling the box has no
            // effect.
            if(mglobalListTaxi != null){
                if(isChecked){
                    for(OwnerTaxi taxisel : mglobalListTaxi){
                        taxisel.setSelected(true);
                    }
                }
                else{
                    for(OwnerTaxi taxisel : mglobalListTaxi){
                        taxisel.setSelected(false);
                    }
                }
                // Redraws the rows so their checkboxes match the new flags.
                if(mfavorite_select_adapter != null)mfavorite_select_adapter.notifyDataSetChanged();
            }

        }
    };
}
