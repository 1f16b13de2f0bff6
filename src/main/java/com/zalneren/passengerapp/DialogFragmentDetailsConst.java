/*
 * Shows a ride's cost breakdown in a dialog without a title bar. newInstance packs the amounts (in
 * cents) and the duration (in seconds) into the argument bundle, and onCreate copies them back
 * into fields. onCreateView then binds the layout's text views, writes each amount through
 * getFormatDecimal with a "$ " prefix, and splits the duration into hours, minutes and seconds. A
 * negative extra amount swaps its label for the discount text. The OK button closes the dialog.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DialogFragmentDetailsConst#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DialogFragmentDetailsConst extends DialogFragment {
    private static final String TAG = DialogFragmentDetailsConst.class.getSimpleName();
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys written by newInstance and read in onCreate. Both sides must use the same
     * constant: a key that doesn't match makes getInt quietly return 0, which then shows as $
     * 0.00.
     */
    private static final String ARG_COSTO_TOTAL ="totalCost" ;
    private static final String ARG_COSTO_DISTANCIA = "meter";
    private static final String ARG_COSTOADJ ="costadj" ;
    private static final String TIP = "tip";
    private static final String ARG_TIEMPO = "tiempo";
    private static final String DURACION = "duracion";
    private static final String ARG_TOLLS = "tolls";

    /**
     * Ride duration in seconds. onCreateView formats it only when it is above zero.
     */
    private int mparamDuracion;

    /**
     * Extra adjustment in cents. A negative value is treated as a discount when the label is
     * chosen.
     */
    private int mparamCostoExtra;
    private int mparamCostoPeaje;
    private int mparamPropina;

    /**
     * Total in cents, shown exactly as passed. It is not recomputed from the other amounts here.
     */
    private int mparamTotal;
    private int mcost_distancia;

    private Button btnOkDismiss;
    private TextView mtextCostoDistancia;
    private TextView mtextDuracion;
    private TextView mtextCostAdicional;
    private TextView mtextCostoPeaje;
    private TextView mtextPropina;
    private TextView mtextTotal;
    private TextView mlabelDescOextra;

    private int mtiempo;


    public DialogFragmentDetailsConst() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * Amounts are given in cents, the duration in seconds.
     *
     * @return A new instance of fragment DialogFragmentDetailsConst.
     */
    public static DialogFragmentDetailsConst newInstance( int tiempo, int paramCostoExtra, int paramCostoPeaje, int tip,  int duracion,  int costototal,  int costoDistancia) {
        DialogFragmentDetailsConst fragment = new DialogFragmentDetailsConst();
        // Values go into the arguments bundle rather than fields, so a fragment the system
        // recreates through the empty constructor still finds them.
        Bundle args = new Bundle();
        args.putInt(ARG_TIEMPO, tiempo);

        args.putInt(ARG_COSTOADJ, paramCostoExtra);

        args.putInt(ARG_TOLLS, paramCostoPeaje);

        args.putInt(TIP, tip);

        args.putInt(DURACION, duracion);
        args.putInt(ARG_COSTO_TOTAL, costototal);
        args.putInt(ARG_COSTO_DISTANCIA, costoDistancia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the plain constructor has no arguments, so every field stays 0 and
        // each amount reads $ 0.00.
        if (getArguments() != null) {
            mparamDuracion = getArguments().getInt(DURACION);
            mparamCostoExtra = getArguments().getInt(ARG_COSTOADJ);
            mparamCostoPeaje = getArguments().getInt(ARG_TOLLS);
            mparamPropina = getArguments().getInt(TIP);
            mparamTotal = getArguments().getInt(ARG_COSTO_TOTAL);
            mcost_distancia = getArguments().getInt(ARG_COSTO_DISTANCIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_details_const, container, false);
        btnOkDismiss = (Button) view.findViewById(R.id.btnaceptar_costo);
        mtextCostoDistancia = (TextView) view.findViewById(R.id.txt_costo_distancia);
        mtextDuracion = (TextView) view.findViewById(R.id.txt_duracion);
        mtextCostAdicional = (TextView) view.findViewById(R.id.txt_costo_extra);
        mtextCostoPeaje = (TextView) view.findViewById(R.id.txt_costo_peaje);
        mtextPropina = (TextView) view.findViewById(R.id.txt_propina);
        mtextTotal = (TextView) view.findViewById(R.id.costo_total);
        mlabelDescOextra = (TextView) view.findViewById(R.id.label_costo_extra);

        // Only the label changes. The amount keeps its sign when formatted, so -250 cents shows as
        // "$ -2.50".
        if(mparamCostoExtra<0){
            String descuento = getString(R.string.descripcion_descuento);
            mlabelDescOextra.setText(descuento);
        }
        // Drops the dialog's title bar. requestFeature has to run before the dialog window gets
        // its content, so it is called here and not after the view is in place.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // With a zero or negative duration the duration view keeps its inflated text.
        if(mparamDuracion>0){
            // Example: 3725 s gives horas 1, horas_segundo 3600, minutos 125/60 = 2, segundos 3725
            // - 3720 = 5, so the text is "1h 2m 5s ". Zero parts are left out, so 3600 s shows
            // just "1h ", with a trailing space.
            int horas = mparamDuracion/3600;
            int horas_segundo = horas *3600;
            int minutos = (mparamDuracion-horas_segundo)/60;
            int segundos= mparamDuracion - (horas_segundo+(minutos*60));
            String result = "";
            if(horas >0)
            {
                result =horas+"h ";
            }

            if(minutos >0)
            {
                result = result + minutos+"m ";
            }
            if(segundos>0){
                result = result + segundos+"s ";
            }
            mtextDuracion.setText(result);
        }


        Log.d(TAG,"Este es el costo de la carrera "+mparamCostoExtra);
        // Each amount is converted from cents to a two-decimal string before the "$ " prefix is
        // added.
        String costopeaje = getFormatDecimal(mparamCostoPeaje);
        String cost_adicional = getFormatDecimal(mparamCostoExtra);

        String propina = getFormatDecimal(mparamPropina);

        String cost_distanciaformat = getFormatDecimal(mcost_distancia);

        String totalcost= getFormatDecimal(mparamTotal);

        mtextCostoPeaje.setText("$ "+costopeaje);
        mtextCostAdicional.setText("$ "+cost_adicional);
        mtextPropina.setText("$ "+propina);

        mtextTotal.setText("$ "+totalcost);

        mtextCostoDistancia.setText("$ "+ cost_distanciaformat);
        btnOkDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog() is null when the fragment is not showing as a dialog, so dismiss is
                // skipped in that case.
                if(getDialog()!=null){
                    getDialog().dismiss();
                }
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Divides cents by 100 as a float and prints two decimals in the device locale. For example,
     * 1250 becomes "12.50", or "12,50" where the locale uses a decimal comma.
     */
    String getFormatDecimal(int number_int){
        float number = number_int/100.0F;
        return String.format(Locale.getDefault(),"%1$.2f",number);
    }

}
