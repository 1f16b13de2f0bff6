/*
 * Runs the passenger sign-in screen. A Facebook or Google button obtains a provider token, which
 * is posted with the provider name to the backend's /c1/login endpoint. A 200 answer then leads to
 * fetching the client record from /c1/client before Passenger_Activity opens. Provider results
 * arrive through onActivityResult: Google ones are handled here and all others go to the Facebook
 * callback manager, whose success callback starts the same backend login. The fields token,
 * provider, mNombreUsuario and urlPhoto carry data between these steps, and the one shared
 * mProgressDialog is replaced by each new attempt and dismissed by whichever step ends it.
 */
package com.zalneren.passengerapp.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.ApiServer;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.MainApp;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.models.Clientes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragementLogin extends AppCompatActivity {
    /**
     * Request code for the Google sign-in intent; a result coded 2121 goes to the Google handler
     * in onActivityResult, and any other code goes to the Facebook callback manager.
     */
    private int RC_SIGN_IN = 2121;
    private final static int RC_GET_TOKEN = 9002;
    private ProgressDialog mProgressDialog;

    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions googleOptionSingin;

    private CallbackManager mcallbackManager;
    private Button btnFacebook;
    private Button BtnGoogle;
    private Button btnLogOut;
    private LoginButton loginButton;
    private TextView mtvError;
    private ProfileTracker profileTracker;
    private static String TAG = "FragementLogin";
    private static final String ERROR_MSG = "error_message";
    /**
     * Holds the provider token (Facebook access token or Google ID token) until the backend
     * answers, then the backend's own token on a 200 with a body; several error paths clear it.
     */
    private String token;
    private String clientKey;
    private ApiServer mConnectionApp;

    public String typeLogin;
    private PreferensActivity preferens;
    /**
     * Profile picture address from whichever provider signed in; after a successful backend login
     * a non-empty value is downloaded and stored as Base64.
     */
    public String urlPhoto;
    public String mNombreUsuario;
    private MainApp App;
    public long mLastClickTime;
    public String provider;
    private LinearLayout mContainerBloqueado;
    private ImageButton btnCerrar;
    /**
     * Click handlers begin a provider sign-in only while this is 0; updateUI, the blocked panel's
     * close button and the retry dialog's cancel button set it back to 0.
     */
    private int estadoLogin = 0;
    /**
     * Set on the first tap of a sign-in button so repeated taps start no second flow;
     * onActivityResult clears it when either provider returns a result.
     */
    private boolean loginStarted;


    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_fabookL:
                    // A new attempt hides the error text left by the previous failure.
                    if (FragementLogin.this.mtvError.getVisibility() == View.VISIBLE) {
                        FragementLogin.this.mtvError.setVisibility(View.GONE);
                    }
                    if (!FragementLogin.this.loginStarted) {
                        FragementLogin.this.loginStarted = true;
                        if (estadoLogin == 0) {
                            FragementLogin.this.facebookSignIn();
                        }
                    }

                    break;
                case R.id.btngoogle:
                    if (FragementLogin.this.mtvError.getVisibility() == View.VISIBLE) {
                        FragementLogin.this.mtvError.setVisibility(View.GONE);
                    }
                    if (!FragementLogin.this.loginStarted) {
                        FragementLogin.this.loginStarted = true;
                        if (estadoLogin == 0) {
                            FragementLogin.this.googleSignIn();
                        }
                    }

                    break;
                // Closes the blocked-account panel that actionResultLogin shows for a "Banned"
                // reply, and reopens sign-in.
                case R.id.btn_cerrar_bloqueado:
                    FragementLogin.this.mContainerBloqueado.setVisibility(View.GONE);
                    FragementLogin.this.estadoLogin = 0;
                    break;
            }
        }
    };

    /**
     * Google client callbacks are empty, so connection events are ignored; in this class the
     * client is used to build the sign-in intent.
     */
    GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {

        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };
    GoogleApiClient.OnConnectionFailedListener mConnectionFail = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized and the callback manager created before any login
        // callback is registered or any activity result is forwarded to it.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        mcallbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.fragement_login);
        // Builds the Google client before the buttons are wired, so googleSignIn finds
        // mGoogleApiClient set.
        rebuildGoogleApiClient();

        App = (MainApp) getApplication();
        mConnectionApp = App.getConnetionApp();

        btnFacebook = (Button) findViewById(R.id.btn_fabookL);
        mtvError = (TextView) findViewById(R.id.tv_errorlogin);

        BtnGoogle = (Button) findViewById(R.id.btngoogle);
        btnCerrar = (ImageButton) findViewById(R.id.btn_cerrar_bloqueado);
        preferens = new PreferensActivity();
        mContainerBloqueado = (LinearLayout) findViewById(R.id.containerbloqueado);

        btnFacebook.setOnClickListener(mOnClickListener);
        btnCerrar.setOnClickListener(mOnClickListener);
        BtnGoogle.setOnClickListener(mOnClickListener);

        // Only warns with a dialog when the configured server client ID has the wrong form; the
        // screen stays usable.
        validateServerClientID();

        //Propias de fb
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Facebook profile changes fill the display name and photo address and save both
                // to preferences right away; a null profile changes nothing.
                if (currentProfile != null) {
                    mNombreUsuario = currentProfile.getFirstName() + " " + currentProfile.getLastName();

                    preferens.setUser("username", mNombreUsuario, FragementLogin.this);
                    // When no picture URI is returned, urlPhoto keeps its earlier value, and that
                    // value is what gets saved next.
                    if (currentProfile.getProfilePictureUri(50, 50) != null)
                        urlPhoto = currentProfile.getProfilePictureUri(80, 80).toString();
                    FragementLogin.this.preferens.setUrlProfile("profileurl", urlPhoto, getApplicationContext());
                }

            }
        };

        LoginManager.getInstance().registerCallback(mcallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The access token string and provider "facebook" go to the backend; a
                        // null result starts nothing.
                        if (loginResult != null) {
                            FragementLogin.this.token = loginResult.getAccessToken().getToken();

                            FragementLogin.this.provider = "facebook";
                            executeZalnerenLogin(FragementLogin.this.token, FragementLogin.this.provider);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "El usuario cancelo el login facebook");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "Ocurrio un error al iniciar session en facebook " + error.toString());
                        // A Facebook error shows the error text and resets estadoLogin through
                        // updateUI, while a cancel above only logs.
                        FragementLogin.this.updateUI(false);
                    }
                });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    private void facebookSignIn() {
        // Starts Facebook's login activity; its result comes back through onActivityResult and on
        // to the callback registered in onCreate.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance()
                    .logInWithReadPermissions(this, null);
        }
    }

    private void googleSignIn() {
        // A fresh dialog is created for each attempt and shown after the intent is launched;
        // onActivityResult dismisses it when the Google screen returns.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.com_facebook_loading));
        mProgressDialog.setCancelable(true);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
        mProgressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any pending sign-in dialog is closed first, whichever provider answered.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (requestCode == RC_SIGN_IN) {
            this.loginStarted = false;
            // A null result is treated as a failure by handleSignInResultGoogle.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResultGoogle(result);
        } else {
            this.loginStarted = false;
            // Every other request code is passed to Facebook's callback manager, which dispatches
            // to the callback registered in onCreate.
            mcallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResultGoogle(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // The ID token is requested by rebuildGoogleApiClient with the server client ID;
                // it is what the backend receives as the Google credential.
                token = account.getIdToken();
                provider = "google";
                mNombreUsuario = account.getDisplayName();

                if (account.getPhotoUrl() != null) {
                    urlPhoto = account.getPhotoUrl().toString();
                }
                // Saved even when the account has no photo, in which case urlPhoto holds whatever
                // an earlier step left.
                preferens.setUrlProfile("profileurl", urlPhoto, getApplicationContext());
                executeZalnerenLogin(token, provider);
            } else {
                updateUI(false);
                Log.e(TAG, "Google SignIn status: " + result.getStatus());
            }
        } else {
            updateUI(false);
        }
    }

    private void updateUI(boolean signedIn) {
        // Only the failure case acts: it shows mtvError, closes the dialog and reopens sign-in by
        // setting estadoLogin to 0.
        if (!signedIn) {
            mtvError.setVisibility(View.VISIBLE);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            estadoLogin = 0;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards the URI only when a listener is set; without one the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;


    protected void rebuildGoogleApiClient() {
        // When we build the GoogleApiClient we specify where connected and connection failed
        // callbacks should be returned, which Google APIs our app uses and which OAuth 2.0
        // scopes our app requests.
        String server_client_id = getString(R.string.server_client_id);
        // requestIdToken makes GoogleSignInAccount carry an ID token issued for this server client
        // ID; requestEmail adds the email scope.
        googleOptionSingin = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle under
        // client id 0 and routes failures to mConnectionFail.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleOptionSingin)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .enableAutoManage(this, 0, mConnectionFail)
                .addConnectionCallbacks(mConnectionCallback)
                .build();
    }

    /**
     * Reuses one dialog once it is created; hideProgressDialog hides rather than dismisses it, so
     * a later show brings back the same instance.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    private void validateServerClientID() {
        String serverClientId = getString(R.string.server_client_id);
        String suffix = ".apps.googleusercontent.com";
        // Whitespace is trimmed before the suffix check, so "123-abc.apps.googleusercontent.com "
        // passes while "123-abc" triggers the warning dialog.
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with "
                    + suffix;

            showMessage(message);
        }
    }

    public void executeZalnerenLogin(String providerToken, String provider) {
        // The provider token comes first and the provider name second, the order doInBackground
        // reads as params[0] and params[1].
        new LoginTask().execute(providerToken, provider);
    }

    public static String encodeToBase64(Bitmap bitmap) {
        // PNG is lossless, so the quality argument 100 has no effect; Base64.DEFAULT output
        // contains line breaks.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops the Facebook profile tracker so it no longer calls back into this finished
        // activity.
        profileTracker.stopTracking();
    }

    private void actionResultLogin(Response<LoginResultYovoy> loginResult) {
        // Only 200 counts as success; every other code, including the 304 case that only logs,
        // skips the storing and the client fetch below.
        boolean loginSuccess = loginResult.code() == 200;

        if (loginSuccess) {

            // With an empty 200 body, token keeps the provider token and clientKey keeps its
            // earlier value, and those are what get saved.
            if (loginResult.body() != null) {
                LoginResultYovoy loginResultYovoy = loginResult.body();
                this.token = loginResultYovoy.token;
                this.clientKey = loginResultYovoy.client_key;
            }

        } else {
            switch (loginResult.code()) {
                case 400:
                    String errorText = "";

                    try {
                        // A 400 carries a plain-text reason in the error body; if reading it
                        // fails, errorText stays "" and the generic failure branch runs.
                        errorText = loginResult.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The waiting-list reply breaks out before the Facebook logout below, so that
                    // session stays and no message is shown.
                    if (errorText.trim().equals("On the waiting list".trim())) {
                        estadoLogin = 0;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                    } else if (errorText.trim().equals("Banned")) {
                        token = "";
                        mContainerBloqueado.setVisibility(View.VISIBLE);
                        estadoLogin = 0;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                    } else {
                        token = "";
                        estadoLogin = 0;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        showMessage(getString(R.string.error_iniciosesionfallo));
                    }

                    // Reached only by the banned and generic 400 branches.
                    LoginManager.getInstance().logOut();
                    break;

                case 304:
                    Log.e(TAG, "Login succes error 304");

                    break;
                // Server errors show mtvError through updateUI and log out of Facebook.
                case 500:
                    token = "";
                    updateUI(false);
                    LoginManager.getInstance().logOut();
                    break;
                case 502:
                    updateUI(false);
                    LoginManager.getInstance().logOut();
                    break;
                default:
                    // Runs the reset on the UI thread, since updateUI touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            token = "";
                            updateUI(false);
                            LoginManager.getInstance().logOut();
                        }
                    });
                    break;
            }

        }

        if (loginSuccess) {
            // Token and client key are saved before the photo download and the client fetch start.
            preferens.SaveToken("Token", this.token, this);
            preferens.setClientId("clientid", clientKey, this);
            GetPhotoUser photoUser = new GetPhotoUser();
            // The photo download runs on its own and does not hold up the client fetch; a null or
            // empty address skips it.
            if (this.urlPhoto != null && !this.urlPhoto.equals("")) {
                photoUser.execute(new String[]{this.urlPhoto});
            }

            getClientMeRetrofit();
        }

    }

    /**
     * Runs the backend login. onPreExecute shows the dialog, and doInBackground only enqueues the
     * Retrofit call. The reply is handled in that call's callbacks, not in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Object, Void, String> {
        boolean mresultSucces;
        String mresultValue;
        String mresponseValue;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces whatever dialog an earlier step created; later steps dismiss this one
            // through the shared field.
            mProgressDialog = new ProgressDialog(FragementLogin.this);
            mProgressDialog.setMessage(getString(R.string.iniciar_session));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mProgressDialog.dismiss();
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            // A null provider token skips the request and returns ERROR_MSG, which onPostExecute
            // turns into the error state through updateUI, closing the dialog.
            if (params[0] == null) {
                return ERROR_MSG;
            }
            if (params[0].toString() != null) {
                params[1].toString();
            }
            LoginResultYovoy body = new LoginResultYovoy();
            body.token = params[0].toString();
            body.provider = params[1].toString();

            String Url = preferens.GetHost(FragementLogin.this) + "/c1/login";
            // enqueue returns at once, so doInBackground returns "" before the server answers and
            // onPostExecute does nothing on that path.
            mConnectionApp.login(Url, body).enqueue(new Callback<LoginResultYovoy>() {
                @Override
                public void onResponse(Call<LoginResultYovoy> call, Response<LoginResultYovoy> response) {
                    if (response != null) {
                        actionResultLogin(response);
                    }
                }

                @Override
                public void onFailure(Call<LoginResultYovoy> call, Throwable t) {

                    if (t != null) {
                        Log.e(TAG, "Este es el error Server" + t.toString());
                        Log.e(TAG, "Message: " + t.getMessage());
                        t.printStackTrace();
                    }

                    // A transport failure closes the dialog, reopens sign-in and shows an alert;
                    // the Facebook session is left alone.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    estadoLogin = 0;
                    showMessage(getString(R.string.problema_accesoEnv));
                }
            });
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals(ERROR_MSG)) {
                updateUI(false);
            }
        }
    }

    /**
     * Downloads the profile image off the main thread, since Picasso's get() blocks, and stores it
     * in preferences as Base64 text.
     */
    private class GetPhotoUser extends AsyncTask<String, Void, Bitmap> {
        Bitmap mbitmap = null;

        @Override
        protected Bitmap doInBackground(String... params) {

            String path = params[0];
            Log.d(TAG, "Photo url: " + path);
            // An empty path or a failed load returns null, which onPostExecute only logs.
            if (!path.isEmpty()) {
                try {
                    mbitmap = Picasso.with(FragementLogin.this.getApplicationContext()).load(path).get();
                } catch (IOException e) {
                    mbitmap = null;
                    e.printStackTrace();
                }
            }


            return mbitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {

                String urlBase64 = FragementLogin.encodeToBase64(bitmap);
                FragementLogin.this.preferens.setUserProfileImage(urlBase64, getApplicationContext());
            } else {
                Log.d(TAG, "El valor del bitmap es null ");
            }
        }
    }

    /**
     * Serves as both login request and reply: token and provider are sent, while token and
     * client_key are read back; the fields are package-private and accessed directly.
     */
    public class LoginResultYovoy {
        String token;
        String provider;
        String client_key;
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the alert closes only through its OK button.
        builder.setMessage(message)
                .setTitle(getString(R.string.aviso))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void getClientMeRetrofit() {
        // With no API connection nothing is requested and any open dialog stays up.
        if (mConnectionApp != null) {
            // The last stored etag goes with the request as lastUpdateClient.
            String lastUpdateClient = preferens.getlastUpdateClient(this);
            // The bearer value comes from preferences rather than the token field, so a stored
            // session "abc" gives "Bearer abc".
            String authorization = "Bearer " + preferens.Getsession(FragementLogin.this);
            String url = preferens.GetHost(this) + "/c1/client";
            mConnectionApp.getClientInfo(url, authorization, lastUpdateClient).enqueue(new Callback<Clientes>() {
                @Override
                public void onResponse(Call<Clientes> call, Response<Clientes> response) {
                    if (response != null) {
                        accionResponseClientMe(response);
                    }
                }

                @Override
                public void onFailure(Call<Clientes> call, Throwable t) {

                    if (t != null) {
                        Log.d(TAG, "Error " + t.toString());
                        Log.e(TAG, "Message: " + t.getMessage());
                        t.printStackTrace();
                    }

                    // A transport failure offers a retry dialog instead of a silent error.
                    mostrarReintentarClientMe();
                }
            });
        }
    }

    private void mostrarReintentarClientMe() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.aviso))
                .setMessage(getString(R.string.problema_logOut))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the whole client request with the etag and session then
                        // stored.
                        getClientMeRetrofit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the user on the login screen with sign-in reopened.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        estadoLogin = 0;
                        dialog.dismiss();

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.show();

    }

    private void accionResponseClientMe(Response<Clientes> response) {
        boolean success = response.code() == 200;
        if (success) {
            // The etag header becomes the last update value for the next client request.
            String lastUpdate = response.headers().get("etag");
            if (lastUpdate != null) {
                preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, lastUpdate, FragementLogin.this);
            }
            Clientes mCustomer = response.body();
            // Favorites and blacklist are stored as Gson JSON, or as "" when null or empty, so
            // values from an earlier account are overwritten each time.
            if (mCustomer.getFavorites() != null && !mCustomer.getFavorites().isEmpty()) {
                String favoritosListString = new Gson().toJson(mCustomer.getFavorites());
                preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, favoritosListString, this);
            } else {
                preferens.setListadeFavoritos(Constants.LISTADEFAVORITOS, "", this);
            }

            if (mCustomer.getBlackList() != null && !mCustomer.getBlackList().isEmpty()) {
                String blacklist = new Gson().toJson(mCustomer.getBlackList());
                preferens.setBlackList(this, "blacklist", blacklist);

            } else {
                preferens.setBlackList(this, "blacklist", "");
            }
            // Clears the stored last ride for the newly signed-in client.
            preferens.setLastRideMe(this.getApplicationContext(), "lastRideme", "");

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // provider and mNombreUsuario were set by the provider callbacks before the backend
            // login, so they describe this sign-in.
            preferens.setProviderLogin("providerlogin", provider, this.getApplicationContext());
            preferens.setUser("username", mNombreUsuario, FragementLogin.this);
            Intent nextView = new Intent(FragementLogin.this, Passenger_Activity.class);
            startActivity(nextView);
            // finish removes the login screen from the back stack, so back does not return to it.
            finish();

        } else {
            switch (response.code()) {
                case 400:
                    // 400, 404, 500, 502 and unlisted codes all show the same problema_502 text
                    // and reset through updateUI.
                    mtvError.setText(getString(R.string.problema_502));
                    updateUI(false);
                    break;
                case 404:
                    mtvError.setText(getString(R.string.problema_502));
                    updateUI(false);
                    break;
                case 500:
                    mtvError.setText(getString(R.string.problema_502));
                    updateUI(false);
                    break;
                case 502:
                    mtvError.setText(getString(R.string.problema_502));
                    updateUI(false);
                    break;
                // 401 leaves the screen unchanged: no text is shown and the dialog is not closed
                // here.
                case 401:
                    //Unaunothorized
                    break;

                // A 304 clears the stored lastUpdate and asks again with "" instead of the old
                // etag, so the client data comes in full and the screen advances.
                case 304:
                    preferens = new PreferensActivity();
                    preferens.setLastUpdateClient(Constants.LASTUPDATECLIENTE, "", FragementLogin.this);
                    getClientMeRetrofit();
                    break;
                default:
                    mtvError.setText(getString(R.string.problema_502));
                    updateUI(false);
                    break;

            }
        }
    }

}
