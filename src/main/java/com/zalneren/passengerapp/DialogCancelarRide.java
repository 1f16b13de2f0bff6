/*
 * Confirmation dialog for cancelling a ride. newInstance puts the message and a type string into
 * the arguments, and onCreate reads them back. onCreateView shows the message and sets a flag when
 * the type equals "session". Continue passes that flag to the listener set through
 * setListenerComplete and closes the dialog; Cancel only closes it.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;

public class DialogCancelarRide extends DialogFragment {



    Button btnCanelar;
    Button btnContinue;

    OnChangeDataAutoComplete mListenerAComplete;
    /**
     * Value compared with the second argument; matching it means continuing should also close the
     * session.
     */
    static String typeCancel = "session";


    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the second argument; its text matches typeCancel, but it is a key, not the
     * compared value.
     */
    private static final String ARG_PARAM2 = "session";

    private String mParam1;
    private String mParam2;
    /**
     * Passed to onCancelRideForUser when the user continues.
     */
    boolean mcerrarsession = false;
    TextView mtextviewCancelarCarrera;
    String cancelar_carrera_session = "";

    public DialogCancelarRide() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DialogCancelarRide.
     */
    public static DialogCancelarRide newInstance(String param1, String param2) {
        // Values go into the arguments Bundle so that onCreate can read them back after the
        // fragment is recreated.
        DialogCancelarRide fragment = new DialogCancelarRide();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
    }

    public static final String TAG = DialogCancelarRide.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_dialog_cancelar_ride, container, false);
        // The title bar is removed here because requestFeature must run before the dialog content
        // is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        btnContinue = (Button) rootview.findViewById(R.id.btn_continue);
        btnCanelar = (Button) rootview.findViewById(R.id.btn_cancel);
        mtextviewCancelarCarrera = (TextView) rootview.findViewById(R.id.txt_cancelar_carrera_actual);
        cancelar_carrera_session = getResources().getString(R.string.cancelar_carrera_session);



        btnCanelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message is reset just before the dialog closes.
                mtextviewCancelarCarrera.setText(cancelar_carrera_session);


                getDialog().dismiss();

            }
        });

        // mParam2 must be non-null here. Both branches show mParam1 and differ only in the flag,
        // so newInstance(msg, "session") sets it to true and any other type sets it to false.
        if(!mParam2.equals(typeCancel)){

            mtextviewCancelarCarrera.setText(mParam1);
            mcerrarsession = false;


        }else if(mParam2.equals(typeCancel)){
            mtextviewCancelarCarrera.setText(mParam1);
            mcerrarsession = true;

        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setListenerComplete must have been called before this point, because the field
                // has no default listener.
                mListenerAComplete.onCancelRideForUser(mcerrarsession);
                getDialog().dismiss();


            }
        });


        return rootview;
    }

    public void setListenerComplete(OnChangeDataAutoComplete listener){
        this.mListenerAComplete = listener;
    }



    /**
     * Adds nothing beyond the superclass; the listener is supplied only through
     * setListenerComplete.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
