/*
 * Tests the ride history list and the ride detail screen. Each test first creates past rides with
 * viaje, which opens its own websocket to the stub server, sends a ride request carrying the app's
 * stored client id and session token, commits to the first offer and waits for the stop. The test
 * then opens the history from the drawer through historial and reads cards with tarjeta and texto.
 * Expected texts are computed from the server's Ride record (pickupAt, secs, dist, cost) using the
 * same formats as the cards. Some tests step the main looper one task at a time, or stop the
 * server partway, to check that retries and leaving the screen show each ride exactly once.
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
import android.app.DialogFragment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/**
 * Ride history and ride detail (jobs 24–27). The past rides are run by the stub server for the
 * signed-in account through its ride websocket, as another client of the account would run them.
 */
public class HistorialTest extends PruebaApp {

    /** Plaza de la Independencia (stand Casco Antiguo, driver drv-4 waits nearby). */
    private static final double[] PLAZA = {8.9527, -79.5350};
    /** Universidad de Panamá. */
    private static final double[] UNIVERSIDAD = {8.9848, -79.5326};

    @Test
    public void theHistoryShowsACardPerPastRide_andTheCacheWhileTheClientIsUnchanged() throws Exception {
        // Stands must be loaded first, or the card has no stand name to show.
        Passenger_Activity mapa = entrarConPiqueras();
        String id = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        // The server's record for the ride supplies every expected value below.
        StubServer.Ride r = StubServer.ride(id);

        RecyclerView lista = historial(mapa, 1);
        View card = tarjeta(lista, 0);
        assertEquals(id, texto(card, R.id.txtnumRide));
        assertEquals("José Batista", texto(card, R.id.txtnombreconductor));
        assertEquals("T07", texto(card, R.id.txtunidadtaxi));
        assertEquals("Piquera Casco Antiguo", texto(card, R.id.txtpiquera));
        assertEquals("Mi casa", texto(card, R.id.txtdescripOrigen));
        assertEquals("La universidad", texto(card, R.id.txtdescripDestino));
        // pickupAt is in milliseconds and is cut to whole seconds first: 1234567 becomes 1234000.
        // The format is 12-hour, with no AM/PM.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm").format(new Date(r.pickupAt / 1000 * 1000)),
                texto(card, R.id.txt_time_carrera));
        // duracion builds the expected text from the ride's seconds, leaving out the zero parts.
        assertEquals(duracion((long) r.secs), texto(card, R.id.txtduracion));
        // dist is in metres and is rounded before dividing: 2345.6 m becomes 2346, then 2.346,
        // shown as "2.35 km".
        assertEquals(new DecimalFormat("#0.00").format(Math.round(r.dist) / 1000.0) + " km",
                texto(card, R.id.txtdistanciahistorial));
        // cost is in cents: 450 is shown as "$ 4.50", with the default locale's decimal mark.
        assertEquals(String.format(Locale.getDefault(), "$ %1$.2f", r.cost / 100f), texto(card, R.id.txt_cost));

        // Back and in again: the client is unchanged (304), so the cards come from the cache, not
        // from a new /c1/rides.
        volver(mapa);
        int costo = r.cost;
        // The server's cost is raised by 500 cents after the first visit; the card still showing
        // the old cost proves it came from the cache.
        r.cost = costo + 500;
        card = tarjeta(historial(mapa, 1), 0);
        assertEquals(String.format(Locale.getDefault(), "$ %1$.2f", costo / 100f), texto(card, R.id.txt_cost));
    }

    @Test
    public void emptyNotesAreFilledFromTheGeocoder_oneCardPerRide() throws Exception {
        Passenger_Activity mapa = entrarConPiqueras();
        // Empty notes leave the card's place texts to be filled in by the app.
        String primero = viaje(mapa, PLAZA, "", UNIVERSIDAD, "");
        String segundo = viaje(mapa, UNIVERSIDAD, "", PLAZA, "");

        // Two cards, newest first.
        RecyclerView lista = historial(mapa, 2);
        // The extra second lets the geocoder's answers arrive; they must update the cards, not add
        // new ones.
        Anfitrion.esperar(1000);
        assertEquals(2, lista.getAdapter().getItemCount());
        View nuevo = tarjeta(lista, 0);
        View viejo = tarjeta(lista, 1);
        assertEquals(segundo, texto(nuevo, R.id.txtnumRide));
        assertEquals(primero, texto(viejo, R.id.txtnumRide));
        // The texts the geocoder in this test setup returns for the two points.
        String plaza = "Avenida Central, San Felipe, Ciudad de Panamá";
        String universidad = "Avenida Manuel Espinosa Batista, El Cangrejo, Ciudad de Panamá, Bella Vista";
        assertEquals(plaza, texto(viejo, R.id.txtdescripOrigen));
        assertEquals(universidad, texto(viejo, R.id.txtdescripDestino));
        assertEquals(universidad, texto(nuevo, R.id.txtdescripOrigen));
        assertEquals(plaza, texto(nuevo, R.id.txtdescripDestino));
        // The same driver (drv-4) took both, from his stand.
        assertEquals("Piquera Casco Antiguo", texto(viejo, R.id.txtpiquera));
        assertEquals("Piquera Casco Antiguo", texto(nuevo, R.id.txtpiquera));
    }

    @Test
    public void aRideAtNoonUtcShowsItsRealDuration() throws Exception {
        // No stands are loaded here, since only the duration is checked.
        Passenger_Activity mapa = entrar(MARIA);
        StubServer.Ride r = StubServer.ride(viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad"));
        // The same ride, as if picked up at 12:59 UTC and left after 13:00.
        r.pickupAt = LocalDate.now(ZoneOffset.UTC).atTime(12, 59).toInstant(ZoneOffset.UTC).toEpochMilli();
        // The drop-off keeps the same gap as secs, so the expected duration does not change.
        r.dropoffAt = r.pickupAt + (long) (r.secs * 1000);
        // More than a minute, so the ride crosses 13:00 UTC.
        assertTrue(r.secs > 60);

        View card = tarjeta(historial(mapa, 1), 0);
        assertEquals(duracion((long) r.secs), texto(card, R.id.txtduracion));
    }

    @Test
    public void withTheServerDownTheRetryViewShows_andRetryLoadsTheHistory() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        String id = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        // The ride already exists, so the history can only fail because of the server.
        StubServer.stop();
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_historialcarreras, 0);
        assertTrue(Anfitrion.esperar(() -> mapa.findViewById(R.id.layout_reintentarHistorial) != null
                && mapa.findViewById(R.id.layout_reintentarHistorial).isShown(), 10000));
        // Kept so the same layout can be checked as hidden after the retry.
        View reintentar = mapa.findViewById(R.id.layout_reintentarHistorial);

        StubServer.start();
        mapa.findViewById(R.id.btn_retry_historial).performClick();
        RecyclerView lista = mapa.findViewById(R.id.recyclerHistorialList);
        // One item after the retry: the ride created before the failure.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 1, 10000));
        assertEquals(id, texto(tarjeta(lista, 0), R.id.txtnumRide));
        assertFalse(reintentar.isShown());
    }

    @Test
    public void theServerGoingDownMidwayOffersARetry_whichShowsEachRideOnce() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        String primero = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        String segundo = viaje(mapa, UNIVERSIDAD, "La universidad", PLAZA, "Mi casa");
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_historialcarreras, 0);
        // Pending transactions are run so the history's list view exists before it is looked up.
        mapa.getFragmentManager().executePendingTransactions();
        RecyclerView lista = mapa.findViewById(R.id.recyclerHistorialList);
        // the server goes down right after the first card, while the second ride's details are on
        // their way
        primeraTarjeta(lista);
        StubServer.stop();
        View reintentar = mapa.findViewById(R.id.layout_reintentarHistorial);
        // The partial load must end with the retry layout showing.
        assertTrue(Anfitrion.esperar(reintentar::isShown, 10000));

        StubServer.start();
        mapa.findViewById(R.id.btn_retry_historial).performClick();
        // Both cards present, with the second one laid out.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 2
                && lista.findViewHolderForAdapterPosition(1) != null, 10000));
        // A short wait lets any late duplicate arrive before the count is checked again; the newer
        // ride is still first.
        Anfitrion.esperar(500);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals(segundo, texto(tarjeta(lista, 0), R.id.txtnumRide));
        assertEquals(primero, texto(tarjeta(lista, 1), R.id.txtnumRide));
    }

    @Test
    public void leavingTheHistoryWhileItLoadsForTheFavouritesIsSafe() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        viaje(mapa, PLAZA, "", UNIVERSIDAD, "");
        viaje(mapa, UNIVERSIDAD, "", PLAZA, "");
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_historialcarreras, 0);
        mapa.getFragmentManager().executePendingTransactions();
        // the favourites chosen right after the first card, while the second ride's places are
        // being looked up
        primeraTarjeta(mapa.findViewById(R.id.recyclerHistorialList));
        // The favourites are chosen while the history still has work queued.
        menu.getMenu().performIdentifierAction(R.id.nav_favorito, 0);
        mapa.getFragmentManager().executePendingTransactions();
        // The history's list is gone, and the favourites must still load both drivers.
        assertNull(mapa.findViewById(R.id.recyclerHistorialList));
        RecyclerView favoritos = mapa.findViewById(R.id.recyclerfavoritos);
        assertTrue(Anfitrion.esperar(() -> favoritos.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void aRideWhoseTaxiTheServerNoLongerKnowsIsLeftOut_andADriverWithoutPhotosKeepsHisCard() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        String primero = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        String segundo = viaje(mapa, UNIVERSIDAD, "La universidad", PLAZA, "Mi casa");
        // the newest ride's taxi is gone from the server (its details answer 400), and its driver
        // (drv-4 took both) has no photos: an empty array
        StubServer.ride(segundo).vehicleKey = "veh-retirado";
        StubServer.driver("drv-4").smallImages = new JsonArray();

        // Only one card is expected: the ride whose taxi the server rejects is dropped.
        RecyclerView lista = historial(mapa, 1);
        // The pause makes sure the dropped ride does not turn up late.
        Anfitrion.esperar(500);
        assertEquals(1, lista.getAdapter().getItemCount());
        // The remaining card is the older ride, still showing its driver's name even though he has
        // no photos.
        assertEquals(primero, texto(tarjeta(lista, 0), R.id.txtnumRide));
        assertEquals("José Batista", texto(tarjeta(lista, 0), R.id.txtnombreconductor));
    }

    @Test
    public void theReceiptIsMailedFromItsCard_andAFailureIsTold() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        String id = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        View card = tarjeta(historial(mapa, 1), 0);

        card.findViewById(R.id.btn_correo).performClick();
        // Success is told in a dialog, which mensaje looks for among the showing alerts.
        assertTrue(Anfitrion.esperar(() -> mensaje(mapa.getString(R.string.email_enviado_cliente)), 10000));
        assertEquals(1, StubServer.emails().size());
        // The server got one email, for this ride, sent to the account's address.
        assertEquals(id, StubServer.emails().get(0).get("ride").getAsString());
        assertEquals("maria.fernandez@example.com", StubServer.emails().get(0).get("to").getAsString());

        // With the server stopped, the same button must show the error dialog instead.
        StubServer.stop();
        card.findViewById(R.id.btn_correo).performClick();
        assertTrue(Anfitrion.esperar(() -> mensaje(mapa.getString(R.string.error_send_email)), 10000));
    }

    @Test
    public void theRideDetailAddsItsDriverToFavouritesOrBlocksHim_andSavesItsOriginAsAPlace() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        // Opens the detail of the only ride from its card.
        Activity detalle = detalle(mapa);
        assertEquals("José Batista", texto(detalle.getWindow().getDecorView(), R.id.txt_nombreConductor));
        assertEquals("Mi casa", texto(detalle.getWindow().getDecorView(), R.id.txt_origen_historial));
        assertEquals("La universidad", texto(detalle.getWindow().getDecorView(), R.id.txt_destino_historial));
        StubServer.Client maria = StubServer.clientByLogin(MARIA);

        detalle.findViewById(R.id.btimg_favorito).performClick();
        assertTrue(Anfitrion.esperar(() -> mensaje(detalle.getString(R.string.agregado_favorito)), 10000));
        assertTrue(maria.favorites.contains("drv-4"));
        // String.valueOf turns a null stored value into "null", so contains cannot throw.
        assertTrue(String.valueOf(new PreferensActivity().getListadeFavoritos(detalle)).contains("drv-4"));

        // Blocking the same driver also takes him off both the server's and the stored favourites.
        detalle.findViewById(R.id.btimg_blacklist).performClick();
        assertTrue(Anfitrion.esperar(() -> mensaje(detalle.getString(R.string.agregado_blacklist)), 10000));
        assertTrue(maria.blacklist.contains("drv-4"));
        assertFalse(maria.favorites.contains("drv-4"));
        assertFalse(String.valueOf(new PreferensActivity().getListadeFavoritos(detalle)).contains("drv-4"));
        assertTrue(String.valueOf(new PreferensActivity().getListadeBlackList(detalle)).contains("drv-4"));

        // Tapping the origin opens the add-place dialog, found by tag after a short wait.
        detalle.findViewById(R.id.container_origen).performClick();
        Anfitrion.esperar(500);
        DialogFragment lugar = (DialogFragment) detalle.getFragmentManager().findFragmentByTag(Fragment_AgregarLugarFavorito.TAG);
        ((EditText) lugar.getDialog().findViewById(R.id.txtnombrelugar)).setText("Casa");
        lugar.getDialog().findViewById(R.id.btn_agregar_lugares).performClick();
        assertTrue(Anfitrion.esperar(() -> mensaje(detalle.getString(R.string.place_added)), 10000));
        assertTrue(Anfitrion.esperar(() -> maria.places.size() == 1, 10000));
        JsonObject casa = maria.places.get(0).getAsJsonObject();
        assertEquals("Casa", casa.get("item").getAsString());
        // The saved place has the ride's origin coordinates, to within 1e-6 degrees.
        assertEquals(PLAZA[0], casa.get("lat").getAsDouble(), 1e-6);
        assertEquals(PLAZA[1], casa.get("lon").getAsDouble(), 1e-6);
    }

    @Test
    public void aMessageGoesToTheStandOfAPastRide_butNotAnEmptyOne_andARefusedOneSaysSo() throws Exception {
        Passenger_Activity mapa = entrar(MARIA);
        String id = viaje(mapa, PLAZA, "Mi casa", UNIVERSIDAD, "La universidad");
        Activity detalle = detalle(mapa);
        detalle.findViewById(R.id.btnmensaje_piquera).performClick();
        // seguir returns the next activity the app started, waiting up to 5 s.
        Activity mensaje = Anfitrion.seguir(5000);
        assertTrue(String.valueOf(mensaje), mensaje instanceof MensajePiquera);

        // An empty message is refused in the screen itself: a snackbar, and no claim on the
        // server.
        mensaje.findViewById(R.id.btn_enviar_mensaje).performClick();
        Anfitrion.esperar(300);
        TextView aviso = mensaje.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull(aviso);
        assertEquals(mensaje.getString(R.string.campo_de_mensaje_vacio), aviso.getText().toString());
        assertTrue(StubServer.claims().isEmpty());

        ((EditText) mensaje.findViewById(R.id.txt_mensaje_piquera)).setText("El taxi olía a humo");
        mensaje.findViewById(R.id.btn_enviar_mensaje).performClick();
        // A sent message closes the screen; the claim names the ride, its stand and the text.
        assertTrue(Anfitrion.esperar(mensaje::isFinishing, 10000));
        assertEquals(1, StubServer.claims().size());
        JsonObject reclamo = StubServer.claims().get(0);
        assertEquals(id, reclamo.get("ride").getAsString());
        assertEquals("acc-3", reclamo.get("stand").getAsString());
        assertEquals("El taxi olía a humo", reclamo.get("text").getAsString());

        // the session has ended meanwhile: the server refuses the next one
        StubServer.endSessions();
        // A new message screen is opened from the same detail after the sessions end.
        detalle.findViewById(R.id.btnmensaje_piquera).performClick();
        Activity otro = Anfitrion.seguir(5000);
        ((EditText) otro.findViewById(R.id.txt_mensaje_piquera)).setText("Y no paró en el semáforo");
        otro.findViewById(R.id.btn_enviar_mensaje).performClick();
        // The refusal appears as a snackbar.
        assertTrue(Anfitrion.esperar(() -> otro.findViewById(android.support.design.R.id.snackbar_text) != null, 5000));
        assertEquals(otro.getString(R.string.error_send_message),
                ((TextView) otro.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // After it, the progress bar is hidden and the send button is enabled again, and no second
        // claim is stored.
        assertEquals(View.GONE, otro.findViewById(R.id.progressbar_enviar_mensaje).getVisibility());
        assertTrue(otro.findViewById(R.id.btn_enviar_mensaje).isEnabled());
        assertEquals(1, StubServer.claims().size());
    }

    // region the way there

    /** Signs in and gets a GPS fix, with which the app loads the stands around it (their names show on the cards). */
    private Passenger_Activity entrarConPiqueras() {
        Passenger_Activity mapa = entrar(MARIA);
        // A GPS fix at the plaza, where the stand of the created rides lies.
        Anfitrion.ubicacion(PLAZA[0], PLAZA[1]);
        // Waits until the stored list of stands is not empty.
        assertTrue(Anfitrion.esperar(() -> !new PreferensActivity().getListadePiquerasGlobal(mapa).isEmpty(), 10000));
        return mapa;
    }

    /** Opens the history from the drawer and waits for this many cards. */
    private static RecyclerView historial(Passenger_Activity mapa, int tarjetas) {
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_historialcarreras, 0);
        // A short wait before the list is looked up, since the fragment's view may not exist right
        // after the drawer action.
        Anfitrion.esperar(100);
        RecyclerView lista = mapa.findViewById(R.id.recyclerHistorialList);
        // At least that many items, with the last one expected already laid out, within 15 s.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() >= tarjetas
                && lista.findViewHolderForAdapterPosition(tarjetas - 1) != null, 15000));
        return lista;
    }

    /** Runs the main looper one task at a time, until the first card is in: nothing after it has run. */
    private static void primeraTarjeta(RecyclerView lista) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops on the first card or after 15 s. While the looper is idle, work is still running
        // off the main thread, so the loop sleeps 5 ms and looks again.
        for (long fin = System.currentTimeMillis() + 15000; lista.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < fin; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Exactly one: stepping stops at the task that added the first card, so nothing queued
        // after it has run.
        assertEquals(1, lista.getAdapter().getItemCount());
    }

    private static void volver(Passenger_Activity mapa) {
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must remove the history's list within 5 s.
        assertTrue(Anfitrion.esperar(() -> mapa.findViewById(R.id.recyclerHistorialList) == null, 5000));
    }

    /** The detail of the newest ride, opened from its card. */
    private static Activity detalle(Passenger_Activity mapa) {
        // The card's "more options" button opens the detail as a new activity.
        tarjeta(historial(mapa, 1), 0).findViewById(R.id.btn_moreOption).performClick();
        Activity detalle = Anfitrion.seguir(5000);
        // The message names whatever activity started, if it is not the detail.
        assertTrue(String.valueOf(detalle), detalle instanceof activity_showInfo_conductor);
        return detalle;
    }

    private static View tarjeta(RecyclerView lista, int posicion) {
        // findViewHolderForAdapterPosition returns null for a card not laid out, so callers wait
        // before using this.
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Whether the dialog showing now says this. */
    private static boolean mensaje(String texto) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf also handles a dialog with no message.
        return d != null && d.isShowing() && texto.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /** The card's duration text for this many seconds: "1h 5m 3s ", the zero parts left out. */
    private static String duracion(long s) {
        // 3903 s gives "1h 5m 3s ", 3600 gives "1h ", 59 gives "59s " and 0 gives "". Minutes are
        // s / 60 % 60.
        return (s >= 3600 ? s / 3600 + "h " : "") + (s / 60 % 60 > 0 ? s / 60 % 60 + "m " : "") + (s % 60 > 0 ? s % 60 + "s " : "");
    }

    /**
     * A ride for the signed-in account, run through the stub server's websocket as another client
     * of the account would: request, take the first offer, ride to the stop. Returns the ride id.
     */
    private static String viaje(Activity app, double[] origen, String notaOrigen, double[] destino, String notaDestino)
            throws Exception {
        // Filled by the websocket's own thread and drained by the test thread, so a blocking queue
        // is used.
        BlockingQueue<JsonObject> recibidos = new LinkedBlockingQueue<>();
        WebSocketClient ws = new WebSocketClient(new URI(StubServer.WS_URI)) {
            @Override
            public void onOpen(ServerHandshake h) {
            }

            @Override
            public void onMessage(String m) {
                // Every message is parsed and queued; esperar then picks out the type it needs.
                recibidos.add(JsonParser.parseString(m).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // Fails the test if the connection takes more than 5 s.
        assertTrue(ws.connectBlocking(5, TimeUnit.SECONDS));
        try {
            PreferensActivity prefs = new PreferensActivity();
            JsonObject pedido = new JsonObject();
            pedido.addProperty("msgtype", "ridereq");
            // The app's stored client id and session token make the server file the ride under the
            // signed-in account.
            pedido.addProperty("id", prefs.getClientId(app));
            pedido.addProperty("token", prefs.Getsession(app));
            pedido.addProperty("passengers", 1);
            pedido.add("origin", punto(origen, notaOrigen));
            pedido.add("destination", punto(destino, notaDestino));
            ws.send(pedido.toString());
            // Waits for the first "accept" offer, skipping any other messages.
            JsonObject oferta = esperar(recibidos, "accept");
            JsonObject commit = new JsonObject();
            commit.addProperty("msgtype", "commit");
            // The commit echoes the offer's ride and vehicle ids, accepting that taxi.
            commit.add("rideid", oferta.get("rideid"));
            commit.add("vehicleid", oferta.get("vehicleid"));
            ws.send(commit.toString());
            // The "stop" message marks the ride as finished, so it can appear in the history.
            esperar(recibidos, "stop");
            return oferta.get("rideid").getAsString();
        } finally {
            // The socket is closed even when a wait fails.
            ws.closeBlocking();
        }
    }

    private static JsonElement punto(double[] p, String nota) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lon", p[1]);
        // An empty note is sent as an empty string, not left out.
        o.addProperty("note", nota);
        return o;
    }

    private static JsonObject esperar(BlockingQueue<JsonObject> recibidos, String tipo) throws InterruptedException {
        // One 20 s deadline covers every poll, however many messages of other types arrive.
        long fin = System.currentTimeMillis() + 20000;
        JsonObject m;
        // Once the deadline has passed, poll gets a timeout of zero or less and returns null when
        // the queue is empty, which ends the loop.
        while ((m = recibidos.poll(fin - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Messages of other types are thrown away, so a later esperar cannot see them.
            if (m.get("msgtype").getAsString().equals(tipo)) {
                return m;
            }
        }
        throw new AssertionError("no " + tipo);
    }

    // endregion
}
