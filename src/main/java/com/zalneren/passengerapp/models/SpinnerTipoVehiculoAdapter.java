/*
 * Renders each vehicle type's name into the search_item layout, using the same view for the closed
 * spinner and for its drop-down list. getView and getDropDownView both route to getCustomView.
 * getCustomView reuses convertView when one is given and reads the item straight from the list
 * passed to the constructor.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.passengerapp.R;

import java.util.ArrayList;

public class SpinnerTipoVehiculoAdapter extends ArrayAdapter<TipoVehiculo> {
    private Context mContext;
    private ArrayList<TipoVehiculo> mlistTipoVehiculo;
    private TextView nombreTipoVehicletxt;
    private SpinnerTipoVehiculoAdapter mAdapterSpinner;
    ImageView imageViewTipoVehiculo;
    private boolean isFromView = false;
    boolean isFirstTime;

    public SpinnerTipoVehiculoAdapter(Context context, ArrayList<TipoVehiculo> mlistTipoVehiculo) {
        // Resource id 0 is acceptable because both view methods are overridden and inflate their
        // own layout.
        super(context, 0, mlistTipoVehiculo);
        this.mContext = context;
        this.mlistTipoVehiculo = mlistTipoVehiculo;
        this.mAdapterSpinner = this;
        isFirstTime = true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view  == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (parent != null) {
                view  = layoutInflater.inflate(R.layout.search_item, parent, false);
            }
        }


        nombreTipoVehicletxt = (TextView) view.findViewById(R.id.tipovehicletxt);




        TipoVehiculo item = mlistTipoVehiculo.get(position);

        // A null entry leaves whatever text a recycled view already held.
        if (item != null) {
            nombreTipoVehicletxt.setText(item.name);

        }


        return view;


    }






}
