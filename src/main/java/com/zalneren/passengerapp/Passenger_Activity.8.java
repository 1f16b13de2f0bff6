package com.zalneren.passengerapp;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.ChatMessage;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.State;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.models.Ubicacion;
import com.zalneren.passengerapp.models.onDialogListener;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class Passenger_Activity extends AppCompatActivity implements View.OnFocusChangeListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents, Fragment_PedirCarrera.OnFragmentInteractionListener {

    private static final String TAG;
    public boolean isRideShare = false;
    ImageView btnadvertise_origen, btnadvertise_destino;
    PreferensActivity preferens;
    MarkerView markertaxi;
    FragmentTaxistaList fragmentTaxistaList;
    FragmentConfirm fragmentConfirm;
    Icon icon_marker_location;
    public FragmentManager fragmentManager;
    public MapInfo mMapInfo;
    private String NO_SEARCH;
    private int pickuppassenger;
    private Handler pingHandler;
    private int mcontadorget, mcontadordestino;
    final FragmentConfirm.OnCollapsedOrExpanded listenerCollapsedOrExpanded;
    private ImageButton btnswap;
    private TextView TextViewdestino;
    private TextView TextVieworigen;
    private Button btncenter;
    private LatLng destlat;
    private ImageButton btnOrigin;
    private ImageButton btnDestino;
    private FloatingActionButton btnNext;
    private ArrayList<Ubicacion> mListadeLugaresFavoritos;
    private JSONArray mListadeFavoritos;
    private AlertDialog mDialogCancelarCarreraBarcode, mDialogConfirmarTaxi;
    private DialogFragmentPreView mDialogFragmentPreView;
    private SlidingUpPanelLayout slidingPaneLayout;
    private MenuItem menuItemLOcation, menuItemChat, menuCarrer_Curso, menuItemCompartir;
    /**
     * DATOS PARA RECONECTAR carrera en curso
     */
    private JSONObject jsonReconect;
    private String token;
    private String mrideToken;
    private Taxi taxiseleccionado;
    private String nametaxista;
    private Taxi mtaxiPreview;
    private MarkerViewOptions markeroption;
    private MapboxMap mMap;
    private boolean isMapLoaded;
    private RelativeLayout relativeLayoutprogres;
    private DrawerLayout mDrawerLayout;
    private Fragment_ridechat mFragmentRideChat;
    private LinearLayout mFeedbackReconectar;
    public LinearLayout containerfeedbackpuntos;
    private Runnable delayGetPointDestino, delayGetPoint;
    private ArrayList<Piqueras> mLista_piqueras;
    final OnChangeDataAutoComplete listenerAutocomplete;
    final OnSelcetedData mListenerdata;
    final OnChangeData mylistener;

    private void ShowSpecialRide(String originpoint, String rideid) {

        // The stop state and the barcode-ride state are stored before any view work, so a restart
        // of the activity sees a ride in progress even if the code below returns early.
        preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());
        preferens.setEstadoActivityPrincipal(Constants.ESTADOACTIVITYPRINCIPAL, StatePrincipal.RIDEBARCODE.toString(), getApplicationContext());

        if (taxiseleccionado != null) {

            taxiseleccionado.setRideid(rideid);
            // The reconnect payload is built from the selected taxi's vehicle key and the ride id
            // just assigned. It is stored under "saveride" so the ride can be resumed later.
            jsonReconect = CreateJsonReconnect(taxiseleccionado.getVehiclekey(), rideid);
            if (slidingPaneLayout != null) {
                slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            preferens.saveStateRide("saveride", jsonReconect.toString(), getApplicationContext());
            String taxi = creatJsonTaxistaSeleccionado(taxiseleccionado);
            preferens.setTaxiSeleccionado(Constants.TAXISELECCIONADO, taxi, getApplicationContext());
        }


        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);
        btncenter.setVisibility(View.GONE);
        btnswap.setVisibility(View.GONE);
        btnNext.setVisibility(View.INVISIBLE);
        if (menuCarrer_Curso != null) {
            menuCarrer_Curso.setVisible(true);
        }
        fragmentConfirm = FragmentConfirm.newInstance(taxiseleccionado.getPlate(), originpoint, taxiseleccionado.getUnit(), taxiseleccionado.getDriver(), taxiseleccionado.getPiquera(), isRideShare, taxiseleccionado.getCedulatxt());
        fragmentConfirm.setOnChangelistener(listenerAutocomplete);
        fragmentConfirm.setListenerSelectTaxi(mListenerdata);
        fragmentConfirm.setOnListenerSlidingAction(listenerCollapsedOrExpanded);
        if (!isFinishing()) {
            // The commit is allowed after state is saved so a late server callback still swaps in
            // the confirm panel. It is skipped while the activity is finishing.
            fragmentManager.beginTransaction().setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.containercarrera, fragmentConfirm, FragmentConfirm.TAG).commitAllowingStateLoss();
        }

        if (mDialogCancelarCarreraBarcode != null) {
            if (mDialogCancelarCarreraBarcode.isShowing()) {
                mDialogCancelarCarreraBarcode.dismiss();
            }
        }

        relativeLayoutprogres.setVisibility(View.GONE);
        addViewChat();
        updateMenuItem();

    }

    public void updateMenuItem() {
        if (menuItemLOcation != null) {
            menuItemLOcation.setVisible(true);
        }

        if (menuItemChat != null) {
            if (!menuItemChat.isVisible()) {
                menuItemChat.setVisible(true);
            }
        }

        if (!menuCarrer_Curso.isVisible()) {
            menuCarrer_Curso.setVisible(true);
        }

        btnNext.setVisibility(View.GONE);
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (menuItemCompartir != null) {
            menuItemCompartir.setVisible(true);
        }
    }

    private void addViewChat() {
        if (mFragmentRideChat != null) {
            // The chat fragment is attached only once. Later calls just resend pending chat
            // through reenviarChat.
            if (!mFragmentRideChat.isAdded() && !mFragmentRideChat.isVisible()) {
                if (!isFinishing()) {
                    fragmentManager.beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.left_drawerr, mFragmentRideChat, Fragment_ridechat.TAG).commitAllowingStateLoss();
                }
                mFragmentRideChat.setTaxiSeleccionado(taxiseleccionado);
                mFragmentRideChat.setListeneOnChangeData(mylistener);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            }
            mFragmentRideChat.reenviarChat();
        }
    }

    /**
     * Maps a ride status code to its label. Any nonzero code means the ride has started and marks
     * the passenger as picked up. Zero means the ride is only confirmed. With ride id "42" the
     * result is "42 " followed by the iniciada or confirmada string.
     */
    private String updateStatusRide(int idstatus) {
        String txtstatus;

        if (idstatus != 0) {

            // Once set to 1 here, nothing in this method sets pickuppassenger back.
            pickuppassenger = 1;
            txtstatus = taxiseleccionado.getRideid() + " " + getResources().getString(R.string.iniciada);
            mFeedbackReconectar.setVisibility(View.GONE);

            btnNext.setVisibility(View.VISIBLE);
            preferens.setStateApp("stateapp", State.STOP.toString(), getApplicationContext());

            TextViewdestino.setEnabled(false);
            TextVieworigen.setEnabled(false);
            btnOrigin.setEnabled(false);
            btnDestino.setEnabled(false);

        } else {
            txtstatus = taxiseleccionado.getRideid() + " " + getResources().getString(R.string.confirmada);
        }

        TextViewdestino.setEnabled(false);
        TextVieworigen.setEnabled(false);
        btnOrigin.setEnabled(false);
        btnDestino.setEnabled(false);

        btnswap.setVisibility(View.GONE);
        btncenter.setVisibility(View.GONE);
        btnNext.setVisibility(View.INVISIBLE);

        if (menuCarrer_Curso != null) {
            menuCarrer_Curso.setVisible(true);
        }

        return txtstatus;

    }

    private void updateViewChat() {
        if (mFragmentRideChat != null) {
            if (!mFragmentRideChat.isAdded() && !mFragmentRideChat.isVisible()) {
                if (!isFinishing()) {
                    fragmentManager.beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.left_drawerr, mFragmentRideChat, Fragment_ridechat.TAG).commitAllowingStateLoss();
                }
                mFragmentRideChat.setTaxiSeleccionado(taxiseleccionado);
                mFragmentRideChat.setListeneOnChangeData(mylistener);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            }
            mFragmentRideChat.reenviarChat();
            // Restore the saved chat history of the ride
            Type listMessage = new TypeToken<ArrayList<ChatMessage>>() {
            }.getType();
            ArrayList<ChatMessage> mchats = new ArrayList<>();
            String jsonchatstring = preferens.getChatList(getApplicationContext());
            if (jsonchatstring != null && !jsonchatstring.isEmpty()) {
                Gson gson = new Gson();
                mchats = gson.fromJson(jsonchatstring, listMessage);
            }

            // Gson returns null when the stored text is the JSON literal null, so the list is
            // checked before it is restored.
            if (mchats != null) {
                mFragmentRideChat.restoreChatList(mchats);
            }


        }
    }

    private void removerFragmentTaxiList() {
        // The fragment is looked up by tag rather than through the field, so a list added by an
        // earlier instance of the activity is also removed.
        fragmentTaxistaList = (FragmentTaxistaList) fragmentManager.findFragmentByTag(FragmentTaxistaList.TAG);
        if (fragmentTaxistaList != null) {
            if (!isFinishing()) {
                getFragmentManager().beginTransaction().setTransition(
                        FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragmentTaxistaList).commitAllowingStateLoss();
            }
        }
    }

    /**
     * True only when the stored favorites list is non-empty and the in-memory list holds the key.
     * Keys are compared as trimmed strings. When the stored list is empty, the in-memory list is
     * reset to empty.
     */
    private boolean comprobarConductorFavorito(String vehivclekey) {

        if (preferens.getListadeFavoritos(getApplicationContext()).length() > 0) {
            if (mListadeFavoritos != null && mListadeFavoritos.length() > 0) {
                for (int i = 0; i < mListadeFavoritos.length(); i++) {
                    try {
                        if (mListadeFavoritos.get(i).toString().trim().equals(vehivclekey.trim())) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        } else {
            mListadeFavoritos = new JSONArray();
        }

        return false;
    }

    /**
     * Compares trimmed string forms. A null key, a null or empty list, or no match returns false.
     * An element that fails to read is skipped rather than ending the search.
     */
    private boolean verificarKeyFavOrBlack(String key, JSONArray listadekey) {

        if (listadekey != null && listadekey.length() > 0) {
            for (int i = 0; i < listadekey.length(); i++) {
                try {
                    if (key != null && listadekey.get(i) != null) {
                        String keys = listadekey.get(i).toString();
                        if (keys.trim().equals(key.trim())) {
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }


        return false;
    }

    private void restorePositionTaxi() {
        String positiontaxi = preferens.getPositionTaxi(getApplicationContext());
        if (isMapLoaded && positiontaxi != null) {
            // The stored position is expected as "lat,lng", for example "19.43,-99.13", which
            // splits into two parts that are parsed as doubles.
            String string[] = positiontaxi.split(",");


            if (!string[0].equals("") && !string[1].equals("")) {
                LatLng position = new LatLng(Double.parseDouble(string[0].toString()), Double.parseDouble(string[1].toString()));
                // The taxi marker is created once and moved on later calls, so the map never holds
                // two taxi markers from this method.
                if (markertaxi == null) {
                    markeroption = new MarkerViewOptions()
                            .position(position)
                            .title(nametaxista)
                            .snippet("Taxista")
                            .flat(false)
                            .rotation(360);
                    markeroption.icon(icon_marker_location);
                    markertaxi = mMap.addMarker(markeroption);
                } else {
                    markertaxi.setPosition(position);
                }
            } else {
                // A stored position with an empty part is cleared so it is not read again.
                preferens.setPositionTaxi("taxiposition", "", getApplicationContext());
            }
        }
    }

    /**
     * Entries whose trimmed name equals the selected name are changed in place, which also changes
     * the objects held in mListadeLugaresFavoritos. Every entry is returned in its original order,
     * whether it matched or not.
     */
    private ArrayList<Ubicacion> updateList(LatLng manterior, String namepuntoseleccionado, String direccion) {
        ArrayList<Ubicacion> hashMapListFavoritas = new ArrayList<>();

        for (Ubicacion temp : mListadeLugaresFavoritos) {

            if (temp.getItem().trim().equals(namepuntoseleccionado.trim())) {
                temp.setDetalle_punto(direccion);
                temp.setLat(manterior.getLatitude());
                temp.setLon(manterior.getLongitude());
            }

            hashMapListFavoritas.add(temp);
        }

        Gson gson = new GsonBuilder().create();
        gson.toJsonTree(hashMapListFavoritas).getAsJsonArray();
        return hashMapListFavoritas;
    }

    private void actionFailDestino(String estatus, LatLng puntodestino) {

        btnadvertise_destino.setVisibility(View.VISIBLE);

        // Quota and permission errors are not retried. The field shows the marked-location text
        // instead.
        if (estatus.equals("OVER_QUERY_LIMIT") || estatus.equals("REQUEST_DENIED")) {
            TextViewdestino.setText(getString(R.string.ubicacion_marcada));

        } else if (puntodestino != null) {

            // This is a reference comparison. A failure is handled only for the LatLng object that
            // is still the current destination, so a reply for an older destination object is
            // ignored.
            if (puntodestino == destlat) {
                // Retry the lookup once before falling back to the marked location
                if (mcontadordestino < 1) {
                    // A NO_SEARCH status skips the retry and falls back at once.
                    if (!estatus.equals(NO_SEARCH)) {
                        // The retry runs after 5000 ms. mcontadordestino is not reset here, so
                        // this method retries at most once until another part of the class resets
                        // the counter.
                        pingHandler.postDelayed(delayGetPointDestino, 5000);
                        containerfeedbackpuntos.setVisibility(View.VISIBLE);
                        mcontadordestino++;
                    } else {
                        TextViewdestino.setText(getString(R.string.ubicacion_marcada));
                    }


                } else {
                    TextViewdestino.setText(getString(R.string.ubicacion_marcada));
                    if (TextViewdestino.getText().length() < 0 || TextViewdestino.getText().equals(getString(R.string.tu_posision))) {
                        if (mMapInfo != null) {
                            mMapInfo.dismmissRuta();
                        }
                    }
                }
            }
        }
    }

    private void actionFailOrigen(String estatus, LatLng point) {
        btnadvertise_origen.setVisibility(View.VISIBLE);
        // As with the destination, quota and permission errors are not retried and the field falls
        // back to the current-position text.
        if (estatus.equals("OVER_QUERY_LIMIT") || estatus.equals("REQUEST_DENIED")) {
            getResources().getString(R.string.hubo_problema_comunicacion_point);
            TextVieworigen.setText(getString(R.string.tu_posision));
        } else {
            getString(R.string.no_encontro_posicion);
            if (point != null) {
                // Retry the lookup once before falling back to the current position
                if (mcontadorget < 1) {
                    if (!estatus.equals(NO_SEARCH)) {
                        containerfeedbackpuntos.setVisibility(View.VISIBLE);
                        // The origin lookup is retried after 5000 ms, at most once per value of
                        // mcontadorget.
                        pingHandler.postDelayed(delayGetPoint, 5000);
                        mcontadorget++;
                    } else {
                        TextVieworigen.setText(getString(R.string.tu_posision));
                    }
                } else {

                    TextVieworigen.setText(getString(R.string.tu_posision));
                    if (mMapInfo != null) {
                        mMapInfo.dismmissRuta();
                    }
                }
            }
        }
    }

    private void showCaseViewPedir() {
        String validarShowCasePedir = preferens.getShowCaseViewPedirTaxi(getApplicationContext());
        // The tutorial overlay appears only while the stored flag is empty. Storing the flag right
        // after showing it keeps it from appearing again.
        if (validarShowCasePedir.equals("")) {

            new MaterialShowcaseView.Builder(this)
                    .setTarget(btnNext)
                    .setDismissOnTouch(false)
                    .setDismissText(getResources().getText(android.R.string.ok))
                    .setDismissTextColor(Color.WHITE)
                    .setMaskColour(Color.argb(150, 0, 0, 0))
                    .setContentText(getString(R.string.pedir_taxi_showcase))
                    .show();
            preferens.setShowCaseViewPedirTaxi("PEDIRTAXII", "PEDIRTAXII", getApplicationContext());
        }

    }

    /**
     * Parses the server's array of taxi stands, which are read from "Name" and "K". A missing
     * "Name" or "K" throws JSONException and stops the whole parse before mLista_piqueras or the
     * preferences change.
     */
    private void createListPiquerasFromResponse(String response) {
        final ArrayList<Piqueras> list_piqueras_response;
        try {
            JSONArray objectResponse = new JSONArray(response);
            list_piqueras_response = new ArrayList<>();
            String jsonlistapiqueras;
            int category = 0;
            boolean hasDiferentCategory = false;
            for (int i = 0; i < objectResponse.length(); i++) {

                if (objectResponse.getJSONObject(i).has("category")) {
                    // An element without "category" keeps the category read for the previous
                    // element, or 0 if it is the first.
                    category = objectResponse.getJSONObject(i).getInt("category");
                    // The stored "has_turismo" flag becomes true if any element has category 1.
                    if(category==1){
                        hasDiferentCategory=true;
                    }
                } else {
                    Log.d(TAG, "Sin campo categoria en el objeto");
                }


                if (mLista_piqueras.size() == 0) {

                    Piqueras piquera;
                    piquera = new Piqueras(objectResponse.getJSONObject(i).getString("Name"), objectResponse.getJSONObject(i).getString("K"), false, category);
                    list_piqueras_response.add(piquera);

                } else {
                    Piqueras piquera;
                    piquera = new Piqueras(objectResponse.getJSONObject(i).getString("Name"), objectResponse.getJSONObject(i).getString("K"), false, category);
                    list_piqueras_response.add(piquera);

                }
            }

            mLista_piqueras = list_piqueras_response;
            jsonlistapiqueras = saveListPiqueras(mLista_piqueras);

            preferens.setListadePiqueras(Constants.LISTADEPIQUERAS, "", Passenger_Activity.this);
            preferens.setListadePiqueras(Constants.LISTADEPIQUERAS, jsonlistapiqueras, Passenger_Activity.this);
            preferens.setHasDiferentGroup("has_turismo",hasDiferentCategory,getApplicationContext());
            // The global list is written only while its stored value is the empty string. Later
            // responses update only the regular list.
            if ("".equals(preferens.getListadePiquerasGlobal(Passenger_Activity.this))) {
                preferens.setListadePiquerasGlobal(Constants.LISTADEPIQUERASGlobal, jsonlistapiqueras, Passenger_Activity.this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void mostrarPreviewFotoConductor(String previewurl, String nametaxista, int vehicleid) {

        // No preview dialog is shown for a null or empty photo URL.
        if (previewurl != null && !previewurl.equals("")) {
            mDialogFragmentPreView = DialogFragmentPreView.newInstance(previewurl, nametaxista, vehicleid);
            if (!mDialogFragmentPreView.isVisible()) {
                mDialogFragmentPreView.show(getFragmentManager(), DialogFragmentPreView.TAG);
            }
        }

    }

    /**
     * The ride id sent under "rideid" comes from the colornumber parameter. The object is created
     * before any put, so a put that throws, for example on a NaN coordinate, returns a partly
     * filled object rather than null.
     */
    JSONObject CreateJson(String vehicleid, String colornumber, double lat, double lng) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("msgtype", "commit");
            jsonobj.put("vehicleid", vehicleid);
            jsonobj.put("rideid", colornumber);
            jsonobj.put("lat", lat);
            jsonobj.put("longitud", lng);

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return jsonobj;
    }

    /**
     * Side effects: this refreshes the token field from the stored session and stores the current
     * time as the reconnect time. The message type is "share" for shared rides and "reconnect"
     * otherwise. "ridetoken" is added only when mrideToken is non-empty.
     */
    JSONObject CreateJsonReconnect(String vehicleid, String colornumber) {
        JSONObject jsonobj = null;
        token = preferens.Getsession(getApplicationContext());
        long tiempo = System.currentTimeMillis();
        preferens.setTiempoReconnect("tiemporeconectar", tiempo, getApplicationContext());
        String msgtypecommit = "reconnect";
        if (isRideShare) {
            msgtypecommit = "share";
        }

        try {
            jsonobj = new JSONObject();
            jsonobj.put("msgtype", msgtypecommit);
            jsonobj.put("vehicleid", vehicleid);
            jsonobj.put("rideid", colornumber);
            jsonobj.put("note", "My Nota");
            jsonobj.put("token", token);
            if (mrideToken != null && !mrideToken.isEmpty()) {
                jsonobj.put("ridetoken", mrideToken);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return jsonobj;
    }

    /**
     * Dismisses the confirm dialog only when the taxi being previewed has the given vehicle key.
     * Other taxis leave the dialog open.
     */
    private void isShowinTaxi(String taxikey) {

        if (mDialogConfirmarTaxi != null) {
            if (mtaxiPreview != null) {
                if (mtaxiPreview.getVehiclekey().equals(taxikey)) {
                    mDialogConfirmarTaxi.dismiss();
                }
            }
        }

    }
}
