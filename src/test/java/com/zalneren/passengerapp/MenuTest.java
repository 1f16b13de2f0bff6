/*
 * Exercises the passenger screen's drawer and toolbar menus under Robolectric. Each test signs in,
 * or runs the whole request flow to a confirmed ride on the stub server. It then taps menu items,
 * the back key and dialog buttons, and checks which dialogs, fragments and activities appear and
 * the state the stub's ride ends in. The mapa field always holds the current screen: entrar,
 * confirmada and a screen turn reassign it, and every helper acts on it. confirmada runs points,
 * form, taxi list, first offer and confirm dialog, then waits for the confirmed ride and its
 * panel, which several tests build on.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.passengerapp.Login.FragementLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import anfitrion.Anfitrion;
import stubserver.StubServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The drawer and toolbar menus: the ride in progress, a new ride, tutorial, settings, about, terms, exit (jobs 31–36, 42). */
public class MenuTest extends PruebaApp {

    @Test
    public void aboutShowsTheVersionAndItsButtonCloses() {
        mapa = entrar(MARIA);
        // About is a toolbar option, clicked through the activity's shadow.
        shadowOf(mapa).clickMenuItem(R.id.acercade);
        Anfitrion.esperar(300);
        // About is a dialog fragment found by its tag. Its two texts are the version labels
        // followed by the build's version code and name.
        AboutDialog about = (AboutDialog) mapa.getFragmentManager().findFragmentByTag(AboutDialog.TAG);
        Dialog d = about.getDialog();
        assertTrue(d.isShowing());
        assertEquals(mapa.getString(R.string.version) + "102",
                ((TextView) d.findViewById(R.id.tv_about_ver_code)).getText().toString());
        assertEquals(mapa.getString(R.string.versionname) + "0.102",
                ((TextView) d.findViewById(R.id.tv_about_ver_name)).getText().toString());
        // The dismiss button closes the dialog.
        d.findViewById(R.id.btn_dismiss_about).performClick();
        Anfitrion.esperar(300);
        assertFalse(d.isShowing());
    }

    @Test
    public void termsOpenTheTermsPageInTheWebView() {
        mapa = entrar(MARIA);
        // Terms opens a separate activity. The next activity to appear must be the terms screen,
        // with the terms page loaded in its web view.
        menu(R.id.nav_terminoscondiicones);
        Activity terminos = Anfitrion.seguir(5000);
        assertTrue(String.valueOf(terminos), terminos instanceof TerminosCondicionesActivity);
        WebView web = terminos.findViewById(R.id.webviewterminosycondicones);
        assertEquals("https://www.app-terminos.example/terminos.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWithNothingOpenAsksToLeaveAndNoStays() {
        mapa = entrar(MARIA);
        // With no ride and nothing open, back asks to leave. The negative button only closes the
        // question, and the activity keeps running.
        atras();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(mapa.getString(R.string.salirdelapp), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Anfitrion.esperar(100);
        assertFalse(d.isShowing());
        assertFalse(mapa.isFinishing());
    }

    @Test
    public void theTutorialAgainShowsTheDestinationCentreAndRequestOverlays() {
        mapa = entrar(MARIA);
        origen();
        // the first time, the tour shows by itself once the pickup is known; then once for the request button
        assertTrue(Anfitrion.esperar(() -> !capas(mapa).isEmpty(), 3000));
        // Closes the first tour's overlays one at a time, pausing 400 ms after each, until none is
        // left.
        while (!capas(mapa).isEmpty()) {
            cerrar(capas(mapa).get(0));
            Anfitrion.esperar(400);
        }
        destino();
        assertTrue(Anfitrion.esperar(() -> capas(mapa).size() == 1, 5000));
        // Closed so the tutorial run below starts with no overlay on screen.
        cerrar(capas(mapa).get(0));

        // Asked for from the drawer, the tutorial shows two overlays in turn: first on the
        // destination field, then on the centre button. Each overlay's target view is read by
        // reflection to check it points at the right view.
        menu(R.id.nav_tutorial);
        assertTrue(Anfitrion.esperar(() -> capas(mapa).size() == 1, 3000));
        MaterialShowcaseView capa = capas(mapa).get(0);
        assertEquals(mapa.getString(R.string.cambiar_destino), texto(capa));
        assertSame(mapa.findViewById(R.id.dest), ReflectionHelpers.getField(capa, "target"));
        cerrar(capa);
        assertTrue(Anfitrion.esperar(() -> capas(mapa).size() == 1, 3000));
        capa = capas(mapa).get(0);
        assertEquals(mapa.getString(R.string.cambiar_posicion_showcase), texto(capa));
        assertSame(mapa.findViewById(R.id.centerButton), ReflectionHelpers.getField(capa, "target"));
        cerrar(capa);
        Anfitrion.esperar(400);
        assertTrue(capas(mapa).isEmpty());

        // Setting the destination again shows the request-button overlay once more, aimed at
        // nextButton.
        destino();
        assertTrue(Anfitrion.esperar(() -> capas(mapa).size() == 1, 5000));
        capa = capas(mapa).get(0);
        assertEquals(mapa.getString(R.string.pedir_taxi_showcase), texto(capa));
        assertSame(mapa.findViewById(R.id.nextButton), ReflectionHelpers.getField(capa, "target"));
    }

    @Test
    public void withTheVoiceSwitchedOffInSettingsTheTaxiAlertOnlyVibrates() {
        mapa = entrar(MARIA);
        // Settings is started for a result. Robolectric does not launch it, so the test builds it
        // from the recorded intent and later hands the map the result itself.
        shadowOf(mapa).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult pedido = shadowOf(mapa).getNextStartedActivityForResult();
        assertEquals(PreferensActivity.class.getName(), pedido.intent.getComponent().getClassName());
        // the settings screen opens over the map, which gets its result when it closes
        ActivityController<PreferensActivity> c = Robolectric.buildActivity(PreferensActivity.class, pedido.intent).setup();
        Anfitrion.esperar(300);
        // The preference rows are the list inside the fragment that fills the settings activity's
        // content view.
        ListView lista = c.get().getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        CheckBoxPreference vibrar = (CheckBoxPreference) fila(lista, PreferensActivity.CHECKBOXPREFERENCESVIBRAR);
        CheckBoxPreference voz = (CheckBoxPreference) fila(lista, PreferensActivity.CHECKBOXPREFERENCESPREDETERMINADO);
        assertTrue(vibrar.isChecked() && voz.isChecked());
        // Both boxes start checked, and the keyed rows appear in this order.
        assertEquals("[Vibrar, notificacionpredeterminada, ho, hostevent]", claves(lista).toString());
        pulsar(lista, voz);
        assertFalse(voz.isChecked());
        // The settings screen is torn down before the map gets its result, as when the user leaves
        // it. The later checks rely on the map picking up the change from a cancelled result with
        // no data.
        c.pause().stop().destroy();
        shadowOf(mapa).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);

        // Calling the init listener with SUCCESS makes the engine count as ready. That way, the
        // silence checked below comes from the setting and not from an engine that never started.
        TextToSpeech habla = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(habla).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        // The simulated driver steps every 150 ms, and the ride has 15 s to reach started.
        StubServer.Ride r = confirmada(150);
        assertTrue(Anfitrion.esperar(() -> r.state.equals("started"), 15000));
        Vibrator vibrador = (Vibrator) mapa.getSystemService(Context.VIBRATOR_SERVICE);
        // The alert vibrated for some time but spoke nothing.
        assertTrue(shadowOf(vibrador).getMilliseconds() > 0);
        assertTrue(shadowOf(habla).getSpokenTextList().toString(), shadowOf(habla).getSpokenTextList().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backToTheRideInProgressClosesTheListAndTheBackKeyMentionsTheRide() {
        // confirmada signs in itself and leaves a confirmed ride on screen.
        StubServer.Ride r = confirmada();
        NavigationView cajon = mapa.findViewById(R.id.nav_view);
        assertTrue(cajon.getMenu().findItem(R.id.nav_carrera_activa).isVisible());
        // Opens the favourites list, then the black list, into the history container. Each time,
        // the ride item must remove the list and leave both the map and the ride view visible.
        for (int lista : new int[]{R.id.nav_favorito, R.id.nav_blacklist}) {
            menu(lista);
            Anfitrion.esperar(500);
            Fragment abierta = mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera);
            assertTrue(String.valueOf(abierta), abierta instanceof FragmentFavoriteList || abierta instanceof BlackListFragment);

            menu(R.id.nav_carrera_activa);
            Anfitrion.esperar(300);
            assertNull(mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera));
            cuadros(mapa);
            assertTrue(visto(mapa.findViewById(R.id.mapview)) && visto(mapa.findViewById(R.id.raidId)));
        }
        Toolbar barra = mapa.findViewById(R.id.toolbar);
        // While waiting, the toolbar has a blank title and the waiting subtitle.
        assertEquals("", String.valueOf(barra.getTitle()));
        assertEquals(mapa.getString(R.string.waiting), String.valueOf(barra.getSubtitle()));

        // With a ride live, back's question puts the recover-ride line above the leave line.
        // Answering no leaves the ride confirmed on the stub.
        atras();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(mapa.getString(R.string.recuperar_carrera) + "\n" + mapa.getString(R.string.salirdelapp),
                shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Anfitrion.esperar(100);
        assertEquals("confirmed", r.state);
    }

    @Test
    public void aNewRideWhileOneIsLiveWarnsAndYesCancelsIt() {
        StubServer.Ride r = confirmada();
        // A new ride while one is confirmed warns that it will be cancelled. Yes cancels it on the
        // stub, removes the confirm panel and clears the destination.
        menu(R.id.nav_nuevacarrera);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(mapa.getString(R.string.cancelar_todo_carrera), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
        Anfitrion.esperar(300);
        assertNull(mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG));
        assertEquals("", ((TextView) mapa.findViewById(R.id.dest)).getText().toString());
    }

    @Test
    public void aNewRideOnceTheRideStartedOnlyStopsShowingIt() {
        mapa = entrar(MARIA);
        // A 400 ms pace, with up to 20 s for the ride to start.
        StubServer.Ride r = confirmada(400);
        assertTrue(Anfitrion.esperar(() -> r.state.equals("started"), 20000));
        Anfitrion.esperar(300);
        // Once the ride has started, a new ride only warns that it will no longer be shown. Yes
        // clears the panel and the destination but leaves the ride started on the stub.
        menu(R.id.nav_nuevacarrera);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(mapa.getString(R.string.carrera_no_se_vizualizara), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Anfitrion.esperar(300);
        assertNull(mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG));
        assertEquals("", ((TextView) mapa.findViewById(R.id.dest)).getText().toString());
        assertEquals("started", r.state);
    }

    @Test
    public void aNewRideWithNoneLiveClearsTheDestinationAndTheRoute() {
        mapa = entrar(MARIA);
        // With points set but nothing requested, a new ride clears the destination and the route,
        // and the stub never holds a ride.
        puntos();
        assertTrue(Anfitrion.esperar(() -> !mapboxMap.getPolylines().isEmpty(), 5000));
        menu(R.id.nav_nuevacarrera);
        Anfitrion.esperar(500);
        assertEquals("", ((TextView) mapa.findViewById(R.id.dest)).getText().toString());
        assertTrue(mapboxMap.getPolylines().isEmpty());
        assertNull(StubServer.lastRide());
    }

    @Test
    public void logOutWithAConfirmedRideCancelsItAndLogsOutOnce() {
        StubServer.Ride r = confirmada();
        // Logging out with a confirmed ride goes through the cancel dialog. The login then
        // follows, and the 1000 ms wait with no further started activity shows the logout happened
        // only once.
        menu(R.id.nav_log_out);
        Anfitrion.esperar(300);
        cancelarConElDialogo(r);
        assertTrue(Anfitrion.seguir(10000) instanceof FragementLogin);
        Anfitrion.esperar(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void theCancelDialogStillCancelsAfterTheScreenTurns() {
        StubServer.Ride r = confirmada();
        menu(R.id.nav_log_out);
        Anfitrion.esperar(300);
        // Turning the screen recreates the activity, so mapa is reassigned. The cancel dialog,
        // found again by its tag, must still cancel the ride.
        mapa = (Passenger_Activity) Anfitrion.girar();
        cancelarConElDialogo(r);
    }

    // region the user's steps

    /** Continue in the cancel dialog, then yes in the alert that follows: the ride is cancelled. */
    private void cancelarConElDialogo(StubServer.Ride r) {
        ((DialogCancelarRide) mapa.getFragmentManager().findFragmentByTag(DialogCancelarRide.TAG)).getView()
                .findViewById(R.id.btn_continue).performClick();
        // The continue tap opens this alert. Its text must be the cancel-all question before yes
        // is tapped.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mapa.getString(R.string.cancelar_todo_carrera), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
    }

    /** Signs in, sets the points, requests a taxi and takes the first offer; returns the ride once its driver confirmed it. */
    private StubServer.Ride confirmada() {
        mapa = entrar(MARIA);
        // A 1000 ms step for the simulated driver.
        return confirmada(1000);
    }

    /** From the map, with the simulated driver moving a step every so many ms. */
    private StubServer.Ride confirmada(long ritmo) {
        puntos();
        // a pause before the tap: the button drops taps within a second of the last (the first
        // counted from the device's start, which here is the test's)
        Anfitrion.adelantar(Duration.ofSeconds(1));
        Fragment form = abrirFormulario();
        // Taps request in the form opened above.
        form.getView().findViewById(R.id.btnpedirtaxi).performClick();
        FragmentTaxistaList[] lista = new FragmentTaxistaList[1];
        // Waits up to 8 s for the taxi list to be visible with at least one offer. The array hands
        // the fragment out of the lambda.
        assertTrue(Anfitrion.esperar(() -> {
            lista[0] = (FragmentTaxistaList) mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG);
            return lista[0] != null && lista[0].isVisible() && lista[0].getCountList() > 0;
        }, 8000));
        // The driver's pace is set after the offers are listed and before one is chosen.
        StubServer.paceMs = ritmo;
        RecyclerView tarjetas = lista[0].getView().findViewById(R.id.recyclerid);
        // The list is measured and laid out by hand at 480×2000 px so its first card exists as
        // child 0 and can be tapped.
        tarjetas.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tarjetas.layout(0, 0, 480, 2000);
        // Selects the first offer, then accepts it in the alert that follows.
        tarjetas.getChildAt(0).findViewById(R.id.btnseleccionar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The newest ride on the stub is the one just chosen.
        StubServer.Ride r = StubServer.lastRide();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("confirmed"), 5000));
        // The ride counts as shown only once the confirm panel is visible, not just added.
        assertTrue(Anfitrion.esperar(() -> {
            Fragment panel = mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG);
            return panel != null && panel.isVisible();
        }, 5000));
        return r;
    }

    // endregion

    // region what the user sees and does on the screen

    /** Taps that item of the drawer. */
    private void menu(int item) {
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        // Runs the item's action by its id, as a tap would, without opening the drawer.
        menu.getMenu().performIdentifierAction(item, 0);
    }

    /** Presses the back key. */
    private void atras() {
        // Both the down and the up event are sent, as a real key press delivers both.
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(200);
    }

    private static String texto(MaterialShowcaseView capa) {
        // The overlay's text is the first child of its first child view, so this lookup depends on
        // the library's view layout.
        return ((TextView) ((ViewGroup) capa.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** The settings row of that preference. */
    private static Preference fila(ListView lista, String clave) {
        // Scans the rows and skips any that are not Preferences. If no row carries the key, the
        // test fails.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object p = lista.getAdapter().getItem(i);
            if (p instanceof Preference && clave.equals(((Preference) p).getKey())) {
                return (Preference) p;
            }
        }
        throw new AssertionError("no preference " + clave);
    }

    /** The keys of the settings rows. */
    private static List<String> claves(ListView lista) {
        // Keeps list order and skips rows whose key is null, such as those without a key.
        List<String> claves = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object p = lista.getAdapter().getItem(i);
            if (p instanceof Preference && ((Preference) p).getKey() != null) {
                claves.add(((Preference) p).getKey());
            }
        }
        return claves;
    }

    /** Taps the row of that preference. */
    private static void pulsar(ListView lista, Preference p) {
        // Matches the row by identity and clicks every match, with the position doubling as the
        // id. If the preference is not in the list, it does nothing.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i) == p) {
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
            }
        }
    }

    // endregion
}
