/*
 * Each test gets the stub server and location permission before it starts; after it ends, the app
 * and the server are shut down. The helpers follow the user's path in order. entrar launches the
 * splash screen and signs in with Google, returning the map screen. origen, destino and
 * abrirFormulario all work on the mapa field, so a subclass sets it first, as from entrar's
 * result. origen must run before destino, because destino uses the map origen stores. The static
 * helpers inspect the window itself: tutorial overlays, the open dialog, drawn pixels and
 * synthetic touches.
 */
package com.zalneren.passengerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalneren.passengerapp.Login.FragementLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import anfitrion.Anfitrion;
import stubserver.StubServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The app started as a user starts it, against the stub server: what every job test begins with. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    /** A client of the stub server's data: favourites drv-1 and drv-5, drv-2 blocked. */
    protected static final String MARIA = "maria.fernandez";

    /** The pickup (the GPS fix) and the destination (the map dragged there). */
    protected static final LatLng ORIGEN = new LatLng(8.9700, -79.5330);
    protected static final LatLng DESTINO = new LatLng(8.9850, -79.5200);

    protected Passenger_Activity mapa;
    /**
     * Filled by origen once the map is ready; destino needs it for its projection and camera.
     */
    protected MapboxMap mapboxMap;

    @Before
    public void servidor() throws InterruptedException {
        // another test run on this machine may hold the server's ports for a while: wait for them
        for (long fin = System.currentTimeMillis() + 900_000; ; Thread.sleep(2000)) {
            try {
                StubServer.start();
                break;
            } catch (RuntimeException ocupado) {
                // Until 900 000 ms (15 minutes) have passed, the loop sleeps 2 s and tries again;
                // after that the last failure is rethrown.
                if (System.currentTimeMillis() > fin) {
                    throw ocupado;
                }
            }
        }
        // Set on every run because these are static fields of the server class, which outlive any
        // single test.
        StubServer.reset();
        StubServer.paceMs = 50;
        // Granted before entrar opens any screen, so the app finds location already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void cerrar() {
        // the app's socket listeners are static: its connections end with the test, not in the next one
        StubServer.dropConnections();
        // The short wait runs the main looper over what the dropped connections leave queued,
        // before the activities are closed.
        Anfitrion.esperar(300);
        Anfitrion.terminar();
        // a test that draws real pixels runs in a sandbox of its own, with its own copy of the server
        StubServer.stop();
    }

    // region the user's steps to a ride

    /** The first GPS fix is the pickup; the app finds its name. */
    protected void origen() {
        // An array holds the map because the lambda may only assign through an effectively final
        // variable. getMapAsync may answer later, so the looper is run for up to 3 s until it has.
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) mapa.findViewById(R.id.mapview)).getMapAsync(x -> m[0] = x);
        assertTrue(Anfitrion.esperar(() -> m[0] != null, 3000));
        mapboxMap = m[0];
        Anfitrion.ubicacion(ORIGEN.getLatitude(), ORIGEN.getLongitude());
        TextView origen = mapa.findViewById(R.id.origin);
        // Only the text's becoming non-empty is checked, not its value; 8 s leaves room for the
        // app to find the place's name.
        assertTrue(Anfitrion.esperar(() -> origen.getText().length() > 0, 8000));
    }

    /** The map dragged to the destination, and its centre button tapped. */
    protected void destino() {
        // The drag is the destination's screen point minus the camera target's. For example, a
        // destination drawn at (230, 250) with the target at (180, 320) gives simulateScroll(50,
        // -70).
        PointF a = mapboxMap.getProjection().toScreenLocation(DESTINO);
        PointF c = mapboxMap.getProjection().toScreenLocation(mapboxMap.getCameraPosition().target);
        mapboxMap.simulateScroll(a.x - c.x, a.y - c.y);
        mapa.findViewById(R.id.centerButton).performClick();
        TextView destino = mapa.findViewById(R.id.dest);
        assertTrue(Anfitrion.esperar(() -> destino.getText().length() > 0, 8000));
    }

    protected void puntos() {
        origen();
        destino();
    }

    /** Taps Next on the map: the request form opens. */
    protected Fragment_PedirCarrera abrirFormulario() {
        View siguiente = mapa.findViewById(R.id.nextButton);
        // The button takes no tap within a second of its last one (at 0): the device is up longer than that.
        if (SystemClock.elapsedRealtime() < 1100) {
            // For example, at 300 ms of uptime the clock moves on 800 ms, to 1100, just past the
            // one-second guard.
            Anfitrion.adelantar(Duration.ofMillis(1100 - SystemClock.elapsedRealtime()));
        }
        long t = SystemClock.uptimeMillis();
        // A real down and up pair is sent rather than performClick, so the button's own touch
        // handling runs; the up follows the down 50 ms later at the same point.
        siguiente.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        siguiente.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Half a second of looper time lets the fragment transaction commit before the container
        // is looked up.
        Anfitrion.esperar(500);
        Fragment f = mapa.getFragmentManager().findFragmentById(R.id.containerhistorialcarrrera);
        // The failure message names what was found instead, or null when the container holds
        // nothing.
        assertTrue(String.valueOf(f), f instanceof Fragment_PedirCarrera);
        return (Fragment_PedirCarrera) f;
    }

    // endregion

    /** Launches the app from its launcher and follows it to the next screen it opens. */
    protected Activity lanzar() {
        Anfitrion.abrir(Pantalla_Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Returns null when no screen of the app opens within 10 s.
        return Anfitrion.seguir(10000);
    }

    /** From the launcher, signs in with Google as this account; returns the map screen. */
    protected Passenger_Activity entrar(String cuenta) {
        Activity login = lanzar();
        // Fails when the splash screen leads anywhere but the login screen within 10 s.
        assertTrue(login instanceof FragementLogin);
        login.findViewById(R.id.btngoogle).performClick();
        // The account name serves as both arguments, so cuentaGoogle puts it in the ID-token,
        // e-mail and display-name extras.
        Anfitrion.cuentaGoogle(login, cuenta, cuenta);
        Activity mapa = Anfitrion.seguir(10000);
        assertTrue(String.valueOf(mapa), mapa instanceof Passenger_Activity);
        Anfitrion.esperar(1000);
        return (Passenger_Activity) mapa;
    }

    /**
     * The host draws no frames: a second of them, so that slides and drawers move on as on a screen.
     * What the user sees (visto, pantalla) needs real pixels: @GraphicsMode(NATIVE) on the test.
     */
    protected static void cuadros(Activity a) {
        // Sixty passes of one draw and 16 ms each come to 960 ms, about a second at 60 frames per
        // second; each draw goes into a bitmap that is thrown away.
        for (int i = 0; i < 60; i++) {
            pantalla(a.getWindow().getDecorView());
            Anfitrion.esperar(16);
        }
    }

    /** The user taps away the tutorial's overlays, one after another, as they come. */
    protected static void sinTutorial(Activity a) {
        // At most ten overlays are closed, so a tutorial that keeps adding them cannot hold the
        // test forever; the 400 ms lets the next one appear.
        for (int vuelta = 0; vuelta < 10 && !capas(a).isEmpty(); vuelta++) {
            cerrar(capas(a).get(0));
            Anfitrion.esperar(400);
        }
    }

    /** The show-case overlays on the screen now. */
    protected static List<MaterialShowcaseView> capas(Activity a) {
        // Only direct children of the decor view are found, so an overlay nested deeper is missed.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        List<MaterialShowcaseView> capas = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                capas.add((MaterialShowcaseView) decor.getChildAt(i));
            }
        }
        return capas;
    }

    /** Taps the overlay's dismiss text. */
    protected static void cerrar(MaterialShowcaseView capa) {
        ((ViewGroup) capa.getChildAt(0)).getChildAt(1).performClick();
    }

    /** The message of the dialog open now. */
    protected static String mensaje() {
        // Only the most recent dialog is read; the assertion fails when there is none or it is no
        // longer showing.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    /** The user sees that view: hiding it changes what the screen shows where it is. */
    protected static boolean visto(View v) {
        // A hidden view, or one that is zero wide or high, counts as unseen without anything being
        // drawn.
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        // The whole window is drawn with and without the view, and the pixels are compared inside
        // the view's window rectangle, clipped to the bitmap; one differing pixel is enough. A
        // view fully covered by another, or drawn in the colours of what lies behind it, counts as
        // unseen.
        Bitmap con = pantalla(v);
        v.setVisibility(View.INVISIBLE);
        Bitmap sin = pantalla(v);
        // Restored to VISIBLE rather than to a saved state; isShown having passed, the view was
        // VISIBLE already.
        v.setVisibility(View.VISIBLE);
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        for (int x = Math.max(0, xy[0]); x < Math.min(con.getWidth(), xy[0] + v.getWidth()); x++) {
            for (int y = Math.max(0, xy[1]); y < Math.min(con.getHeight(), xy[1] + v.getHeight()); y++) {
                if (con.getPixel(x, y) != sin.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The whole window as the screen shows it. */
    protected static Bitmap pantalla(View v) {
        View raiz = v.getRootView();
        // Uses the root's size, so a window not yet laid out (width 0) makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        return b;
    }

    /** A finger on the screen: down at the middle of the view, moved by dy pixels, and up. */
    protected static void tocar(View v, float dy) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // The centre in window coordinates: a view at (20, 100) sized 200×50 is touched at (120,
        // 125).
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        View raiz = v.getRootView();
        long t = SystemClock.uptimeMillis();
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 30 ms apart each add a tenth of dy, so dy 200 goes 20, 40 … 200. With dy 0 no
        // move is sent, which makes it a plain tap; the up comes at 400 ms at the final point.
        for (int i = 1; i <= 10 && dy != 0; i++) {
            raiz.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
        Anfitrion.esperar(300);
    }
}
