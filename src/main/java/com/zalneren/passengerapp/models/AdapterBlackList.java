/*
 * Lists blacklisted taxis as rows with driver name, photo and a remove button. A tap on the button
 * hands the taxi to the removeFromBlackList listener. Remove(driverKey) deletes matching taxis
 * from the shared backing list and refreshes the view. The adapter never removes anything on click
 * itself.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase se utilizara en la parte de eliminacion de un taxi de la BlackList
 */
public class AdapterBlackList extends ArrayAdapter {

    ArrayList<Taxi> listaTaxis;
    Context mcontext;
    /**
     * These view fields are reassigned on every getView call, so after binding they point at the
     * last bound row's views.
     */
    TextView nombreConductor;
    ImageButton btnEliminarConductor;
    AdapterBlackList madapterBlacklist;
    OnChangeDataAutoComplete mlistaChanged;
    ImageView photConductor;
    ActionApp.listenerRemoveTaxi mlistenerRemoveFromBlacklist;

    public AdapterBlackList(Context context, ArrayList<Taxi> listaTaxis, OnChangeDataAutoComplete mlistaChanged, ActionApp.listenerRemoveTaxi listenerRemoveFromBlacklist) {
        super(context, 0, listaTaxis);

        mcontext = context;
        this.listaTaxis = listaTaxis;
        this.mlistaChanged = mlistaChanged;
        mlistenerRemoveFromBlacklist = listenerRemoveFromBlacklist;
    }

    /**
     * Se crearan vistas por cada uno de los elementos de la lista
     * @param position indice del elemento
     * @param convertView vista que se mostrara
     * @param parent layout que contendra la vista
     * @return vista que se mostrara en la interfaz
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.layout_blacklist, null);

        }

        nombreConductor = (TextView) convertView.findViewById(R.id.nombre_conductorBlacklist);

        btnEliminarConductor = (ImageButton) convertView.findViewById(R.id.removeBlacklist);

        photConductor = (ImageView) convertView.findViewById(R.id.image_conductor);
            // Reads from listaTaxis, the same list given to the ArrayAdapter, so it matches
            // getItem(position).
            final Taxi mtaxi = listaTaxis.get(position);

            nombreConductor.setText(mtaxi.getDriver());
            // The photo is requested only when getPiquera is non-null, and its value is used as
            // the image link.
            if (mtaxi.getPiquera() != null)
                getImage(mtaxi.getPiquera(), mcontext, photConductor,convertView.getResources().getDrawable(R.drawable.ic_person_black_24dp));


            btnEliminarConductor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null listener makes the button a no-op; the list is not changed here.
                    if (mlistenerRemoveFromBlacklist != null) {
                        mlistenerRemoveFromBlacklist.removeFromBlackList(mtaxi);
                    }

                }
            });






        // Return the completed view to render on screen
        return convertView;
    }

    public void getImage(String link, Context context, ImageView view, Drawable placeHolderImage) {
        // A fixed suffix is appended to the link; fit() scales the image to the view's bounds, and
        // the placeholder shows until the load finishes.
        Picasso.with(context).load(link+"=s80-c").fit().placeholder(placeHolderImage).into(view);
    }

    public void Remove(String driverKey) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // would throw ConcurrentModificationException.
        List<Taxi> listaessports = new ArrayList<Taxi>();
        for (Taxi modelsport : listaTaxis) {

            // Every taxi with an equal key is removed, duplicates included; each stored driverkey
            // must be non-null because equals is called on it.
            if ((modelsport.driverkey.equals(driverKey))) {
                listaessports.add(modelsport);
            }

        }
        listaTaxis.removeAll(listaessports);
        notifyDataSetChanged();
    }


}
