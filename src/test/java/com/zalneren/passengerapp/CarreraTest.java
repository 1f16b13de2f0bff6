/*
 * Robolectric tests that drive the passenger app from sign-in to the fare screen against
 * StubServer: place the points, fill the request form, wait for offers, choose a driver and follow
 * the ride. Each test checks both what the user sees (views, dialogs, map markers, spoken alerts,
 * vibration) and what reached the server, read back from StubServer.lastRide().req or StubServer's
 * driver and client records. The private helpers at the end wrap the user's steps (formulario,
 * pedir, elegir, sinOfertas, confirmada) and the view lookups. Most waits poll with
 * Anfitrion.esperar and fail the test when the time runs out.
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
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.models.TipoVehiculo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** Request a taxi and ride to the end (jobs 9–15, 19, 20). */
public class CarreraTest extends PruebaApp {

    // region jobs 9-11: the request form

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFormSendsNotePassengersVehicleTypeAndExclusiveAndTheOffersShowAsCardsAndMarkers() {
        Fragment_PedirCarrera form = formulario();
        View v = form.getView();
        ((EditText) v.findViewById(R.id.notaeditext)).setText("Portón azul");
        ((EditText) v.findViewById(R.id.txt_cant_pasajeros)).setText("3");
        Spinner tipos = v.findViewById(R.id.spinner_tipos_vehiculo);
        // Four vehicle types are expected. posicion finds the sedan type by its name, so a change
        // in the order of types does not change which one is chosen.
        assertEquals(4, tipos.getCount());
        tipos.setSelection(posicion(tipos, "Sedán"));
        ((CheckBox) v.findViewById(R.id.check_exclusivo)).setChecked(true);
        // pedir returns only once the drawer shows at least three cards, so the request read below
        // is the one that produced them.
        FragmentTaxistaList lista = pedir(v.findViewById(R.id.btnpedirtaxi), 3);

        JsonObject req = StubServer.lastRide().req;
        assertEquals("Portón azul", req.get("notes").getAsString());
        assertEquals(3, req.get("passengers").getAsInt());
        // The chosen type reaches the server as its number, 1 for this one, not as its name.
        assertEquals(1, req.get("kind").getAsInt());
        assertTrue(req.get("exclusive").getAsBoolean());
        // Blacklist and favourites go as JSON arrays of driver keys. When the only-favourites
        // option is off, onlyfav is left out entirely rather than sent as false.
        assertEquals("[\"drv-2\"]", req.get("blacklist").toString());
        assertEquals("[\"drv-1\",\"drv-5\"]", req.get("favorites").toString());
        assertFalse(req.has("onlyfav"));
        // A tolerance of 1e-6 degrees, about 11 cm, so the double may change slightly on its way
        // through JSON.
        assertEquals(ORIGEN.getLatitude(), req.getAsJsonObject("origin").get("lat").getAsDouble(), 1e-6);

        // Only the sedans near the pickup: a card each (driver, unit, plate, time, distance, fare)
        // and a taxi marker each beside the two points.
        assertEquals(3, lista.getCountList());
        View carmen = tarjeta(lista, "Carmen Ríos");
        assertEquals("342", texto(carmen, R.id.txtunidad));
        assertEquals("8T-3305", texto(carmen, R.id.txtplaca));
        // Time and distance are matched by pattern, not by value. The distance accepts either
        // decimal sign, "1.4 km" or "1,4 km", so the test holds in any default locale.
        assertTrue(texto(carmen, R.id.txttiempo), texto(carmen, R.id.txttiempo).matches("\\d+ min"));
        assertTrue(texto(carmen, R.id.txtdistancia), texto(carmen, R.id.txtdistancia).matches("1[.,]\\d km"));
        assertTrue(texto(carmen, R.id.labeltarifa).startsWith("$ "));
        // Photos load in the background, so the test polls up to five seconds until both image
        // views hold a loaded image rather than the placeholder.
        assertTrue(Anfitrion.esperar(() -> foto(carmen, R.id.photodriver) && foto(carmen, R.id.photocar), 5000));
        // Two point markers plus one per offered taxi: 2 + 3 = 5.
        assertEquals(2 + 3, mapboxMap.getMarkers().size());
        // The close button carries the running count. "01:[0-2]\d" accepts 01:00 through 01:29, so
        // a few seconds spent waiting for offers do not fail it.
        assertTrue(texto(lista.getView(), R.id.btncerrar), texto(lista.getView(), R.id.btncerrar).matches(".*: 01:[0-2]\\d"));
        // the drawer is open over the map, which shows beside it
        cuadros(mapa);
        assertTrue(visto(lista.getView()) && visto(mapa.findViewById(R.id.mapview)));
    }

    /**
     * Emptying one driver's and one vehicle's image arrays on StubServer must not stop that
     * driver's offer from showing among the four.
     */
    @Test
    public void aTaxiWithoutPhotosStillMakesAnOffer() {
        Fragment_PedirCarrera form = formulario();
        StubServer.driver("drv-3").smallImages = new JsonArray();
        StubServer.vehicle("veh-3").add("smallImages", new JsonArray());
        FragmentTaxistaList lista = pedir(form.getView().findViewById(R.id.btnpedirtaxi), 4);
        assertNotNull(tarjeta(lista, "Carmen Ríos"));
    }

    /**
     * Twelve passengers with no note are refused on the device: the hint shows the note message
     * and no ride reaches the server. Once a note is written, the same button sends 12.
     */
    @Test
    public void moreThanNinePassengersNeedANote() {
        Fragment_PedirCarrera form = formulario();
        View v = form.getView();
        ((EditText) v.findViewById(R.id.txt_cant_pasajeros)).setText("12");
        v.findViewById(R.id.btnpedirtaxi).performClick();
        // A fixed wait, because a refusal leaves nothing to poll for except the hint itself.
        Anfitrion.esperar(300);
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_insert_origen).getVisibility());
        assertEquals(mapa.getString(R.string.ingrese_nota_por_cant_pasajeros), texto(v, R.id.tv_insert_origen));
        assertNull(StubServer.lastRide());

        ((EditText) v.findViewById(R.id.notaeditext)).setText("Somos un grupo");
        FragmentTaxistaList lista = pedir(v.findViewById(R.id.btnpedirtaxi), 1);
        assertEquals(12, StubServer.lastRide().req.get("passengers").getAsInt());
        assertNotNull(tarjeta(lista, "José Batista"));
    }

    /**
     * The stands dialog lists only stands near the pickup, so a distant one must be missing.
     * Ticking one and accepting limits the request to that stand's group key, and the tourism
     * button sends category 1.
     */
    @Test
    public void aChosenStandAndTheTourismCategoryRestrictTheRequest() {
        Fragment_PedirCarrera form = formulario();
        View v = form.getView();
        v.findViewById(R.id.btnpiqueras).performClick();
        DialogFragment piqueras = dialogo(FragmentPiqueras.TAG);
        ListView filas = piqueras.getView().findViewById(R.id.listapiqueras);
        assertTrue(Anfitrion.esperar(() -> filas.getAdapter() != null && filas.getAdapter().getCount() > 0, 5000));
        List<String> nombres = nombres(filas, R.id.checkboxpiquera);
        assertTrue(nombres.toString(), nombres.contains("Piquera Casco Antiguo"));
        assertFalse(nombres.toString(), nombres.contains("Piquera David Centro"));
        ((CheckBox) fila(filas, nombres.indexOf("Piquera Casco Antiguo")).findViewById(R.id.checkboxpiquera)).performClick();
        piqueras.getView().findViewById(R.id.btnaceptarpiqueras).performClick();
        Anfitrion.esperar(300);

        // A stand of the tourism category is near: its button asks for that category.
        View turismo = v.findViewById(R.id.btn_search_turismo);
        assertEquals(View.VISIBLE, turismo.getVisibility());
        assertEquals("Turismo", ((TextView) turismo).getText().toString());
        FragmentTaxistaList lista = pedir(turismo, 1);
        JsonObject req = StubServer.lastRide().req;
        assertEquals("[\"acc-3\"]", req.get("groups").toString());
        assertEquals(1, req.get("category").getAsInt());
        assertNotNull(tarjeta(lista, "José Batista"));
    }

    @Test
    public void theStandsRetryLoadsTheStandsAroundThePickupAndAnUnknownPickupNeedsANote() {
        mapa = entrar(MARIA);
        // The server is stopped before puntos, so the points are placed while it cannot be
        // reached, and the first stand load fails into the retry area.
        StubServer.stop();
        puntos();
        Fragment_PedirCarrera form = abrirFormulario();
        form.getView().findViewById(R.id.btnpiqueras).performClick();
        DialogFragment piqueras = dialogo(FragmentPiqueras.TAG);
        View reintentar = piqueras.getView().findViewById(R.id.layout_reintentarpiqueras);
        assertTrue(Anfitrion.esperar(() -> reintentar.getVisibility() == View.VISIBLE, 5000));

        StubServer.start();
        piqueras.getView().findViewById(R.id.btn_retry_piqueras).performClick();
        ListView filas = piqueras.getView().findViewById(R.id.listapiqueras);
        assertTrue(Anfitrion.esperar(() -> filas.getAdapter() != null && filas.getAdapter().getCount() > 0, 5000));
        List<String> nombres = nombres(filas, R.id.checkboxpiquera);
        assertTrue(nombres.toString(), nombres.contains("Piquera El Cangrejo"));
        assertFalse(nombres.toString(), nombres.contains("Piquera David Centro"));
        piqueras.getView().findViewById(R.id.btnaceptarpiqueras).performClick();

        // The pickup's address was not found while the server was down: a note must tell it.
        View v = form.getView();
        v.findViewById(R.id.btnpedirtaxi).performClick();
        Anfitrion.esperar(300);
        assertEquals(mapa.getString(R.string.ayuda_ubicarte), texto(v, R.id.tv_insert_origen));
        assertNull(StubServer.lastRide());
    }

    /**
     * Moves the device far from every stand, then checks that the dialog shows its no-stands text
     * and keeps the general empty view hidden, so the two empty states never show together.
     */
    @Test
    public void whereNoStandIsNearTheStandsDialogSaysSo() {
        mapa = entrar(MARIA);
        ((MapView) mapa.findViewById(R.id.mapview)).getMapAsync(x -> mapboxMap = x);
        assertTrue(Anfitrion.esperar(() -> mapboxMap != null, 3000));
        // Santiago de Veraguas: the nearest stand is a hundred kilometres away
        Anfitrion.ubicacion(8.1000, -80.9800);
        TextView origen = mapa.findViewById(R.id.origin);
        // The destination is set only after the origin field has filled from the new position,
        // which may take up to eight seconds.
        assertTrue(Anfitrion.esperar(() -> origen.getText().length() > 0, 8000));
        destino();
        abrirFormulario().getView().findViewById(R.id.btnpiqueras).performClick();
        View piqueras = dialogo(FragmentPiqueras.TAG).getView();
        assertTrue(Anfitrion.esperar(() -> piqueras.findViewById(R.id.txtsinpiquerasenelarea).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, piqueras.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void withNoVehicleTypesStoredTheFormAsksTheServerForThem() {
        mapa = entrar(MARIA);
        // as after a first start whose request for them did not get through
        PreferenceManager.getDefaultSharedPreferences(mapa).edit()
                .remove("listavehiculos").remove("lastupdatevehiculos").commit();
        StubServer.stop();
        puntos();
        Spinner tipos = abrirFormulario().getView().findViewById(R.id.spinner_tipos_vehiculo);
        Anfitrion.esperar(500);
        assertEquals(0, tipos.getCount());

        StubServer.start();
        // Going back closes the form. Opening it again is what triggers the new request, and the
        // four types must arrive within five seconds.
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(500);
        Spinner otros = abrirFormulario().getView().findViewById(R.id.spinner_tipos_vehiculo);
        assertTrue(Anfitrion.esperar(() -> otros.getCount() == 4, 5000));
    }

    /**
     * The favourites picker is found under the stands dialog's tag but must be a
     * SeleccionFragment. Ticking the first of the two favourites sends only that key, with onlyfav
     * true, and that driver's offer comes in.
     */
    @Test
    public void onlyTheChosenFavouriteDriversAreAsked() {
        Fragment_PedirCarrera form = formulario();
        View v = form.getView();
        v.findViewById(R.id.btn_solofavoritos).performClick();
        DialogFragment favoritos = dialogo(FragmentPiqueras.TAG);
        assertTrue(favoritos instanceof SeleccionFragment);
        ListView filas = favoritos.getView().findViewById(R.id.list_favoritos);
        assertTrue(Anfitrion.esperar(() -> filas.getAdapter() != null && filas.getAdapter().getCount() == 2, 5000));
        List<String> nombres = nombres(filas, R.id.nombre_conductor_fav);
        assertEquals("[Ana Gómez, Marta Castillo]", nombres.toString());
        ((CheckBox) fila(filas, 0).findViewById(R.id.checkbox_fav_taxi)).performClick();
        favoritos.getView().findViewById(R.id.btnaceptarFav).performClick();
        Anfitrion.esperar(300);

        FragmentTaxistaList lista = pedir(v.findViewById(R.id.btnpedirtaxi), 1);
        JsonObject req = StubServer.lastRide().req;
        assertEquals("[\"drv-1\"]", req.get("favorites").toString());
        assertTrue(req.get("onlyfav").getAsBoolean());
        assertNotNull(tarjeta(lista, "Ana Gómez"));
    }

    // endregion

    // region jobs 12-13: offers, cancel, retry

    @Test
    public void closingTheOfferDrawerCancelsTheRequest() {
        // Closing the offer drawer asks for confirmation in a dialog that has a checkbox for not
        // showing it again. Accepting cancels the ride on StubServer, removes the drawer and shows
        // the next button again.
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        lista.getView().findViewById(R.id.btncerrar).performClick();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(aviso.findViewById(R.id.check_no_mostrar_mensaje));
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ride object is taken once and its state polled, because the cancel reaches
        // StubServer in the background.
        StubServer.Ride r = StubServer.lastRide();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
        assertNull(mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG));
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.nextButton).getVisibility());
    }

    /**
     * Two of four offers are withdrawn, leaving two cards. When the first of those drivers offers
     * again, a marker is added to the map but no card, so the list stays at two.
     */
    @Test
    public void anOfferWithdrawnIsNotListedAgainWhenItsDriverOffersOnceMore() {
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        StubServer.Ride r = StubServer.lastRide();
        List<String> vehiculos = new ArrayList<>(r.offers.keySet());
        // primero is the value stored under the first vehicle key of the offers map; driverOffers
        // uses it below to have that same offer made again.
        String primero = r.offers.get(vehiculos.get(0));
        // two drivers withdraw; the first of them offers again
        StubServer.driverAborts(r.id, vehiculos.get(0), 0);
        StubServer.driverAborts(r.id, vehiculos.get(1), 0);
        assertTrue(Anfitrion.esperar(() -> lista.getCountList() == 2, 5000));
        // The marker count is taken after the withdrawals, so the next wait sees only the marker
        // added by the repeated offer.
        int marcas = mapboxMap.getMarkers().size();
        assertTrue(StubServer.driverOffers(r.id, primero));
        assertTrue(Anfitrion.esperar(() -> mapboxMap.getMarkers().size() > marcas, 5000));
        assertEquals(2, lista.getCountList());
    }

    /**
     * Thirteen passengers, exclusive and sedan get no offer, so the window is ended early and the
     * retry panel says no drivers were free. Retry sends a second ride marked retry with the same
     * filters. After that, the filter link opens the form again with the type kept, and a third
     * ride goes as a plain request with the new exclusive setting.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withNoOfferInTimeTheRetryPanelShowsAndRetrySendsANewRequest() {
        // No taxi near the pickup seats thirteen.
        View v = formulario().getView();
        ((EditText) v.findViewById(R.id.notaeditext)).setText("Excursión");
        ((EditText) v.findViewById(R.id.txt_cant_pasajeros)).setText("13");
        ((CheckBox) v.findViewById(R.id.check_exclusivo)).setChecked(true);
        Spinner tipos = v.findViewById(R.id.spinner_tipos_vehiculo);
        tipos.setSelection(posicion(tipos, "Sedán"));
        // With zero as the offer count, pedir returns as soon as the empty drawer shows, with no
        // settling wait.
        FragmentTaxistaList lista = pedir(v.findViewById(R.id.btnpedirtaxi), 0);
        Anfitrion.esperar(500);
        assertEquals(0, lista.getCountList());
        sinOfertas(lista);
        assertEquals(mapa.getString(R.string.no_hay_taxistas_disp), texto(panelReintentar().getView(), R.id.titletaxist));
        assertNull(mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG));

        tocar(panelReintentar().getView().findViewById(R.id.btnreitentar), 0);
        // Two rides on StubServer mean the retry made a new ride instead of sending the first one
        // again.
        assertTrue(Anfitrion.esperar(() -> StubServer.rides().size() == 2, 5000));
        JsonObject req = StubServer.lastRide().req;
        assertTrue(req.get("retry").getAsBoolean() && req.get("exclusive").getAsBoolean());
        assertEquals(13, req.get("passengers").getAsInt());

        // "change filter": the form again, and what it says now is what is sent
        FragmentTaxistaList[] otra = new FragmentTaxistaList[1];
        // The array of one lets the lambda keep the drawer it found for use after the wait.
        assertTrue(Anfitrion.esperar(() -> (otra[0] = (FragmentTaxistaList) mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG)) != null, 5000));
        // While a new offer window is open the retry panel is not visible; sinOfertas brings it
        // back so the filter link can be used.
        assertNull(panelReintentar());
        sinOfertas(otra[0]);
        panelReintentar().getView().findViewById(R.id.txt_filtro_link).performClick();
        Anfitrion.esperar(500);
        View form = mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera).getView();
        // the vehicle type chosen before is chosen still
        Spinner otros = form.findViewById(R.id.spinner_tipos_vehiculo);
        assertEquals("Sedán", ((TipoVehiculo) otros.getSelectedItem()).name);
        ((CheckBox) form.findViewById(R.id.check_exclusivo)).setChecked(false);
        form.findViewById(R.id.btnpedirtaxi).performClick();
        assertTrue(Anfitrion.esperar(() -> StubServer.rides().size() == 3, 5000));
        req = StubServer.lastRide().req;
        assertFalse(req.get("exclusive").getAsBoolean());
        // A request sent from the form is not a retry even after earlier retries: the field is
        // missing, not false.
        assertFalse(req.has("retry"));
        assertEquals(1, req.get("kind").getAsInt());
    }

    /**
     * With drivers not answering, choosing an offer commits the ride to that vehicle and shows the
     * waiting view. Moving the clock 35 seconds ahead cancels the ride, and the retry panel shows
     * the timeout text.
     */
    @Test
    public void withoutConfirmationIn35sTheRideIsCancelledAndThePanelSaysSo() {
        StubServer.driversAnswer = false;
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        elegir(lista, "Carmen Ríos");
        StubServer.Ride r = StubServer.lastRide();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("committed"), 5000));
        assertEquals("veh-3", r.vehicleKey);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.empty_viewConfirm).getVisibility());

        Anfitrion.adelantar(Duration.ofSeconds(35));
        assertTrue(Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
        assertNotNull(panelReintentar());
        assertEquals(mapa.getString(R.string.carrera_no_se_confirmo_timeout), texto(panelReintentar().getView(), R.id.titletaxist));
    }

    // endregion

    // region jobs 14, 15, 19, 20: the ride

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theConfirmedTaxiComesWithAlertsStartsAndEndsOnTheFareScreen() {
        // Follows one ride through every stage: offer chosen, confirmation given by the test, the
        // taxi coming with three spoken alerts and a vibration, the start, the running fare, and
        // the fare screen with the final cost.
        StubServer.driversAnswer = false;
        View boton = formulario().getView().findViewById(R.id.btnpedirtaxi);
        // the note reminder shows over the form, and leaves with it when the request goes without a note
        assertTrue(Anfitrion.esperar(() -> recordatorioNota() != null && visto(recordatorioNota()), 3000));
        FragmentTaxistaList lista = pedir(boton, 4);
        assertNull(recordatorioNota());
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports success to the speech engine's init listener so the app is allowed to speak.
        shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        StubServer.paceMs = 150;
        elegir(lista, "Carmen Ríos");
        StubServer.Ride r = StubServer.lastRide();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("committed"), 5000));
        // The test answers yes for the driver itself, because drivers were set not to answer
        // above.
        StubServer.driverAnswers(r.id, true);

        FragmentConfirm panel = panelCarrera();
        View p = panel.getView();
        // The panel shows the part of the ride id after its first dash, then the confirmed word:
        // for id r-17 that is "17" followed by it.
        assertEquals(r.id.split("-")[1] + " " + mapa.getString(R.string.confirmada), texto(p, R.id.raidId));
        assertEquals("8T-3305", texto(p, R.id.placatxt));
        assertEquals("342", texto(p, R.id.unidadtxt));
        assertEquals("Carmen Ríos", texto(p, R.id.conductortxt));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btncancelarc).getVisibility());

        // The taxi marker follows the driver on the map the user sees; the alerts come at 300, 200 and 100 m.
        StubServer.Driver carmen = StubServer.driver("drv-3");
        // The marker counts as on the driver when both coordinates agree within 1e-6 degrees.
        assertTrue(Anfitrion.esperar(() -> marcadorEn(carmen.lat, carmen.lon), 3000));
        assertTrue(visto(mapa.findViewById(R.id.mapview)));
        assertEquals(View.GONE, mapa.findViewById(R.id.container_cost).getVisibility());
        assertTrue(visto(p.findViewById(R.id.raidId)) && visto(p.findViewById(R.id.unidadtxt)));
        assertTrue(Anfitrion.esperar(() -> r.state.equals("started"), 10000));
        List<String> avisos = shadowOf(voz).getSpokenTextList();
        // Exactly three alerts: the first two end with the 300 m and 200 m texts, and the last is
        // the near text alone.
        assertEquals(avisos.toString(), 3, avisos.size());
        assertTrue(avisos.get(0).endsWith(mapa.getString(R.string.taxi_proximo_300)));
        assertTrue(avisos.get(1).endsWith(mapa.getString(R.string.taxi_proximo_200)));
        assertEquals(mapa.getString(R.string.taxi_proximo), avisos.get(2));
        Vibrator vibrador = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is on by default here, unlike the test that switches it off in the settings.
        assertTrue(shadowOf(vibrador).getMilliseconds() > 0);

        // start and cost: the panel says so and shows the running fare.
        assertTrue(Anfitrion.esperar(() -> texto(p, R.id.raidId).endsWith(mapa.getString(R.string.iniciada)), 5000));
        // Once the ride has started the panel no longer offers to cancel it.
        assertEquals(View.GONE, p.findViewById(R.id.btncancelarc).getVisibility());
        // Waits until the meter passes 200 cents and the shown fare equals it as pesos formats it,
        // for example 250 cents as "$ 2.50" in an English locale.
        assertTrue(Anfitrion.esperar(() -> r.meter > 200 && texto(p, R.id.txtCost).equals(pesos(r.meter)), 5000));
        assertTrue(visto(mapa.findViewById(R.id.container_cost)));
        assertTrue(visto(p.findViewById(R.id.raidId)) && visto(p.findViewById(R.id.unidadtxt)) && visto(p.findViewById(R.id.txtCost)));

        // seguir returns the activity reached within 15 seconds; it must be the fare screen, with
        // the ride ended.
        Activity fin = Anfitrion.seguir(15000);
        assertTrue(String.valueOf(fin), fin instanceof CarreraFinalActivty);
        assertEquals("ended", r.state);
        assertEquals(pesos(r.cost), texto(fin.findViewById(android.R.id.content), R.id.txtpreciofinal));
        assertEquals("Carmen Ríos", texto(fin.findViewById(android.R.id.content), R.id.title_agregar_conductor));
    }

    /**
     * From a confirmed ride, dragging the summary up expands the sliding panel to show the driver,
     * the photos and the second cancel button. Confirming that cancel ends the ride on StubServer,
     * removes the panel and leaves the driver with no ride.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aConfirmedRideCanBeCancelledBeforePickup() {
        StubServer.Ride r = confirmada();
        // the panel dragged up shows the driver, the photos and the second cancel button
        View p = panelCarrera().getView();
        sinTutorial(mapa);
        cuadros(mapa);
        tocar(p.findViewById(R.id.resumdetalle), -300);
        cuadros(mapa);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, ((SlidingUpPanelLayout) mapa.findViewById(R.id.sliding_layout)).getPanelState());
        assertTrue(visto(p.findViewById(R.id.conductortxt)) && visto(p.findViewById(R.id.imagenConductor))
                && visto(p.findViewById(R.id.image_notificationdriver)));
        assertTrue(visto(p.findViewById(R.id.btncancelarc1)));
        tocar(p.findViewById(R.id.btncancelarc1), 0);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(r.state, Anfitrion.esperar(() -> r.state.equals("cancelled"), 5000));
        assertNull(mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG));
        assertNull(StubServer.driver("drv-3").ride);
    }

    /**
     * A driver abort on a confirmed ride brings up the retry panel, with the text saying the
     * driver cancelled.
     */
    @Test
    public void aDriversAbortShowsItsPanel() {
        StubServer.Ride r = confirmada();
        StubServer.driverAborts(r.id, 0);
        assertTrue(Anfitrion.esperar(() -> panelReintentar() != null, 5000));
        assertEquals(mapa.getString(R.string.carrera_cancela_taxista), texto(panelReintentar().getView(), R.id.titletaxist));
    }

    /**
     * Drivers answer here, so the ride runs through to the fare screen. That screen shows the
     * final cost, and its breakdown dialog shows the total and the distance part. Because the
     * driver is already a favourite only blocking is offered, and it puts the driver on the
     * client's blacklist.
     */
    @Test
    public void theFareScreenShowsTheBreakdownAndBlocksAFavouriteDriver() {
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        elegir(lista, "Ana Gómez");
        StubServer.Ride r = StubServer.lastRide();
        Activity fin = Anfitrion.seguir(15000);
        assertTrue(String.valueOf(fin), fin instanceof CarreraFinalActivty);
        View f = fin.findViewById(android.R.id.content);
        assertEquals(pesos(r.cost), texto(f, R.id.txtpreciofinal));

        f.findViewById(R.id.txt_detailCostlink).performClick();
        Anfitrion.esperar(300);
        // The breakdown dialog is found under DialogFragmentPreView's tag but must be a
        // DialogFragmentDetailsConst.
        DialogFragment detalle = (DialogFragment) fin.getFragmentManager().findFragmentByTag(DialogFragmentPreView.TAG);
        assertTrue(detalle instanceof DialogFragmentDetailsConst);
        assertEquals(pesos(r.cost), texto(detalle.getView(), R.id.costo_total));
        assertEquals(pesos(r.meter), texto(detalle.getView(), R.id.txt_costo_distancia));
        detalle.getView().findViewById(R.id.btnaceptar_costo).performClick();

        // Ana is a favourite already: only blocking is offered.
        assertEquals(View.GONE, f.findViewById(R.id.btn_favoritos).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.txt_favorite).getVisibility());
        f.findViewById(R.id.btnblacklist).performClick();
        StubServer.Client maria = StubServer.clientByLogin(MARIA);
        assertTrue(Anfitrion.esperar(() -> maria.blacklist.contains("drv-1"), 5000));
        assertTrue(Anfitrion.esperar(() -> f.findViewById(R.id.txtes_bloqueado).getVisibility() == View.VISIBLE, 3000));
    }

    @Test
    public void withVibrationOffInTheSettingsTheAlertsAreSpokenOnlyAndTheFareScreenAddsAFavourite() {
        // Written under the key "Vibrar" before any request, so the whole ride runs with vibration
        // off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Vibrar", false).apply();
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StubServer.paceMs = 150;
        elegir(lista, "José Batista");
        Activity fin = Anfitrion.seguir(15000);
        assertTrue(String.valueOf(fin), fin instanceof CarreraFinalActivty);
        assertEquals(3, shadowOf(voz).getSpokenTextList().size());
        Vibrator vibrador = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrador).getMilliseconds());
        View f = fin.findViewById(android.R.id.content);
        f.findViewById(R.id.btn_favoritos).performClick();
        StubServer.Client maria = StubServer.clientByLogin(MARIA);
        assertTrue(Anfitrion.esperar(() -> maria.favorites.contains("drv-4"), 5000));
        assertTrue(Anfitrion.esperar(() -> f.findViewById(R.id.txt_favorite).getVisibility() == View.VISIBLE, 3000));
    }

    // endregion

    // region the user's steps

    /** Signs in, places the points and opens the request form. */
    private Fragment_PedirCarrera formulario() {
        mapa = entrar(MARIA);
        puntos();
        return abrirFormulario();
    }

    /** Sends the request with that button; returns the offer drawer once that many offers are in. */
    private FragmentTaxistaList pedir(View boton, int ofertas) {
        boton.performClick();
        // First waits for StubServer to hold a ride, then for a visible drawer with at least
        // ofertas cards; each wait fails the test after eight seconds.
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 8000));
        FragmentTaxistaList[] lista = new FragmentTaxistaList[1];
        assertTrue(Anfitrion.esperar(() -> {
            lista[0] = (FragmentTaxistaList) mapa.getFragmentManager().findFragmentByTag(FragmentTaxistaList.TAG);
            return lista[0] != null && lista[0].isVisible() && lista[0].getCountList() >= ofertas;
        }, 8000));
        // A short pause after the last card lets late views and markers draw; no pause when no
        // offers are expected.
        Anfitrion.esperar(ofertas == 0 ? 0 : 300);
        return lista[0];
    }

    /** The form's tooltip that reminds to write a note, where it is in the window. */
    private View recordatorioNota() {
        ArrayList<View> vistas = new ArrayList<>();
        // Searches the whole window by visible text, so the tooltip is found wherever it is
        // attached; null means no view shows that text.
        mapa.getWindow().getDecorView().findViewsWithText(vistas, mapa.getString(R.string.recuerda_nota), View.FIND_VIEWS_WITH_TEXT);
        return vistas.isEmpty() ? null : vistas.get(0);
    }

    /** Chooses that driver's offer and says yes in the confirm dialog. */
    private void elegir(FragmentTaxistaList lista, String conductor) {
        tarjeta(lista, conductor).findViewById(R.id.btnseleccionar).performClick();
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question must name the chosen driver, which also proves the right card was tapped.
        assertEquals("¿Confirmar la carrera con " + conductor + "?", texto(confirmar.findViewById(R.id.confirmartaxi), R.id.confirmartaxi));
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The offer window runs out (the 90 s count, on a java.util.Timer, is cut short): the retry panel. */
    private void sinOfertas(FragmentTaxistaList lista) {
        // Sets the drawer's private TimeCounter to 2 by reflection, so the count ends almost at
        // once instead of after 90 seconds. If that field is renamed or is not an int, fijarCampo
        // throws.
        fijarCampo(lista, "TimeCounter", 2);
        assertTrue(Anfitrion.esperar(() -> panelReintentar() != null, 5000));
        cuadros(mapa);
        sinTutorial(mapa);
    }

    /** A ride with Carmen, confirmed by her and not yet started. */
    private StubServer.Ride confirmada() {
        FragmentTaxistaList lista = pedir(formulario().getView().findViewById(R.id.btnpedirtaxi), 4);
        StubServer.paceMs = 1000;
        elegir(lista, "Carmen Ríos");
        StubServer.Ride r = StubServer.lastRide();
        assertTrue(Anfitrion.esperar(() -> r.state.equals("confirmed"), 5000));
        // Also waits until the ride panel is visible before returning.
        panelCarrera();
        return r;
    }

    // endregion

    // region what the user sees

    private FragmentConfirm panelCarrera() {
        // Polls up to five seconds for a visible fragment under FragmentConfirm.TAG, failing the
        // test otherwise.
        FragmentConfirm[] f = new FragmentConfirm[1];
        assertTrue(Anfitrion.esperar(() -> {
            f[0] = (FragmentConfirm) mapa.getFragmentManager().findFragmentByTag(FragmentConfirm.TAG);
            return f[0] != null && f[0].isVisible();
        }, 5000));
        return f[0];
    }

    private FragmentReintentarRaid panelReintentar() {
        // Returns null instead of failing when the panel is missing or hidden, so tests can both
        // poll for it and assert that it is gone.
        Fragment f = mapa.getFragmentManager().findFragmentByTag(FragmentReintentarRaid.TAG);
        return f != null && f.isVisible() ? (FragmentReintentarRaid) f : null;
    }

    private DialogFragment dialogo(String tag) {
        // A fixed 300 ms pause lets the dialog be added before the lookup; a missing dialog fails
        // the test.
        Anfitrion.esperar(300);
        DialogFragment d = (DialogFragment) mapa.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(d);
        return d;
    }

    private View tarjeta(FragmentTaxistaList lista, String conductor) {
        RecyclerView tarjetas = lista.getView().findViewById(R.id.recyclerid);
        // A RecyclerView makes card views only when laid out, so it is laid out first. Only cards
        // that fit in that height are searched, and null means none shows that driver name.
        desplegar(tarjetas);
        for (int i = 0; i < tarjetas.getChildCount(); i++) {
            if (texto(tarjetas.getChildAt(i), R.id.namedriver).equals(conductor)) {
                return tarjetas.getChildAt(i);
            }
        }
        return null;
    }

    /** The photo the server holds is on show (not the placeholder). */
    private static boolean foto(View v, int id) {
        Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
        // Checks the drawable's class by its simple name, which tells an image loaded through
        // Picasso from the placeholder.
        return d != null && d.getClass().getSimpleName().equals("PicassoDrawable");
    }

    private boolean marcadorEn(double lat, double lon) {
        for (MarkerView m : mapboxMap.getMarkers()) {
            // Any marker within 1e-6 degrees on both coordinates counts.
            if (Math.abs(m.getPosition().getLatitude() - lat) < 1e-6 && Math.abs(m.getPosition().getLongitude() - lon) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    private static View fila(ListView filas, int i) {
        desplegar(filas);
        // The index counts laid-out rows on screen, not adapter positions beyond them.
        return filas.getChildAt(i);
    }

    private static List<String> nombres(ListView filas, int id) {
        desplegar(filas);
        List<String> n = new ArrayList<>();
        // Row texts in screen order, taken from the view with that id in each laid-out row.
        for (int i = 0; i < filas.getChildCount(); i++) {
            n.add(texto(filas.getChildAt(i), id));
        }
        return n;
    }

    /** Lays the list out as the screen would, so its rows exist. */
    private static void desplegar(ViewGroup lista) {
        // Fixed EXACTLY specs of 480 by 2000 px, so the list makes as many rows as fit in that
        // height.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 2000);
    }

    private static int posicion(Spinner tipos, String nombre) {
        for (int i = 0; i < tipos.getCount(); i++) {
            if (((TipoVehiculo) tipos.getItemAtPosition(i)).name.equals(nombre)) {
                return i;
            }
        }
        // A type name that is not found fails the test with that name as the message.
        throw new AssertionError(nombre);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String pesos(int centavos) {
        // Cents to the fare text in the default locale: 1250 gives "$ 12.50" in an English locale,
        // or "$ 12,50" where the comma is the decimal sign.
        return String.format(java.util.Locale.getDefault(), "$ %1$.2f", centavos / 100f);
    }

    private static void fijarCampo(Object o, String nombre, int valor) {
        try {
            // getDeclaredField looks only in the object's own class, not its superclasses, so the
            // field must be declared in the concrete type. Any reflection failure becomes an
            // IllegalStateException, which fails the test.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            f.setInt(o, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
