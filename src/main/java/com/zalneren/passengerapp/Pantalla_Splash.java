/*
 * Runs the launch screen. It stores a device UUID and an app identifier string if they are
 * missing, then checks Google Play services. It then fetches the environment settings (hosts, map
 * style, search key), skipping the request while a cached expiry is still in the future. With the
 * environment known, it either opens login or checks the stored session by fetching the client
 * profile. After a successful profile fetch it caches favorites and the blacklist and opens the
 * passenger screen. Failures show either a retry panel, whose button repeats the step recorded in
 * estado_reintentar, or a static problem message with no retry control.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.models.Clientes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Pantalla_Splash extends AppCompatActivity {

    private static final long SPLASH_SCREEN_DELAY = 2000;//2 segundos
    private ApiServer _mConnectionApp;
    private MainApp app;
    PreferensActivity preferens;
    /**
     * Passed to getErrorDialog so that the Play services recovery result can be recognised in
     * onActivityResult.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    LinearLayout mLinearLayout_Loading;
    LinearLayout mcontaine_reintentar_env;
    ImageView imageView_yovoy;
    Dialog mDialog;
    Button btn_reintentar_env;
    TextView tv_problema;
    TextView textviewInfoMap;
    /**
     * Which step the retry button repeats: 1 is set by onCantGetEnviroment (environment request),
     * 2 by onCantSentValidateToken (client request), and the initial 0 makes the button do
     * nothing.
     */
    int estado_reintentar = 0;

    /**
     * Attached to the Play services error dialog, so dismissing it by any means also finishes the
     * splash, since onCreate never started the environment request in that case.
     */
    final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(final DialogInterface dialog) {
            dialog.dismiss();
            finish();
        }
    };

    public static final String TAG = "Pantalla_Splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pantalla_splash);

        mLinearLayout_Loading = (LinearLayout) findViewById(R.id.layout_vertical_loading);
        mcontaine_reintentar_env = (LinearLayout) findViewById(R.id.container_reintentar_env);
        btn_reintentar_env = (Button) findViewById(R.id.btn_reintentar_env);
        tv_problema = (TextView) findViewById(R.id.tv_problem_error);
        imageView_yovoy = (ImageView) findViewById(R.id.imv_imageYovvoy);

        preferens = new PreferensActivity();
        app = (MainApp) getApplication();
        _mConnectionApp = app.getConnetionApp();

        // Both values are tested with isEmpty, so these getters must return an empty string rather
        // than null when nothing is stored.
        String uuid = preferens.getUUID(this);
        String xapp = preferens.getXAPP(this);

        // Generated only when none is stored, so every later launch reuses the same value.
        if (uuid.isEmpty()) {
            String newUuid = UUID.randomUUID().toString();
            preferens.setUUID("uuid", newUuid, this);
        }

        if (xapp.isEmpty()) {
            getPackage();
        }

        // The panel is hidden and the loading view shown again before the request, so a second
        // failure simply shows the panel again with the same state.
        btn_reintentar_env.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estado_reintentar == 1) {
                    mcontaine_reintentar_env.setVisibility(View.GONE);
                    mLinearLayout_Loading.setVisibility(View.VISIBLE);
                    getEnvRetrofit();
                } else if (estado_reintentar == 2) {
                    mcontaine_reintentar_env.setVisibility(View.GONE);
                    mLinearLayout_Loading.setVisibility(View.VISIBLE);
                    getClientMeRetrofit();
                }

            }
        });

        // When Play services are unavailable no request is made; the dialog or message from
        // checkPlayServices takes over.
        if (checkPlayServices()) {
            getEnvRetrofit();
        }

    }

    private void getEnvRetrofit() {

        // With no connection object nothing happens, and the loading view stays on screen.
        if (_mConnectionApp != null) {

            String ifModifiedSince = "";
            String lastModified = preferens.GetLastModified(Pantalla_Splash.this);
            String expiressEnv = preferens.getExpiressEnv(getApplicationContext());

            // On first run nothing is stored, so an empty If-Modified-Since is sent and the server
            // is expected to return the full environment.
            if (!lastModified.equals("")) {
                ifModifiedSince = lastModified;
            }

            // The cache shortcut needs both values stored. For example, if the stored expiry is
            // still ahead of now, chekTime returns false and the client step runs without
            // contacting the environment endpoint.
            if (!expiressEnv.isEmpty() && !lastModified.isEmpty()) {

                boolean resultadoTiempo = chekTime(expiressEnv);
                if (!resultadoTiempo) {
                    ExecuteClientMe();

                    return;
                }

            }

            _mConnectionApp.getEnviroment(ifModifiedSince).enqueue(new Callback<EnvJson>() {
                @Override
                public void onResponse(Call<EnvJson> call, Response<EnvJson> response) {

                    if (response != null) {
                        AccionResponseEnv(response);
                    }
                }

                @Override
                public void onFailure(Call<EnvJson> call, Throwable t) {
                    if (t != null) {
                        Log.d(TAG, "Este es el error " + t.toString());
                    }
                    // A network failure shows the retry panel with state 1, so retrying repeats
                    // this environment request.
                    onCantGetEnviroment();
                }
            });
        }
    }

    /**
     * Returns true when the stored expiry is at or before the current time, which means expired.
     * The current time is formatted to whole seconds and parsed back, dropping milliseconds: an
     * expiry of 10:00:00 checked at 10:00:00.500 compares equal and counts as expired. A
     * ParseException returns false, which getEnvRetrofit treats as still valid.
     */
    private boolean chekTime(String TimeServe) {

        Date date;
        Date date2;

        DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Uses the legacy Date string parser on the stored expires header text rather than the sdf
        // pattern, which is only applied to the current time.
        date = new Date(TimeServe);

        Calendar cal = Calendar.getInstance();

        System.out.println("Current time => " + cal.getTime());
        String formattedDate = sdf.format(cal.getTime());

        try {
            date2 = sdf.parse(formattedDate);

            if (date.getTime() <= date2.getTime()) {
                return true;
            } else {
                return false;
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void getClientMeRetrofit() {
        if (_mConnectionApp != null) {

            String lastUpdate = preferens.getlastUpdateClient(Pantalla_Splash.this);
            // The stored session is sent as a Bearer token, and the stored etag as the last-update
            // value, which is empty when no profile has been fetched.
            String session = "Bearer " + preferens.Getsession(Pantalla_Splash.this);
            String gaeserver = preferens.GetHost(Pantalla_Splash.this);
            // Built from the host saved by AccionResponseEnv, so the environment must have been
            // fetched at least once before this request.
            String urlClient = gaeserver + "/c1/client";

            _mConnectionApp.getClientInfo(urlClient, session, lastUpdate).enqueue(new Callback<Clientes>() {
                @Override
                public void onResponse(Call<Clientes> call, Response<Clientes> response) {
                    if (response != null) {
                        AccionResponseClientMe(response);
                    }

                }

                @Override
                public void onFailure(Call<Clientes> call, Throwable t) {
                    if (t != null) {
                        Log.d(TAG, "Este es el error " + t.toString());
                    }
                    // A network failure shows the retry panel with state 2, so retrying repeats
                    // only this client request.
                    onCantSentValidateToken();

                }
            });
        }

    }

    private void AccionResponseClientMe(Response<Clientes> response) {
        if (response.code() == 200) {
            // Stored so the next launch can send it and get a 304 when the profile is unchanged.
            String lastUpdate = response.headers().get("etag");
            if (lastUpdate != null) {
                preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, lastUpdate, this);
            }

            Clientes clientes = response.body();

            // Favorites, like the blacklist below, are cleared when the server sends none, so
            // favorites removed elsewhere do not survive.
            if (clientes.getFavorites() != null && !clientes.getFavorites().isEmpty()) {
                String favoritos = new Gson().toJson(clientes.getFavorites());
                preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, favoritos, this);
            } else {
                preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, "", this);
            }

            // The blacklist is cleared the same way, so stale entries do not survive.
            if (clientes.getBlackList() != null && !clientes.getBlackList().isEmpty()) {
                String blackList = new Gson().toJson(clientes.getBlackList());
                preferens.setBlackList(this, "blacklist", blackList);
            } else {
                preferens.setBlackList(this, "blacklist", "");
            }
            // The ride history cache is emptied whenever a full profile arrives.
            preferens.setCacheHistorialCarreras("cache_historial_carreras", "", getApplicationContext());

            TokenValido();

        } else if (response.code() == 304) {
            // A 304 keeps the cached favorites, blacklist and history as they are.
            TokenValido();
            // Por que no hay nada que actualizar
        } else {
            // 400 and 404 offer a retry; 401 logs the user out; every other code shows the static
            // problem message with no retry.
            switch (response.code()) {
                case 400:
                    onCantSentValidateToken();
                    return;
                case 404:
                    onCantSentValidateToken();
                    return;
                case 401:
                    onBadToken();
                    return;
                case 502:
                    onProblemValidateToken();
                    return;
                case 500:
                    onProblemValidateToken();
                    return;
                default:
                    onProblemValidateToken();
                    return;
            }
        }
    }

    private void showMessageComunicate(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.aviso))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Returns true only on SUCCESS. Otherwise it shows either the recoverable-error dialog or an
     * unsupported-device message, and returns false so that onCreate makes no request.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                showMessageComunicate(getString(R.string.dispositivo_no_soportado));
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        mDialog = GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES);

        // Setting the listener before show ensures even a quick dismissal finishes the activity.
        mDialog.setOnDismissListener(mDismissListener);
        mDialog.show();
    }

    /**
     * Stores a value such as "zalneren ,com.zalneren.passengerapp ,1.0". If the package lookup
     * fails, nothing is saved, so it is tried again on the next launch because xapp stays empty.
     */
    public void getPackage() {

        final String packageName_target = "zalneren";
        final PackageManager packageManager = getApplicationContext().getPackageManager();
        String AppVersion = null;

        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            AppVersion = packageInfo.versionName;

            String xapp = packageName_target + " ," + packageInfo.packageName + " ," + AppVersion;

            preferens.setXAPP("xapp", xapp, this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "onActivityResult RQC = " + requestCode + " RSC = " + resultCode);

        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {

            // A cancelled recovery shows a notice and closes the splash. Other result codes are
            // only logged, and nothing restarts the environment request here.
            switch (resultCode) {
                case Activity.RESULT_CANCELED:

                    showMessageComunicate(getString(R.string.google_play_instaldo));

                    finish();

                    break;
                default:
                    Log.d(TAG, "Este es el result code " + resultCode);
                    break;
            }
        } else {
            Log.d(TAG, "Este es el result code " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void AccionResponseEnv(Response<EnvJson> response) {

        switch (response.code()) {
            case 200:
                // A 200 with an empty body saves nothing and moves on nowhere, leaving the loading
                // view shown.
                if (response.body() != null) {
                    // Last-Modified is saved for the next If-Modified-Since, and expires for the
                    // cache shortcut in getEnvRetrofit.
                    String last = response.headers().get("Last-Modified");
                    String expires = response.headers().get("expires");
                    // A missing header becomes an empty string, so the next launch sends no
                    // conditional date and skips the cache shortcut.
                    String lastModified = last == null ? "" : last.replace("Last-Modified", "");

                    preferens.setExpiresEnv("expiress_env", expires, getApplicationContext());
                    preferens.saveLastModified("last_modified", lastModified, Pantalla_Splash.this);

                    String gaeserver = response.body().gaeserver;
                    String hostEvent = response.body().wsUri;
                    String styleMap = response.body().mapStyle;
                    String apiSearch = response.body().apiSearch;

                    preferens.saveHost("ho", gaeserver, getApplicationContext());
                    preferens.saveHostEvent("hostevent", hostEvent, getApplicationContext());
                    preferens.setStyleMap("style_map", styleMap, getApplicationContext());
                    preferens.setApiSearch("api_search_map", apiSearch, getApplicationContext());

                    // An empty stored etag means no profile has been fetched since the last
                    // logout, which onBadToken and ExecuteClientMe clear, so the user goes to
                    // login instead of a session check.
                    if (preferens.getlastUpdateClient(this).isEmpty()) {
                        nextViewLogin();
                    } else {
                        ExecuteClientMe();
                    }

                }
                break;
            case 304:
                // A 304 means the previously stored hosts still apply, so the session check
                // continues with them.
                ExecuteClientMe();
                break;
            case 400:
                // Only 400 offers a retry; 404, 500, 502 and any other code lead to the static
                // problem message.
                onCantGetEnviroment();
                break;

            case 404:
                actionEnviroment();
                break;

            case 502:
                actionEnviroment();
                break;
            case 500:
                actionEnviroment();
                break;
            default:
                actionEnviroment();
                break;

        }

    }

    void nextViewLogin() {

        // The token is cleared before login opens, and finish removes the splash from the back
        // stack.
        preferens.SaveToken("Token", "", this);

        Intent openFragementLogin = new Intent().setClass(Pantalla_Splash.this, FragementLogin.class);
        startActivity(openFragementLogin);
        this.finish();

    }

    /**
     * Records the environment step for the retry button and swaps the loading view for the retry
     * panel.
     */
    void onCantGetEnviroment() {
        estado_reintentar = 1;
        mLinearLayout_Loading.setVisibility(View.GONE);
        mcontaine_reintentar_env.setVisibility(View.VISIBLE);
    }

    /**
     * Hides loading and shows the problem image and text; the retry panel is not made visible, so
     * the user cannot retry from here.
     */
    void actionEnviroment() {
        mLinearLayout_Loading.setVisibility(View.GONE);
        imageView_yovoy.setVisibility(View.VISIBLE);
        tv_problema.setVisibility(View.VISIBLE);
    }

    void ExecuteClientMe() {

        // Without a stored session, the token, client id and profile etag are cleared before
        // login, so the next successful environment fetch goes straight to login.
        if (preferens.Getsession(this) == null || preferens.Getsession(this).equals("")) {
            Intent openFragementLogin = new Intent().setClass(Pantalla_Splash.this, FragementLogin.class);
            preferens.SaveToken("Token", "", getApplicationContext());
            preferens.setClientId("clientid", "", getApplicationContext());
            preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, "", this);
            startActivity(openFragementLogin);
            this.finish();

        } else {
            getClientMeRetrofit();
        }
    }

    void TokenValido() {
        Intent openTPassagerActivity = new Intent().setClass(Pantalla_Splash.this, Passenger_Activity.class);
        // CLEAR_TOP removes any instance of the target activity above an existing one on the
        // stack, and finish removes the splash itself.
        openTPassagerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(openTPassagerActivity);
        finish();
    }

    void onCantSentValidateToken() {
        // Records the client step so that retrying skips the environment request.
        estado_reintentar = 2;
        mLinearLayout_Loading.setVisibility(View.GONE);
        mcontaine_reintentar_env.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the same three values as the no-session branch of ExecuteClientMe, then opens login.
     */
    void onBadToken() {
        preferens.SaveToken("Token", "", getApplicationContext());
        preferens.setClientId("clientid", "", getApplicationContext());
        preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, "", this);
        Intent openFragementLogin = new Intent().setClass(Pantalla_Splash.this, FragementLogin.class);
        startActivity(openFragementLogin);
        this.finish();

    }

    /**
     * Same visible result as actionEnviroment: a problem message with no retry option.
     */
    void onProblemValidateToken() {
        mLinearLayout_Loading.setVisibility(View.GONE);
        imageView_yovoy.setVisibility(View.VISIBLE);
        tv_problema.setVisibility(View.VISIBLE);
    }


    /**
     * Gson fills these fields from the environment JSON by name. gaeserver is saved as the host
     * used for the client URL, and wsUri as the event host.
     */
    public class EnvJson {
        String mapStyle = "";
        String apiSearch = "";

        String gaeserver;
        String wsUri;
    }

}
