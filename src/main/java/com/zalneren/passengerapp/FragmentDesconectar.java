/*
 * Only inflates a fixed layout and holds no state or logic, so when the notice is shown or hidden
 * depends entirely on the activity that adds and removes it.
 */
package com.zalneren.passengerapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Aviso de que no hay conexion a Internet; Passenger_Activity lo pone en containerdesconectado
 * y lo quita cuando vuelve la conexion.
 */
public class FragmentDesconectar extends Fragment {
    public static final String TAG = FragmentDesconectar.class.getSimpleName();

    /**
     * The framework recreates fragments through a public no-argument constructor after a
     * configuration change or process restart, so it must stay and stay empty.
     */
    public FragmentDesconectar() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_desconectar, container, false);
    }
}
