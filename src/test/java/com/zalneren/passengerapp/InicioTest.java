/*
 * Drives the passenger app's start-up, sign-in and log-out screens against StubServer, using the
 * inherited entrar and lanzar helpers and Anfitrion to wait on conditions and to pick up the next
 * activity. Each test changes the server between steps through StubServer's static fields (paceMs,
 * envLastModified, versionCode) and its stop, start and endSessions calls, so the order of those
 * calls inside a test is what builds each scenario. Stored sessions are read back through
 * PreferensActivity and checked against the server with raw HTTP requests.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.zalneren.passengerapp.Login.FragementLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** Start-up, sign-in and log-out (jobs 1–4, 37). */
public class InicioTest extends PruebaApp {

    @Test
    public void googleSignInOpensTheMapWithTheNameInTheDrawer() {
        // The drawer header must show exactly the string that was passed to entrar.
        Passenger_Activity mapa = entrar(MARIA);
        TextView nombre = mapa.findViewById(R.id.username);
        assertEquals(MARIA, nombre.getText().toString());
    }

    @Test
    public void facebookSignInOpensTheMap() {
        Activity login = lanzar();
        login.findViewById(R.id.btn_fabookL).performClick();
        Anfitrion.cuentaFacebook(login, "fb-pasajero", "Pasajero");
        assertTrue(Anfitrion.seguir(10000) instanceof Passenger_Activity);
        // The server side is checked too: after the Facebook sign-in, the stub must hold a client
        // under that login.
        assertTrue(StubServer.clientByLogin("fb-pasajero") != null);
    }

    @Test
    public void aBannedAccountShowsTheBlockedPanel() {
        Activity login = lanzar();
        login.findViewById(R.id.btngoogle).performClick();
        // The account named bloqueado is expected to be refused, and the blocked panel is awaited
        // on the same login activity.
        Anfitrion.cuentaGoogle(login, "bloqueado", "Bloqueado");
        View bloqueado = login.findViewById(R.id.containerbloqueado);
        assertTrue(Anfitrion.esperar(() -> bloqueado.getVisibility() == View.VISIBLE, 10000));
        // A null result after 500 ms asserts that sign-in stayed on the login screen instead of
        // moving on to the map.
        assertEquals(null, Anfitrion.seguir(500));
    }

    @Test
    public void aStoredSessionGoesStraightToTheMap_andA401BackToLogin() {
        entrar(MARIA);
        Anfitrion.terminar();
        // Each lanzar follows terminar, so the two launches differ only in what the server says
        // about the stored session: first it is accepted and login is skipped, then after
        // endSessions the launch must end on login.
        assertTrue(lanzar() instanceof Passenger_Activity);
        Anfitrion.terminar();
        StubServer.endSessions();
        assertTrue(lanzar() instanceof FragementLogin);
    }

    @Test
    public void aSessionProblemOnTheMapSendsTheUserToLogIn() {
        // a fresh install opens a shared driver's link: the map, its first-start hint, and no session
        Passenger_Activity mapa = Anfitrion.abrir(Passenger_Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.rides.example/?f=drv-4")));
        // No sign-in has happened, so the map opened from the link has no session and shows the
        // login-problem dialog; confirming it must lead to login and close the map.
        AlertDialog sesion = aviso(mapa, R.string.error_problema_login);
        sesion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login = Anfitrion.seguir(10000);
        assertTrue(login instanceof FragementLogin);
        // The old map must be destroyed rather than left behind login, so signing in again opens a
        // new map.
        assertTrue(mapa.isDestroyed());
        login.findViewById(R.id.btngoogle).performClick();
        Anfitrion.cuentaGoogle(login, MARIA, MARIA);
        assertTrue(Anfitrion.seguir(10000) instanceof Passenger_Activity);
    }

    @Test
    public void aSessionEndingWhileOffersComeStillShowsThem_andSigningInAgainOpensTheMap() {
        mapa = entrar(MARIA);
        puntos();
        View pedir = abrirFormulario().getView().findViewById(R.id.btnpedirtaxi);
        // paceMs is set before the click, and the wait on lastRide makes sure the ride exists on
        // the server before endSessions ends the session while offers are still pending.
        StubServer.paceMs = 1000;
        pedir.performClick();
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 8000));
        StubServer.endSessions();
        // the offers come all the same, from the plain driver and vehicle records
        assertTrue(Anfitrion.esperar(() -> {
            Fragment f = mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG);
            // A count above zero means at least one driver offer reached the list fragment after
            // the session ended.
            return f != null && ((FragmentTaxistaList) f).getCountList() > 0;
        }, 8000));
        // no client now: the favourites ask for a sign-in, and the client's etag is still stored
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_favorito, 0);
        Activity login = Anfitrion.seguir(10000);
        assertTrue(login instanceof FragementLogin);
        login.findViewById(R.id.btngoogle).performClick();
        Anfitrion.cuentaGoogle(login, MARIA, MARIA);
        assertTrue(Anfitrion.seguir(10000) instanceof Passenger_Activity);
    }

    @Test
    public void favouritesAllRemovedOnAnotherPhoneAreGoneAtTheNextStart() throws IOException {
        Passenger_Activity mapa = entrar(MARIA);
        // The token stored by the app is reused to remove both favourites straight on the server,
        // as another phone of the same account would, while the app is closed.
        String sesion = new PreferensActivity().Getsession(mapa);
        Anfitrion.terminar();
        for (String conductor : new String[]{"drv-1", "drv-5"}) {
            // setDoOutput together with writing the output stream makes HttpURLConnection send a
            // POST, and reading the response code is what completes the request.
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.HOST + "/c1/removeFavorite").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + sesion);
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"driver_key\":\"" + conductor + "\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        }
        assertTrue(lanzar() instanceof Passenger_Activity);
        // After the relaunch, the favourites kept in preferences must have been emptied to match
        // the server.
        assertEquals("", new PreferensActivity().getListadeFavoritos(mapa));
    }

    @Test
    public void anEnvironmentWithoutLastModifiedStillLeadsToLogin() {
        // With envLastModified off, the environment answer lacks that header, and the splash must
        // still go on to login.
        StubServer.envLastModified = false;
        assertTrue(lanzar() instanceof FragementLogin);
    }

    @Test
    public void withTheServerDownTheRetryButtonShowsAndWorksOnceItIsUp() {
        // The server is down before the splash opens, so its environment request fails and the
        // retry container appears; the server is restarted before the retry button is pressed, so
        // that retry can reach login.
        StubServer.stop();
        Activity splash = Anfitrion.abrir(Pantalla_Splash.class, null);
        View reintentar = splash.findViewById(R.id.container_reintentar_env);
        assertTrue(Anfitrion.esperar(() -> reintentar.getVisibility() == View.VISIBLE, 10000));
        StubServer.start();
        splash.findViewById(R.id.btn_reintentar_env).performClick();
        assertTrue(Anfitrion.seguir(10000) instanceof FragementLogin);
    }

    @Test
    public void aNewerVersionShowsTheUpdateBannerWhichCloses() {
        // versionCode is raised before sign-in so the map sees a newer version than its own;
        // closing the banner must set it to GONE, not merely INVISIBLE.
        StubServer.versionCode = 103;
        Passenger_Activity mapa = entrar(MARIA);
        View banner = mapa.findViewById(R.id.container_update);
        assertTrue(Anfitrion.esperar(() -> banner.getVisibility() == View.VISIBLE, 10000));
        mapa.findViewById(R.id.btnclose_update).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void logOutFromTheDrawerEndsTheSessionAndOpensLogin() {
        Passenger_Activity mapa = entrar(MARIA);
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_log_out, 0);
        assertTrue(Anfitrion.seguir(10000) instanceof FragementLogin);
        // Log-out must also clear the session stored in preferences.
        assertEquals("", new PreferensActivity().Getsession(mapa));
    }

    @Test
    public void aFailedLogOutIsRetriedWithTheStoredSession() throws IOException {
        Passenger_Activity mapa = entrar(MARIA);
        String sesion = new PreferensActivity().Getsession(mapa);
        // Stopping the server makes log-out fail and raises the problema_logOut dialog; the server
        // is started again before the dialog's positive button, so the retry can reach it with the
        // session saved above.
        StubServer.stop();
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_log_out, 0);
        AlertDialog reintentar = aviso(mapa, R.string.problema_logOut);
        StubServer.start();
        reintentar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Anfitrion.seguir(10000) instanceof FragementLogin);
        // the server ended that session
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.HOST + "/c1/client").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + sesion);
        // A 401 for the old token proves the retried log-out reached the server and did not only
        // clear the session locally.
        assertEquals(401, c.getResponseCode());
    }

    /** Waits for the app's dialog and checks its message. */
    private static AlertDialog aviso(Activity a, int mensaje) {
        // Waits up to 10 s for Robolectric's latest dialog to be showing, then compares the
        // inherited mensaje() with the given resource; the dialog returned is whichever is latest
        // when the method returns.
        assertTrue(Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        assertEquals(a.getString(mensaje), mensaje());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
