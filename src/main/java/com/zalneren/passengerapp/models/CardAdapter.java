/*
 * Shows a list of Taxi objects in a RecyclerView as cards, each inflated from cardviewtaxi and
 * held by a PersonViewHolder that caches its child views. onBindViewHolder copies driver, unit,
 * plate, time, distance, fare and two Picasso-loaded photos into a holder and records the bound
 * taxi as currentItem. The holder's click handler passes currentItem to the OnSelcetedData
 * listener, adding URLDRIVER or URLVEHICLE for photo taps. Add and Remove change the shared list,
 * re-sort it by distance text and refresh every card, while holders write their item view into
 * myview, which binding uses to reach resources.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.PersonViewHolder> {
    List<Taxi> listtaxis;
    /**
     * Each new holder overwrites this with its own item view. onBindViewHolder uses it only to
     * call getResources, which works because RecyclerView creates a holder before it binds one.
     */
    View myview = null;
    OnSelcetedData selectDataListener;
    Context mContext;
    /**
     * Codes passed to onPreviewDataSelected to say which photo was tapped; BeaconArrayAdapter uses
     * the same codes.
     */
    public static int URLDRIVER=1;
    public static int URLVEHICLE=2;

    /**
     * Keeps the caller's list by reference, so Add and Remove modify that same list.
     */
    public CardAdapter(List<Taxi> listtaxis,OnSelcetedData selectDataListener,Context mContext){
        this.listtaxis = listtaxis;
        this.selectDataListener = selectDataListener;
        this.mContext = mContext;
    }
    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardviewtaxi, parent, false);
        PersonViewHolder pvh = new PersonViewHolder(v);
        return pvh;
    }

    //Comenzamos a llenar los datos en cada elemento del cardview
    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {

        // unit and plate are trimmed, so both must be non-null for every taxi.
        holder.txtdrivername.setText(listtaxis.get(position).driver);
        holder.txtunit.setText(listtaxis.get(position).unit.trim());
        holder.txtplate.setText(listtaxis.get(position).plate.trim());
        // A null time shows the not_value string, whereas a null distance below leaves
        // txtdistancia unchanged.
        if (listtaxis.get(position).getTiempo() != null){
            holder.txttiempo.setText(listtaxis.get(position).getTiempo().trim());
        }else{
            holder.txttiempo.setText(mContext.getString(R.string.not_value));
        }

        if (listtaxis.get(position).getDistancia() != null){
            holder.txtdistancia.setText(listtaxis.get(position).getDistancia().trim());
        }

        final int tarifa = listtaxis.get(position).getTarifa();
        // The fare is in hundredths, so 1275 prints as 12.75 with the locale's decimal separator.
        // Zero or negative hides both fare views, and the else branch restores them on reused
        // holders.
        final String tarifaformatada = String.format(Locale.getDefault(),"%1$.2f", (float) tarifa/100);
        if(tarifa <= 0 ){
            holder.txttarifa.setVisibility(View.GONE);
            holder.labelPrecio.setVisibility(View.GONE);
        }else{
            holder.txttarifa.setVisibility(View.VISIBLE);
            holder.labelPrecio.setVisibility(View.VISIBLE);
            holder.txttarifa.setText("$ "+tarifaformatada);
        }

        // With a URL, the local icon is the placeholder while Picasso loads. Without one, the icon
        // is set directly, replacing any photo from an earlier binding of this holder.
        if(listtaxis.get(position).cedulatxt != null ){
            getImage(listtaxis.get(position).cedulatxt,mContext, holder.photovehicle,myview.getResources().getDrawable(R.drawable.ic_local_taxi_black_24dp));
        }else{
            holder.photovehicle.setImageResource(R.drawable.ic_local_taxi_black_24dp);
        }

        if(listtaxis.get(position).piquera != null ){
            getImage(listtaxis.get(position).piquera,mContext, holder.photodriver,myview.getResources().getDrawable(R.drawable.ic_person_black_24dp));
        }else{
            holder.photodriver.setImageResource(R.drawable.ic_person_black_24dp);
        }
        // Stored last, so the click handler always reports the taxi currently bound to this
        // holder.
        holder.currentItem = listtaxis.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if(listtaxis != null){
            return listtaxis.size();
        }else{
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * In its constructor the holder registers itself as click listener on the card root, both
     * photos and the select button.
     */
    public class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView taxiCard;
        public Taxi currentItem;
        TextView txtplate;
        TextView txtunit;
        TextView txtdrivername;
        ImageView photodriver;
        ImageView photovehicle;
        TextView txttiempo;
        TextView txtdistancia;
        TextView txttarifa;
        TextView labelPrecio;
        ImageButton btnSeleccionarTaxi;
        OnSelcetedData onDataSelectedlistener;
        public OnStateRide onStateRidelistener;
        public PersonViewHolder(View itemView) {
            super(itemView);
            myview = itemView;
            taxiCard = (CardView)itemView.findViewById(R.id.cardtaxi);
            txtplate = (TextView)itemView.findViewById(R.id.txtplaca);
            txtunit = (TextView)itemView.findViewById(R.id.txtunidad);
            txtdrivername = (TextView)itemView.findViewById(R.id.namedriver);
            photodriver = (ImageView)itemView.findViewById(R.id.photodriver);
            photovehicle = (ImageView)itemView.findViewById(R.id.photocar);
            txttiempo = (TextView)itemView.findViewById(R.id.txttiempo);
            txtdistancia = (TextView)itemView.findViewById(R.id.txtdistancia);
            txttarifa = (TextView)itemView.findViewById(R.id.labeltarifa);
            labelPrecio = (TextView)itemView.findViewById(R.id.txtprecio);
            btnSeleccionarTaxi = (ImageButton)itemView.findViewById(R.id.btnseleccionar);
            myview.setOnClickListener(this);
            photodriver.setOnClickListener(this);
            photovehicle.setOnClickListener(this);
            btnSeleccionarTaxi.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches by view id. A click from any other id, such as one on the card root,
            // falls through without calling the listener.
            switch (v.getId()){
                case R.id.btnseleccionar:
                    selectDataListener.onSelectedDataForUser(currentItem);
                    break;
                case R.id.photocar:
                    selectDataListener.onPreviewDataSelected(currentItem,URLVEHICLE);
                    break;
                case R.id.photodriver:
                    selectDataListener.onPreviewDataSelected(currentItem,URLDRIVER);
                    break;
            }
        }
    }
    /**
     * Sorts twice, first by Taxi's natural order, then by distancia text ignoring case.
     * Collections.sort is stable, so taxis with equal distance text stay in natural order. Every
     * taxi's distancia must be non-null.
     */
    public void Add(Taxi tax){
        listtaxis.add(tax);
        Collections.sort(listtaxis);
        Collections.sort(listtaxis, new Comparator<Taxi>() {
            @Override
            public int compare(Taxi o1, Taxi o2) {
                return o1.distancia.compareToIgnoreCase(o2.distancia);
            }
        });
        this.notifyDataSetChanged();
    }
    /**
     * Appends the suffix to the URL, scales the image to the ImageView with fit() and shows
     * mdrawable while loading.
     */
    public void getImage(String urlfinal,Context Context,ImageView profilePhoto,Drawable mdrawable){
        Picasso.with(Context).load(urlfinal+"=s80-c").fit().placeholder(mdrawable).into(profilePhoto);
    }

    /**
     * Every taxi whose vehiclekey equals key is removed, and vehiclekey must be non-null. If none
     * match, the list is only re-sorted.
     */
    public void Remove(String key) {
        Log.d("CARDadapter",key);
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<Taxi> aRemover = new ArrayList<>();
        for (Taxi tax: listtaxis) {
            if(tax.vehiclekey.equals(key)){
                aRemover.add(tax);
            }
        }
        listtaxis.removeAll(aRemover);
        // Only the distance sort runs here, so ties keep their current list order rather than the
        // natural order Add applies.
        Collections.sort(listtaxis, new Comparator<Taxi>() {
            @Override
            public int compare(Taxi o1, Taxi o2) {
                return o1.distancia.compareToIgnoreCase(o2.distancia);
            }
        });
        // Refreshes every card, since both the removal and the sort can shift positions.
        this.notifyDataSetChanged();
    }
}
