package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

/** Start-up, sign-in and log-out (jobs 1–4, 37). */
public class InicioTest extends PruebaApp {

    @Test
    public void googleSignInOpensTheMapWithTheNameInTheDrawer() {
        Passenger_Activity mapa = entrar(MARIA);
        TextView nombre = mapa.findViewById(R.id.username);
        assertEquals(MARIA, nombre.getText().toString());
    }
}
