/*
 * Stores the passenger app's session, server, ride, map, list and flag values in the default
 * SharedPreferences of whatever Context each call is given, and, when started as an activity,
 * shows a settings screen built from R.xml.settings in a nested fragment. Most values come as a
 * pair: a setter that takes its key from the caller and a getter that reads one fixed key, so a
 * value round-trips only when the caller passes the key the getter reads. Every setter commits
 * with apply(), so a getter called right after sees the new value. Most setters also reuse the
 * shared editor field, which SavePreferences writes through later. The listener method copies the
 * two host preferences into JVM system properties.
 */
package com.zalneren.passengerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.State;

import java.util.ArrayList;

/**
 * CLase que guarda y lee las preferencias en el celular.
 */
public class PreferensActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String SETTING_SESSION_GROUP = "";
    /**
     * Log tag, used by getStateApp.
     */
    private static final String TAG = PreferensActivity.class.getSimpleName();
    /**
     * Key that SaveSession writes and Getsession reads; both sides fix it themselves, so callers
     * never pass it.
     */
    private static final String SETTING_SESSION_KEY = "Token";
    /**
     * Key under which SetGroupSesion writes the group name.
     */
    private static final String SERVICE_GROUP_NAME = "";
    /**
     * Fixed keys read by the getters below. The matching setters take their key as a parameter, so
     * a write is visible to a getter only if the caller passes the same constant or literal.
     */
    private static final String CLIENTID = "clientid";
    private static final String POLYLINEROUTE = "polylineroute";
    private static final String COOKIE = "cookie";
    private static final String SAVESTATEAPP = "stateapp";
    private static final String SAVESTATERIDE = "saveride";
    private static final String ESTADOACTIVITYPRINCIPAL = "actividadprincipal";
    private static final String TAXISELECCIONADO = "taxiseleccionado";
    /**
     * Public so callers can hand them to the setters; for example,
     * setPuntosdeCarrera(PUNTOSDECARRERA, json, ctx) is read back by getPuntosdeCarrera(ctx).
     */
    public static final String PUNTOSDECARRERA = "puntosdecarrera";
    public static final String LISTADEPIQUERAS = "listadepiqueras";
    public static final String LISTADEFAVORITOS = "listadefavoritos";
    public static final String LISTADELUGARESFAVORITOS = "listadelugaresfavoritos";
    public static final String CHATHISTORY = "chathistory";
    public static final String ORIGENLAT = "origenlat";
    /**
     * Boolean keys read by getLIstCheckboxPreference; each reads as true while nothing is stored
     * under it.
     */
    public static final String CHECKBOXPREFERENCESVIBRAR = "Vibrar";
    public static final String CHECKBOXPREFERENCESPREDETERMINADO = "notificacionpredeterminada";
    private static final String NUMERO_CARRERA = "numeroCarrera";
    /**
     * Compared in onSharedPreferenceChanged and read by GetHost, so a host saved under this key
     * both updates a system property (while the listener is registered) and becomes GetHost's
     * result.
     */
    private static final String KEY_HOST = "ho";
    /**
     * Read by getDominio. It is public so callers can pass it when writing the domain.
     */
    public static final String KEY_DOMINIO = "dominio";
    private static final String XAPP = "xapp";
    private static final String USERNAME = "username";
    private static final String PROFILEIMAGE = "profileimage";
    /**
     * Read by getListadePiquerasGlobal. setListadePiquerasGlobal writes to whatever key it is
     * given.
     */
    private static final String LISTADEPIQUERASGLOBAL = "piquerasGlobal";
    /**
     * Read only by SetGroupSesion, which needs it non-null. Locals and parameters named
     * sharedPreferences in other methods shadow it rather than assign it.
     */
    SharedPreferences sharedPreferences;
    /**
     * Reassigned by most setters to a new editor for the Context they were passed. SavePreferences
     * reuses whichever editor was stored last.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds the last State matched by getState; only that method assigns it.
     */
    private State estado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace() drops any fragment already in the content view before adding a new
        // PrefFragment. A fragment the framework restores in super.onCreate is therefore swapped
        // out rather than left stacked under the new one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefFragment()).commit();
    }

    /**
     * Runs for each changed key only while this object is registered as a listener on a
     * SharedPreferences. Only the two host keys are handled; any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_HOST)) {
            // The resource string is both the property name and the fallback value. If it resolves
            // to H and the preference holds X, property H becomes X; with nothing stored, H maps
            // to itself.
            String value = sharedPreferences.getString(key, getResources().getString(R.string.hostname));
            System.setProperty(getResources().getString(R.string.hostname), value);
        } else if (key.equals("hostevent")) {
            // Same scheme as the branch above, using R.string.hostserver. The literal "hostevent"
            // is the key GetHostEvent reads, with the same default.
            String value = sharedPreferences.getString(key, getString(R.string.hostserver));
            System.setProperty(getResources().getString(R.string.hostserver), value);
        }
    }

    public String getListadePiquerasGlobal(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when the list was never stored, as most string getters here do.
        return prefs.getString(LISTADEPIQUERASGLOBAL,"");
    }

    public void setListadePiquerasGlobal(String key, String value,Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Like the other setters, this opens an editor on the given Context's default preferences
        // and keeps it in the editor field. apply() updates memory at once and writes to disk in
        // the background.
        editor = prefs.edit();
        editor.putString(key,value);
        editor.apply();
    }

    /**
     * Pass XAPP as the key for getXAPP to read the value back.
     */
    public void setXAPP(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getXAPP(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(XAPP, "");
    }

    public String getListadeBlackList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "blacklist", so setBlackList must be called with that key for this getter to see
        // it.
        return prefs.getString("blacklist", "");
    }

    public void setBlackList(Context context, @NonNull String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // A null value would make putString remove the key. Storing "" keeps the entry present,
        // and getListadeBlackList returns "" in both cases.
        if (value == null || value.isEmpty()) {
            editor.putString(key, "");
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Takes a Passenger_Activity only as the Context for the preferences. getTokenRide sees the
     * token only when key is "tokenride".
     */
    public void setTokendeCarrera(String key, String token, Passenger_Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
    }

    public String getTokenRide(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no token was stored under "tokenride".
        return preferences.getString("tokenride", "");
    }

    public void setjsonReconectConfirm(String key, String json, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, json);
        editor.apply();
    }

    public String getJsonReconnectConfirm(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key spelling "jsonReconect" must match what callers pass to setjsonReconectConfirm.
        return preferences.getString("jsonReconect", "");
    }

    public void setVehicleId(String key, String vehicleid, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, vehicleid);
        editor.apply();
    }

    public String getVehicleId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "vehicleConfirm"; setVehicleId must be given that key.
        return preferences.getString("vehicleConfirm", "");
    }

    public void setRatingUser(String key, String rating, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, rating);
        editor.apply();
    }

    public String getRatingUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The rating is kept as a String, so callers parse it themselves. Returns "" when absent.
        return preferences.getString("ratinguser", "");
    }

    public int getLastUpdateLugares(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when absent. getInt throws ClassCastException if the key holds another type,
        // so the value must be written with putInt, as setLastUpdateLugares does.
        return prefs.getInt("lastupdateListaLugares", 0);
    }

    public void setLastUpdateLugares(String key, int time, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putInt(key, time);
        editor.apply();
    }

    public String getEtagLugares(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "etag_lugaresFrecuentes"; seteEtagLugares must be given that key.
        return prefs.getString("etag_lugaresFrecuentes","");
    }

    public void seteEtagLugares(String key, String value, Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putString(key,value);
        editor.apply();
    }
    /**
     * Writes under the caller's key. getRouteIniciada reads "rutaIniciada", so only a write with
     * that key is seen there.
     */
    public void setSecondRoute(String key, String route, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, route);
        editor.apply();
    }

    public String getRouteIniciada(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("rutaIniciada", "");
    }

    public void setTiempoReconnect(String key, long milisecond, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // Stored with putLong. Reading it back with getLong works only when nothing wrote the key
        // as an int or String.
        editor.putLong(key, milisecond);
        editor.apply();
    }

    public long getTiempoReconect(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no reconnect time was stored.
        return preferences.getLong("tiemporeconectar", 0);
    }

    public void setLastRideMe(Context context, String key, String ride) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, ride);
        editor.apply();
    }

    public String getLastRideMe(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "lastRideme"; setLastRideMe must be given that key.
        return preferences.getString("lastRideme", "");
    }

    public void setLocationlat(String key, String lat, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // The latitude is kept as a String. getLocation reads "latlocation", not the caller's key.
        editor.putString(key, lat);
        editor.apply();
    }

    public String getLocation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("latlocation", "");
    }

    public void setHasDiferentGroup(String key, boolean stateGroup, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean(key, stateGroup);
        editor.apply();
    }

    /**
     * Reads the boolean "has_turismo", false when absent. The result is autoboxed, so it is never
     * null.
     */
    public Boolean getDiferentGroup(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("has_turismo", false);

    }

    public void setLastCategoryModified(String key, String etag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, etag);
        editor.apply();
    }

    public String getLastCategoryModified(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "last_category", a key distinct from "last_modified" read by GetLastModified.
        return preferences.getString("last_category", "");
    }

    public void setListaCategoryOptions(String key, String listaCategory, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, listaCategory);
        editor.apply();
    }

    public String getListOptionCategory(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "categoryList_option", written by setListaCategoryOptions only when called with
        // that key.
        return preferences.getString("categoryList_option", "");
    }

    public void setExpiresEnv(String key, String expiresDate, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, expiresDate);
        editor.apply();
    }

    public String getExpiressEnv(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is spelled "expiress_env". A caller of setExpiresEnv must pass that exact
        // spelling.
        return preferences.getString("expiress_env", "");
    }

    public void setLastEtagGroup(String key, String lastEtag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, lastEtag);
        editor.apply();
    }

    public String getEtagGroup(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "etag_group"; setLastEtagGroup must be given that key.
        return preferences.getString("etag_group", "");
    }


    public String getInfoMapUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "key_info_map" as a String, so setMapInfoUser must store a String there, not a
        // boolean.
        return preferences.getString("key_info_map", "");
    }


    public void setMapInfoUser(String key, String stateCheck, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, stateCheck);
        editor.apply();
    }

    public void setStyleMap(String key, String style, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, style);
        editor.apply();
    }

    public void setApiSearch(String key, String api, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, api);
        editor.apply();
    }

    public String getStyleMap(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "style_map", "" when absent.
        return preferences.getString("style_map", "");
    }

    public String getApiSearch(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike most getters, this falls back to a fixed base URL rather than "", so callers
        // always get a usable search endpoint.
        return preferences.getString("api_search_map", "https://search.mapzen.com/v1/");
    }

    public String getDominio(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to R.string.host_dominio, resolved through the given Context's resources.
        return preferences.getString(KEY_DOMINIO, context.getResources().getString(R.string.host_dominio));
    }

    public String GetHost(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // The same resource string serves as the fallback here and as the property name in
        // onSharedPreferenceChanged.
        String DEFAULTHOSTNAME = context.getResources().getString(R.string.hostname);
        return preference.getString(KEY_HOST, DEFAULTHOSTNAME);
    }

    /**
     * Writes under the caller's key. GetLastModified reads "last_modified".
     */
    public void saveLastModified(String key, String date, Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preference.edit();
        editor.putString(key, date);
        editor.apply();
    }

    /**
     * Reads "last_modified", a key distinct from the "last_category" read by
     * getLastCategoryModified.
     */
    public String GetLastModified(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString("last_modified", "");
    }

    /**
     * GetHost reads KEY_HOST. Passing "ho" here therefore changes the host GetHost returns, and it
     * fires onSharedPreferenceChanged on any registered listener.
     */
    public void saveHost(String key, String HostServer, Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preference.edit();
        editor.putString(key, HostServer);
        editor.apply();

    }

    public String GetHostEvent(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String HOSTSERVER = context.getResources().getString(R.string.hostserver);
        // Returns R.string.hostserver until a value is stored under "hostevent".
        return preference.getString("hostevent", HOSTSERVER);
    }

    /**
     * Pass "hostevent" for GetHostEvent and onSharedPreferenceChanged to pick the value up.
     */
    public void saveHostEvent(String key, String HostServer, Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preference.edit();
        editor.putString(key, HostServer);
        editor.apply();
    }

    /**
     * Writes under the caller's key. getUsername reads USERNAME.
     */
    public void setUser(String key, String username, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, username);
        editor.apply();
    }

    public String getUsername(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(USERNAME, "");
    }

    /**
     * Fixes its own key (PROFILEIMAGE), so it always pairs with getUserProfileImage. It is a
     * different entry from "profileurl" used by getUrlProfile.
     */
    public void setUserProfileImage(String photoUrl, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(PROFILEIMAGE, photoUrl);
        editor.apply();
    }

    public String getUserProfileImage(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(PROFILEIMAGE, "");
    }

    /**
     * With key "Token" this writes the same entry that SaveSession writes and Getsession reads.
     */
    public void SaveToken(String key, String token, Context context) {
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, token);
        editor.apply();
    }

    /**
     * Takes no Context and reuses the editor from the last setter call on this instance, so it
     * writes into that call's preferences. Before any such call the field is null and this throws
     * NullPointerException.
     */
    public void SavePreferences(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public void SaveSession(String session, Context context) {
        SharedPreferences sharedPreferences;
        // The local variable shadows the field, so the sharedPreferences field is left as it was.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
        editor.putString(SETTING_SESSION_KEY, session);
        editor.apply();
    }

    public String Getsession(Context context) {
        String session = "";
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty session string doubles as the default, so an absent session reads as "".
        session = sharedPreferences.getString(SETTING_SESSION_KEY, session);
        return session;
    }

    public void setPolyLineRoute(String key, String polyline, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, polyline);
        editor.apply();
    }

    public String GetPolylineRoute(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads POLYLINEROUTE; setPolyLineRoute must be given that key.
        return preferences.getString(POLYLINEROUTE, "");
    }

    public void SetGroupSesion(String grupo) {

        // The local editor shadows the field, so this call leaves the editor that SavePreferences
        // uses unchanged. It writes to the sharedPreferences field, not to a Context's default
        // preferences.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SERVICE_GROUP_NAME, grupo);
        editor.apply();
    }

    public void setCookie(String key, String cookie, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, cookie);
        editor.apply();
    }

    public String getCookie(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads COOKIE, "" when absent.
        return preferences.getString(COOKIE,"");
    }

    public void setClientId(String key, String clientId, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, clientId);
        editor.apply();
    }

    public String getClientId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads CLIENTID; setClientId must be given that key.
        return preferences.getString(CLIENTID, "");

    }

    /**
     * Pass SAVESTATERIDE as the key so getStateRide reads the value back.
     */
    public void saveStateRide(String key, String state, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, state);
        editor.apply();
    }

    /**
     * Pass SAVESTATEAPP as the key so getStateApp reads the value back.
     */
    public void setStateApp(String key, String statereconnect, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, statereconnect);
        editor.apply();
    }

    public String getStateApp(Context context){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stateApp = preferences.getString(SAVESTATEAPP,"");
        // Logs the value at debug level on every read.
        Log.d(TAG, "EL TAG ES " + stateApp);
        return stateApp;
    }

    public String getStateRide(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The string returned here can be turned into a State with getState.
        return preferences.getString(SAVESTATERIDE, "");
    }

    /**
     * Returns State.CONFIRM or State.INICIADA when the string equals that constant's name, as it is
     * stored, and caches the result in estado. Any other string gives null and leaves estado
     * unchanged. A null argument throws NullPointerException.
     */
    public State getState(String state) {
        // Matching uses String.equals, so it is exact and case-sensitive, and CONFIRM is tested
        // first.
        if (state.equals(State.CONFIRM.toString())) {
            this.estado = State.CONFIRM;
            return estado;
        } else if (state.equals(State.INICIADA.toString())) {
            this.estado = State.INICIADA;
            return estado;
        }

        return null;
    }

    /**
     * Pass TAXISELECCIONADO as the key for getTaxiSeleccionado.
     */
    public void setTaxiSeleccionado(String key, String taxiselect, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, taxiselect);
        editor.apply();
    }

    public String getTaxiSeleccionado(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(TAXISELECCIONADO,"");
    }


    /**
     * Pass ESTADOACTIVITYPRINCIPAL as the key for getEstadoPrincipalActividad to see the value.
     */
    public void setEstadoActivityPrincipal(String key, String estadoActuvity, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, estadoActuvity);
        editor.apply();
    }

    /**
     * Devuelve el estado de la actividad principal.
     *
     * @return String
     */
    public String getEstadoPrincipalActividad(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(ESTADOACTIVITYPRINCIPAL, "");
    }

    public void setPuntosdeCarrera(String key, String puntosCarrera, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, puntosCarrera);
        editor.apply();
    }

    public String getPuntosdeCarrera(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PUNTOSDECARRERA, "");
    }

    /**
     * Pass LISTADEPIQUERAS, not LISTADEPIQUERASGLOBAL, for getListadePiqueras to see the value;
     * the two keys hold separate lists.
     */
    public void setListadePiqueras(String key, String listaPiqueras, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, listaPiqueras);
        editor.apply();
    }

    public String getListadePiqueras(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LISTADEPIQUERAS, "");
    }

    public void setListadeFavoritos(@NonNull String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // A null or empty list is stored as "", so the key stays present, and getListadeFavoritos
        // returns "" either way.
        if (list == null || list.isEmpty()) {
            editor.putString(key, "");
        } else {
            editor.putString(key, list);
        }

        editor.apply();
    }

    public String getListadeFavoritos(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LISTADEFAVORITOS, "");
    }

    /**
     * Pass LISTADELUGARESFAVORITOS for getListadodeLugaresFavoritos to read the value back.
     */
    public void setListadodeLugareFavoritos(String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, list);
        editor.apply();
    }

    public String getListadodeLugaresFavoritos(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LISTADELUGARESFAVORITOS, "");
    }

    /**
     * The chat history is stored as one String, so each call replaces the whole history. Pass
     * CHATHISTORY to pair it with getChatList.
     */
    public void setChatList(String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, list);
        editor.apply();
    }

    public String getChatList(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(CHATHISTORY, "");
    }

    /**
     * Pass ORIGENLAT for getOriginLat to read the value back.
     */
    public void setOriginLat(String key, String originLat, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, originLat);
        editor.apply();
    }

    public String getOriginLat(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(ORIGENLAT, "");
    }

    /**
     * Returns a new two-element list on each call: index 0 is the vibrate flag and index 1 is the
     * default-notification flag. Callers index by position, so the order of the add calls must
     * stay as is.
     */
    public ArrayList<Boolean> getLIstCheckboxPreference(Context context) {
        ArrayList<Boolean> listcheckbox = new ArrayList<>();
        boolean estadoVibrarPrincipal;
        boolean estadoNotificacionPredeterminada;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults of true mean both options count as on until a boolean is stored under their
        // keys.
        estadoVibrarPrincipal = preferences.getBoolean(CHECKBOXPREFERENCESVIBRAR, true);
        estadoNotificacionPredeterminada = preferences.getBoolean(CHECKBOXPREFERENCESPREDETERMINADO, true);
        listcheckbox.add(estadoVibrarPrincipal);
        listcheckbox.add(estadoNotificacionPredeterminada);
        return listcheckbox;
    }

    /**
     * The ride number is kept as a String. Pass NUMERO_CARRERA's value for getNUmeroDeCarrera to
     * find it.
     */
    public void setNumeroDeCarrera(String key, String numeroCarrera, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, numeroCarrera);
        editor.apply();
    }

    public String getNUmeroDeCarrera(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(NUMERO_CARRERA, "");
    }

    /**
     * getUUID reads "uuid" and returns "" when absent.
     */
    public void setUUID(String key, String uuid, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, uuid);
        editor.apply();
    }

    public String getUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("uuid", "");
    }

    /**
     * The taxi position is stored as JSON text under the caller's key. getPositionTaxi reads
     * "taxiposition".
     */
    public void setPositionTaxi(String key, String json, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, json);
        editor.apply();
    }

    public String getPositionTaxi(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("taxiposition", "");
    }

    public void setHistorialCarrerasETag(String key, String etag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, etag);
        editor.apply();
    }

    /**
     * Reads "Etag_historial", with that capitalisation, since SharedPreferences keys are
     * case-sensitive.
     */
    public String getHistorialCarrerasEtag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("Etag_historial", "");
    }

    public void setCurrentTaxi(String key, String json, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, json);
        editor.apply();
    }

    public String getCurrentTaxi(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "historial_carreras", a key separate from "cache_historial_carreras" read by
        // getCacheHistorialCarrera.
        return preferences.getString("historial_carreras", "");
    }

    /**
     * setListSelectitem and set both write whatever key they get. getListaFavoritosSeleccionados
     * sees only a write under "LISTSELECT".
     */
    public void setListSelectitem(String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, list);
        editor.apply();
    }

    public void set(String key, String ListAll, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, ListAll);
        editor.apply();
    }

    public String getListaFavoritosSeleccionados(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("LISTSELECT", "");
    }

    public void setShowCaseViewPreferences(String key, String showCaseView, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, showCaseView);
        editor.apply();
    }

    public String getPreferencesShowCaseView(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "SHOWCASEVIEW"; the upper-case key must match what callers pass to
        // setShowCaseViewPreferences.
        return preferences.getString("SHOWCASEVIEW", "");
    }

    public void setShapeNotaCarrera(String key, String shapecarrera, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, shapecarrera);
        editor.apply();
    }

    public String getShapeNotaCarrera(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "NOTACARRERA", "" when absent.
        return preferences.getString("NOTACARRERA", "");
    }

    public void setShowCaseViewPedirTaxi(String key, String showCasePedir, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, showCasePedir);
        editor.apply();
    }

    public String getShowCaseViewPedirTaxi(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is spelled "PEDIRTAXII". A caller of setShowCaseViewPedirTaxi must pass that
        // exact spelling.
        return preferences.getString("PEDIRTAXII", "");
    }

    public void setCheckMensaje(String key, boolean stateCheck, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean(key, stateCheck);
        editor.apply();
    }

    public Boolean getCheckMensaje(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the boolean "mostrarmensaje", false when absent, so the message check reads as off
        // until setCheckMensaje stores a value.
        return preferences.getBoolean("mostrarmensaje", false);
    }

    public String getListaTaxisAccept(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "taxisAcceptList"; setListadeTaxisAccept must be given that key.
        return preferences.getString("taxisAcceptList", "");
    }

    public void setListadeTaxisAccept(String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, list);
        editor.apply();
    }

    public String getListaTipoVehiculos(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "listavehiculos"; setTipoVehiculos must be given that key.
        return preferences.getString("listavehiculos", "");
    }

    public void setTipoVehiculos(String key, String list, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, list);
        editor.apply();
    }

    public String getlastUpdateVehicle(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "lastupdatevehiculos"; the etag stored by setLastUpdateVehiculos lands there only
        // with that key.
        return preferences.getString("lastupdatevehiculos", "");
    }

    public void setLastUpdateVehiculos(String key, String etag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, etag);
        editor.apply();
    }

    public String getlastUpdateClient(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from Constants.LASTUPDATECLIENTE, so setLastUpdateClient should be given
        // the same constant.
        return preferences.getString(Constants.LASTUPDATECLIENTE, "");
    }

    public void setLastUpdateClient(String key, String etag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, etag);
        editor.apply();
    }

    public void setUpdateApp(String key, int update, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putInt(key, update);
        editor.apply();
    }

    public int getUpdateApp(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when absent. The value must have been written with putInt, as setUpdateApp
        // does.
        return preferences.getInt("updateApp", 0);
    }

    public void setLastCost(String key, String viewCost, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, viewCost);
        editor.apply();
    }

    public String getLastCost(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "COST"; setLastCost must be given that key.
        return preferences.getString("COST", "");
    }

    public void setProviderLogin(String key, String provedor, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, provedor);
        editor.apply();
    }

    public String getProviderLogin(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "providerlogin", "" when no login provider was stored.
        return preferences.getString("providerlogin", "");
    }

    public void setUrlProfile(String key, String urlimagen, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, urlimagen);
        editor.apply();
    }

    public String getUrlProfile(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "profileurl", a separate entry from PROFILEIMAGE.
        return preferences.getString("profileurl", "");
    }

    public void setLastEtagCLient(String key, String Etag, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, Etag);
        editor.apply();
    }

    public String getLasEtagClient(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "etagcliente"; setLastEtagCLient must be given that key.
        return preferences.getString("etagcliente", "");
    }

    public void setProxyServer(String key, String proxy, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, proxy);
        editor.apply();
    }

    public String getProxyServer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "proxyserver", "" when absent. The port is kept separately as an int under
        // "puertoproxy".
        return preferences.getString("proxyserver", "");
    }

    public void setProxyPuertoServer(String key, int port, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putInt(key, port);
        editor.apply();
    }

    public int getProxyPuertoServer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no port was stored. The port must be written with putInt, as
        // setProxyPuertoServer does.
        return preferences.getInt("puertoproxy", 0);
    }

    public void setCacheHistorialCarreras(String key, String historialCarrera, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, historialCarrera);
        editor.apply();
    }

    public String getCacheHistorialCarrera(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads "cache_historial_carreras"; setCacheHistorialCarreras must be given that key.
        return preferences.getString("cache_historial_carreras", "");
    }

    public Boolean getOnlyMapNorth(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the boolean "key_only_north", false when absent.
        return preferences.getBoolean("key_only_north", false);
    }


    /**
     * Static, with the implicit no-argument constructor, so the framework can recreate it after a
     * configuration change without a reference to the activity.
     */
    public static class PrefFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // PreferenceFragment keeps these preferences in the default SharedPreferences, the
            // same store the getters read. A setting edited on this screen is therefore visible to
            // any getter that reads its key.
            addPreferencesFromResource(R.xml.settings);
        }
    }

}
