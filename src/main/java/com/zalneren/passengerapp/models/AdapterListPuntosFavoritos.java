/*
 * Shows saved favourite places with a delete button on each row. Deleting removes the place from
 * the shared backing list and refreshes the rows. It then writes the whole remaining list as a
 * JSON array through PreferensActivity under Constants.LISTADELUGARESFAVORITOS, and finally tells
 * the OnFavoritePlace listener.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;

import java.util.ArrayList;

public class AdapterListPuntosFavoritos extends ArrayAdapter {
    ArrayList<Ubicacion> mListadePuntosFavoritos;
    PreferensActivity preferensActivity;
    ActionApp.OnFavoritePlace mListenerPuntosFavoritos;
    public AdapterListPuntosFavoritos(Context context, ArrayList<Ubicacion> listadePuntosFavoritos, ActionApp.OnFavoritePlace listenerPuntosFavoritos) {
        super(context, 0, listadePuntosFavoritos);
        mListadePuntosFavoritos=listadePuntosFavoritos;
        preferensActivity=new PreferensActivity();
        mListenerPuntosFavoritos=listenerPuntosFavoritos;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; recycled rows skip inflation and are only rebound.
            convertView = layoutInflater.inflate(R.layout.puntos_favoritos_item_view, null);
        }

        TextView itemUbicacion=(TextView)convertView.findViewById(R.id.txt_punto_favorito);
        ImageButton button_eliminar=(ImageButton)convertView.findViewById(R.id.buttoneliminar);
        itemUbicacion.setText(((Ubicacion)getItem(position)).getItem());
        button_eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListadePuntosFavoritos==null)
                    return;
                // The item is looked up at click time by the position captured when the row was
                // bound.
                Ubicacion ubicacion=(Ubicacion)getItem(position);
                // Removes the first equal element; the backing list is shared with ArrayAdapter,
                // so notifyDataSetChanged shows the shorter list.
                mListadePuntosFavoritos.remove(ubicacion);
                notifyDataSetChanged();
                // Serialized after removal, so the stored JSON omits the deleted place; an emptied
                // list is saved as [].
                JsonArray jsonArray=        new GsonBuilder().create().toJsonTree(mListadePuntosFavoritos).getAsJsonArray();
                preferensActivity.setListadodeLugareFavoritos(Constants.LISTADELUGARESFAVORITOS,jsonArray.toString(),getContext());

                // Runs after saving, so the listener sees a list that is already persisted.
                if(mListenerPuntosFavoritos!=null){
                    mListenerPuntosFavoritos.onRemoveFavoritePlace(ubicacion,mListadePuntosFavoritos);
                }

            }
        });
        return convertView;
    }
}
