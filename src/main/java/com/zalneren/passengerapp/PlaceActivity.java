/*
 * Each change to the search text may start a background lookup through MapInfo.autocomplete, and
 * its results replace the list that AdapterFrecuentPoints shows. Touching a row ends the activity
 * with that place as Gson JSON. Only one lookup runs at a time, because each change cancels the
 * previous task first. Lookups happen only when a saved position was read in onCreate; without one
 * the list stays empty whatever is typed.
 */
package com.zalneren.passengerapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.adapter.AdapterFrecuentPoints;
import com.zalneren.passengerapp.models.MapInfo;

import java.util.ArrayList;

/**
 * Busca un lugar por texto y devuelve el elegido como JSON de MyPlaces en el extra "place".
 * Las sugerencias vienen del autocompletado del buscador de mapas, centradas en la ultima
 * posicion guardada ("latlocation"), como en SectionSearch.
 */
public class PlaceActivity extends AppCompatActivity {

    /**
     * Recibe el lugar que el usuario toca en la lista de sugerencias.
     */
    public interface SelectPoint {
        void onSelectSugestPosition(MyPlaces myPlaces);
    }

    private ArrayList<MyPlaces> mListaLugares = new ArrayList<>();
    private AdapterFrecuentPoints mAdapterLugares;
    private MapInfo mMapInfo;
    private LatLng mPosicion;
    private BuscarLugares mTareaBuscar;

    /**
     * Rows without a position are skipped without closing the activity, so the user can keep
     * typing.
     */
    final SelectPoint mlistenerSelect = new SelectPoint() {
        @Override
        public void onSelectSugestPosition(MyPlaces myPlaces) {
            // Las filas de aviso (sin resultados, sin comunicacion) no tienen posicion.
            if (myPlaces.loc == null)
                return;
            Intent data = new Intent();
            // The whole MyPlaces object is serialised, so every field it has reaches the result;
            // setResult plus finish hands it to the activity that started this one for a result.
            data.putExtra("place", new Gson().toJson(myPlaces));
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        mMapInfo = new MapInfo(this);
        mMapInfo.setContext(this);
        // The saved value is read as "lat,lon": "8.98,-79.52" gives latitude 8.98 and longitude
        // -79.52. When it is empty mPosicion stays null and no lookup ever starts.
        String location = new PreferensActivity().getLocation(this);
        if (!location.isEmpty()) {
            String[] parts = location.split(",");
            mPosicion = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
        mAdapterLugares = new AdapterFrecuentPoints(this, mListaLugares, mlistenerSelect);
        ((ListView) findViewById(R.id.lista_lugares_place)).setAdapter(mAdapterLugares);
        ((EditText) findViewById(R.id.txt_buscar_place)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Como en PlacesAutoCompleteAdapter: se busca desde 4 letras y con posicion conocida.
                if (mTareaBuscar != null)
                    mTareaBuscar.cancel(true);
                // Cancelling first keeps a slow earlier lookup from overwriting newer results,
                // because a cancelled AsyncTask gets onCancelled instead of onPostExecute. Spaces
                // are not counted: "ab c" has 3 letters and does not search, "ab cd" does. If the
                // new text is too short, the old task is cancelled and the list on screen is left
                // as it was.
                if (mPosicion != null && s.toString().replace(" ", "").length() >= 4) {
                    mTareaBuscar = new BuscarLugares();
                    mTareaBuscar.execute(s.toString());
                }
            }
        });
    }

    /**
     * An inner class, so doInBackground can read the activity's mMapInfo and mPosicion, and
     * onPostExecute, which runs on the main thread, can update the adapter.
     */
    class BuscarLugares extends AsyncTask<String, Void, ArrayList<MyPlaces>> {
        @Override
        protected ArrayList<MyPlaces> doInBackground(String... texto) {
            return mMapInfo.autocomplete(texto[0], mPosicion);
        }

        @Override
        protected void onPostExecute(ArrayList<MyPlaces> lugares) {
            // Cleared even when the lookup returns null, so a failed lookup empties the
            // suggestions instead of leaving stale ones.
            mListaLugares.clear();
            if (lugares != null)
                mListaLugares.addAll(lugares);
            mAdapterLugares.notifyDataSetChanged();
        }
    }
}
