/*
 * Shows the passenger's blacklisted drivers and lets the passenger remove them. The blacklist is a
 * JSON array of driver keys kept in the preferences. The fragment fetches each driver's details
 * one request at a time: every successful answer adds a Taxi, rebuilds the list adapter, drops
 * that key from the pending list and starts the next request. A failure stops the chain and shows
 * a retry layout, and the retry resumes from the key that failed. A removal sends the key to the
 * server, and on success drops it from the adapter and from the stored blacklist. Loading and
 * removal share one progress dialog field.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.AdapterBlackList;
import com.zalneren.passengerapp.models.DriverDelete;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields are set up in onCreateView, so every loading and removal path assumes the view has
 * already been created.
 */
public class BlackListFragment extends Fragment {
    public static final String TAG = "BlackListFragment";
    /**
     * Receives onGoBack when loading gets a 401, when a removal gets 400 or another unhandled
     * code, and when keyBack is called; LoadTaxi also hands it to every adapter it builds.
     */
    OnChangeDataAutoComplete mlistenerOnChangeDate;
    /**
     * Told of an authorization error when a removal answers 401.
     */
    OnLoginListener mlistenerLogin;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Shared by showDialog and removeDriverFavoriteIon; each call replaces the reference, so a
     * later dismiss only reaches the most recently created dialog.
     */
    ProgressDialog mprogressDialog;
    private String mParam1;
    private String mParam2;

    private LinearLayout mLayoutReintentar;
    ListView mlistBlacklistlv;
    TextView mtxtSinBlacklist;
    Button btnReintentar;
    String host;
    PreferensActivity preferens;
    /**
     * Empty list given to the first adapter in onCreateView; LoadTaxi later replaces that adapter
     * with one built on mArraydriver.
     */
    ArrayList<Taxi> mlistadeTaxi;
    /**
     * Read once in onCreateView; used to decide whether driver images are resolved and as the
     * bearer token for removals.
     */
    private String token;

    private AdapterBlackList madapterBlacklist;
    /**
     * Taxis loaded so far; only grows, so a retry keeps the drivers that already loaded.
     */
    private ArrayList<Taxi> mArraydriver;
    /**
     * Keys still waiting to be fetched; the head is always the key currently being requested.
     */
    private ArrayList<String> listBlacklist;
    MainApp mMainApp;


    public BlackListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BlackListFragment.
     */
    public static BlackListFragment newInstance(String param1, String param2) {
        BlackListFragment fragment = new BlackListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_black_list, container, false);
        mlistadeTaxi = new ArrayList<>();
        madapterBlacklist = new AdapterBlackList(getActivity().getApplicationContext(), mlistadeTaxi, this.mlistenerAutoComplete, mlistenerRemoveTaxiBlacklist);
        mlistBlacklistlv = (ListView) view.findViewById(R.id.blacklistlv);
        btnReintentar = (Button) view.findViewById(R.id.btn_reintentar_blacklist);
        preferens = new PreferensActivity();
        // An empty string here means no blacklist has been stored; removeTaxistaForPreference
        // writes that same empty string when the last key goes.
        String mlistdeBlackList = preferens.getListadeBlackList(this.getActivity());
        listBlacklist = new ArrayList<>();
        mMainApp = (MainApp) getActivity().getApplication();
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Gson is only run on a non-empty string; otherwise listBlacklist stays the empty list
        // created above.
        if (!mlistdeBlackList.isEmpty())
            listBlacklist = new Gson().fromJson(mlistdeBlackList, listType);
        mLayoutReintentar = (LinearLayout) view.findViewById(R.id.layout_reintentarBlackList);
        host = preferens.GetHost(getActivity());
        mtxtSinBlacklist = (TextView) view.findViewById(R.id.txt_sin_blacklist);
        mArraydriver = new ArrayList<>();
        token = preferens.Getsession(getActivity().getApplicationContext());
        // An empty array starts no request, so no response would ever dismiss a dialog shown for
        // it; both empty forms go straight to the "no blacklist" text.
        if (!mlistdeBlackList.isEmpty() && !mlistdeBlackList.equals("[]")) {
            showDialog();
            showFavoriteListe();
        } else {
            mtxtSinBlacklist.setVisibility(View.VISIBLE);
        }


        // Restarts the chain from the head of listBlacklist, which still holds the key that
        // failed, because keys are only removed after a successful load.
        btnReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
                mLayoutReintentar.setVisibility(View.GONE);
                mlistBlacklistlv.setVisibility(View.VISIBLE);
                showFavoriteListe();
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the location menu entry while this fragment is shown.
        MenuItem menuItem = menu.findItem(R.id.ic_menulocation);
        menuItem.setVisible(false);
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Builds a fresh non-cancelable dialog on the UI thread; if the fragment is no longer attached
     * to an activity, nothing is shown.
     */
    void showDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mprogressDialog = new ProgressDialog(getActivity());
                    mprogressDialog.setMessage(getString(R.string.cargando_blacklist));
                    mprogressDialog.setCancelable(false);
                    mprogressDialog.show();
                }
            });
        }

    }

    // Loads the details of the first pending driver; LoadTaxi continues with the next one
    private void showFavoriteListe() {
        // On an empty list the chain simply ends. For a key k this requests host +
        // "/c1/driver/k/details", with the key passed along so the response can be tied to it.
        if (listBlacklist.size() > 0) {
            String driverKey = listBlacklist.get(0).toString();
            String url = host + "/c1/driver/" + driverKey + "/details";
            new getDriver().execute(url, driverKey);
        }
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
     * keyCode is not used; the call only forwards a go-back to the listener when one is set.
     */
    public void keyBack(int keyCode) {
        if (mlistenerOnChangeDate == null)
            return;
        mlistenerOnChangeDate.onGoBack();
    }

    public void setOnchangeListener(OnChangeDataAutoComplete mlistener) {
        mlistenerOnChangeDate = mlistener;
    }

    public void setLoginListener(OnLoginListener mlistener) {
        mlistenerLogin = mlistener;
    }

    public void onButtonPressed(Uri uri) {

    }

    /**
     * Params: the driver's details URL and its key. It only enqueues the request; the answer
     * arrives in getInfoDriverIon's callback.
     */
    class getDriver extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            getInfoDriverIon(params[0], params[1]);
            return null;
        }
    }

    void getInfoDriverIon(String url, final String driverkey) {
        // Read fresh from the preferences on every request, unlike the token field captured in
        // onCreateView.
        final String sesionToken = preferens.Getsession(getActivity().getApplicationContext());
        Call<JsonObject> call;
        // url is the complete details URL built in showFavoriteListe.
        call = mMainApp.getConnetionApp().getDriverInformation(url, "Bearer " + sesionToken);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Responses go to consumeDriverResponse; a network failure shows the retry layout
                // through cantGetBlacklist.
                if (response != null)
                    consumeDriverResponse(response, driverkey);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (t != null)
                    Log.d(TAG, "Este es el error " + t.toString());
                cantGetBlacklist();
            }
        });
    }

    private void consumeDriverResponse(Response<JsonObject> response, String driverkey) {
        // Only 200 continues the chain; 400 and other codes stop it with the retry layout; 401
        // closes the dialog and asks the listener to go back.
        switch (response.code()) {
            case 200:
                // Any success hides the retry layout and dismisses the loading dialog, so after
                // the first driver the rest load without a dialog.
                mLayoutReintentar.setVisibility(View.GONE);
                mlistBlacklistlv.setVisibility(View.VISIBLE);
                if (mprogressDialog != null && mprogressDialog.isShowing())
                    mprogressDialog.dismiss();

                JsonObject jsonObject = response.body();

                String SmallImageurl = null, urlImagen = null;
                Bitmap pikerBitmap = null;

                // With an empty stored token, neither an image URL nor the default bitmap is set,
                // and the Taxi gets nulls for both.
                if (!token.equals("")) {
                    // A driver without photos (null or an empty array) gets the default bitmap.
                    if (jsonObject.get("smallImages").isJsonArray() && jsonObject.get("smallImages").getAsJsonArray().size() > 0) {
                        // Takes the first image URL and strips the JSON quotes that toString()
                        // keeps.
                        urlImagen = jsonObject.get("smallImages").getAsJsonArray().get(0).toString().replaceAll("\"", "");
                        // Swaps the fixed server-side base address in the image URL for the
                        // configured host, so the image is loaded from the same server the app
                        // talks to.
                        SmallImageurl = urlImagen.replace("http://0.0.0.0:8000", host);
                    } else {
                        pikerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.driver);
                    }
                }

                // name, phone and id must be present in the body; each is read as a string.
                String taxiname = jsonObject.get("name").getAsString();
                String phone = jsonObject.get("phone").getAsString();

                String id = jsonObject.get("id").getAsString();

                // Only the driver key, id, name, bitmap, phone and the small image URL (passed in
                // two slots) are filled; the other arguments are empty strings, nulls, 0.0, false
                // or 0.
                Taxi taxi = new Taxi(driverkey, id, taxiname, "", "", pikerBitmap, null, "", null, 0.0, 0.0, null, phone, null, null, SmallImageurl, null, null, SmallImageurl, false, 0);
                mArraydriver.add(taxi);
                // Passes the whole accumulated list, so each step redraws every driver loaded so
                // far.
                LoadTaxi(mArraydriver);
                break;
            case 400:
                cantGetBlacklist();
                break;
            case 401:
                if (mprogressDialog != null)
                    mprogressDialog.dismiss();
                mlistenerOnChangeDate.onGoBack();
                break;
            default:
                cantGetBlacklist();
                break;
        }
    }

    /**
     * Runs on the UI thread because it touches the ListView. Example: with pending keys [a, b, c],
     * a successful load of a leaves mArraydriver = [A] and pending [b, c], then requests b. If b
     * then fails, the pending list stays [b, c] for the retry.
     */
    public void LoadTaxi(final ArrayList<Taxi> listadetaxis) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listadetaxis != null) {
                        // Rebuilt on each call instead of appended to; the adapter gets the
                        // external change listener and the removal listener.
                        madapterBlacklist = new AdapterBlackList(getActivity().getApplicationContext(), listadetaxis, mlistenerOnChangeDate, mlistenerRemoveTaxiBlacklist);
                        mlistBlacklistlv.setAdapter(madapterBlacklist);
                    }
                    // Removing the head only after a success is what lets showFavoriteListe move
                    // on to the next key and lets a retry resume.
                    if (listBlacklist.size() > 0)
                        listBlacklist.remove(0);
                    showFavoriteListe();
                }
            });
        }
    }

    /**
     * Swaps the list for the retry layout and closes the loading dialog; keys and loaded taxis are
     * left as they are.
     */
    public void cantGetBlacklist() {
        mLayoutReintentar.setVisibility(View.VISIBLE);
        mlistBlacklistlv.setVisibility(View.GONE);
        if (mprogressDialog != null)
            mprogressDialog.dismiss();
    }

    /**
     * Called from the adapter with the taxi to remove; wraps its key as {"driver_key": key} and
     * hands it to the removal task.
     */
    final ActionApp.listenerRemoveTaxi mlistenerRemoveTaxiBlacklist = new ActionApp.listenerRemoveTaxi() {
        @Override
        public void removeFromBlackList(Taxi taxi) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("driver_key", taxi.getDriverkey());
                new RmoveTaxiFromBlackList().execute(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Works on a re-parsed copy of the given JSON and targets host + "/c1/removeFromBlacklist",
     * reading the host again from the preferences.
     */
    class RmoveTaxiFromBlackList extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... jsonObjects) {
            JSONObject mObject = null;
            try {
                mObject = new JSONObject(jsonObjects[0].toString());
                String url = preferens.GetHost(getActivity()) + "/c1/removeFromBlacklist";
                removeDriverFavoriteIon(url, mObject);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The removal dialog is posted to the UI thread and the request is then queued; if the
     * fragment is detached, nothing is shown or sent.
     */
    void removeDriverFavoriteIon(String url, JSONObject object) throws JSONException {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mprogressDialog = new ProgressDialog(getActivity());
                    mprogressDialog.setMessage(getString(R.string.eliminando_conductor));
                    mprogressDialog.setCancelable(false);
                    mprogressDialog.show();
                }
            });
            final String driverKey = object.get("driver_key").toString();
            Call<ResponseBody> call;
            DriverDelete driverDelete = new DriverDelete();
            driverDelete.driver_key = driverKey;
            // Uses the token captured in onCreateView, not a fresh read.
            call = mMainApp.getConnetionApp().removerTaxiFromList(url, "Bearer " + token, driverDelete);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null)
                        consumeRemoveDriver(response, driverKey);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (t != null)
                        Log.e(TAG, "Este es el error " + t.toString());
                    canRemoveTaxi();
                }
            });
        }
    }

    private void consumeRemoveDriver(Response<ResponseBody> response, String driverKey) {
        // Only 200 changes the list; 400 and other codes close the dialog and go back; 401 clears
        // the session and reports an authorization error.
        switch (response.code()) {
            case 200:
                // The adapter row goes first, then the stored blacklist, whose update also
                // dismisses the removal dialog.
                madapterBlacklist.Remove(driverKey);
                removeTaxistaForPreference(driverKey);
                break;
            case 400:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mprogressDialog != null) {
                                mprogressDialog.dismiss();
                            }
                            // A null listener just leaves the fragment in place after the dialog
                            // closes.
                            if (mlistenerOnChangeDate == null)
                                return;
                            mlistenerOnChangeDate.onGoBack();
                        }
                    });
                }
                break;
            case 401:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Saving an empty session means the stored token is no longer sent on
                            // later calls.
                            if (preferens != null)
                                preferens.SaveSession("", getActivity().getApplicationContext());
                            if (mprogressDialog != null) {
                                mprogressDialog.dismiss();
                            }
                        }
                    });
                }
                // Runs on the callback's thread, not inside the runnable above, so it may fire
                // before the dialog is dismissed.
                mlistenerLogin.OnAuthorizationError();
                break;
            default:
                // Other codes close the removal dialog and go back, as 400 does.
                if (mprogressDialog != null)
                    mprogressDialog.dismiss();
                if (mlistenerOnChangeDate != null)
                    mlistenerOnChangeDate.onGoBack();
                break;
        }
    }

    /**
     * Called on a network failure during removal; only closes the dialog, leaving the list
     * unchanged.
     */
    private void canRemoveTaxi() {
        if (getActivity() != null) {
            mprogressDialog.dismiss();
        }
    }

    // Drops the driver key from the blacklist stored in the preferences
    private void removeTaxistaForPreference(String driverKey) {
        try {
            // Rebuilds the array keeping every element whose trimmed string differs from
            // driverKey, so duplicate entries of that key are all dropped.
            JSONArray jsonArray = new JSONArray(preferens.getListadeBlackList(getActivity().getApplicationContext()));
            JSONArray jsonArrayRestante = new JSONArray();
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                if (!jsonArray.get(i).toString().trim().equals(driverKey))
                    jsonArrayRestante.put(jsonArray.get(i));
            }
            // An empty result is stored as an empty string rather than "[]", matching the check
            // onCreateView uses for "no blacklist".
            if (jsonArrayRestante.length() == 0)
                preferens.setBlackList(getActivity().getApplicationContext(), "blacklist", "");
            else
                preferens.setBlackList(getActivity().getApplicationContext(), "blacklist", jsonArrayRestante.toString());
            if (mprogressDialog != null)
                mprogressDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every callback is a no-op; it is only passed to the first adapter built in onCreateView,
     * before any driver has loaded.
     */
    final OnChangeDataAutoComplete mlistenerAutoComplete = new OnChangeDataAutoComplete() {
        @Override
        public void onMoreOptionHistorial(HistorialCarreras historialCarreras) {

        }

        @Override
        public void onChangeDataAutoCompleteOrigen(String text) {

        }

        @Override
        public void onChangeDataAutoCompleteDestino(String text) {

        }

        @Override
        public void onGetPiquerasList(String list) {

        }

        @Override
        public void onCantGetPiqueras() {

        }

        @Override
        public void onChangedFavoritePlaceList(ArrayList<Ubicacion> lista) {

        }

        @Override
        public void onAddFavoritePlace(String name, String adress, LatLng latLng, boolean wantToAddPlacetoFavoritList) {

        }

        @Override
        public void onFavoriteChanged(String favorite) {

        }

        @Override
        public void onShowSelectFavorite() {

        }

        @Override
        public void onFavoriteSelect(ArrayList<FavoriteSelect> list) {

        }

        @Override
        public void onCancelRideForUser(boolean send) {

        }

        @Override
        public void onDistanceAndTime(String distance, String duration, Polyline polyline, double distanceInM, double timeInS, LatLngBounds latLngBounds) {

        }

        @Override
        public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        }

        @Override
        public void CantRemoveTaxi(ProgressDialog pd) {

        }

        @Override
        public void onGoBack() {

        }

        @Override
        public void onSelectPositionMap(int i) {

        }

        @Override
        public void onGetPositionFromFavoritePlace(int position, Ubicacion ubicacion) {

        }

        @Override
        public void onSelectedItemAutoComplete(MyPlaces myPlaces, int i) {

        }

        @Override
        public void onChangeDataChekDistance() {

        }

        @Override
        public void onCantGetPlace(int mode, String message, LatLng target) {

        }

        @Override
        public void onPositionFromAdress(LatLng latLng, int index) {

        }

        @Override
        public void onCantGetRoute(String message) {

        }

        @Override
        public void onListPiquerasSelected(ArrayList<Piqueras> piquerasArrayList, int index) {

        }

        @Override
        public void onGetMyPosition(int position) {

        }

        @Override
        public void onBackDissmisLugar() {

        }

        @Override
        public void CantGetMyFavorite(ProgressDialog progressDialog) {

        }

        @Override
        public void CantAddFavorite(ProgressDialog progressDialog, String mensaje) {

        }

        @Override
        public void onTimeDurationTaxist(int duration) {

        }

        @Override
        public void onCantSentEmail() {

        }

        @Override
        public void onPlacePiker() {

        }

        @Override
        public void onEmailSend() {

        }

        @Override
        public void onSendEmailClient(String mensaje) {

        }

        @Override
        public void onDriverAddToBlackList(String driverkey) {

        }

        @Override
        public void onDriverAddFavorite(String driverkey) {

        }

        @Override
        public void onCantAddToBlacklist(ProgressDialog mprogressdialog, String text) {

        }
    };
}
