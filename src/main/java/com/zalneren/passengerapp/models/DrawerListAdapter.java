/*
 * Fills navigation drawer rows from DrawerItem entries, setting each row's title text and icon
 * resource.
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

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter {

    public DrawerListAdapter(Context context, List itemList) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's.
        super(context, 0, itemList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only a missing one is inflated, with no parent; every row
        // is then refilled below.
        if (null == convertView) {
            convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_itemdrawer, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icondrawer);

        // Every list element must be a DrawerItem, or this cast throws ClassCastException.
        DrawerItem item = (DrawerItem) getItem(position);
        String titulo = item.getItem();
        int Iconid = item.getIcon();
        title.setText(titulo);
        icon.setImageResource(Iconid);
        return convertView;
    }
}
