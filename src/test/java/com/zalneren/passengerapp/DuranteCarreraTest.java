/*
 * Robolectric tests that drive Passenger_Activity through a ride in progress against StubServer,
 * with Anfitrion standing in for the device's host: location, clock, process death, background and
 * foreground. Each test first builds a confirmed ride through carrera, which runs pedir and then
 * confirmar in that order. It then acts through views, menu items, broadcasts or notifications.
 * The results are read back from the views, the default SharedPreferences, the ride state
 * StubServer keeps, and the posted notifications. StubServer.paceMs is static state shared across
 * steps, so each helper sets it just before the click whose timing it governs. Restarts always go
 * through cerrarApp before lanzar, so no static or socket state survives from the previous
 * process.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.passengerapp.service.ServiceConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** During a ride: chat, share, follow a shared ride, restore, offline, notifications (jobs 16–18, 38–40). */
public class DuranteCarreraTest extends PruebaApp {

    /**
     * One hour in milliseconds (60 × 60 × 1000). It sets the edges of the restore window, and as a
     * pace it puts the driver's next step an hour away.
     */
    private static final long HORA = 3_600_000L;

    @Test
    public void chatWithTheDriver_bothWays_withTheUnreadCount() {
        Passenger_Activity mapa = carrera(MARIA);
        String id = StubServer.lastRide().id;
        Toolbar barra = mapa.findViewById(R.id.toolbar);
        assertTrue(barra.getMenu().findItem(R.id.ic_menuChat).isVisible());

        shadowOf(mapa).clickMenuItem(R.id.ic_menuChat);
        escribir(mapa, "Estoy en la esquina");
        assertTrue(Anfitrion.esperar(() -> StubServer.ride(id).chat.contains("passenger: Estoy en la esquina"), 3000));

        assertTrue(StubServer.driverSays(id, "Llego en 5"));
        // Two bubbles: the passenger's own message at index 0 and the driver's reply at index 1.
        assertTrue(Anfitrion.esperar(() -> burbujas(mapa).size() == 2, 3000));
        assertEquals("Llego en 5", burbujas(mapa).get(1));
        // Both messages are in the chat, yet the counter is 1, so only the incoming message is
        // counted. The private field is read through campo.
        assertEquals(1, (int) campo(mapa, "contadorMensajes"));
    }

    @Test
    public void theRideComesBackWhenTheAppIsStartedAgain_withPanelChatAndCancel() {
        Passenger_Activity mapa = carrera(MARIA);
        StubServer.Ride r = StubServer.lastRide();
        shadowOf(mapa).clickMenuItem(R.id.ic_menuChat);
        escribir(mapa, "Estoy en la esquina");
        assertTrue(StubServer.driverSays(r.id, "Llego en 5"));
        assertTrue(Anfitrion.esperar(() -> burbujas(mapa).size() == 2, 3000));

        cerrarApp();
        Passenger_Activity otra = (Passenger_Activity) lanzar();
        assertTrue(Anfitrion.esperar(() -> otra.findViewById(R.id.raidId) != null, 8000));
        Anfitrion.esperar(500);
        // The label is the second dash-separated part of the ride id, a space, and the confirmed
        // string; for an id like "r-42" it reads "42 " followed by that text.
        assertEquals(r.id.split("-")[1] + " " + otra.getString(R.string.confirmada), texto(otra, R.id.raidId));
        assertEquals(List.of("Estoy en la esquina", "Llego en 5"), burbujas(otra));
        // the socket is the ride's again
        assertTrue(StubServer.driverSays(r.id, "Ya estoy afuera"));
        assertTrue(Anfitrion.esperar(() -> burbujas(otra).size() == 3, 3000));
        // the taxi is still on its way: the ride can be cancelled
        assertEquals(View.VISIBLE, otra.findViewById(R.id.btncancelarc).getVisibility());
        otra.findViewById(R.id.btncancelarc).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // r is the server's own object, so the lambda sees its state change; r.state is the
        // failure message, showing where it stopped.
        assertTrue(r.state, Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
    }

    @Test
    public void aStoredRideIsRestoredForFiveHoursOnly() {
        carrera(MARIA);
        StubServer.Ride r = StubServer.lastRide();

        cerrarApp();
        // The stored time is 4 h 50 min old, inside the five-hour window, so the ride must come
        // back.
        preferencias().edit().putLong("tiemporeconectar", System.currentTimeMillis() - 5 * HORA + 10 * 60_000).commit();
        Passenger_Activity dentro = (Passenger_Activity) lanzar();
        assertTrue(Anfitrion.esperar(() -> dentro.findViewById(R.id.raidId) != null, 8000));

        cerrarApp();
        // Now 5 h 10 min old, outside the window: nothing is restored.
        preferencias().edit().putLong("tiemporeconectar", System.currentTimeMillis() - 5 * HORA - 10 * 60_000).commit();
        Passenger_Activity fuera = (Passenger_Activity) lanzar();
        Anfitrion.esperar(2000);
        assertNull(fuera.findViewById(R.id.raidId));
        // The expired ride is also removed from the preferences.
        assertEquals("", preferencias().getString("saveride", ""));
        // The server ride stays confirmed, so expiry only forgets the ride locally and sends no
        // cancel.
        assertEquals("confirmed", StubServer.ride(r.id).state);
    }

    @Test
    public void aRideThatEndedWhileTheAppWasClosedOpensItsFare() {
        carrera(MARIA);
        StubServer.Ride r = StubServer.lastRide();
        cerrarApp();
        // without the app the driver goes on, picks the passenger up and ends the ride
        StubServer.stop();
        // confirmar left paceMs at HORA, which stalls the driver. It is set to 20 ms between stop
        // and start, so the ride reaches "ended" within the 10-second wait.
        StubServer.paceMs = 20;
        StubServer.start();
        assertTrue(Anfitrion.esperar(() -> "ended".equals(StubServer.ride(r.id).state), 10000));

        assertTrue(lanzar() instanceof Passenger_Activity);
        // The launched screen is expected to move on by itself to the fare screen.
        Activity fin = Anfitrion.seguir(8000);
        assertTrue(String.valueOf(fin), fin instanceof CarreraFinalActivty);
        // cost is divided by 100.0 and shown with two decimals; for example, 1250 gives "$ 12.50".
        // The default locale picks the decimal separator the app also uses.
        assertEquals(String.format(Locale.getDefault(), "$ %.2f", r.cost / 100.0), ((TextView) fin.findViewById(R.id.txtpreciofinal)).getText().toString());
    }

    @Test
    public void aRideTheDriverGaveUpWhileTheAppWasClosedIsShownAsCancelledByHim() {
        carrera(MARIA);
        StubServer.Ride r = StubServer.lastRide();
        cerrarApp();
        assertTrue(StubServer.driverAborts(r.id, 0));

        Passenger_Activity mapa = (Passenger_Activity) lanzar();
        // The retry panel is found by its tag, and its title tells that the driver, not the
        // passenger, cancelled.
        assertTrue(Anfitrion.esperar(() -> mapa.getFragmentManager().findFragmentByTag(FragmentReintentarRaid.TAG) != null, 8000));
        View panel = mapa.getFragmentManager().findFragmentByTag(FragmentReintentarRaid.TAG).getView();
        assertEquals(mapa.getString(R.string.carrera_cancela_taxista), ((TextView) panel.findViewById(R.id.titletaxist)).getText().toString());
        assertNull(mapa.findViewById(R.id.raidId));
    }

    @Test
    public void afterTheSocketDropsTheRideReconnects() {
        Passenger_Activity mapa = carrera(MARIA);
        String id = StubServer.lastRide().id;

        StubServer.dropConnections();
        // Dropping the server side of the socket must raise the notice under the toolbar.
        assertTrue(Anfitrion.esperar(() -> avisoSinConexion(mapa), 3000));
        // The host clock is moved forward, and the notice must clear within the next five seconds.
        Anfitrion.adelantar(Duration.ofMillis(7002));
        assertTrue(Anfitrion.esperar(() -> !avisoSinConexion(mapa), 5000));
        assertEquals(View.GONE, mapa.findViewById(R.id.feedbackreconectar).getVisibility());
        assertNotNull(mapa.findViewById(R.id.raidId));

        assertTrue(StubServer.driverSays(id, "Ya voy"));
        // No chat happened before, so the driver's message must be the only bubble; that shows the
        // socket was rejoined to the ride.
        assertTrue(Anfitrion.esperar(() -> burbujas(mapa).size() == 1, 3000));
    }

    @Test
    public void offlineTheScreenSaysSoAndBackOnlineTheRideResumes() {
        Passenger_Activity mapa = carrera(MARIA);
        String id = StubServer.lastRide().id;
        ConnectivityManager cm = (ConnectivityManager) mapa.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        Toolbar barra = mapa.findViewById(R.id.toolbar);

        // A null active network plus closed sockets models a phone with no connection. The
        // broadcast is sent by hand so the app reacts to the change.
        shadowOf(cm).setActiveNetworkInfo(null);
        StubServer.dropConnections();
        mapa.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Anfitrion.esperar(500);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.txtmessageError).getVisibility());
        assertFalse(mapa.findViewById(R.id.btncancelarc).isEnabled());
        assertFalse(barra.getMenu().findItem(R.id.ic_menuChat).isVisible());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // The NetworkInfo saved before going offline is put back, and the same broadcast announces
        // it.
        shadowOf(cm).setActiveNetworkInfo(red);
        mapa.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Anfitrion.esperar(500);
        assertEquals(View.GONE, mapa.findViewById(R.id.txtmessageError).getVisibility());
        assertTrue(mapa.findViewById(R.id.btncancelarc).isEnabled());
        assertTrue(StubServer.driverSays(id, "Ya voy"));
        assertTrue(Anfitrion.esperar(() -> burbujas(mapa).size() == 1, 5000));
    }

    @Test
    public void shareTheRide_followItFromTheLink_andRequestFromThere() {
        Passenger_Activity mapa = carrera(MARIA);
        StubServer.Ride r = StubServer.lastRide();
        shadowOf(mapa).clickMenuItem(R.id.ic_menuCompartir);
        Intent selector = shadowOf(mapa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        String enlace = ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared link carries both the ride id and its token as query parameters.
        assertEquals("https://app.rides.example/?r=" + r.id + "&t=" + r.token, enlace);

        // another phone opens the link
        cerrarApp();
        // Clearing the preferences drops the first account's stored ride and session, as on
        // another phone.
        preferencias().edit().clear().commit();
        entrar("carlos.ruiz");
        Passenger_Activity sigue = Anfitrion.abrir(Passenger_Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)));
        Anfitrion.ubicacion(8.9760, -79.5250);
        assertTrue(Anfitrion.esperar(() -> sigue.findViewById(R.id.raidId) != null, 8000));
        Anfitrion.esperar(500);
        assertEquals(r.id.split("-")[1] + " " + sigue.getString(R.string.confirmada), texto(sigue, R.id.raidId));
        // The follower sees the ride but cannot cancel it: the button keeps its space but is
        // hidden.
        assertEquals(View.INVISIBLE, sigue.findViewById(R.id.btncancelarc).getVisibility());

        assertEquals(View.VISIBLE, sigue.findViewById(R.id.container_compartir_carrera).getVisibility());
        sigue.findViewById(R.id.btn_pedir_compartida).performClick();
        assertTrue(Anfitrion.esperar(() -> sigue.findViewById(R.id.btnpedirtaxi) != null, 3000));
        // the pickup is the phone's position, which has no description: the form asks for a note
        assertEquals(View.VISIBLE, sigue.findViewById(R.id.tv_insert_origen).getVisibility());
        ((EditText) sigue.findViewById(R.id.notaeditext)).setText("Frente a la Cinta Costera");
        // Set before the click, so offers for the new request come every 50 ms.
        StubServer.paceMs = 50;
        sigue.findViewById(R.id.btnpedirtaxi).performClick();
        // Compares by identity: a new ride object means a new request reached the server.
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != r, 5000));
        assertEquals(StubServer.clientByLogin("carlos.ruiz").key, StubServer.lastRide().clientKey);
        // The destination is taken from the followed ride, while the origin is the follower's
        // position set above, not the sharer's.
        assertEquals(r.destination[0], StubServer.lastRide().destination[0], 1e-6);
        assertEquals(8.9760, StubServer.lastRide().origin[0], 1e-6);
    }

    @Test
    public void notificationsInTheBackground_andATapBringsTheRideBack() {
        // A one-second pace leaves time to send the app to the background before the driver's
        // offer arrives.
        Passenger_Activity mapa = pedir(MARIA, 1000);
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 5000));
        Anfitrion.esperar(200);
        Anfitrion.alFondo();
        // Notification 0 carries the acceptance, 3 the active ride, and 1 (further down) the chat
        // message.
        assertTrue(Anfitrion.esperar(() -> aviso(0) != null, 5000));
        assertTrue(textoDe(aviso(0)).endsWith(mapa.getString(R.string.acepto_carrera)));
        assertEquals(mapa.getString(R.string.carrera_activa), textoDe(aviso(3)));
        tocar(aviso(0));
        // Tapping one notification clears all of them, including the active-ride one.
        assertEquals(0, shadowOf(avisos()).size());

        confirmar(mapa);
        String id = StubServer.lastRide().id;
        Anfitrion.alFondo();
        assertEquals(mapa.getString(R.string.carrera_activa), textoDe(aviso(3)));
        assertTrue(StubServer.driverSays(id, "Estoy afuera"));
        assertTrue(Anfitrion.esperar(() -> aviso(1) != null, 3000));
        assertEquals("Estoy afuera", textoDe(aviso(1)));

        tocar(aviso(1));
        assertEquals(0, shadowOf(avisos()).size());
        // The chat notification opens the chat drawer on the restored screen, with the message
        // already in it.
        assertTrue(cajonAbierto(mapa));
        assertEquals(List.of("Estoy afuera"), burbujas(mapa));
    }

    // region the ride, as the user gets one

    /** Pickup by GPS at the university, destination Albrook from the search screen, request; offers every pace ms. */
    private Passenger_Activity pedir(String cuenta, long pace) {
        Passenger_Activity mapa = entrar(cuenta);
        // The GPS fix drives the pickup; the test waits until the origin field has been filled
        // from it.
        Anfitrion.ubicacion(8.9848, -79.5326);
        TextView origen = mapa.findViewById(R.id.origin);
        assertTrue(Anfitrion.esperar(() -> origen.getText().length() > 0, 8000));
        mapa.findViewById(R.id.destButton).performClick();
        Anfitrion.esperar(300);
        AutoCompleteTextView buscar = mapa.findViewById(R.id.autocompletetext);
        buscar.setText("Albrook");
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Anfitrion.esperar(() -> buscar.getAdapter().getCount() > 0, 5000));
        // onItemClick needs an AdapterView, so a ListView sharing the search adapter is built;
        // position 0 picks the first result.
        ListView lista = new ListView(mapa);
        lista.setAdapter(buscar.getAdapter());
        buscar.getOnItemClickListener().onItemClick(lista, null, 0, 0);
        Anfitrion.esperar(1000);
        // The next button is driven by its touch listener, which acts on ACTION_UP, so a bare up
        // event at (0, 0) is dispatched instead of a click.
        mapa.findViewById(R.id.nextButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Anfitrion.esperar(500);
        // Set before the request, so offers come pace milliseconds apart.
        StubServer.paceMs = pace;
        mapa.findViewById(R.id.btnpedirtaxi).performClick();
        return mapa;
    }

    /** Takes the first offer; the driver confirms and then waits (he drives on no further). */
    private void confirmar(Passenger_Activity mapa) {
        assertTrue(Anfitrion.esperar(() -> mapa.findViewById(R.id.btnseleccionar) != null, 8000));
        // The pace is raised to an hour before selecting, so after confirming the driver makes no
        // further move on his own.
        StubServer.paceMs = HORA;
        mapa.findViewById(R.id.btnseleccionar).performClick();
        Anfitrion.esperar(300);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server marks the selection as committed; driverAnswers(…, true) then confirms on the
        // driver's side.
        assertTrue(Anfitrion.esperar(() -> "committed".equals(StubServer.lastRide().state), 5000));
        assertTrue(StubServer.driverAnswers(StubServer.lastRide().id, true));
        assertTrue(Anfitrion.esperar(() -> mapa.findViewById(R.id.raidId) != null, 5000));
        Anfitrion.esperar(500);
    }

    private Passenger_Activity carrera(String cuenta) {
        Passenger_Activity mapa = pedir(cuenta, 50);
        confirmar(mapa);
        return mapa;
    }

    private static void escribir(Passenger_Activity mapa, String texto) {
        // The waits before and after let the chat drawer settle and the send reach the socket.
        Anfitrion.esperar(300);
        ((EditText) mapa.findViewById(R.id.editmessagecontent)).setText(texto);
        mapa.findViewById(R.id.btnSendChat).performClick();
        Anfitrion.esperar(300);
    }

    /** The texts of the chat bubbles, as the chat drawer shows them. */
    private static List<String> burbujas(Passenger_Activity mapa) {
        RecyclerView rv = mapa.findViewById(R.id.recyclerVieWchat);
        List<String> textos = new ArrayList<>();
        // Returns an empty list while the chat is not built yet, so polling lambdas can run before
        // the drawer exists.
        if (rv == null || rv.getAdapter() == null) {
            return textos;
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A holder is created and bound for every item, independent of laid-out children,
            // because the host draws nothing.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            textos.add(((TextView) h.itemView.findViewById(R.id.tvMessage)).getText().toString());
        }
        return textos;
    }

    private static String texto(Passenger_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The "no connection" notice under the toolbar. */
    private static boolean avisoSinConexion(Passenger_Activity mapa) {
        ViewGroup c = mapa.findViewById(R.id.containerdesconectado);
        // Visible alone is not enough: the notice counts only once a child view has been added.
        return c.getVisibility() == View.VISIBLE && c.getChildCount() > 0;
    }

    /** The host draws no frames, so the drawer's slide is run here; then: is the chat drawer open? */
    private static boolean cajonAbierto(Passenger_Activity mapa) {
        DrawerLayout cajon = mapa.findViewById(R.id.drawer_layout);
        // At most 50 rounds of 20 ms, about one second, for the slide to finish.
        for (int i = 0; i < 50 && !cajon.isDrawerOpen(Gravity.END); i++) {
            cajon.computeScroll();
            Anfitrion.esperar(20);
        }
        return cajon.isDrawerOpen(Gravity.END);
    }

    private static SharedPreferences preferencias() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private static <T> T campo(Object o, String nombre) {
        try {
            // getDeclaredField looks only at the exact runtime class, not its superclasses.
            Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // Any lookup or access failure is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    // endregion

    // region the host's part: the process ends, the app goes to the background, a notification is tapped

    /** The app's process ends: its screens, its service, its socket and its static state go with it. */
    private static void cerrarApp() {
        Anfitrion.terminar();
        try {
            // These ServiceConnection statics would otherwise outlive the ended process; nulling
            // them keeps the relaunch from reaching old listeners or context.
            for (String nombre : new String[]{"onStateRidelistener", "onchangeDatalistener", "onloguinlistener",
                    "listenerWebSocketConnection", "mcontext", "mjsonRedireq", "origenLat"}) {
                Field f = ServiceConnection.class.getDeclaredField(nombre);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Closing the server side as well keeps the old socket from delivering anything to the
        // next launch.
        StubServer.dropConnections();
        Anfitrion.esperar(300);
    }

    /** Taps it: its intent (single top, clear top) goes back to the ride's screen, which is on top of its task. */
    private static void tocar(Notification n) {
        // The saved intent of the PendingIntent is what the tap would deliver.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Passenger_Activity.class.getName(), i.getComponent().getClassName());
        // Single top makes the existing ride screen receive the intent instead of a new one being
        // built.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Anfitrion.alFrente(i);
    }

    private static NotificationManager avisos() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification aviso(int id) {
        // Returns null while no notification with that id is posted, which the polling checks rely
        // on.
        return shadowOf(avisos()).getNotification(id);
    }

    private static String textoDe(Notification n) {
        // String.valueOf turns a missing text into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // endregion
}
