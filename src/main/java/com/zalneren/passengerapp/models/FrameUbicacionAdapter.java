package com.zalneren.passengerapp.models;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;

import java.util.List;

/**
 * Lists Ubicacion entries, marking the origin with its own icon.
 */
public class FrameUbicacionAdapter extends ArrayAdapter {

    private boolean menbaled=false;
    private int mposicionDisabled=-1;
    private TextView textitem;
    private PreferensActivity preferensActivity;
    private Context mcontext;
    public FrameUbicacionAdapter(Context context, List items,boolean enabled) {
        super(context, 0, items);

        menbaled=enabled;
        preferensActivity=new PreferensActivity();
        mcontext=context;

    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View listItemView = view;

        // The if guards only the inflate. All the lines below run on every call, for both new and
        // reused views.
        if(listItemView== null)

            listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlistframeubicacion, null);

            // Kept as a field, so it holds the TextView of the row drawn last. Only the row that
            // enabledTv names is drawn disabled.
            textitem=listItemView.findViewById(R.id.item);
            textitem.setEnabled(position!=mposicionDisabled);
            ImageView imageView=listItemView.findViewById(R.id.image);
            // Items must be Ubicacion or the cast throws. A null item leaves the view's previous
            // content in place.
            Ubicacion mitem = (Ubicacion)getItem(position);
            if(mitem != null)
            {
                textitem.setText(mitem.getItem());
                if (mitem.isOrigin)
                {
                    imageView.setImageResource(R.mipmap.ic_origen);
                }else
                {
                    imageView.setImageResource(R.mipmap.ic_location);
                }


            }


        return listItemView;
    }

    /**
     * Disables the row at pos, whenever it is drawn. Rows already drawn are drawn again; while
     * none has been drawn it only logs.
     */
    public void enabledTv(int pos)
    {
        mposicionDisabled=pos;
        if(textitem!=null)
        {
            notifyDataSetChanged();
        }else
        {
            Log.d("ADAPTER","El valor esta null ");
        }
    }




}
