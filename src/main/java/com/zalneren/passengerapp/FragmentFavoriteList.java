/*
 * Shows the user's favorite drivers in a list and lets them remove one. On view creation it reads
 * the stored JSON array of driver keys from preferences and fetches the details one driver at a
 * time. getListadeFavoritos requests the key at the head of listDriverId, and consumeDataDriver
 * turns the reply into a Taxi. LoadFavoritos then adds that Taxi to the adapter, drops the head
 * key and calls getListadeFavoritos again, until the queue is empty. A removal tap comes back
 * through listeneronchangeData, is sent by removeTaxiFavorite, and on success
 * removeTaxistaForPreference rewrites the stored list and the adapter. setOnChangeDataListener and
 * setListenerLogin are expected to be called before responses arrive, since several response paths
 * call those listeners.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.DriverDelete;
import com.zalneren.passengerapp.models.FavoritosAdapter;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnStateConenction;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.service.ServiceConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentFavoriteList extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Passed as the last argument of DialogFragmentPreView.newInstance when a driver's photo
     * preview is opened.
     */
    private static final int CONDUCTOR = 1;

    private String mParam1;
    private String mParam2;
    Timer timer;
    private String stringTime;
    private int TimeCounter =0;
    PreferensActivity preferensActivity;
    /**
     * Holds the parsed stored favorites; the retry button only restarts fetching while this is
     * non-null.
     */
    JSONArray jsonArrayKeyDriver;
    /**
     * Removal requests are sent only while this is non-zero. It starts at 1 and then takes
     * whatever code setShowDisconnect or seTHideDisconnect last received.
     */
    int mPassengerDesconectado = 1;
    private OnChangeDataAutoComplete mlistenerChangeData ;
    RecyclerView myrecycler ;
    private RecyclerView.LayoutManager mLayoutManager;
    private FavoritosAdapter mAdapter;
    private String host;
    String tokens;
    ApiServer mAppConnection;
    MainApp mMainApp;
    final public static String TAG = FragmentFavoriteList.class.getSimpleName();
    /**
     * Rebuilt as a one-element list for each successful driver reply before it is handed to
     * LoadFavoritos.
     */
    private ArrayList<Taxi> mArraydriver;
    String sin_comunicacion_servidor = "";
    String conductor_eliminado = "";
    String eliminado = "";
    String sin_conductor_favorito = "";
    String problema_borrar_conductor ="";
    OnLoginListener listenerlogin;
    ActionApp actionApp;
    Button btnReintentar ;
    LinearLayout mLayoutReintentar;
    /**
     * Shared by the loading and removal paths; onRemoveTaxiFavorite replaces it, so result
     * handlers dismiss whichever dialog was shown last.
     */
    ProgressDialog progressDialog;
    TextView txt_sinFavoritos;
    TextView textviewSinConexion;
    /**
     * Queue of driver keys still to fetch; index 0 is the request in flight, and it is removed
     * only once that driver has been added to the list.
     */
    private ArrayList<String> listDriverId;
    OnStateConenction listenerdeconexion;
    public ArrayList<Taxi> listadeTaxistas = null;
    public FragmentFavoriteList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentFavoriteList.
     */
    public static FragmentFavoriteList newInstance(String param1, String param2) {
        // The parameters travel in the arguments Bundle so Android can re-create the fragment with
        // them; onCreate reads them back.
        FragmentFavoriteList fragment = new FragmentFavoriteList();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onPrepareOptionsMenu for this fragment, which hides the
        // location item.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shown before inflation and kept up until the first driver is listed, a failure is shown,
        // or the empty-favorites branch dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.cargando_favoritos));
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_favorite_list, container, false);
        myrecycler      = (RecyclerView) view.findViewById(R.id.recyclerfavoritos);
        myrecycler.setHasFixedSize(true);
        mLayoutManager  = new LinearLayoutManager(getActivity());
        myrecycler.setLayoutManager(mLayoutManager);
        // Starts empty and is wired to listeneronchangeData, so remove, share and preview taps in
        // the rows come back to this fragment.
        mAdapter        = new FavoritosAdapter(new ArrayList<Taxi>(),listeneronchangeData,getActivity().getApplicationContext());
        myrecycler.setAdapter(mAdapter);
        preferensActivity = new PreferensActivity();
        jsonArrayKeyDriver = new JSONArray();
        // Session token sent as a Bearer header on both requests; getPhoto returns no photo while
        // it is empty.
        tokens = preferensActivity.Getsession(getActivity().getApplicationContext());
        mLayoutReintentar = (LinearLayout) view.findViewById(R.id.layout_reintentarFav);
        btnReintentar = (Button) view.findViewById(R.id.btn_retry_favorite);
        listDriverId = new ArrayList<>();
        actionApp   = new ActionApp();
        textviewSinConexion = (TextView) view.findViewById(R.id.errorsincomunicacion);
        txt_sinFavoritos    = (TextView) view.findViewById(R.id.txtsin_favoritos);
        sin_comunicacion_servidor =  getResources().getString(R.string.sin_comunicacion_servidor);
        sin_conductor_favorito = getResources().getString(R.string.sin_favoritos);
        conductor_eliminado = getResources().getString(R.string.eliminando_conductor);
        problema_borrar_conductor = getResources().getString(R.string.probema_borrar_conductor);
        mMainApp = (MainApp) getActivity().getApplicationContext();
        host = preferensActivity.GetHost(getActivity().getApplicationContext());
        mAppConnection= mMainApp.getConnetionApp();
        try {
            // An empty stored string or an empty JSON array shows the no-favorites text instead of
            // starting a fetch. For example, ["k1","k2"] starts the chain with two keys.
            if(!preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()).equals(""))
            {
                jsonArrayKeyDriver =  new JSONArray(preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()));
                if(jsonArrayKeyDriver != null && jsonArrayKeyDriver.length() >0 )
                {
                    getListadeTaxisFavoritos(jsonArrayKeyDriver);
                }
                else {
                    progressDialog.dismiss();
                    txt_sinFavoritos.setVisibility(View.VISIBLE);
                }
            } else {
                progressDialog.dismiss();
                txt_sinFavoritos.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
            btnReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Retry resumes the chain at the first favorite still pending in listDriverId, so the
               // drivers already listed are not fetched and added again.
               if(jsonArrayKeyDriver != null) {
                    listadeTaxistas = new ArrayList<>();
                   getListadeFavoritos();
                }
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide menu item like this
        menu.findItem(R.id.ic_menulocation).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }
    private void getListadeTaxisFavoritos(JSONArray jsonListaFavoritos)
    {
        // The TypeToken keeps the generic type Collection<String> so Gson can build the list. For
        // example, ["k1","k2"] becomes listDriverId [k1, k2].
        Type listType = new TypeToken<Collection<String>>(){}.getType();
         listDriverId = new Gson().fromJson(jsonListaFavoritos.toString(),listType);
         getListadeFavoritos();
    }
    /**
     * Performs one step of the fetch chain: it requests only the head key. An empty queue does
     * nothing, which is how the chain ends.
     */
    void  getListadeFavoritos()
    {
        String url="";
        FavoritosListAsync favoritosListAsync;
        String host_name = preferensActivity.GetHost(getActivity().getApplicationContext());
        if(listDriverId.size()>0)
        {
            // For example, head key k1 gives host + "/c1/driver/k1/details".
            url = host_name + "/c1/driver/"+listDriverId.get(0).toString() +"/details";
            favoritosListAsync = new FavoritosListAsync();
            favoritosListAsync.execute(url,listDriverId.get(0).toString ());
        }
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Posts to the UI thread, then adds the drivers, scrolls to the end, drops the head key and
     * requests the next one. Dropping the head before calling getListadeFavoritos is what advances
     * the chain; otherwise the same driver would be requested again. Trace: [k1,k2] becomes [k2]
     * after k1 is listed, then [] after k2, and the chain stops. The head is still dropped when
     * the list passed in is null.
     */
    public void LoadFavoritos(final List<Taxi> listadetaxis) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        if (listadetaxis != null) {

                            mAdapter.Add(listadetaxis,stringTime,timer);
                        }
                    myrecycler.scrollToPosition(mAdapter.getItemCount() - 1);
                    if(listDriverId.size() >0) {
                        listDriverId.remove(0);
                    }
                   getListadeFavoritos();// Recursividad

                    // Only the first listed driver finds the dialog still showing; later calls
                    // skip the dismiss.
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * The keycode is not used; the back action is forwarded only when a change-data listener is
     * set.
     */
    public void keyBack(int keycode) {
        if(mlistenerChangeData !=null)
        {
            mlistenerChangeData.onGoBack();
        }
    }
    public void onButtonPressed(Uri uri) {
    }

    public void setOnChangeDataListener(OnChangeDataAutoComplete mListener) {
        this.mlistenerChangeData = mListener;
    }
    public void setOnclickListenerRemoveFavorite(OnChangeData mlisterner){
        
    }
    /**
     * Hides the list and shows the retry layout. The failed key stays at the head of listDriverId,
     * so retry requests it again.
     */
    public void cantGetFavorite() {
        mLayoutReintentar.setVisibility(View.VISIBLE);
        myrecycler.setVisibility(View.GONE);
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * Passes a DriverDelete carrying the key, with the Bearer token, to the removal call. The HTTP
     * outcome goes to actionResponse, while a transport failure hands the progress dialog to
     * CantRemoveTaxi so the listener can close it.
     */
    private void removeTaxiFavorite(String url, final String key)
    {
        DriverDelete driverDelete = new DriverDelete();
        driverDelete.driver_key = key;
        Call<ResponseBody> serverList =  mAppConnection.removerTaxiFromList(url,"Bearer "+tokens,driverDelete);
        serverList.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    actionResponse(response,key);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    Log.e(TAG,"Error al borrar el conductor "+t.toString());
                }
                mlistenerChangeData.CantRemoveTaxi(progressDialog);

            }
        });
    }
    /**
     * Only 200 removes the driver locally. 401 clears the saved session and then reports an
     * authorization error. 400, 500 and any other code show the removal problem message and go
     * back.
     */
    private  void actionResponse(Response<ResponseBody> response,String key)
    {
        int codestatus = response.code();
        switch (codestatus) {
            case 200: // HTTP_OK = 200;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessageComunicate(FragmentFavoriteList.this.getString(R.string.conductor_eliminado));
                            removeTaxistaForPreference(key);
                        }
                    });
                }
                break;
            case 401: //HTTP_UNAUTHORIZED = 401;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (FragmentFavoriteList.this.preferensActivity != null) {
                                // Saving an empty session clears it from preferences, so later
                                // screens no longer have this token.
                                FragmentFavoriteList.this.preferensActivity.SaveSession("",getActivity().getApplicationContext());
                                
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
                // The login error and back navigation run only when a change-data listener has
                // been set.
                if (mlistenerChangeData == null) return;
                listenerlogin.OnAuthorizationError();
                mlistenerChangeData.onGoBack();
                break;
            case 400: // HTTP_BAD_REQUEST = 400
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessageComunicate(problema_borrar_conductor);
                            if(progressDialog !=null) {progressDialog.dismiss(); }
                            if(mlistenerChangeData !=null) {mlistenerChangeData.onGoBack();}
                            
                        }
                    });
                }
                break;
            case 500: //HTTP_INTERNAL_ERROR = 500
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessageComunicate(problema_borrar_conductor);
                            if(progressDialog !=null) {progressDialog.dismiss(); }
                            mlistenerChangeData.onGoBack();
                            
                        }
                    });
                }
                break;
            default:
                // Unlike the other branches, this runs on the calling thread instead of being
                // posted to the UI thread.
                showMessageComunicate(problema_borrar_conductor);
                if(progressDialog !=null) {progressDialog.dismiss(); }
                mlistenerChangeData.onGoBack();
                break;

        }
    }
    /**
     * Rebuilds the stored array without the entries whose trimmed text equals the trimmed key. For
     * example, ["k1"," k2"] with key "k2" leaves ["k1"]. An empty result is stored as the empty
     * string, which is the form the check in onCreateView treats as no favorites. The adapter row
     * is then removed, and the listener receives the newly stored string.
     */
    private void removeTaxistaForPreference( String key)
    {
        JSONArray jsoNewArraylist  ;
        try {
        JSONArray jsonArray = new JSONArray(preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()));
        jsoNewArraylist = new JSONArray();
            int tam = jsonArray.length();
            for (int i = 0; i < tam; i++) {
                if (! jsonArray.get(i).toString().trim().equals(key.trim())){
                    jsoNewArraylist.put(jsonArray.get(i));
                }
            }
            if(jsoNewArraylist.length() == 0) {
                preferensActivity.setListadeFavoritos(Constants.LISTADEFAVORITOS, "", getActivity().getApplicationContext());
            } else {
                preferensActivity.setListadeFavoritos(Constants.LISTADEFAVORITOS, jsoNewArraylist.toString(), getActivity().getApplicationContext());
            }

            mAdapter.Remove(key);
            mlistenerChangeData.onFavoriteChanged(preferensActivity.getListadeFavoritos(getActivity().getApplicationContext()));
             if(progressDialog.isShowing()) {
                 progressDialog.dismiss();
             }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setListenerConnection(OnStateConenction mListenerConnection ) {
        this.listenerdeconexion = mListenerConnection;
    }
    /**
     * Sets the code that gates removal and shows the no-connection text once the view exists.
     */
    public void setShowDisconnect(int Code) {
        this.mPassengerDesconectado = Code;
        if (textviewSinConexion != null) {
            textviewSinConexion.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same as setShowDisconnect but hides the no-connection text; the code passed in still decides
     * whether removal is allowed.
     */
    public void seTHideDisconnect(int Code) {
        this.mPassengerDesconectado =  Code;
        if (textviewSinConexion != null) {
            textviewSinConexion.setVisibility(View.GONE);
        }
    }
    public void setListenerLogin(OnLoginListener listener) {
        this.listenerlogin = listener;
    }
    /**
     * Receives the adapter's row events. Only removal, sharing and photo preview act here; every
     * other callback is left empty.
     */
    final OnChangeData listeneronchangeData = new OnChangeData() {
        @Override
        public void onTaxiFromBeacon(Taxi taxi, LatLng origin, State state) {
        }

        @Override
        public void onSetCostChange(ServiceConnection.StructurCost estructureCost) {
        }

        @Override
        public void OnDriverShare(Taxi mTaxi) {

        }

        @Override
        public void onRemoveTaxiFavorite(final String key) {
            // While the code is zero a removal tap is ignored, with no message shown.
            if (mPassengerDesconectado != 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new non-cancelable dialog is created for each removal, so the user
                        // cannot dismiss it while the request is pending.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(conductor_eliminado);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        final String url = preferensActivity.GetHost(getActivity().getApplicationContext()) + "/c1/removeFavorite";
                        removeTaxiFavorite(url, key);
                    }
                });

            }
        }

        @Override
        public void onShareDriver(String piquera) {
            actionApp.shareDriver(piquera,getActivity());
        }
        @Override
        public void onChatReciveForTaxi(ChatMessage mensaje) {

        }
        @Override
        public void onSendChatTaxi(ChatMessage mMensaje, String taxiKey) {

        }
        @Override
        public void onCantSendChatTaxi(ChatMessage mMensaje) {

        }

        @Override
        public void onReciveAbort(String Token, int code, String Mensaje) {

        }

        @Override
        public void onCantConnectWithTaxi(String taxiKey) {

        }

        @Override
        public void onPreViewFoto(Taxi mtaxi) {
            // A null taxi is only logged; otherwise the preview uses the taxi's piquera and driver
            // values.
            if (mtaxi != null) {
               mostrarPreviewFotoConductor(mtaxi.getPiquera(), mtaxi.getDriver(), CONDUCTOR);
            } else {
                Log.d(TAG, "null");
            }
        }
        @Override
        public void onGetTaxiForBarcode(Taxi mtaxi, State ordenedIn) {

        }
        @Override
        public void onNewTaxiRecive(Taxi inf, LatLng position, State ordenes) {

        }

        @Override
        public void onCantGetDriver() {

        }
        @Override
        public void onRemoveTaxista(String Key,int location)
        {
        }
    };
    /**
     * On 200 it reads key, name, phone and id from the body as strings, and id becomes the Taxi's
     * piquera. The remaining Taxi fields are blank, null, zero or false, apart from the photo.
     * LoadFavoritos then continues the chain. A 400, 500 or other code hands the progress dialog
     * to CantGetMyFavorite; the head key stays queued, so the chain stops there.
     */
    private void consumeDataDriver(Response<JsonObject> response)
    {
        int codestatus = response.code();
        switch (codestatus) {

            case 200: // HTTP_OK = 200;
                if(getActivity() != null) {
                    // Hides the retry layout, since a success can follow an earlier failure and
                    // retry.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutReintentar.setVisibility(View.GONE);
                            myrecycler.setVisibility(View.VISIBLE);
                            }
                        });
                }
                JsonObject innerObject = response.body();
                String photo = getPhoto(innerObject);
                String key          = innerObject.get("key").getAsString();
                String driver       = innerObject.get("name").getAsString();
                String phone        = innerObject.get("phone").getAsString();
                String piquera      = innerObject.get("id").getAsString();

                mArraydriver = new ArrayList<>();
                Taxi taxi = new Taxi(key, piquera, driver, "", "", null
                        , null, "", null, 0
                        , 0, null
                        , phone, null, null, "", null
                        , null, photo, false, 0);
                mArraydriver.add(taxi);
                LoadFavoritos(mArraydriver);
                break;
            case 401: //HTTP_UNAUTHORIZED = 401;
                // Clears only the in-memory token, so later photo lookups return empty; the stored
                // session is not changed here.
                tokens = "";
                if (getActivity() != null) {
                    if(progressDialog !=null) {progressDialog.dismiss(); }
                    listenerlogin.OnAuthorizationError();
                    mlistenerChangeData.onGoBack();
                }
                break;
            case 400: // HTTP_BAD_REQUEST = 400
                mlistenerChangeData.CantGetMyFavorite(progressDialog);
                break;
            case 500: //HTTP_INTERNAL_ERROR = 500
                mlistenerChangeData.CantGetMyFavorite(progressDialog);
                break;
            default:
                mlistenerChangeData.CantGetMyFavorite(progressDialog);
                break;

        }
    }
    /**
     * doInBackground only enqueues the Retrofit call and returns an empty JsonObject. Driver data
     * arrives through the callback and goes to consumeDataDriver or cantGetFavorite, not through
     * onPostExecute.
     */
    class FavoritosListAsync extends AsyncTask<String, Void, JsonObject> {
        String url = "";
        String key="";
        String host = "";
        public FavoritosListAsync() {
            if(getActivity() !=null) {
                host = preferensActivity.GetHost(getActivity().getApplicationContext());
            }
        }
        @Override
        protected JsonObject doInBackground(String... Strings) {
            url = Strings[0].toString();
            key = Strings[1].toString();

            Call<JsonObject> jsongetDriverinformation = mAppConnection.getDriverInformation(url,"Bearer "+ tokens);
            jsongetDriverinformation.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response != null) {
                        consumeDataDriver(response);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                        // The failure is posted to the UI thread because cantGetFavorite changes
                        // view visibility.
                        Log.e(TAG,"Error get favoritos ");
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cantGetFavorite();
                            }
                        });
                    }
                }
            });
            return new JsonObject();
        }

        @Override
        protected void onPostExecute(JsonObject jsonObject) {
            super.onPostExecute(jsonObject);
        }
    }
    private String getPhoto(JsonObject jsonObjectPhoto )
    {
        String smallimages="";
        if(!tokens.equals("")) {
            // A driver without photos (null or an empty array) gets an empty photo string too.
            if (jsonObjectPhoto.get("smallImages").isJsonArray() && jsonObjectPhoto.get("smallImages").getAsJsonArray().size() > 0) {
                JsonArray jsonArrayPhotos = jsonObjectPhoto.get("smallImages").getAsJsonArray();
                smallimages = jsonArrayPhotos.get(0).toString().replaceAll("\"", "").replace("http://0.0.0.0:8000", host);
            }
        }
        return  smallimages;
    }
    /**
     * A null or empty piquera opens no dialog.
     */
    private void mostrarPreviewFotoConductor(String piquera, String driver, int tipo){
        if(piquera != null && !piquera.equals(""))
        {
            DialogFragmentPreView dialogfragmentpreview = DialogFragmentPreView.newInstance(piquera,driver,tipo);
            if (!dialogfragmentpreview.isVisible()) {
                dialogfragmentpreview.show(getFragmentManager(),
                        DialogFragmentPreView.TAG);
            }
        }
    }
    /**
     * The dialog is not cancelable, so it closes only through its OK button.
     */
    private void showMessageComunicate(String messages )
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.aviso))
                .setMessage(messages)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();

    }

}
