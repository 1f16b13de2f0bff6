/*
 * Binds a list of Taxi objects to rows of a list view, one inflated beacon_list_item per taxi,
 * filling driver, unit and plate text, two photos loaded through Picasso with icon fallbacks, and
 * an optional fare. Both list fields and the base adapter start from the one list given to the
 * constructor, and getCount, getItem and getView all index into it by position. Taps on the select
 * button and on either photo go to the OnSelcetedData listener, which receives the taxi at that
 * position and, for photos, the CardAdapter code for the picture tapped.
 */
package com.zalneren.passengerapp.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.R;

import java.util.List;
import java.util.Locale;

public class BeaconArrayAdapter extends ArrayAdapter<Taxi> implements Filterable {
    String urlPhotoDriver ;
    String urlPhotoVehicle;
    /**
     * getView and the click handlers read allBeaconsTaxi directly, while getCount and getItem read
     * filteredBeaconsTaxi; both hold the same list reference from the constructor.
     */
    private List<Taxi> allBeaconsTaxi;
    private List<Taxi> filteredBeaconsTaxi;
    Context mcontext;
    /**
     * Called without a null check whenever a row's button or photo is tapped, so it must be set
     * before any tap.
     */
    private OnSelcetedData mlistenerTaxiSeleccionado;
    /**
     * Opaque colours with one channel at 150 of 255, used by the colour helpers at the end of the
     * class.
     */
    private static final int DARK_GREEN = Color.argb(255, 0, 150, 0);
    private static final int DARK_RED = Color.argb(255, 150, 0, 0);

    /**
     * Assigning the list stores a reference, not a copy, so later changes to that list show up in
     * the next getCount and getView.
     */
    public BeaconArrayAdapter(Context context, int resource, List<Taxi> objects, OnSelcetedData selectDataListener) {
        super(context, resource, objects);
        allBeaconsTaxi = objects;
        filteredBeaconsTaxi = objects;
        mcontext = context;
        mlistenerTaxiSeleccionado = selectDataListener;
    }

    @Override
    public int getCount() {
        return filteredBeaconsTaxi.size();
    }

    @Override
    public Taxi getItem(int position) {
        return filteredBeaconsTaxi.get(position);
    }

    /**
     * Computes ten to the power (txPower - rssi - 41) / 20; for example txPower -59 and rssi -80
     * give (-59 + 80 - 41) / 20 = -1, so the result is 0.1.
     */
    private double distanceFromRssi(int rssi, int txPower) {
        double exp = (txPower-rssi-41) / (10 * 2.0);
        return Math.pow(10, exp);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is passed in, and a new row is inflated only when
        // convertView is null; the view lookups below run on every call either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.beacon_list_item, parent, false);
        }
        final Taxi mitem = getItem(position);
        final TextView txtplaca = (TextView) convertView.findViewById(R.id.txtplaca);
        final TextView txtunidad = (TextView) convertView.findViewById(R.id.txtunidad);
        final TextView namedriver = (TextView) convertView.findViewById(R.id.namedriver);
        final ImageView photodriver = (ImageView) convertView.findViewById(R.id.photodriver);
        final ImageButton btnSeleccionar = (ImageButton) convertView.findViewById(R.id.btnseleccionar);
        final ImageView photocar = (ImageView) convertView.findViewById(R.id.photocar);
        final TextView labeltarifa = (TextView) convertView.findViewById(R.id.labeltarifa);
        final TextView txtprecio = (TextView) convertView.findViewById(R.id.txtprecio);

        //comenzamos a mapear los valores del taxi
            namedriver.setText(allBeaconsTaxi.get(position).driver);
            // unit and plate are trimmed, so both must be non-null for every taxi; driver is set
            // as is.
            txtunidad.setText(allBeaconsTaxi.get(position).unit.trim());
            txtplaca.setText(allBeaconsTaxi.get(position).plate.trim());

        //AQUI MAPEAR LAS FOTO DEL TAXI Y EL CONDUCTOR
        //si no es null cargo las fotos que trengo del servidor
        if(allBeaconsTaxi.get(position).cedulatxt != null ){
            getImageBitmapIon(allBeaconsTaxi.get(position).cedulatxt,mcontext, photocar,convertView.getResources().getDrawable(R.drawable.ic_local_taxi_black_24dp));
        }else{
            photocar.setImageResource(R.drawable.ic_local_taxi_black_24dp);
        }
        if(allBeaconsTaxi.get(position).piquera != null ){
            getImageBitmapIon(allBeaconsTaxi.get(position).piquera,mcontext, photodriver,convertView.getResources().getDrawable(R.drawable.ic_person_black_24dp));
        }else{
            photodriver.setImageResource(R.drawable.ic_person_black_24dp);
        }

        //AQUI MAPEAR EL VALOR DE LA TARIFA; sin tarifa se ocultan los campos

        final int tarifa = allBeaconsTaxi.get(position).getTarifa();
        // tarifa is treated as hundredths, so 350 becomes 3.50, printed with the device locale's
        // decimal separator, which can make it read 3,50.
        final String tarifaformatada = String.format(Locale.getDefault(),"%1$.2f", (float) tarifa/100);
        // A zero or negative fare hides both views. The else branch shows them again, because a
        // reused row may have hidden them.
        if(tarifa <= 0 ){
            labeltarifa.setVisibility(View.GONE);
            txtprecio.setVisibility(View.GONE);
        }else{
            labeltarifa.setVisibility(View.VISIBLE);
            txtprecio.setVisibility(View.VISIBLE);
            labeltarifa.setText("$ "+tarifaformatada);
        }


        // Listeners are replaced on every bind. Each one reads allBeaconsTaxi at the captured
        // position when tapped, not when bound.
        btnSeleccionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mlistenerTaxiSeleccionado.onSelectedDataForUser(allBeaconsTaxi.get(position));
            }
        });

        photodriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mlistenerTaxiSeleccionado.onPreviewDataSelected(allBeaconsTaxi.get(position),CardAdapter.URLDRIVER);
            }
        });
        photocar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mlistenerTaxiSeleccionado.onPreviewDataSelected(allBeaconsTaxi.get(position),CardAdapter.URLVEHICLE);

            }
        });


        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The returned filter produces empty results, and publishResults changes nothing, so
        // running it leaves both lists and the rows as they are.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
            }

            @Override
            protected FilterResults performFiltering(
                    CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                return filterResults;
            }
        };
    }

    //Cargamos la imagen desde el servidor pero con un tañan reducido para no tener problemas con el uso de recursos
    public void getImageBitmapIon(String urlfinal,Context mcontext,ImageView profilePhoto,Drawable drawable){
        // fit() scales the image to the ImageView's size, the drawable shows while loading and
        // when the load fails, and the suffix is appended to the URL exactly as given.
        Picasso.with(mcontext).load(urlfinal+"=s80-c").error(drawable)
                .fit().placeholder(drawable).into(profilePhoto);
    }
    private void green(TextView txt){
        txt.setTextColor(DARK_GREEN);
    }
    private void red(TextView txt){
        txt.setTextColor(DARK_RED);
    }
    private void grey(TextView txt){
        txt.setTextColor(Color.GRAY);
    }

}
