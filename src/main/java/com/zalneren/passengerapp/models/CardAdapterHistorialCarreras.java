/*
 * Shows ride history records as RecyclerView cards, filling each card in onBindViewHolder from the
 * matching HistorialCarreras entry. Timestamps go through formatFecha for the date line, and
 * through formatTime and then restarTiempo for the duration. Cost and distance are scaled and
 * formatted in place. Each holder remembers the item it was last bound to, so its button clicks
 * can hand that ride to the OnChangeDataAutoComplete callback. Add and AddList change the backing
 * list and then redraw the whole list.
 */
package com.zalneren.passengerapp.models;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CardAdapterHistorialCarreras extends RecyclerView.Adapter<CardAdapterHistorialCarreras.ViewHolderHistorial> {
    public static final String TAG="CardAdapterHistorialCarreras";
    /**
     * Backing list, held by reference: Add appends to it, AddList swaps it, and getItemCount
     * treats null as empty.
     */
    ArrayList<HistorialCarreras> mHistorialCarreras;
    private  String time;
    SimpleDateFormat sdf;
    /**
     * Copies of the last non-null origin and destination passed to Add.
     */
    LatLng mOrigen;
    LatLng mDestino;
    /**
     * Receiver for email and more-option clicks; when null, optionClick does nothing.
     */
    OnChangeDataAutoComplete mOnChangeData;

    @Override
    public ViewHolderHistorial onCreateViewHolder( ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_historial_carreras,parent,false);
        return new ViewHolderHistorial(view);
    }



    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later changes appear once
     * the adapter is notified.
     */
    public CardAdapterHistorialCarreras(ArrayList<HistorialCarreras> historialCarrera,OnChangeDataAutoComplete interfaz)
    {
        mHistorialCarreras=historialCarrera;
        mOnChangeData = interfaz;
    }

    @Override
    public void onBindViewHolder(ViewHolderHistorial holder, int position) {
        String descripOrigen="";
        String descripDestino="";
        holder.mtextviewnumRide.setText(mHistorialCarreras.get(position).rideid);
        holder.mtextviewconductor.setText(mHistorialCarreras.get(position).nombre);
        holder.mtextviewunidad.setText(mHistorialCarreras.get(position).unit);
        // Raw value shown first; below it is replaced by the formatted amount, or hidden when the
        // cost is not positive.
        holder.txtCost.setText(String.valueOf(mHistorialCarreras.get(position).Cost));
        int costo = mHistorialCarreras.get(position).Cost;
        String fecha =  formatFecha(mHistorialCarreras.get(position).getPickup());
        // Both timestamps become local HH:mm:ss clock times before subtracting, so only the time
        // of day counts; pickup 10:15:30 and dropoff 11:20:00 give "1h 4m 30s ".
        String tiempo = restarTiempo( formatTime(mHistorialCarreras.get(position).pickup),formatTime(mHistorialCarreras.get(position).dropoff) );
        holder.mtextviewTiempo.setText(tiempo);
        // A non-numeric distancia throws NumberFormatException out of this bind.
        double d = Double.parseDouble(mHistorialCarreras.get(position).distancia); // Convertir metros a kilometros
        d = d / 1000;
        DecimalFormat df = new DecimalFormat("#0.00");
        // Cost is treated as hundredths: 2550 becomes 25.50 and shows as "$ 25.50", using the
        // default locale's decimal separator.
        if(costo > 0 ){
            String costo_carrera = String.format(Locale.getDefault(), "%1$.2f",( (float )costo / 100) );
            holder.txtCost.setText("$ "+costo_carrera);
            holder.labelCosto.setVisibility(View.VISIBLE);
            holder.txtCost.setVisibility(View.VISIBLE);
        }else{
            holder.labelCosto.setVisibility(View.GONE);
            holder.txtCost.setVisibility(View.GONE);
        }
        // Example: "1534" metres gives 1.534, which "#0.00" formats as "1.53 km"; zero or a
        // negative value shows "0 km".
        if(d > 0){
            String distanciakm = df.format(d);
            distanciakm +=" km";
            holder.mtxtdistancia.setText(distanciakm);
        }else{
            holder.mtxtdistancia.setText("0 km");
        }
        holder.mfecha_carrera.setText(fecha);

        // An empty nombrepiquera blanks mlabel_piquera; mtextviewpiquera is not touched in that
        // case.
        if(!mHistorialCarreras.get(position).nombrepiquera.isEmpty()) {
            holder.mtextviewpiquera.setText(mHistorialCarreras.get(position).nombrepiquera);
        } else
        {
            holder.mlabel_piquera.setText("");
        }

        // A null description leaves the empty string. An empty one falls back to the text of its
        // own point's coordinates.
        if(mHistorialCarreras.get(position).getDescripcionOrigen() != null)
        {
            descripOrigen = (!mHistorialCarreras.get(position).getDescripcionOrigen().isEmpty()) ? mHistorialCarreras.get(position).getDescripcionOrigen():mHistorialCarreras.get(position).getOrigenlat().toString();

        }
        if(mHistorialCarreras.get(position).getDescripxiondestino() != null)
        {
            descripDestino = (!mHistorialCarreras.get(position).getDescripxiondestino().isEmpty()) ? mHistorialCarreras.get(position).getDescripxiondestino():mHistorialCarreras.get(position).getDestinolat().toString();

        }
        holder.mtextviewOrigen.setText(descripOrigen);
        holder.mtextviewDestino.setText(descripDestino);

        // Set on every bind because holders are recycled; optionClick reads it to find the ride
        // the card shows now.
        holder.mcurrentItem=mHistorialCarreras.get(position);


    }
    /**
     * Parses both clock times and splits their difference into hours, minutes and seconds,
     * appending only the parts above zero; equal times give an empty string.
     */
    private String restarTiempo(String hora_inicial,String hora_final)
    {
        String tiempo="";

            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");

        try {
            Date inicio = formatter.parse(hora_inicial);
            Date fin = formatter.parse(hora_final);
            // A dropoff earlier on the clock than the pickup makes diff negative, so no part is
            // appended and the result is empty.
            long diff =  fin.getTime() - inicio.getTime();
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            if (diffHours > 0)
            tiempo = diffHours + "h ";
            if (diffMinutes > 0)
                tiempo += diffMinutes + "m ";
            if (diffSeconds > 0)
                tiempo += diffSeconds + "s ";



        } catch (ParseException e) {
            // Unparseable input, including the "0" that formatTime returns on failure, ends here
            // and yields "0".
            tiempo= "0";
            e.printStackTrace();
        }

        return  tiempo;
    }
    @Override
    public int getItemCount() {
       return (mHistorialCarreras!=null)?mHistorialCarreras.size():0;
    }

    /**
     * Looks up each card view once. Five image buttons share clickListener, which forwards to
     * optionClick, and only the email and more-option ids lead to a callback.
     */
    public class ViewHolderHistorial extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mtextviewnumRide;
        TextView mtextviewconductor;
        TextView mtextviewunidad;
        TextView mtextviewOrigen;
        TextView mtextviewDestino;
        TextView mtextviewpiquera;
        TextView mlabel_hora;
        TextView mfecha_carrera;
        TextView mtextviewTiempo;
        ImageButton btnConductor_Favorito;
        ImageButton btn_origen;
        ImageButton btn_destino;
        ImageButton btn_more_Option;
        ImageButton btn_email;
        TextView mlabel_piquera;
        TextView mtxtdistancia;
        TextView txtCost;
        TextView labelCosto;


        public HistorialCarreras mcurrentItem;

        public ViewHolderHistorial(View itemView) {
            super(itemView);
            mtextviewnumRide= (TextView) itemView.findViewById(R.id.txtnumRide);
            mtextviewconductor=(TextView) itemView.findViewById(R.id.txtnombreconductor);
            mtextviewunidad=(TextView) itemView.findViewById(R.id.txtunidadtaxi);
            mtextviewOrigen=(TextView)itemView.findViewById(R.id.txtdescripOrigen);
            mtextviewDestino=(TextView)itemView.findViewById(R.id.txtdescripDestino);
            mtextviewpiquera=(TextView)itemView.findViewById(R.id.txtpiquera);
            mlabel_piquera = (TextView)itemView.findViewById(R.id.label_piquera);
            mfecha_carrera=(TextView)itemView.findViewById(R.id.txt_time_carrera);
            mtextviewTiempo=(TextView)itemView.findViewById(R.id.txtduracion);
            btnConductor_Favorito = (ImageButton)itemView.findViewById(R.id.btn_conductor_favorito);
            btn_origen = (ImageButton)itemView.findViewById(R.id.btn_place_origen);
            btn_destino = (ImageButton)itemView.findViewById(R.id.btn_place_destino);
            btn_more_Option=(ImageButton)itemView.findViewById(R.id.btn_moreOption);
            btn_email = (ImageButton)itemView.findViewById(R.id.btn_correo);
            mtxtdistancia = (TextView)itemView.findViewById(R.id.txtdistanciahistorial);
            txtCost = (TextView) itemView.findViewById(R.id.txt_cost);
            labelCosto = (TextView) itemView.findViewById(R.id.labelCost);

            btnConductor_Favorito.setOnClickListener(clickListener);
            btn_destino.setOnClickListener(clickListener);
            btn_origen.setOnClickListener(clickListener);
            btn_more_Option.setOnClickListener(clickListener);
            btn_email.setOnClickListener(clickListener);

        }
       final View.OnClickListener clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionClick(v);
            }
        };

        @Override
        public void onClick(View v) {

        }
        /**
         * Both cases need a callback and a bound item; email passes only the ride id, while
         * more-option passes the whole record.
         */
        void optionClick(View v){
            switch (v.getId()){
                case R.id.btn_correo:
                    if(mOnChangeData!=null&&mcurrentItem!=null){
                        mOnChangeData.onSendEmailClient(mcurrentItem.getRideid());
                    }
                    break;
                case R.id.btn_moreOption:
                    if(mOnChangeData!=null&&mcurrentItem!=null){
                        mOnChangeData.onMoreOptionHistorial(mcurrentItem);
                    }
                    break;
            }
        }
    }

    /**
     * Reads a UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" string and writes "dd/MM/yyyy hh:mm" in the device's
     * default time zone. Returns "Error" when parsing fails.
     */
    public String formatFecha(String stringFecha){

        String DATE_FORMAT_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_ISO_8601);
        // The 'Z' in the pattern is a literal, so the input is read as UTC only because the zone
        // is set here; the output formatter keeps the device zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fecha = null;

        try {
            fecha = df.parse(stringFecha);
            // hh is the 12-hour clock and the pattern has no AM/PM marker, so a local 15:40 prints
            // as 03:40.
            String fechaCustom = "dd/MM/yyyy hh:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(fechaCustom);

            return sdf.format(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Error";
    }
    /**
     * Turns a UTC timestamp into a local HH:mm:ss clock time for restarTiempo and drops the date
     * part; it returns "0" when parsing fails.
     */
    private String formatTime(String hora){
        String DATE_FORMAT_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_ISO_8601);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fecha = null;

        try {
            fecha = df.parse(hora);
            String fechaCustom = "HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(fechaCustom);

            return sdf.format(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Copies each non-null point into mOrigen or mDestino, keeping the previous value when a point
     * is null, then appends the record and redraws every row.
     */
    public void  Add(HistorialCarreras mdatahistorial,LatLng mOrigen , LatLng mDestino){
        if(mOrigen!=null)
            this.mOrigen= new LatLng(mOrigen.getLatitude(),mOrigen.getLongitude());
        if(mDestino != null)
            this.mDestino=new LatLng(mDestino.getLatitude(),mDestino.getLongitude());

        mHistorialCarreras.add(mdatahistorial);
        this.notifyDataSetChanged();
    }
    /**
     * Replaces the backing list with the caller's list itself rather than copying its items.
     */
    public void AddList(ArrayList<HistorialCarreras> mdatahistorial){
        mHistorialCarreras = mdatahistorial;
        this.notifyDataSetChanged();
    }
}
