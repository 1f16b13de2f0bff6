/*
 * Application object that builds one shared Retrofit client and fetches catalog data from the
 * server: account-type categories, vehicle types and, for a map point, the groups inside that
 * area. Each fetch reads host, session token and a stored version tag from PreferensActivity,
 * keeps the listener it was given in a field, and enqueues an asynchronous call. A private handler
 * then maps the HTTP status to a listener callback and caches successful lists back into
 * preferences. The host, token and listener fields are shared between calls, so a later request
 * replaces the listener of an earlier one, and getGroupArea reuses the host and token left by the
 * last getCategory or getTypeVehicles call.
 */
package com.zalneren.passengerapp;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.ActionCategory;
import com.zalneren.passengerapp.models.Category;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.TipoVehiculo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MainApp extends MultiDexApplication {
    public static final String TAG = "MainApp";

    private  ApiServer _apiConnectionApp ;
    private  ActionCategory categoryListener;
    private  OnLoginListener mListenerLogin;
    private  ActionApp.TipoVehicluosListener mlistenerTypeVehicle;
    private  OnChangeDataAutoComplete listenerChangeData;
    private  PreferensActivity preferensActivity;
    /**
     * Values from the most recent fetch; after a fetch has run, token already carries the "Bearer
     * " prefix, which getGroupArea relies on by passing it unchanged.
     */
    private  String lastUpdate,token,host;

    /**
     * Below API level 20 the https.protocols system property is set to TLSv1 before any client is
     * built. Default settings from R.xml.settings are written only for keys that have no value
     * yet, because readAgain is false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT<20)
            System.setProperty("https.protocols", "TLSv1");
        preferensActivity = new PreferensActivity();
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.settings, false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    //region NETWORK CONFIG AND PREFERENCES

    public ApiServer getConnetionApp() {
        if(_apiConnectionApp==null){
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            _apiConnectionApp= new Retrofit.Builder()
                    .client(createClient())
                    .baseUrl(getString(R.string.host_dominio))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build().create(ApiServer.class);
        }

        return _apiConnectionApp;
    }

    /**
     * Returns an OkHttpClient with all default settings.
     */
    private OkHttpClient createClient() {
        return new OkHttpClient.Builder()

                .build();
    }

// endregion

    /*******************OBTENER CATEGORIAS*******************************************/
    public void getCategory(final ActionCategory listener, final OnLoginListener mListenerLogin) {
        lastUpdate = preferensActivity.getLastCategoryModified(getApplicationContext());
        token = preferensActivity.Getsession(getApplicationContext());
        host = preferensActivity.GetHost(getApplicationContext());
        this.categoryListener=listener;
        this.mListenerLogin = mListenerLogin;
        // Turns the stored session into an Authorization value; for example, a session abc becomes
        // "Bearer abc".
        token = "Bearer "+ token;
        String URLCATEGORY = host + "/c1/options_group/account_type";
        Call<Category> getCategoryCall = getConnetionApp().getCategories(URLCATEGORY,token,lastUpdate);
        getCategoryCall.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                Log.d(TAG, "Response 1 = null");
                if(response!=null) ActionresponseCategory(response);
            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                // Network or parse failures end in onCantGetCategory, and no retry is made.
                if(t!=null)  Log.d("ERROR-MAINAPP", "ERROR ONFailure "+t.toString());
                categoryListener.onCantGetCategory();
            }
        });
    }

    /**
     * Maps the status code to a listener callback. On 200 the options list is serialized to JSON
     * and stored together with the response etag as the new version tag, and then
     * onGetDataCategory signals that the cache is ready. A 200 whose body has a null options list
     * returns without any callback. 204 means unchanged, 401 clears the session and reports
     * through the login listener, and every other code reports failure.
     */
    private void ActionresponseCategory(Response<Category> response) {
        switch (response.code()){
            case 200:
                Category mCat = response.body();
                if(mCat!=null) {
                    ArrayList<Category.Options> options = mCat.getLisOptions();
                    if(options==null)return;
                    // The etag becomes the version tag sent on the next request; it is read as
                    // null when the server omits the header.
                    String lastUpdate = response.headers().get("etag");
                    String category = new Gson().toJson(options);
                    preferensActivity.setListaCategoryOptions("categoryList_option", category,getApplicationContext());
                    preferensActivity.setLastCategoryModified("last_category",lastUpdate,getApplicationContext());
                    categoryListener.onGetDataCategory();
                }else{
                    categoryListener.onCantGetCategory();}
                break;
            case 204:
               categoryListener.onNotChangedCategory();
                break;
            case 400:
                categoryListener.onCantGetCategory();
                break;
            case 401:
                // The stored session is blanked before the login listener hears of the error, so
                // the rejected token is not sent again.
                preferensActivity.SaveSession("", getApplicationContext());
                mListenerLogin.OnAuthorizationError();
                break;
            default:
                categoryListener.onCantGetCategory();
                break;
        }
    }

    /******** OBTENER TIPOS VEHICULOS *************************************************************/
    public void getTypeVehicles(final ActionApp.TipoVehicluosListener tipoVehicluosListener, final OnLoginListener mListenerLogin) {
        lastUpdate = preferensActivity.getlastUpdateVehicle(getApplicationContext()) ;
        token = preferensActivity.Getsession(getApplicationContext());
        host = preferensActivity.GetHost(getApplicationContext());
        this.mlistenerTypeVehicle=tipoVehicluosListener;
        this.mListenerLogin = mListenerLogin;
        token = "Bearer "+ token;
        String URL= host + "/c1/vehicle_types";
        Call<ArrayList<TipoVehiculo>> getTypes = getConnetionApp().getTypeVehicles(URL,token,lastUpdate);
        getTypes.enqueue(new Callback<ArrayList<TipoVehiculo>>() {
            @Override
            public void onResponse(Call<ArrayList<TipoVehiculo>> call, Response<ArrayList<TipoVehiculo>> response) {
                if(response!= null ) { ActionResultTypeVehicles(response);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<TipoVehiculo>> call, Throwable t) {
                if(t!=null) Log.d("ERROR-MAINAPP", "ERROR ONFailure "+t.toString());
                mlistenerTypeVehicle.onCantGetVehicleType();
            }
        });
    }

    /**
     * Only 200 counts as success. The etag is saved only when present, and then an "any type"
     * entry built from R.string.cualquier_tipo is inserted at index 0. A server list of two types
     * is therefore cached and delivered as three, with the any-type option first. An empty body
     * leaves the fresh list, which gives a one-entry list holding only that option.
     */
    private void ActionResultTypeVehicles(Response<ArrayList<TipoVehiculo>> response) {
        boolean success = response.code()  == 200;
        if(success){
            String lastUpdate = response.headers().get("etag");
            if(lastUpdate!=null) preferensActivity.setLastUpdateVehiculos("lastupdatevehiculos",lastUpdate,getApplicationContext());
            ArrayList<TipoVehiculo> tipovehiculo = new ArrayList<>();
            if(response.body()!=null) tipovehiculo = response.body();
            String textoanytype = getString(R.string.cualquier_tipo);
            if(tipovehiculo!=null) tipovehiculo.add(0,new TipoVehiculo(textoanytype,true,"",0));
            preferensActivity.setTipoVehiculos("listavehiculos",new Gson().toJson(tipovehiculo),getApplicationContext());
            mlistenerTypeVehicle.onGettypeVehicle(tipovehiculo);
        }else{
            switch (response.code()) {
                // 304 means the stored etag still matches, so the cached list is kept and the
                // listener is told nothing changed.
                case 304:
                    mlistenerTypeVehicle.onNotChangeEtag();
                    break;
                // When nothing has been cached yet (the stored value is the empty string), a
                // one-entry list holding only "Cualquiera" is cached so later reads still find an
                // option. The listener is then told the fetch failed.
                case 400:
                    String listavehiculos = preferensActivity.getListaTipoVehiculos(getApplicationContext());
                    if(listavehiculos.equals("")){
                        TipoVehiculo cualquiera= new TipoVehiculo("Cualquiera",true,"",0);
                        ArrayList<TipoVehiculo> todos = new ArrayList<>();
                        todos.add(cualquiera);
                        preferensActivity.setTipoVehiculos("listavehiculos",new Gson().toJson(todos),getApplicationContext());
                    }
                    mlistenerTypeVehicle.onCantGetVehicleType();
                    break;
                // Unlike the category handler, this path does not clear the session, and it makes
                // no callback when no login listener was given.
                case 401:
                    if(mListenerLogin!=null) mListenerLogin.OnAuthorizationError();
                    break;
                case 404:
                    mlistenerTypeVehicle.onCantGetVehicleType();
                    break;
                case 500:
                    mlistenerTypeVehicle.onCantGetVehicleType();
                    break;
                default:
                    mlistenerTypeVehicle.onCantGetVehicleType();
                    break;
            }
        }
    }

    /************** OBTENER PIQUERAS DENTRO DE LA AREA *************************************/
    public void getGroupArea(final LatLng position, OnLoginListener mListenerLogin, final OnChangeDataAutoComplete listenerChangeDataAutoComplete){
        // Returns the same cached instance that getConnetionApp would; the service is built here
        // only when it is still missing.
        if(_apiConnectionApp==null) _apiConnectionApp = getConnetionApp();
           this.mListenerLogin = mListenerLogin;
           this.listenerChangeData = listenerChangeDataAutoComplete;
           String URL = host +"/c1/accounts?area="+getPoint(position);
           // No Accept-Encoding by hand: OkHttp then asks for gzip itself and unzips the answer.
           Call<JsonArray> getPiquerasCall = _apiConnectionApp.getGroupInArea(URL,this.token,null);
           getPiquerasCall.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                    if (response !=null) consumeDataGroup(response);
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {
                   if ( t!=null) Log.e("ERROR", "MAIN APP GET PIQUERAS " +t.toString());
                    listenerChangeData.onCantGetPiqueras();
                }
           });
        }

    /**
     * On 200 the raw JSON array text goes to the listener, and 204 triggers
     * onChangeDataChekDistance. 304 only logs and makes no callback. 401 clears the session, as in
     * the category path, and any other code reports failure.
     */
    private void consumeDataGroup(Response<JsonArray> response) {
        switch(response.code()){
            case 200:
                    listenerChangeData.onGetPiquerasList(response.body().toString());
                break;
            case 204:
                    listenerChangeData.onChangeDataChekDistance();
                break;
            case 304:
                    Log.d(TAG,"No hay cambios en las piqueras ");
                break;
            case 400:
                   listenerChangeData.onCantGetPiqueras();
                break;
            case 401:
                    preferensActivity.SaveSession("", getApplicationContext());
                    mListenerLogin.OnAuthorizationError();
               break;
            default:
                   listenerChangeData.onCantGetPiqueras();
        }
    }

    /**
     * Joins latitude and longitude with a comma using Java's default double-to-String conversion;
     * for example, 19.5 and -99.25 give "19.5,-99.25".
     */
    private String getPoint(LatLng position) {
        return position.getLatitude()+","+position.getLongitude() ;
    }

    /**
     * When external storage is mounted, creates LogCatMessage/log under its root and starts logcat
     * writing to a new file named with the current time in milliseconds. "logcat -c" clears the
     * buffer first. The filter "*:S OkHttp:D" silences every tag except OkHttp at debug level and
     * above. The exec calls start the processes without waiting for them.
     */
    void InitLog() {
        if(isExternalStorageWritable()){
            File log=new File(Environment.getExternalStorageDirectory() + "/LogCatMessage");
            File dir = new File(log+"/log");
            File sdFile =  new File(dir, "logcatZalneren" + System.currentTimeMillis() + ".txt" );
            // The parent folder is created before the child because mkdir creates only one level.
            if(!log.exists()) log.mkdir();
            if(!dir.exists())dir.mkdir();
            try {
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + sdFile + " *:S OkHttp:D");
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        } else {
            isExternalStorageReadable();
        }
    }

    /* Verificar si el medio de almacenamiento es de lectura/escritura */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Verificar si el medio de almacenamiento es de sólo lectura o lectura/escritura */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return ( Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) );
    }
}
