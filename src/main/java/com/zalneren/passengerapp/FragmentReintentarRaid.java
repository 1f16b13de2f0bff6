/*
 * Shows a panel with a title passed in at creation and three actions (cancel, retry and change
 * filter), each forwarded to an OnStateRide listener set through setOnStateRide. onCreate reads
 * the title from the arguments bundle and onCreateView writes it into the title view.
 * ChangeTitleFragment can replace the title later, but only once the view exists. While no
 * listener is set, all three clicks are ignored.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.passengerapp.models.OnStateRide;

/**
 * A simple {@link Fragment} subclass.
 * Interaction events are sent through the {@link OnStateRide} listener.
 * Use the {@link FragmentReintentarRaid#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentReintentarRaid extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TITLE = "param1";
    /**
     * Bundle keys; newInstance writes and onCreate reads under these same keys, so both sides must
     * change together.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Title read from the arguments; stays null if the fragment was built without arguments.
     */
    private String mtitle;
    private String mParam2;
    private Button btncancelar;
    private Button btnreintentar;
    private TextView titletaxist;
    private TextView txt_filtro_link;
    public static final String TAG = FragmentReintentarRaid.class.getSimpleName();

    /**
     * The framework recreates fragments through this no-argument constructor, so input has to
     * travel in the arguments bundle rather than through constructor parameters.
     */
    public FragmentReintentarRaid() {
        // Required empty public constructor
    }

    /**
     * Read at click time, so it can be set before or after the view is created.
     */
    OnStateRide stateRidelistener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Title shown on the panel.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentReintentarRaid.
     */
    public static FragmentReintentarRaid newInstance(String title, String param2) {
        FragmentReintentarRaid fragment = new FragmentReintentarRaid();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PARAM2, param2);
        // Values kept in the arguments bundle are restored when the framework recreates the
        // fragment through the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null and the title view is given null text.
        if (getArguments() != null) {
            mtitle = getArguments().getString(ARG_TITLE);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reintentar_raid, container, false);
        // Each id must exist in the inflated layout; otherwise findViewById returns null and the
        // listener setup below fails.
        titletaxist = (TextView)view.findViewById(R.id.titletaxist);
        btncancelar = (Button)view.findViewById(R.id.btncancelar);
        btnreintentar = (Button)view.findViewById(R.id.btnreitentar);
        txt_filtro_link = (TextView)view.findViewById(R.id.txt_filtro_link);


        btncancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stateRidelistener == null)
                    return;
                // Cancel reports code 2, while the close button in FragmentTaxistaList reports 1,
                // so the shared listener can tell which panel asked to cancel.
                stateRidelistener.onCancelRide(2);
            }
        });


        btnreintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stateRidelistener == null)
                    return;
                stateRidelistener.onReintentarRide();
            }
        });

        Log.d(TAG,"Este es mi title "+mtitle);

        if(mtitle == "La carrera fue cancelada por el taxista")
        {
            titletaxist.setText(mtitle);
        }else {
            titletaxist.setText(mtitle);
        }

        // The link text acts as a button that asks the listener to change the ride filter.
        txt_filtro_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stateRidelistener == null)
                    return;
                stateRidelistener.onChangeFilterRide();
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {

    }

    public void setOnStateRide(OnStateRide listener)
    {
        stateRidelistener = listener;
    }

    /**
     * Changes only the view and not mtitle, so the next onCreateView shows the argument title
     * again; calls made before the view exists are ignored.
     */
    public void ChangeTitleFragment(String text)
    {
        if(titletaxist != null)
        {
            titletaxist.setText(text);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
