/*
 * Tests the favourite-places screens and the beacon taxi list against StubServer, whose per-client
 * places array and placesUpdate value are seeded before sign-in and read back afterwards. Private
 * helpers work the drawer menu, the place picker activity, the search screen's saved list and the
 * Bluetooth LE scanner, while Anfitrion waits for the background results. Each test keeps the
 * order of sign-in, opening a screen, acting, then polling the list or the server, since places
 * are fetched and sent asynchronously. Scan results are pushed straight into the registered scan
 * callbacks, so the beacon screen must be open before beacon is called.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** Favourite places (job 29) and a ride from a taxi at hand (job 30). */
public class LugaresTest extends PruebaApp {

    // region job 29: favourite places

    @Test
    public void aPlaceFoundInThePickerIsSavedWithItsDescription_andTheSameNameReplacesIt() {
        Passenger_Activity mapa = entrar(MARIA);
        abrirLugares(mapa);
        // Before anything is saved, the empty-list notice is visible.
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.txtsin_puntos_favoritos).getVisibility());

        View dialogo = elegirLugar(mapa, "Albrook");
        // The description is whatever the picker's first suggestion carried; that same string must
        // later be stored on the server as detalle_punto.
        String descripcion = texto(dialogo, R.id.txt_detalle_lugar);
        assertTrue(descripcion, descripcion.contains("Albrook Mall"));
        ((EditText) dialogo.findViewById(R.id.txtnombrelugar)).setText("Compras");
        dialogo.findViewById(R.id.btn_agregar_lugares).performClick();
        // Saving runs in the background, so the server is polled for one place before the
        // confirmation dialog is read.
        assertTrue(Anfitrion.esperar(() -> lugaresEnElServidor().size() == 1, 10000));
        assertEquals(mapa.getString(R.string.add_place_ok),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JsonElement compras = StubServer.clientByLogin(MARIA).places.get(0);
        assertEquals(descripcion, compras.getAsJsonObject().get("detalle_punto").getAsString());
        assertEquals(8.9726, compras.getAsJsonObject().get("lat").getAsDouble(), 1e-6);

        dialogo = elegirLugar(mapa, "Cinta Costera");
        ((EditText) dialogo.findViewById(R.id.txtnombrelugar)).setText("Compras");
        // Typing a name that already exists shows the warning and relabels the add button as
        // overwrite; confirming must replace the stored place, so the count stays at 1 while lat
        // changes to the new place's.
        assertEquals(View.VISIBLE, dialogo.findViewById(R.id.tv_aviso_existe_nombre).getVisibility());
        assertEquals(mapa.getString(R.string.sobrescribir), texto(dialogo, R.id.btn_agregar_lugares));
        dialogo.findViewById(R.id.btn_agregar_lugares).performClick();
        assertTrue(Anfitrion.esperar(() -> lugaresEnElServidor().size() == 1
                && StubServer.clientByLogin(MARIA).places.get(0).getAsJsonObject().get("lat").getAsDouble() == 8.9760, 10000));
    }

    @Test
    public void theListShowsTheServersPlaces_andDeletingOneTellsTheServer() {
        // The server is seeded before sign-in so that the first fetch brings these two places.
        StubServer.clientByLogin(MARIA).places = lugares("Casa", "Trabajo");
        StubServer.clientByLogin(MARIA).placesUpdate = 1;
        Passenger_Activity mapa = entrar(MARIA);
        ListView primera = abrirLugares(mapa);
        // The first opening fetches both places; the rows are read through the adapter in their
        // order.
        assertTrue(Anfitrion.esperar(() -> filas(primera).equals(List.of("Casa", "Trabajo")), 10000));
        // opened again: the server answers 304 to the stored ETag and the stored list is shown
        ListView lista = abrirLugares(mapa);
        assertTrue(Anfitrion.esperar(() -> filas(lista).equals(List.of("Casa", "Trabajo")), 10000));

        // Row 1 (Trabajo) is gone from the list at once, before the server has been told, which is
        // why the server is polled separately afterwards.
        borrar(lista, 1);
        assertEquals(List.of("Casa"), filas(lista));
        assertTrue(Anfitrion.esperar(() -> lugaresEnElServidor().equals(List.of("Casa")), 10000));
    }

    @Test
    public void aPlaceSavedOfflineReachesTheServerThroughThe409Merge() {
        StubServer.clientByLogin(MARIA).places = lugares("Trabajo");
        StubServer.clientByLogin(MARIA).placesUpdate = 1;
        Passenger_Activity mapa = entrar(MARIA);
        ListView lista = abrirLugares(mapa);
        assertTrue(Anfitrion.esperar(() -> filas(lista).equals(List.of("Trabajo")), 10000));
        View dialogo = elegirLugar(mapa, "Albrook");
        // The server is stopped only after the picker has found the place, so the lookup works but
        // the save fails, and the place must still join the local list.
        StubServer.stop();
        ((EditText) dialogo.findViewById(R.id.txtnombrelugar)).setText("Compras");
        dialogo.findViewById(R.id.btn_agregar_lugares).performClick();
        assertTrue(Anfitrion.esperar(() -> filas(lista).equals(List.of("Trabajo", "Compras")), 10000));
        StubServer.start();
        // meanwhile the same account on another phone
        StubServer.clientByLogin(MARIA).places = lugares("Trabajo", "Gimnasio");
        // placesUpdate is raised together with the new places, as a change made on another phone
        // would.
        StubServer.clientByLogin(MARIA).placesUpdate = 2;

        // the PUT of this change gets 409; the app merges both lists by name (so the deleted place
        // comes back) and sends the merged list
        borrar(lista, 0);
        assertTrue(Anfitrion.esperar(() -> lugaresEnElServidor().size() == 3, 10000));
        assertTrue(lugaresEnElServidor().containsAll(List.of("Trabajo", "Gimnasio", "Compras")));
    }

    @Test
    public void savedPlacesFillOriginAndDestinationFromTheSearchScreen_theOriginsDetailBecomesTheNote() {
        StubServer.clientByLogin(MARIA).places = lugares("Casa", "Trabajo");
        StubServer.clientByLogin(MARIA).placesUpdate = 1;
        Passenger_Activity mapa = entrar(MARIA);
        // The origin takes row 0 (Casa, lat 8.98) and the destination row 1 (Trabajo, lat 8.99),
        // as laid out by lugares.
        elegirGuardado(mapa, R.id.origin, 0);
        elegirGuardado(mapa, R.id.dest, 1);
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda while the test waits up to one second for it.
        MapboxMap[] mapbox = new MapboxMap[1];
        ((MapView) mapa.findViewById(R.id.mapview)).getMapAsync(m -> mapbox[0] = m);
        Anfitrion.esperar(() -> mapbox[0] != null, 1000);
        List<String> marcas = new ArrayList<>();
        for (MarkerView m : mapbox[0].getMarkers()) {
            marcas.add(m.getPosition().getLatitude() + "," + m.getPosition().getLongitude());
        }
        // Both saved places must now be markers at the coordinates that lugares gave them.
        assertTrue(marcas.toString(), marcas.containsAll(List.of("8.98,-79.52", "8.99,-79.52")));

        View siguiente = mapa.findViewById(R.id.nextButton);
        // Next is pressed with a raw down and up touch pair, so the button gets a full press
        // through its touch handling.
        siguiente.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        siguiente.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Anfitrion.esperar(1000);
        // The note is filled from the origin's detalle_punto, which lugares builds as the name
        // plus " de Maria", so Casa gives "Casa de Maria".
        assertEquals("Casa de Maria", texto(mapa, R.id.notaeditext));
    }

    // endregion

    // region job 30: a ride from a taxi at hand

    @Test
    public void aBeaconsTaxiIsListedAndChoosingItEntersTheRide() {
        Passenger_Activity mapa = entrar(MARIA);
        // A location is set and given time to settle before the beacon screen opens.
        Anfitrion.ubicacion(8.9700, -79.5330);
        Anfitrion.esperar(500);
        ListView taxis = buscarTaxis(mapa);
        // a beacon of a taxi whose driver is off duty (400 from /c1/taxiSession) is not listed
        beacon("T880");
        // T215 is heard after T880, and the count is read after one more pause so the first beacon
        // is dropped rather than still pending; the single row shows 215, the code without its
        // leading T.
        beacon("T215");
        assertTrue(Anfitrion.esperar(() -> taxis.getAdapter().getCount() > 0, 10000));
        Anfitrion.esperar(500);
        assertEquals(1, taxis.getAdapter().getCount());
        View fila = taxis.getAdapter().getView(0, null, taxis);
        assertEquals("215", texto(fila, R.id.txtunidad));

        fila.findViewById(R.id.btnseleccionar).performClick();
        // Choosing the row must send a ride of type enter for drv-1, and the confirm panel must
        // then be built.
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 10000));
        StubServer.Ride carrera = StubServer.lastRide();
        assertEquals("enter", carrera.req.get("msgtype").getAsString());
        assertEquals("drv-1", carrera.driverKey);
        assertTrue(Anfitrion.esperar(() -> mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG) != null
                && mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG).getView() != null, 10000));
        View panel = mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG).getView();
        // The panel shows the part of the ride id after its first hyphen, then the iniciada
        // string; for example, an id "r-17" would give "17 " followed by that text.
        assertEquals(carrera.id.split("-")[1] + " " + mapa.getString(R.string.iniciada), texto(panel, R.id.raidId));
    }

    @Test
    public void theDriverRefusingTheRideShowsHisMessage() {
        // With driversAnswer off, the wait dialog stays open until the test answers for the driver
        // through driverAnswers.
        StubServer.driversAnswer = false;
        Passenger_Activity mapa = entrar(MARIA);
        ListView taxis = buscarTaxis(mapa);
        beacon("T509");
        assertTrue(Anfitrion.esperar(() -> taxis.getAdapter().getCount() > 0, 10000));
        taxis.getAdapter().getView(0, null, taxis).findViewById(R.id.btnseleccionar).performClick();
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 10000));
        AlertDialog espera = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(espera.isShowing());

        StubServer.driverAnswers(StubServer.lastRide().id, false);
        // A different latest dialog means the refusal has appeared; the wait dialog must be closed
        // and Next shown again so the passenger can pick another way.
        assertTrue(Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != espera, 10000));
        assertEquals(mapa.getString(R.string.carrera_rechazada_por_taxista),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(false, espera.isShowing());
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.nextButton).getVisibility());
    }

    // endregion

    private static void menu(Passenger_Activity mapa, int item) {
        // Runs a drawer item by its id and allows half a second for the fragment to be attached,
        // because callers look it up by container right after.
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        Anfitrion.esperar(500);
    }

    private static ListView abrirLugares(Passenger_Activity mapa) {
        menu(mapa, R.id.nav_lugaresfavoritos);
        // Places and beacons both open in containerhistorialcarrrera; the assertion message shows
        // which fragment was there instead.
        Fragment lista = mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera);
        assertTrue(String.valueOf(lista), lista instanceof Fragment_PuntosFavoritos);
        Anfitrion.esperar(500);
        return lista.getView().findViewById(R.id.lista_puntos_favoritos);
    }

    /** "Add a place": the place picker finds the text and hands back its first suggestion; returns the naming dialog. */
    private static View elegirLugar(Passenger_Activity mapa, String buscar) {
        Anfitrion.ubicacion(8.9700, -79.5330);
        Anfitrion.esperar(200);
        mapa.findViewById(R.id.btnagregar_lugar).performClick();
        // The picker is started for a result but not run, so it is built from the captured intent
        // and driven by hand, and its result code and intent are delivered back to the map through
        // receiveResult.
        ShadowActivity.IntentForResult pedido = shadowOf(mapa).getNextStartedActivityForResult();
        PlaceActivity lugar = Robolectric.buildActivity(PlaceActivity.class, pedido.intent).setup().get();
        ((EditText) lugar.findViewById(R.id.txt_buscar_place)).setText(buscar);
        ListView sugerencias = lugar.findViewById(R.id.lista_lugares_place);
        assertTrue(Anfitrion.esperar(() -> sugerencias.getAdapter().getCount() > 0, 10000));
        sugerencias.getAdapter().getView(0, null, sugerencias).findViewById(R.id.item).performClick();
        // Clicking a suggestion must finish the picker; otherwise there would be no result to pass
        // back.
        assertTrue(lugar.isFinishing());
        shadowOf(mapa).receiveResult(pedido.intent, shadowOf(lugar).getResultCode(), shadowOf(lugar).getResultIntent());
        Anfitrion.esperar(300);
        // The naming dialog is a fragment looked up by its TAG, and its view is returned for the
        // caller to fill in.
        Fragment dialogo = mapa.getFragmentManager().findFragmentByTag(Fragment_AgregarLugarFavorito.TAG);
        return dialogo.getView();
    }

    /** Opens the search screen for the origin or destination field and taps a saved place. */
    private static void elegirGuardado(Passenger_Activity mapa, int campo, int fila) {
        mapa.findViewById(campo).performClick();
        Anfitrion.esperar(500);
        ListView favoritos = mapa.findViewById(R.id.listalugaresfrecuentes);
        // Waits for exactly two saved places, the number every caller seeds, before clicking the
        // chosen row; the row index is also passed as the item id.
        assertTrue(Anfitrion.esperar(() -> favoritos.getAdapter() != null && favoritos.getAdapter().getCount() == 2, 10000));
        favoritos.performItemClick(null, fila, fila);
        Anfitrion.esperar(1000);
    }

    private static void borrar(ListView lista, int fila) {
        // A fresh row view is built from the adapter and its delete button clicked, which relies
        // on getView wiring the listener rather than on the row on screen.
        lista.getAdapter().getView(fila, null, lista).findViewById(R.id.buttoneliminar).performClick();
    }

    private static List<String> filas(ListView lista) {
        List<String> nombres = new ArrayList<>();
        // A missing adapter yields an empty list instead of an exception, so the waits can poll
        // before the list is filled.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            nombres.add(texto(lista.getAdapter().getView(i, null, lista), R.id.txt_punto_favorito));
        }
        return nombres;
    }

    private static List<String> lugaresEnElServidor() {
        List<String> nombres = new ArrayList<>();
        for (JsonElement e : StubServer.clientByLogin(MARIA).places) {
            // The server keeps each place's name under item.
            nombres.add(e.getAsJsonObject().get("item").getAsString());
        }
        return nombres;
    }

    /** Places as another phone of the same account saved them. */
    private static JsonArray lugares(String... nombres) {
        JsonArray a = new JsonArray();
        // Places get lat 8.98, 8.99 and so on in order, and all share lon -79.52, id 0 and borrado
        // 0; detalle_punto is the name plus " de Maria".
        double lat = 8.98;
        for (String n : nombres) {
            a.add(JsonParser.parseString("{\"id\":0,\"item\":\"" + n + "\",\"lat\":" + lat
                    + ",\"lon\":-79.52,\"detalle_punto\":\"" + n + " de Maria\",\"borrado\":0,\"isOrigin\":false}"));
            lat += 0.01;
        }
        return a;
    }

    private static ListView buscarTaxis(Passenger_Activity mapa) {
        // Bluetooth is turned on in the adapter's shadow before the beacon screen opens, since
        // that screen registers the scan callbacks that beacon later calls.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        menu(mapa, R.id.nav_barcode);
        Fragment lista = mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera);
        assertTrue(String.valueOf(lista), lista instanceof FragmentListBeacon);
        return lista.getView().findViewById(R.id.lista_beacon);
    }

    /** The radio hears a beacon that advertises this name (the taxi's code). */
    private static void beacon(String codigo) {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        byte[] nombre = codigo.getBytes();
        byte[] anuncio = new byte[nombre.length + 2];
        // One advertising structure is built: a length byte that counts the type byte and the
        // name, type 0x09 for a complete local name, then the name bytes; "T215" gives 6 bytes
        // starting with 5 and 0x09.
        anuncio[0] = (byte) (nombre.length + 1);
        anuncio[1] = 0x09;
        System.arraycopy(nombre, 0, anuncio, 2, nombre.length);
        // Every result comes from the same device address with RSSI -60 and timestamp 0, so taxis
        // differ only in the advertised name.
        ScanResult r = new ScanResult(radio.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(anuncio), -60, 0);
        // Each registered callback is called directly, as if the scanner had found the device.
        for (ScanCallback cb : shadowOf(radio.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /**
     * There are two overloads because an Activity is not a View: this one reads from rows, dialogs
     * and panels, the other from an activity.
     */
    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String texto(Passenger_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
