package com.zalneren.passengerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.zalneren.passengerapp.Login.FragementLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** The app started as a user starts it, against the stub server: what every job test begins with. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    /** A client of the stub server's data: favourites drv-1 and drv-5, drv-2 blocked. */
    protected static final String MARIA = "maria.fernandez";

    @Before
    public void servidor() throws InterruptedException {
        // another test run on this machine may hold the server's ports for a while: wait for them
        for (long fin = System.currentTimeMillis() + 900_000; ; Thread.sleep(2000)) {
            try {
                StubServer.start();
                break;
            } catch (RuntimeException ocupado) {
                if (System.currentTimeMillis() > fin) {
                    throw ocupado;
                }
            }
        }
        StubServer.reset();
        StubServer.paceMs = 50;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void cerrar() {
        // the app's socket listeners are static: its connections end with the test, not in the next one
        StubServer.dropConnections();
        Anfitrion.esperar(300);
        Anfitrion.terminar();
    }

    /** Launches the app from its launcher and follows it to the next screen it opens. */
    protected Activity lanzar() {
        Anfitrion.abrir(Pantalla_Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return Anfitrion.seguir(10000);
    }

    /** From the launcher, signs in with Google as this account; returns the map screen. */
    protected Passenger_Activity entrar(String cuenta) {
        Activity login = lanzar();
        assertTrue(login instanceof FragementLogin);
        login.findViewById(R.id.btngoogle).performClick();
        Anfitrion.cuentaGoogle(login, cuenta, cuenta);
        Activity mapa = Anfitrion.seguir(10000);
        assertTrue(String.valueOf(mapa), mapa instanceof Passenger_Activity);
        Anfitrion.esperar(1000);
        return (Passenger_Activity) mapa;
    }
}
