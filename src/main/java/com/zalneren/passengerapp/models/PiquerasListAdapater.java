/*
 * ArrayAdapter that shows each taxi stand as a checkbox row labeled with its name. The checked
 * state lives in the Piqueras objects themselves: a row reads it when bound, and a toggle writes
 * it back, then hands the list and the index to an OnChangeDataAutoComplete listener. setAllCheck
 * changes the flag on every item in bulk and redraws the rows.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.passengerapp.R;

import java.util.ArrayList;

public class PiquerasListAdapater extends ArrayAdapter {

    private int count = 0;
    ArrayList<Piqueras> mListaPiqueras;
    CheckBox checkBoxPiquera;
    OnChangeDataAutoComplete mListenerChangeDataComplete;
    /**
     * Records the last toggled value for each position. getView reads the checked state from the
     * Piqueras items, not from here.
     */
    SparseBooleanArray checkedsave = new SparseBooleanArray();
    /**
     * Resource 0 is passed because getView inflates its own layout. mListaPiqueras is the same
     * list the caller passed in, not a copy.
     */
    public PiquerasListAdapater(Context context, ArrayList<Piqueras> mPiqueras, OnChangeDataAutoComplete mListenerChangePique){
        super(context, 0 , mPiqueras);
        mListaPiqueras = mPiqueras;
        mListenerChangeDataComplete = mListenerChangePique;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View listItemView;
        // A recycled row is reused as is, so every view on it must be reset below.
        if(convertView == null){
            listItemView = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_piqueras, null
            );
        }else{
            listItemView = convertView;
        }
        final Piqueras mPiquerasToAdapted =mListaPiqueras.get(position);

        checkBoxPiquera = (CheckBox) listItemView.findViewById(R.id.checkboxpiquera);
        checkBoxPiquera.setText(mPiquerasToAdapted.getNombre());

        // The listener is replaced before setChecked, so rebinding a recycled row cannot fire the
        // previous row's listener with that row's old position. If the state does change, this new
        // listener fires instead: it writes back the item's own value and notifies for this
        // position.
        checkBoxPiquera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkedsave.put(position, b);
                mListaPiqueras.get(position).setChecked(b);
                mListenerChangeDataComplete.onListPiquerasSelected(mListaPiqueras, position);
            }
        });
        checkBoxPiquera.setChecked(mPiquerasToAdapted.getChecked());


        return listItemView;
    }

    /**
     * Sets the flag on every item of the given list, which may be a different list from the
     * adapter's. notifyDataSetChanged then rebinds the visible rows so they show the new values.
     */
    public void setAllCheck(ArrayList<Piqueras> mSelectPiqueras, boolean camsChecked){
        for (Piqueras piqueras : mSelectPiqueras) {
            piqueras.setChecked(camsChecked);
        }
        notifyDataSetChanged();
    }
}
