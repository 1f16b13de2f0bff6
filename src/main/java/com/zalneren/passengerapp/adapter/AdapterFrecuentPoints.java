/*
 * Binds a list of suggested places to rows that show each place's description with a red marker
 * icon. A tap on the text is forwarded to the SelectPoint listener given at construction. The list
 * passed in is the adapter's backing list, so items are read through getItem.
 */
package com.zalneren.passengerapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.passengerapp.MyPlaces;
import com.zalneren.passengerapp.PlaceActivity;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;

import java.util.ArrayList;

/**
 * Adaptador basico para la lista de sugerencias mostradas al digitar un lugar
 */
public class AdapterFrecuentPoints extends ArrayAdapter {
    ArrayList<MyPlaces> mListadePuntosFavoritos;
    PreferensActivity preferensActivity;
    PlaceActivity.SelectPoint mlistenerSelect;
    /**
     * Inicializacion de objetos
     *
     * @param listadePuntosFavoritos lista de lugares sugeridos
     * @param listenerSelect recibe el lugar seleccionado
     */
    public AdapterFrecuentPoints(Context context, ArrayList<MyPlaces> listadePuntosFavoritos, PlaceActivity.SelectPoint listenerSelect) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, listadePuntosFavoritos);
        mListadePuntosFavoritos = listadePuntosFavoritos;
        preferensActivity = new PreferensActivity();
        mlistenerSelect = listenerSelect;
    }

    /**
     * Permite asignar vistas por cada elemento de la lista
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only new rows are inflated, with no parent, so the
        // layout is not attached.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.itemlistframeubicacion, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.item);
        ImageView imagepos=(ImageView) convertView.findViewById(R.id.image);
        final MyPlaces myPlaces = (MyPlaces) getItem(position);
        item.setText(myPlaces.desc);
        imagepos.setImageResource(R.drawable.marker_red);

        // Only the text view gets a click listener; a fresh listener captures this position's
        // place on each bind, and mlistenerSelect must be non-null because it is called without a
        // check.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mlistenerSelect.onSelectSugestPosition(myPlaces);
            }
        });

        return convertView;
    }
}
