/*
 * Exercises favourite drivers and the black list end to end. Each test signs in with entrar, works
 * the app's screens (drawer lists, a shared driver link, the end-of-ride screen and a ride's
 * detail), then checks that three records agree: the widgets, the JSON array strings that
 * PreferensActivity stores, and the stub server's record for the account. The assertions show the
 * account starting with favourites drv-1 and drv-5 and with drv-2 blocked; every expected array is
 * derived from that. Results that arrive later are awaited with Anfitrion.esperar(condition,
 * millis), whose boolean is asserted so that a timeout fails the test. The helpers at the end open
 * drawer items, links, dialogs and screens and read rows.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.HistorialCarreras;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import anfitrion.Anfitrion;
import stubserver.StubServer;

/** Favourite drivers and the black list (jobs 21–23). */
public class FavoritosTest extends PruebaApp {

    /**
     * Used only to read and write the stored lists; every call is given an activity as the
     * context.
     */
    private final PreferensActivity prefs = new PreferensActivity();

    @Test
    public void theFavouritesFromTheDrawerShowNamesAndPhotos_oneIsSharedAndOneRemoved() {
        // entrar returns the map screen already signed in; the drawer and the lists below all hang
        // off it.
        Passenger_Activity mapa = entrar(MARIA);
        RecyclerView lista = abrirFavoritos(mapa);
        // The two favourites the account starts with, in the stored order drv-1 then drv-5.
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Ana Gómez", texto(lista, 0, R.id.namedriver));
        assertEquals("Marta Castillo", texto(lista, 1, R.id.namedriver));
        // A name shows at once, but the photo arrives later, so the test waits for the fetched
        // image to replace the placeholder.
        assertTrue(Anfitrion.esperar(() -> cargada(lista.getChildAt(0).findViewById(R.id.photodriver)), 10000));

        lista.getChildAt(0).findViewById(R.id.btnshare).performClick();
        // Share does not send directly: it starts a chooser, and the real send intent is nested in
        // its EXTRA_INTENT.
        Intent selector = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the driver link ending in "?f=" plus the driver key, the same form
        // enlace opens below.
        assertEquals("http://app.taxiapp.example/?f=drv-1", enviar.getStringExtra(Intent.EXTRA_TEXT));

        lista.getChildAt(0).findViewById(R.id.buttoneliminar).performClick();
        // Removal finishes after a server round trip, so the test waits for one item before
        // reading row 0, which now holds the second favourite.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 1, 10000));
        assertEquals("Marta Castillo", texto(lista, 0, R.id.namedriver));
        assertEquals(mapa.getString(R.string.conductor_eliminado), mensaje());
        // Server and local storage must both lose drv-1 and keep drv-5.
        assertEquals(List.of("drv-5"), StubServer.clientByLogin(MARIA).favorites);
        assertEquals("[\"drv-5\"]", prefs.getListadeFavoritos(mapa));
    }

    @Test
    public void aDriverLinkOffersToAddHimToTheFavourites_whichTakesHimOffTheBlackList() {
        entrar(MARIA);
        // enlace opens a second map screen from the link. The sign-in from entrar is still in
        // place when it reads the link.
        Passenger_Activity mapa = enlace("drv-2");
        // The dialog is found by tag; both the fragment and its view must exist before its texts
        // can be read.
        assertTrue(Anfitrion.esperar(() -> dialogo(mapa) != null && dialogo(mapa).getView() != null, 10000));
        View vista = dialogo(mapa).getView();
        assertEquals("Luis Herrera", ((TextView) vista.findViewById(R.id.titletaxist)).getText().toString());
        assertTrue(Anfitrion.esperar(() -> cargada(vista.findViewById(R.id.imagetaxista)), 10000));
        vista.findViewById(R.id.btnaddfavorito).performClick();
        assertTrue(Anfitrion.esperar(() -> prefs.getListadeFavoritos(mapa).contains("drv-2"), 10000));
        // The added key goes at the end, after the two starting favourites.
        assertEquals("[\"drv-1\",\"drv-5\",\"drv-2\"]", prefs.getListadeFavoritos(mapa));
        // drv-2 was the only blocked driver, so making him a favourite leaves the stored black
        // list as "[]" and the server's list empty.
        assertEquals("[]", prefs.getListadeBlackList(mapa));
        assertEquals(List.of("drv-1", "drv-5", "drv-2"), StubServer.clientByLogin(MARIA).favorites);
        assertEquals(List.of(), StubServer.clientByLogin(MARIA).blacklist);
        // After the add, no dialog is left under the tag.
        assertEquals(null, dialogo(mapa));
    }

    @Test
    public void theAddFavouriteDialogStillNamesAndAddsTheDriverAfterTheScreenTurns() {
        entrar(MARIA);
        Passenger_Activity mapa = enlace("drv-2");
        assertTrue(Anfitrion.esperar(() -> dialogo(mapa) != null && dialogo(mapa).getView() != null, 10000));
        // girar returns the activity rebuilt after rotation; the old reference no longer shows the
        // screen, so every read below goes through girada.
        Passenger_Activity girada = (Passenger_Activity) Anfitrion.girar();
        assertTrue(Anfitrion.esperar(() -> dialogo(girada) != null && dialogo(girada).getView() != null, 10000));
        assertEquals("Luis Herrera", ((TextView) dialogo(girada).getView().findViewById(R.id.titletaxist)).getText().toString());
        // the link read again opens a second dialog over the restored one: the user adds him from both
        dialogo(girada).getView().findViewById(R.id.btnaddfavorito).performClick();
        assertTrue(Anfitrion.esperar(() -> prefs.getListadeFavoritos(girada).contains("drv-2"), 10000));
        // The first click dismissed one dialog; the tag now finds the other, and adding from it
        // must not store the driver twice.
        dialogo(girada).getView().findViewById(R.id.btnaddfavorito).performClick();
        // Both dialogs must be gone.
        assertTrue(Anfitrion.esperar(() -> dialogo(girada) == null, 10000));
        // A fixed pause lets any second add reach the server before the check that drv-2 is listed
        // once.
        Anfitrion.esperar(1000);
        assertEquals(List.of("drv-1", "drv-5", "drv-2"), StubServer.clientByLogin(MARIA).favorites);
    }

    @Test
    public void aLinkToAFavouriteSaysHeIsOneAlready() {
        entrar(MARIA);
        // drv-5 is already a favourite, so the link shows a message in the feedback bar instead of
        // a dialog.
        Passenger_Activity mapa = enlace("drv-5");
        TextView aviso = mapa.findViewById(R.id.txt_error_feedback);
        assertTrue(Anfitrion.esperar(() -> mapa.getString(R.string.favorito_yafue_afregado).equals(aviso.getText().toString()), 10000));
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.container_feedback_info).getVisibility());
        assertEquals(null, dialogo(mapa));
    }

    @Test
    public void theBlackListFromTheDrawerListsTheBlockedDriverAndUnblocksHim() {
        Passenger_Activity mapa = entrar(MARIA);
        cajon(mapa, R.id.nav_blacklist);
        ListView lista = mapa.findViewById(R.id.blacklistlv);
        // A ListView only has children once its adapter is set and it is laid out; one child is
        // the single blocked driver.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getChildCount() == 1, 10000));
        View fila = lista.getChildAt(0);
        assertEquals("Luis Herrera", ((TextView) fila.findViewById(R.id.nombre_conductorBlacklist)).getText().toString());
        assertTrue(Anfitrion.esperar(() -> cargada(fila.findViewById(R.id.image_conductor)), 10000));

        fila.findViewById(R.id.removeBlacklist).performClick();
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getCount() == 0, 10000));
        // After the last driver is unblocked, the stored black list reads back as an empty string
        // here, not "[]".
        assertEquals("", prefs.getListadeBlackList(mapa));
        assertEquals(List.of(), StubServer.clientByLogin(MARIA).blacklist);
    }

    @Test
    public void blockingTheDriverAtTheEndOfTheRideTakesHimOffTheFavourites() {
        Passenger_Activity mapa = entrar(MARIA);
        // A key can be stored twice: the app appends without looking, and takes the server's
        // "already in the list" (400) for a success.
        prefs.setListadeFavoritos(Constants.LISTADEFAVORITOS, "[\"drv-1\",\"drv-1\",\"drv-5\"]", mapa);
        // The extras say the driver is a favourite and not blocked, which is why the favourite
        // label starts visible.
        CarreraFinalActivty pantalla = finDeCarrera(mapa, "Ana Gómez", "drv-1", true, false);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.txt_favorite).getVisibility());

        pantalla.findViewById(R.id.btnblacklist).performClick();
        View bloqueado = pantalla.findViewById(R.id.txtes_bloqueado);
        // Blocking answers asynchronously; the "blocked" label appearing is the sign it is done.
        assertTrue(Anfitrion.esperar(() -> bloqueado.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, pantalla.findViewById(R.id.btnblacklist).getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.txt_favorite).getVisibility());
        // Both stored copies of drv-1 are removed, not just the first one found.
        assertEquals("[\"drv-5\"]", prefs.getListadeFavoritos(mapa));
        // The blocked key is appended after the starting drv-2.
        assertEquals("[\"drv-2\",\"drv-1\"]", prefs.getListadeBlackList(mapa));
        assertEquals(List.of("drv-5"), StubServer.clientByLogin(MARIA).favorites);
        assertEquals(List.of("drv-2", "drv-1"), StubServer.clientByLogin(MARIA).blacklist);
    }

    @Test
    public void aBlockedDriverMadeAFavouriteAtTheEndOfTheRideLeavesTheBlackList() {
        Passenger_Activity mapa = entrar(MARIA);
        // setBlackList takes the context first and the key second, unlike setListadeFavoritos. The
        // value holds drv-2 twice.
        prefs.setBlackList(mapa, "blacklist", "[\"drv-2\",\"drv-2\"]");
        // This time the extras say blocked and not a favourite.
        CarreraFinalActivty pantalla = finDeCarrera(mapa, "Luis Herrera", "drv-2", false, true);

        pantalla.findViewById(R.id.btn_favoritos).performClick();
        View favorito = pantalla.findViewById(R.id.txt_favorite);
        assertTrue(Anfitrion.esperar(() -> favorito.getVisibility() == View.VISIBLE, 10000));
        // Favouriting appends drv-2, and both copies of it leave the black list, which becomes
        // "[]".
        assertEquals("[\"drv-1\",\"drv-5\",\"drv-2\"]", prefs.getListadeFavoritos(mapa));
        assertEquals("[]", prefs.getListadeBlackList(mapa));
        assertEquals(List.of(), StubServer.clientByLogin(MARIA).blacklist);
    }

    @Test
    public void blockingTheDriverFromARideDetailTakesHimOffTheFavourites() {
        Passenger_Activity mapa = entrar(MARIA);
        prefs.setListadeFavoritos(Constants.LISTADEFAVORITOS, "[\"drv-5\",\"drv-5\",\"drv-1\"]", mapa);
        // the ride of the history as Fragment_HistorialCarreras builds it, and the intent that
        // Passenger_Activity.onMoreOptionHistorial opens it with
        HistorialCarreras carrera = new HistorialCarreras("drv-5", StubServer.HOST + "/img/drv-5", "Marta Castillo",
                "505", "veh-5", "r-7", "2024-05-02T10:00:00Z", "Vía España", "Calle 50", "2024-05-02T10:20:00Z",
                new LatLng(8.98, -79.52), new LatLng(8.97, -79.53), "Vía España", "1.6", 450);
        // The ride travels to the detail screen under the extra key "mcurrentTaxi".
        Intent detalle = new Intent(mapa, activity_showInfo_conductor.class).putExtra("mcurrentTaxi", carrera);
        activity_showInfo_conductor pantalla = Anfitrion.abrir(activity_showInfo_conductor.class, detalle);
        // drv-5 is among the stored favourites, so the detail opens labelled as a favourite.
        assertEquals(mapa.getString(R.string.es_favorito), ((TextView) pantalla.findViewById(R.id.txt_esfavorito)).getText().toString());

        pantalla.findViewById(R.id.btimg_blacklist).performClick();
        assertTrue(Anfitrion.esperar(() -> prefs.getListadeBlackList(mapa).contains("drv-5"), 10000));
        assertEquals(pantalla.getString(R.string.agregado_blacklist), mensaje());
        assertEquals(pantalla.getString(R.string.es_bloqueado), ((TextView) pantalla.findViewById(R.id.txt_esfavorito)).getText().toString());
        // Both copies of drv-5 are removed from the favourites, leaving drv-1.
        assertEquals("[\"drv-1\"]", prefs.getListadeFavoritos(mapa));
        assertEquals("[\"drv-2\",\"drv-5\"]", prefs.getListadeBlackList(mapa));
        assertEquals(List.of("drv-1"), StubServer.clientByLogin(MARIA).favorites);
        assertEquals(List.of("drv-2", "drv-5"), StubServer.clientByLogin(MARIA).blacklist);
    }

    @Test
    public void withTheServerUnreachableTheFavouritesOfferARetryThatLoadsThem() {
        Passenger_Activity mapa = entrar(MARIA);
        // The server is stopped before the drawer item is chosen, so the very first load fails and
        // the retry layout appears.
        StubServer.stop();
        cajon(mapa, R.id.nav_favorito);
        assertTrue(Anfitrion.esperar(() -> visible(mapa, R.id.layout_reintentarFav), 10000));

        // It is restarted before the retry is pressed, so the retry can succeed.
        StubServer.start();
        mapa.findViewById(R.id.btn_retry_favorite).performClick();
        RecyclerView lista = mapa.findViewById(R.id.recyclerfavoritos);
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 2, 10000));
        // A successful load hides the retry layout and shows the list again.
        assertFalse(visible(mapa, R.id.layout_reintentarFav));
        assertEquals(View.VISIBLE, lista.getVisibility());
    }

    @Test
    public void aRetryAfterSomeFavouritesLoadedAddsOnlyTheRest() {
        Passenger_Activity mapa = entrar(MARIA);
        // Each driver's request starts from a task of the app: held here, so that the server goes
        // down after the first driver and before the second.
        List<Runnable> tareas = new CopyOnWriteArrayList<>();
        // Replacing the AsyncTask executor with tareas::add queues every task instead of running
        // it, so the test decides when each one starts.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        cajon(mapa, R.id.nav_favorito);
        RecyclerView lista = mapa.findViewById(R.id.recyclerfavoritos);
        // The first released batch loads the first driver.
        soltar(tareas);
        // Both conditions together mean the first driver is in and the next task has been queued,
        // but has not run yet.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 1 && !tareas.isEmpty(), 10000));
        StubServer.stop();
        // The second driver's task now runs with the server down and fails.
        soltar(tareas);
        assertTrue(Anfitrion.esperar(() -> visible(mapa, R.id.layout_reintentarFav), 10000));

        StubServer.start();
        // Restoring the normal executor lets the retry's tasks run by themselves.
        ShadowPausedAsyncTask.reset();
        mapa.findViewById(R.id.btn_retry_favorite).performClick();
        // After the retry, two items and two laid-out rows are expected.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == 2 && lista.getChildCount() == 2, 10000));
        // The extra wait would let a late duplicate appear; the count must still be 2, in the
        // original order.
        Anfitrion.esperar(500);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Ana Gómez", texto(lista, 0, R.id.namedriver));
        assertEquals("Marta Castillo", texto(lista, 1, R.id.namedriver));
    }

    @Test
    public void driversWithoutPhotosAreListed_asFavouritesBlockedAndInThePicker() {
        // Assigns the inherited mapa field rather than a local.
        mapa = entrar(MARIA);
        // the server's answer for a driver with no photos: an empty array
        StubServer.driver("drv-5").smallImages = new JsonArray();
        StubServer.driver("drv-2").smallImages = new JsonArray();
        RecyclerView lista = abrirFavoritos(mapa);
        // The second favourite still gets a row and a name without any photo.
        assertEquals("Marta Castillo", texto(lista, 1, R.id.namedriver));

        cajon(mapa, R.id.nav_blacklist);
        ListView negra = mapa.findViewById(R.id.blacklistlv);
        assertTrue(Anfitrion.esperar(() -> negra.getAdapter() != null && negra.getChildCount() == 1, 10000));
        assertEquals("Luis Herrera", ((TextView) negra.getChildAt(0).findViewById(R.id.nombre_conductorBlacklist)).getText().toString());
        // Back closes the black list before the request form is used.
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(300);

        puntos();
        // With route points set by puntos(), the form's "only favourites" button opens the picker
        // of drivers.
        abrirFormulario().getView().findViewById(R.id.btn_solofavoritos).performClick();
        Anfitrion.esperar(300);
        // The picker is registered under FragmentPiqueras.TAG, and is read here as a
        // SeleccionFragment.
        SeleccionFragment selector = (SeleccionFragment) mapa.getFragmentManager().findFragmentByTag(FragmentPiqueras.TAG);
        ListView filas = selector.getView().findViewById(R.id.list_favoritos);
        // Two rows means both favourites are offered, including drv-5, who has no photos.
        assertTrue(Anfitrion.esperar(() -> filas.getAdapter() != null && filas.getAdapter().getCount() == 2, 10000));
    }

    @Test
    public void withNoFavouritesStoredTheListSaysSo() {
        Passenger_Activity mapa = entrar(MARIA);
        // the empty value as read back from storage after the app's process restarted: a string
        // of its own, not the "" of the code
        PreferenceManager.getDefaultSharedPreferences(mapa).edit()
                .putString(Constants.LISTADEFAVORITOS, new String("")).commit();
        // Opening the favourites with that stored value must end on the "no favourites" text
        // within 5 s.
        cajon(mapa, R.id.nav_favorito);
        assertTrue(Anfitrion.esperar(() -> visible(mapa, R.id.txtsin_favoritos), 5000));
        // No dialog may stay showing once the empty state is reached.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whenTheSessionHasEndedTheBlackListGoesBack() {
        Passenger_Activity mapa = entrar(MARIA);
        // Ending the sessions makes the server refuse the account's next requests.
        StubServer.endSessions();
        cajon(mapa, R.id.nav_blacklist);
        // The black list fragment is added at once, and is taken away again when its load is
        // refused.
        assertTrue(mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera) instanceof BlackListFragment);
        assertTrue(Anfitrion.esperar(() -> mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera) == null, 10000));
    }

    @Test
    public void theNextRequestCarriesTheListsAsChangedInTheApp_andTheOffersHonourThem() {
        mapa = entrar(MARIA);
        RecyclerView lista = abrirFavoritos(mapa);
        // Removes row 0 twice; quedan is the number of rows expected after each removal, 1 then 0.
        for (int quedan = 1; quedan >= 0; quedan--) {
            lista.getChildAt(0).findViewById(R.id.buttoneliminar).performClick();
            // Copied to an effectively final local so the lambda can capture it.
            int n = quedan;
            assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == n, 10000));
        }
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(300);

        puntos();
        abrirFormulario().getView().findViewById(R.id.btnpedirtaxi).performClick();
        assertTrue(Anfitrion.esperar(() -> StubServer.lastRide() != null, 8000));
        StubServer.Ride r = StubServer.lastRide();
        // With no favourites left, the ride request leaves out the "favorites" key entirely; the
        // message prints the whole request if it fails.
        assertFalse(r.req.toString(), r.req.has("favorites"));
        // The black list goes out exactly as stored, holding drv-2.
        assertEquals("[\"drv-2\"]", r.req.get("blacklist").toString());
        // The four offers must all come from drivers other than the blocked drv-2.
        assertTrue(Anfitrion.esperar(() -> r.offers.size() == 4, 10000));
        assertFalse(r.offers.containsValue("drv-2"));
    }

    // region helpers

    /** The user opens a driver's link that someone shared: Android starts the map screen with it. */
    /** The screen Passenger_Activity opens when the driver stops a ride of 450 (onEndRide). */
    private static CarreraFinalActivty finDeCarrera(Passenger_Activity mapa, String nombre, String conductor,
            boolean favorito, boolean bloqueado) {
        // The extras carry a price of 450, the name, both flags, and a photo URL built from the
        // stub host, "/img/" and the driver key.
        Intent fin = new Intent(mapa, CarreraFinalActivty.class)
                .putExtra("precioCarrera", 450)
                .putExtra("nombre", nombre)
                .putExtra("isfavorite", favorito)
                .putExtra("isBlacklist", bloqueado)
                .putExtra("url", StubServer.HOST + "/img/" + conductor)
                .putExtra("driverKey", conductor);
        return Anfitrion.abrir(CarreraFinalActivty.class, fin);
    }

    private static Passenger_Activity enlace(String conductor) {
        Passenger_Activity mapa = Anfitrion.abrir(Passenger_Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.taxiapp.example/?f=" + conductor)));
        // A fixed wait gives the screen time to act on the link before the caller looks for a
        // dialog or message.
        Anfitrion.esperar(500);
        return mapa;
    }

    /** Chooses that item of the drawer's menu. */
    private static void cajon(Passenger_Activity mapa, int item) {
        NavigationView menu = mapa.findViewById(R.id.nav_view);
        // Runs the item as a tap in the drawer would.
        menu.getMenu().performIdentifierAction(item, 0);
        // Pending fragment transactions are run now, so the item's fragment and its views can be
        // found right after this returns.
        mapa.getFragmentManager().executePendingTransactions();
    }

    /** Lets the held tasks run, each on a thread of its own, as the app's executor would. */
    private static void soltar(List<Runnable> tareas) {
        // A CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop is allowed.
        // Tasks queued while this runs wait for the next soltar.
        for (Runnable t : tareas) {
            tareas.remove(t);
            new Thread(t).start();
        }
    }

    private static FragmentAddFavoriteDialog dialogo(Passenger_Activity mapa) {
        // Null when no dialog is showing under the tag.
        return (FragmentAddFavoriteDialog) mapa.getFragmentManager().findFragmentByTag(FragmentAddFavoriteDialog.TAG);
    }

    private RecyclerView abrirFavoritos(Passenger_Activity mapa) {
        cajon(mapa, R.id.nav_favorito);
        RecyclerView lista = mapa.findViewById(R.id.recyclerfavoritos);
        // The expected count is read from the server's record when the helper is called.
        int esperados = StubServer.clientByLogin(MARIA).favorites.size();
        // Both the adapter count and the laid-out children must match, so rows can be read with
        // getChildAt.
        assertTrue(Anfitrion.esperar(() -> lista.getAdapter().getItemCount() == esperados
                && lista.getChildCount() == esperados, 10000));
        return lista;
    }

    private static boolean visible(Passenger_Activity mapa, int id) {
        View v = mapa.findViewById(id);
        // Null is treated as not visible, since a view may be absent while its fragment is not
        // attached.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Whether Picasso has put the photo it fetched in place of the placeholder. */
    private static boolean cargada(ImageView foto) {
        // The drawable's class is compared by simple name, as a string.
        return foto.getDrawable() != null && foto.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static String texto(RecyclerView lista, int fila, int id) {
        // getChildAt indexes laid-out rows, so the row number equals the adapter position only
        // while every row is on screen.
        return ((TextView) lista.getChildAt(fila).findViewById(id)).getText().toString();
    }
}
