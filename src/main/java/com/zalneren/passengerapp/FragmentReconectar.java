/*
 * Only renames the listener setter of FragmentReintentarRaid, forwarding the listener to
 * setOnStateRide unchanged.
 */
package com.zalneren.passengerapp;

import com.zalneren.passengerapp.models.OnStateRide;

/**
 * Panel para reintentar la carrera tras perder la conexion: es el mismo FragmentReintentarRaid.
 */
public class FragmentReconectar extends FragmentReintentarRaid {

    public void setListenerStateRide(OnStateRide listener) {
        setOnStateRide(listener);
    }
}
