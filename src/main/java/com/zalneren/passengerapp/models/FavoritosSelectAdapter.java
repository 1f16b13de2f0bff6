/*
 * Lists favourite taxis, each row with a name, a photo and a checkbox, and keeps the checked state
 * in step in three places. Those are the OwnerTaxi list itself, a parallel FavoriteSelect list,
 * and a SparseBooleanArray keyed by position. Each toggle saves the whole OwnerTaxi list as JSON
 * through PreferensActivity, then tells both listeners. The constructor builds the FavoriteSelect
 * list from each taxi's key and selected flag, so index i in both lists refers to the same taxi.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.SeleccionFragment;

import java.util.ArrayList;

public class FavoritosSelectAdapter extends ArrayAdapter {

    public static final String TAG="FavoritosSelectAdapter";
    /**
     * Checked state by row position, written on every toggle.
     */
    SparseBooleanArray checkedsave= new SparseBooleanArray();

    ArrayList<SeleccionFragment.OwnerTaxi> mListaSelectFavoritos;
    OnChangeDataAutoComplete mListenerChangeDataComplete;
    SeleccionFragment.OnCheckSelectList mlistenerValueSelected;
    Context mcontext;
    CheckBox checkBox_favoritos;
    ImageView imag_conductor;
    TextView nombre_conductor;
    private boolean mestado=false;
    /**
     * Parallel to mListaSelectFavoritos. onCheckedChanged indexes both lists with the same
     * position, so they must keep the same length and order.
     */
    ArrayList<FavoriteSelect> listaFavChecked;

    public FavoritosSelectAdapter(Context context,
                                  ArrayList<SeleccionFragment.OwnerTaxi> data,
                                  OnChangeDataAutoComplete onChangeDataAutoComplete,
                                  SeleccionFragment.OnCheckSelectList onCheckSelectList)
    {
        super(context, 0, data);

        mListaSelectFavoritos=data;
        mListenerChangeDataComplete=onChangeDataAutoComplete;
        mlistenerValueSelected=onCheckSelectList;
        listaFavChecked=new ArrayList<>();
        mcontext=context;
        ArrayList<FavoriteSelect> lisTemp= new ArrayList<FavoriteSelect>();
        PreferensActivity p= new PreferensActivity();
        if (mListaSelectFavoritos.size()>0)
        {
            for(SeleccionFragment.OwnerTaxi ownerTaxi:mListaSelectFavoritos)
            {
                // Copies each taxi's current selection, so the FavoriteSelect list starts out
                // matching the taxis.
                FavoriteSelect nuevo= new FavoriteSelect(ownerTaxi.getKey(),ownerTaxi.isSelected());
                listaFavChecked.add(nuevo);
            }
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View listItemView = view;

        if(listItemView== null)

            listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_selecttaxifavorito, null);

        SeleccionFragment.OwnerTaxi ownerTaxi= mListaSelectFavoritos.get(position);


        // These fields are rebound on every call and only ever hold the views of the last row
        // drawn. The row's own state is read from position and ownerTaxi.
        checkBox_favoritos = (CheckBox)listItemView.findViewById(R.id.checkbox_fav_taxi);
        imag_conductor=(ImageView)listItemView.findViewById(R.id.image_conductor);
        nombre_conductor=(TextView) listItemView.findViewById(R.id.nombre_conductor_fav);
        nombre_conductor.setText(ownerTaxi.getName());
        if(ownerTaxi.getUrlimage()!=null)
        {
            getImage(ownerTaxi.getUrlimage(),mcontext,imag_conductor,
                    listItemView.getResources().getDrawable(R.drawable.ic_person_black_24dp));
        }

        // The new listener is attached before setChecked below. So when a recycled checkbox
        // changes state, the listener for this position fires, not the one left from the row's
        // earlier position.
        checkBox_favoritos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // position is the final parameter captured when this row was last drawn.
                checkedsave.put(position,isChecked);//Primero salvamos el estado
                listaFavChecked.get(position).setChecked(isChecked);
                mListaSelectFavoritos.get(position).setSelected(isChecked);
                 /*Toda ves que se modifique este objeto se guarda en playpreferens */
                PreferensActivity p= new PreferensActivity();
                // The full list, not just the changed taxi, is saved under "LISTSELECT". Each save
                // replaces the stored value as a whole.
                String valuestr=new Gson().toJson(mListaSelectFavoritos);
                p.setListSelectitem("LISTSELECT",valuestr,mcontext);

                mlistenerValueSelected.onCheckValuesSelectedList(mListaSelectFavoritos);
                mListenerChangeDataComplete.onFavoriteSelect(listaFavChecked);



            }
        });


        // CompoundButton fires onCheckedChanged only when the value differs from the checkbox's
        // current state. On a recycled row, that also saves and notifies as above.
        checkBox_favoritos.setChecked(ownerTaxi.isSelected());

        return listItemView;
    }

    /**
     * Sets every Piqueras in myset to estado and redraws. It changes neither the OwnerTaxi list
     * nor the saved selection.
     */
    public void setAllCheck(ArrayList<Piqueras> myset,boolean estado)
    {
        for( Piqueras c:myset)
        {

            c.setChecked(estado);
        }
        notifyDataSetChanged();

    }

        /*Metodo para carga la imagen a traves de Picasso*/
    public void getImage(String Url, Context context, ImageView img, Drawable drawable)
    {
        // The URL is loaded as given, with no placeholder while it downloads.
        Picasso.with(context).load(Url).fit().into(img);
    }

}
