/*
 * Shows favourite taxis as cards in a RecyclerView. Clicks on a card's share, delete and photo
 * controls become calls on an OnChangeData listener. Each holder passes its clicks to selectOption
 * along with the Taxi it was last bound to. Add and Remove change the list the caller passed in,
 * since the adapter keeps that same reference, and then redraw every row.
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
import java.util.List;
import java.util.Timer;

public class FavoritosAdapter extends RecyclerView.Adapter<FavoritosAdapter.FavoritosHolder> {
    /**
     * Backing list. When it is null, getItemCount reports zero rows.
     */
    List<Taxi> listtaxis;
    OnChangeData onChangeDatalistener;
    /**
     * Each new holder sets this to its row view, so it holds the last row inflated.
     * onBindViewHolder only uses it to reach the resources for the placeholder.
     */
    View myview;
    Context mContext;

    public FavoritosAdapter(List<Taxi> listtaxis, OnChangeData onChangeData,Context context) {
        this.listtaxis = listtaxis;
        onChangeDatalistener=onChangeData;
        mContext=context;
    }

    @Override
    public FavoritosHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.favoritoscardview,parent,false);
        return new FavoritosHolder(v);
    }

    @Override
    public void onBindViewHolder(FavoritosHolder holder, int position) {
        holder.txtdrivername.setText(listtaxis.get(position).driver);
        // The two other text fields are blanked on each bind, so a recycled card does not keep
        // text from the taxi it showed before.
        holder.txttelefono.setText("");
        holder.txtcedula.setText("");
        // Stored on the holder so that a later click acts on the taxi this card shows now, not on
        // one it showed before being recycled.
        holder.mCurrentItem=listtaxis.get(position);

        // The piquera value is used as the photo URL. Without it, the bundled driver picture is
        // shown instead.
        if(holder.mCurrentItem.piquera!=null)
        {
            getImage(holder.mCurrentItem.piquera,mContext,holder.photodriver,myview.getResources()
                    .getDrawable(R.drawable.ic_person_black_24dp));
        }else
        {
            holder.photodriver.setImageResource(R.drawable.driver);
        }
    }

    @Override
    public int getItemCount() {
        if(listtaxis!=null)
        {
            return listtaxis.size();
        }
        else
        {
            return 0;
        }
    }


    public class FavoritosHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The taxi bound last by onBindViewHolder. It is null until the first bind.
         */
        public Taxi mCurrentItem;

        CardView cardViewDriver;
        TextView txtdrivername,txttelefono,txtcedula;
        ImageView photodriver;
        ImageButton btnEliminar,btnCompartir;


        public FavoritosHolder(View itemView) {
            super(itemView);

            myview=itemView;
            cardViewDriver=(CardView)itemView.findViewById(R.id.carddriver);
            txtdrivername=(TextView)itemView.findViewById(R.id.namedriver);
            txttelefono=(TextView)itemView.findViewById(R.id.txttelefono);
            photodriver=(ImageView) itemView.findViewById(R.id.photodriver);
            btnEliminar=(ImageButton) itemView.findViewById(R.id.buttoneliminar);
            txtcedula=(TextView) itemView.findViewById(R.id.cedulatxt);
            btnCompartir=(ImageButton)itemView.findViewById(R.id.btnshare);


            itemView.setOnClickListener(this);
            btnEliminar.setOnClickListener(this);
            btnCompartir.setOnClickListener(this);
            photodriver.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The row itself and its three controls all share this listener, so the clicked view's
            // id tells them apart.
            FavoritosAdapter.this.selectOption(view.getId(),mCurrentItem);
        }
    }


    /*Metodos manejadores de clicks*/
    public void selectOption(int id,Taxi taxi)
    {
        // Any other id matches no case, and nothing happens. Each action is also skipped when no
        // listener was given.
        switch (id)
        {
            case R.id.btnshare:
                if(onChangeDatalistener!=null)
                {
                    onChangeDatalistener.onShareDriver(taxi.getDriverkey());
                }
                break;
            case R.id.buttoneliminar:
                if(onChangeDatalistener!=null)
                {
                    onChangeDatalistener.onRemoveTaxiFavorite(taxi.getDriverkey());
                }
                break;
            case R.id.photodriver:
                if(onChangeDatalistener!=null)
                {
                    onChangeDatalistener.onPreViewFoto(taxi);
                }
                break;
        }
    }
    /*Metodo para carga la imagen a traves de Picasso*/
    public void getImage(String Url, Context context, ImageView img, Drawable drawable)
    {

        // The URL is loaded with a fixed suffix appended and fitted to the ImageView. The
        // placeholder drawable shows until loading finishes.
        Picasso.with(context).load(Url+ "=s80-c").fit().placeholder(drawable).into(img);
    }


    /**
     * Appends every taxi of myset in order, duplicates included, then redraws all rows once.
     */
    public void Add(List<Taxi> myset,String Key, Timer mTimerDestoy)
    {
        for(Taxi t:myset)
        {
            listtaxis.add(t);

        }

        notifyDataSetChanged();
    }


    public void Remove(String userid)
    {
        Log.d("AdapterFavorite",userid);
        // Matches are gathered first and removed afterwards, because removing from listtaxis
        // inside its own for-each loop would throw ConcurrentModificationException. Every taxi
        // whose driverkey equals userid is removed, duplicates included.
        List<Taxi> paralistRemove=new ArrayList<>();
        for (Taxi com:listtaxis)
        {
            if(com.driverkey.equals(userid))
            {
                paralistRemove.add(com);
            }
        }
        listtaxis.removeAll(paralistRemove);
        notifyDataSetChanged();
    }


}
