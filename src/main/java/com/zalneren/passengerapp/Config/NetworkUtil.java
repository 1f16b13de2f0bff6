/*
 * Reduces the active network's state to one of two texts. Callers tell them apart only by
 * comparing with NO_CONECTADO, so the connected text is never matched anywhere.
 */
package com.zalneren.passengerapp.Config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Estado de la conexion a Internet como texto. Passenger_Activity.selectOption compara con
 * NO_CONECTADO.
 */
public class NetworkUtil {
    public static final String NO_CONECTADO = "Not connected to Internet";

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected, as does a network that exists but is still connecting.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return "Connected to Internet";
        }
        return NO_CONECTADO;
    }
}
