package com.zalneren.passengerapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the terms and conditions page in a WebView.
 */
public class TerminosCondicionesActivity extends AppCompatActivity {
    private WebView mTerminosCondicionesWb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminoscondicioneswebview);
        mTerminosCondicionesWb = (WebView)findViewById(R.id.webviewterminosycondicones);
        // JavaScript is enabled so scripts in the loaded page can run.
        mTerminosCondicionesWb.getSettings().setJavaScriptEnabled(true);
        mTerminosCondicionesWb.loadUrl("https://www.app-terminos.example/terminos.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_terminos_condiicones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
