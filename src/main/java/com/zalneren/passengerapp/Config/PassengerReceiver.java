/*
 * The activity hands over its listener through the static setter. After that, every connectivity
 * broadcast reads the current state again through NetworkUtil and calls exactly one of the
 * listener's two methods with that status text.
 */
package com.zalneren.passengerapp.Config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.passengerapp.models.OnStateConenction;

/**
 * Recibe los cambios de conectividad (declarado en el manifiesto) y avisa al listener que dejo
 * Passenger_Activity si la app quedo con o sin Internet.
 */
public class PassengerReceiver extends BroadcastReceiver {
    /**
     * Static because the system makes a new receiver instance for each broadcast, so only a class
     * field can carry the listener across them; a new call to the setter replaces the previous
     * listener.
     */
    private static OnStateConenction mlistenerConnection;

    public static void SetOnstateConnection(OnStateConenction listener) {
        mlistenerConnection = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set, or after it is set to null, are dropped
        // without reading the network.
        if (mlistenerConnection == null)
            return;
        String estado = NetworkUtil.getConnectivityStatusString(context);
        if (estado.equals(NetworkUtil.NO_CONECTADO)) {
            mlistenerConnection.onStateOffline(estado);
        } else {
            mlistenerConnection.onStateOnline(estado);
        }
    }
}
