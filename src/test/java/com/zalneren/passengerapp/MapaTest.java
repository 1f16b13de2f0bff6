/*
 * Drives the passenger map screen under Robolectric the way a user would. Each test signs in, gets
 * the MapboxMap behind the screen's MapView, and feeds it device positions, scrolls and taps. It
 * then checks the markers, the camera zoom, the drawn polyline and the origin and destination
 * texts. Addresses and routes come from the stub server, so the expected strings are its answers
 * for two fixed points. Helpers at the bottom wrap the repeated steps: a first fix, typing into
 * the search box, tapping rows, and comparing coordinates. Most actions are followed by a wait
 * because the screen updates after the call returns.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.openlocationcode.OpenLocationCode;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** The map screen: pickup, destination, route, swap, zoom and the destination link (jobs 5–8, 41). */
public class MapaTest extends PruebaApp {

    /**
     * The point every GPS fix in these tests reports, so the pickup and the route start are
     * expected here.
     */
    private static final LatLng CINTA_COSTERA = new LatLng(8.9760, -79.5250);
    private static final LatLng ALBROOK = new LatLng(8.9726, -79.5506);
    /**
     * The stub's addresses for the two points, as the origin and destination fields show them.
     */
    private static final String TEXTO_CINTA_COSTERA = "Cinta Costera Avenida Balboa Panamá";
    private static final String TEXTO_ALBROOK = "Albrook Mall Avenida Roosevelt Ancón";

    @Test
    public void theFirstGpsFixPlacesThePickupWithItsAddressAndTheButtonsZoom() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        recogidaPorGps(a);
        List<MarkerView> marcas = mapa.getMarkers();
        // Until a destination is chosen, only the pickup marker exists.
        assertEquals(1, marcas.size());
        assertCerca(CINTA_COSTERA, marcas.get(0).getPosition());
        // A first fix centres the camera at zoom 15, and each button moves exactly one level: 15 →
        // 16, then two zoom-outs → 14.
        assertEquals(15, mapa.getCameraPosition().zoom, 0);

        a.findViewById(R.id.btnzoomMap).performClick();
        assertEquals(16, mapa.getCameraPosition().zoom, 0);
        a.findViewById(R.id.btnmenozoom).performClick();
        a.findViewById(R.id.btnmenozoom).performClick();
        assertEquals(14, mapa.getCameraPosition().zoom, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDestinationFromTheSearchDrawsTheRouteAndSwapExchangesThePoints() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        recogidaPorGps(a);

        a.findViewById(R.id.dest).performClick();
        AutoCompleteTextView busqueda = buscar(a, "Albrook");
        // The first suggestion for the query is the stub's Albrook address, and tapping row 0
        // makes it the destination.
        assertEquals(TEXTO_ALBROOK, busqueda.getAdapter().getItem(0).toString());
        tocarFila(busqueda, 0);

        // The distance-and-time view only becomes visible once a route has come back, so it marks
        // the end of the request.
        assertTrue(Anfitrion.esperar(() -> a.findViewById(R.id.tv_distance_time).getVisibility() == View.VISIBLE, 5000));
        assertEquals(TEXTO_ALBROOK, texto(a, R.id.dest));
        assertEquals(2, mapa.getMarkers().size());
        // The pickup keeps index 0 and the destination marker is added at index 1. The text check
        // below expects 2.84 km to print as 2.8 km and 5.68 min as 5 min, so minutes are cut, not
        // rounded.
        assertCerca(ALBROOK, mapa.getMarkers().get(1).getPosition());
        // the stub's straight route: 2.84 km at 30 km/h
        assertEquals(a.getString(R.string.distancia) + " 2.8 km, " + a.getString(R.string.tiempo) + " 5 min",
                texto(a, R.id.tv_distance_time));
        assertRuta(mapa, CINTA_COSTERA, ALBROOK);
        // back on the map screen, the user sees the map with them
        assertTrue(visto(a.findViewById(R.id.mapview)));

        // Swap exchanges both field texts and the route direction. The fixed 1000 ms wait lets the
        // new route be fetched and drawn before the checks.
        a.findViewById(R.id.swapButton).performClick();
        Anfitrion.esperar(1000);
        assertEquals(TEXTO_ALBROOK, texto(a, R.id.origin));
        assertEquals(TEXTO_CINTA_COSTERA, texto(a, R.id.dest));
        assertRuta(mapa, ALBROOK, CINTA_COSTERA);
    }

    @Test
    public void theSearchScreenRowsPickOnTheMapSavedPlacesAndMyLocation() {
        // The saved place is put on the stub's client for this login before sign-in, so it is
        // already there when the screen loads.
        StubServer.Client maria = StubServer.clientByLogin(MARIA);
        maria.places = JsonParser.parseString("[{\"id\":1,\"item\":\"Trabajo\",\"lat\":8.9848,\"lon\":-79.5326,"
                + "\"detalle_punto\":\"Edificio B\",\"borrado\":0}]").getAsJsonArray();
        maria.placesUpdate = 1;
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);

        // no fix yet: the only row picks on the map, and the centre button places the pickup there
        a.findViewById(R.id.origin).performClick();
        Anfitrion.esperar(300);
        ListView filas = a.findViewById(R.id.listubicacion);
        // Without a fix, the location list has one row, pick-on-map. Tapping it must not raise the
        // position-not-found alert; it shows the centre button instead.
        assertEquals(1, filas.getAdapter().getCount());
        tocarFila(filas, 0);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no position-not-found notice", aviso == null || !aviso.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.centerButton).getVisibility());
        a.findViewById(R.id.centerButton).performClick();
        // The centre button places the pickup at the camera target, and the origin then shows the
        // stub's address for that target.
        assertTrue(Anfitrion.esperar(() -> "Vía Argentina Bella Vista".equals(texto(a, R.id.origin)), 5000));
        // Kept so the marker and the route start can be compared to the hand-placed pickup later.
        LatLng centro = mapa.getCameraPosition().target;
        assertCerca(centro, mapa.getMarkers().get(0).getPosition());

        // a saved place as the destination
        a.findViewById(R.id.dest).performClick();
        Anfitrion.esperar(300);
        ListView guardados = a.findViewById(R.id.listalugaresfrecuentes);
        // Saved places fill their own list, which may still be empty right after the screen opens,
        // so the test waits for the one place set up above.
        assertTrue(Anfitrion.esperar(() -> guardados.getAdapter() != null && guardados.getAdapter().getCount() == 1, 5000));
        tocarFila(guardados, 0);
        assertTrue(Anfitrion.esperar(() -> !mapa.getPolylines().isEmpty(), 5000));
        // the field shows the saved place's name, then its address
        assertEquals("Universidad de Panamá Avenida Manuel Espinosa Batista Bella Vista", texto(a, R.id.dest));
        // The route ends at the saved place's own coordinates, not at the camera.
        assertRuta(mapa, centro, new LatLng(8.9848, -79.5326));

        // a fix leaves the chosen pickup; "my location" moves it there
        Anfitrion.ubicacion(CINTA_COSTERA.getLatitude(), CINTA_COSTERA.getLongitude());
        // A fix that arrives after the pickup was set by hand must not move it: 500 ms later the
        // marker is still at centro.
        Anfitrion.esperar(500);
        assertCerca(centro, mapa.getMarkers().get(0).getPosition());
        a.findViewById(R.id.origin).performClick();
        Anfitrion.esperar(300);
        // With a fix now known, row 0 of the location list is my location. Choosing it moves the
        // pickup to the fix and redraws the route from there.
        tocarFila((ListView) a.findViewById(R.id.listubicacion), 0);
        assertTrue(Anfitrion.esperar(() -> TEXTO_CINTA_COSTERA.equals(texto(a, R.id.origin)), 5000));
        Anfitrion.esperar(500);
        assertRuta(mapa, CINTA_COSTERA, new LatLng(8.9848, -79.5326));
    }

    @Test
    public void aRouteOfWholeHoursShowsItsHours() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        recogidaPorGps(a);
        // 30.25 km east: 1 h 0 min 30 s at the stub's 30 km/h
        PointF lejos = mapa.getProjection().toScreenLocation(new LatLng(CINTA_COSTERA.getLatitude(), CINTA_COSTERA.getLongitude() + 0.2754));
        // The scroll is the screen distance from the camera target to a point 0.2754° of longitude
        // east, so the target ends on that point. The centre button then makes it the destination.
        PointF centro = mapa.getProjection().toScreenLocation(mapa.getCameraPosition().target);
        mapa.simulateScroll(lejos.x - centro.x, lejos.y - centro.y);
        a.findViewById(R.id.centerButton).performClick();
        assertTrue(Anfitrion.esperar(() -> a.findViewById(R.id.tv_distance_time).getVisibility() == View.VISIBLE, 5000));
        // 1 h 0 min 30 s prints as "1 h00 min": the minutes are padded to two digits and the
        // seconds dropped.
        assertTrue(texto(a, R.id.tv_distance_time), texto(a, R.id.tv_distance_time).endsWith(a.getString(R.string.tiempo) + " 1 h00 min"));
    }

    @Test
    public void aFlingPastTheServiceAreaEasesTheMapBackIntoIt() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        recogidaPorGps(a);
        mapa.simulateFling(-200000, 0); // some 4 degrees west, past the area's edge at -83.08
        // After the fling, every corner of the visible region must lie inside the service area's
        // box, with 1e-6 slack for rounding.
        VisibleRegion vista = mapa.getProjection().getVisibleRegion();
        for (LatLng esquina : new LatLng[]{vista.farLeft, vista.farRight, vista.nearLeft, vista.nearRight}) {
            assertTrue(esquina.toString(), esquina.getLatitude() > 7.175063 - 1e-6 && esquina.getLatitude() < 9.739418 + 1e-6
                    && esquina.getLongitude() > -83.081417 - 1e-6 && esquina.getLongitude() < -77.121334 + 1e-6);
        }
        // The left edge sits on the west bound itself, so the camera was eased back to the limit
        // rather than left short of it. The fling is horizontal, so the latitude is unchanged.
        assertEquals(-83.081417, vista.farLeft.getLongitude(), 1e-4);
        assertEquals(CINTA_COSTERA.getLatitude(), mapa.getCameraPosition().target.getLatitude(), 1e-4);
    }

    @Test
    public void aPlaceTheSearchDoesNotKnowIsMarkedWithTheWarning() {
        Passenger_Activity a = entrar(MARIA);
        // the Darién: no known place within the search radius
        Anfitrion.ubicacion(8.50, -78.10);
        // With no place near the fix, the origin shows the generic own-position text and a warning
        // icon. Tapping the icon explains with the no-position message.
        assertTrue(Anfitrion.esperar(() -> a.findViewById(R.id.imv_advertencia_origen).getVisibility() == View.VISIBLE, 5000));
        assertEquals(a.getString(R.string.tu_posision), texto(a, R.id.origin));
        a.findViewById(R.id.imv_advertencia_origen).performClick();
        assertEquals(a.getString(R.string.no_encontro_posicion), mensaje());

        a.findViewById(R.id.dest).performClick();
        AutoCompleteTextView busqueda = buscar(a, "Xyzzy plaza");
        // A query with no match gives a single placeholder row, not an empty drop-down, so
        // buscar's wait for rows still ends.
        assertEquals("Sin resultados...", busqueda.getAdapter().getItem(0).toString());
    }

    @Test
    public void withTheServerDownTheLookupIsRetriedOnceAndTheRouteFails() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        // The stub is stopped before the first fix, so the address lookup and every later request
        // fail.
        StubServer.stop();
        Anfitrion.ubicacion(8.9760, -79.5250);
        assertTrue(Anfitrion.esperar(() -> a.findViewById(R.id.imv_advertencia_origen).getVisibility() == View.VISIBLE, 5000));
        // The loading indicator stays up while the lookup is pending. Moving the clock on 5 s lets
        // the single retry run and fail, after which the origin falls back to the own-position
        // text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.feedbackcargandopuntos).getVisibility());
        Anfitrion.adelantar(Duration.ofSeconds(5));
        assertTrue(Anfitrion.esperar(() -> a.getString(R.string.tu_posision).equals(texto(a, R.id.origin)), 5000));

        a.findViewById(R.id.dest).performClick();
        AutoCompleteTextView busqueda = buscar(a, "Albrook");
        // The failed search reports the communication error as its only row.
        assertEquals(a.getString(R.string.hubo_problema_comunicacion), busqueda.getAdapter().getItem(0).toString());
        // The drop-down is closed and back is pressed to leave the search screen before the map is
        // used again.
        busqueda.dismissDropDown();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(300);

        // Scrolling 300 px moves the target off the pickup, so the centre button sets a
        // destination and asks for a route, which fails.
        mapa.simulateScroll(0, 300);
        a.findViewById(R.id.centerButton).performClick();
        assertTrue(Anfitrion.esperar(() -> a.findViewById(R.id.container_feedback_info).getVisibility() == View.VISIBLE, 5000));
        assertEquals(a.getString(R.string.cant_get_route), texto(a, R.id.txt_error_feedback));
        // A failed route leaves no polyline behind.
        assertTrue(mapa.getPolylines().isEmpty());
    }

    @Test
    public void aDestinationUnder100MetresFromThePickupIsRefused() {
        Passenger_Activity a = entrar(MARIA);
        MapboxMap mapa = mapa(a);
        recogidaPorGps(a);
        // the camera is on the pickup: the centre button places the destination 50 m away
        mapa.simulateScroll(20, 0);
        // A 20 px scroll at zoom 15 is the 50 m noted above, under the 100 m floor, so the
        // destination is refused with the error_dist message.
        a.findViewById(R.id.centerButton).performClick();
        assertEquals(a.getString(R.string.error_dist), mensaje());
        // the points are cleared, and the pickup placed again at the device's position
        assertEquals("", texto(a, R.id.dest));
        // The refusal resets both points: the destination text is empty and one marker stands
        // again at the fix.
        assertEquals(1, mapa.getMarkers().size());
        assertCerca(CINTA_COSTERA, mapa.getMarkers().get(0).getPosition());
    }

    @Test
    public void aLinkWithAnOpenLocationCodeSetsTheDestination() {
        entrar(MARIA);
        // The link carries the destination as an Open Location Code in d and a name in n. The
        // field shows the name, a comma, then the stub's address for the decoded point.
        String codigo = OpenLocationCode.encode(ALBROOK.getLatitude(), ALBROOK.getLongitude());
        Passenger_Activity a = Anfitrion.abrir(Passenger_Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.rides.example/?d=" + codigo + "&n=Centro comercial")));
        Anfitrion.esperar(1000);
        MapboxMap mapa = mapa(a);
        assertTrue(Anfitrion.esperar(() -> ("Centro comercial, " + TEXTO_ALBROOK).equals(texto(a, R.id.dest)), 5000));
        // Before any fix, the destination marker is the only one, so it sits at index 0.
        assertCerca(ALBROOK, mapa.getMarkers().get(0).getPosition());

        // Once a fix arrives, the pickup is set and the route is drawn from it to the linked
        // destination.
        Anfitrion.ubicacion(8.9760, -79.5250);
        assertTrue(Anfitrion.esperar(() -> !mapa.getPolylines().isEmpty(), 5000));
        assertRuta(mapa, CINTA_COSTERA, ALBROOK);
    }

    /** The device's first fix, at the Cinta Costera: the pickup and its address. */
    private static void recogidaPorGps(Activity a) {
        Anfitrion.ubicacion(CINTA_COSTERA.getLatitude(), CINTA_COSTERA.getLongitude());
        // Waits up to 5 s for the stub's address to reach the origin field, so callers can rely on
        // the pickup being placed.
        assertTrue(Anfitrion.esperar(() -> TEXTO_CINTA_COSTERA.equals(texto(a, R.id.origin)), 5000));
    }

    /** Types into the search screen's box and waits for its rows. */
    private static AutoCompleteTextView buscar(Activity a, String texto) {
        // The pause lets the search screen the caller opened come up before its box is looked up.
        Anfitrion.esperar(300);
        AutoCompleteTextView busqueda = a.findViewById(R.id.autocompletetext);
        busqueda.setText(texto);
        // setText starts the query. Waiting for a non-empty adapter covers real results as well as
        // the single placeholder or error row.
        assertTrue(Anfitrion.esperar(() -> busqueda.getAdapter().getCount() > 0, 5000));
        // Robolectric's windows are never visible to the app (getWindowVisibility() is GONE), so
        // the drop-down does not open by itself: the host's part
        busqueda.showDropDown();
        Anfitrion.esperar(300);
        return busqueda;
    }

    /** The user taps a row of the drop-down. */
    private static void tocarFila(AutoCompleteTextView busqueda, int fila) {
        // The drop-down's list is held in the text view's private mPopup. Reading it by reflection
        // reaches the rows the user would tap.
        ListView filas = ((ListPopupWindow) ReflectionHelpers.getField(busqueda, "mPopup")).getListView();
        // The row id comes from the list itself, unlike the ListView overload below, which passes
        // the position as the id.
        filas.performItemClick(filas.getAdapter().getView(fila, null, filas), fila, filas.getItemIdAtPosition(fila));
        Anfitrion.esperar(300);
    }

    /** The user taps a row of a list. */
    private static void tocarFila(ListView lista, int fila) {
        // The position doubles as the row id.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
        Anfitrion.esperar(300);
    }

    /**
     * The map only arrives through getMapAsync's callback. A one-slot array carries it out of the
     * lambda, and if the callback has not run within 1000 ms, null is returned.
     */
    private static MapboxMap mapa(Activity a) {
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapview)).getMapAsync(x -> m[0] = x);
        Anfitrion.esperar(() -> m[0] != null, 1000);
        return m[0];
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** One route on the map, from the first point to the second. */
    private static void assertRuta(MapboxMap mapa, LatLng desde, LatLng hasta) {
        // Exactly one polyline must exist, so a stale route left on the map fails the check. Only
        // the end points are compared, not the path between them.
        assertEquals(1, mapa.getPolylines().size());
        List<LatLng> ruta = mapa.getPolylines().get(0).getPoints();
        assertCerca(desde, ruta.get(0));
        assertCerca(hasta, ruta.get(ruta.size() - 1));
    }

    /**
     * Both coordinates must agree within 1e-4 degrees, about 11 m of latitude.
     */
    private static void assertCerca(LatLng esperado, LatLng real) {
        assertEquals(esperado.getLatitude(), real.getLatitude(), 1e-4);
        assertEquals(esperado.getLongitude(), real.getLongitude(), 1e-4);
    }
}
