/*
 * Screen where the passenger writes a message about a ride and sends it to the server. The ride id
 * arrives in the RIDEID intent extra. On tap, a non-empty text is posted inside a Message object
 * through MainApp's shared ApiServer, using the stored host and bearer session. While the request
 * runs, the progress bar shows and the send button is disabled. Success closes the screen; a
 * failure or any non-200 status hides the progress bar, shows an error snackbar and enables the
 * button again.
 */
package com.zalneren.passengerapp;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zalneren.passengerapp.Config.Constants;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MensajePiquera extends AppCompatActivity {

    private PreferensActivity preferensActivity;
    EditText mEditTextMensaje;
    Button btn_enviar_mensaje;
    ProgressBar mprogresbarEnviar;
    String rideid = "";
    MainApp mMainApp;
    final onMessagePiquera mlistenerMessagePiquera = new onMessagePiquera() {
        @Override
        public void onSuccessSendMessagePiquera() {
            mprogresbarEnviar.setVisibility(View.GONE);
            finish();
        }

        @Override
        public void onFailedSendMessaje() {
            Snackbar.make(
                    getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.error_send_message, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            btn_enviar_mensaje.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje_piquera);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present at this
        // point.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rideid = getIntent().getStringExtra("RIDEID");
        // The application object is cast to MainApp so this screen reuses its single Retrofit
        // service.
        mMainApp = (MainApp) getApplication();
        btn_enviar_mensaje = (Button) findViewById(R.id.btn_enviar_mensaje);
        mEditTextMensaje = (EditText) findViewById(R.id.txt_mensaje_piquera);
        mprogresbarEnviar = (ProgressBar) findViewById(R.id.progressbar_enviar_mensaje);
        btn_enviar_mensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mensaje = mEditTextMensaje.getText().toString();
                // An empty message is rejected before any request is made; text made only of
                // spaces is not empty and is sent.
                if(mensaje.isEmpty()){
                    Snackbar.make(view, R.string.campo_de_mensaje_vacio, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else{
                    sendClaimEmailGroup(mensaje,rideid);
                    mprogresbarEnviar.setVisibility(View.VISIBLE);
                    // Disabling the button right after enqueuing keeps a second tap from starting
                    // a duplicate request; it is enabled again only on failure.
                    btn_enviar_mensaje.setEnabled(false);
                }
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    /**
     * Builds the URL from the stored host, Constants.URL_MENSAJE_PIQUERA, the ride id and
     * "/claim"; for example, ride 42 gives host + URL_MENSAJE_PIQUERA + "42/claim". It then sends
     * the message with the session prefixed by "Bearer ".
     */
    void sendClaimEmailGroup(String mensaje, String rideid){
        preferensActivity = new PreferensActivity();
        String host = preferensActivity.GetHost(getApplicationContext());
        String token = preferensActivity.Getsession(getApplicationContext());
        String URL = host + Constants.URL_MENSAJE_PIQUERA+rideid+"/claim";
        MensajePiquera.Message message = new MensajePiquera.Message();
        message.text=mensaje;
        ApiServer ApiConnectionMessaje = mMainApp.getConnetionApp();
        Call<ResponseBody> getResultSendMensaje = ApiConnectionMessaje.sendEmailClaimGroup(URL,"Bearer "+token,message);
        getResultSendMensaje.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response!=null)  consumeResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t!=null)Log.e(MensajePiquera.class.getSimpleName(),"Error mensaje piquera "+t.toString());
                onFailSendMessage();
            }
        });
    }

    /**
     * Only 200 counts as success. 401 and every other code share the failure path, and this screen
     * does not clear the session on 401 the way MainApp does.
     */
    private void consumeResponse(Response<ResponseBody> response) {
        switch(response.code()){
            case 200:
                onSuccessMessage();
                break;
            case 401:
                onFailSendMessage();
                break;
            default:
                onFailSendMessage();
                break;
        }
    }

    void onSuccessMessage(){
        mprogresbarEnviar.setVisibility(View.GONE);
        finish();
    }
    /**
     * Undoes the sending state so the user can edit the text and try again.
     */
    void onFailSendMessage(){
        mprogresbarEnviar.setVisibility(View.GONE);
        Snackbar.make(
                getWindow().getDecorView().findViewById(android.R.id.content),
                R.string.error_send_message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        btn_enviar_mensaje.setEnabled(true);
    }


    //region LISTENERS AND CLASS MESSAGES
    public class Message{
        public String text;
    }
    public interface onMessagePiquera{
        void onSuccessSendMessagePiquera();
        void onFailedSendMessaje();
    }



    //endregion
}
