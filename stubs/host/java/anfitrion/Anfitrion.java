/*
 * One open activity controller and one controller per service class are kept in static fields,
 * shared by every call until terminar clears them. The other methods build on esperar. Each pass
 * starts the pending services, drains the main looper and checks the condition. It then sleeps 10
 * ms of wall time and moves the looper clock 10 ms, so the shadow clock roughly follows real time.
 * abrir closes the previous activity before building the next one, and seguir hands the next
 * explicit started intent to abrir.
 */
package anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, which Robolectric leaves to its caller: it opens the activities the app
 * starts, creates the services it starts or binds, and runs the main looper with the clock moving
 * as real time does. Used by the start command (Arranque) and by the tests.
 */
public final class Anfitrion {

    private static final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
    private static ActivityController<? extends Activity> actual;

    private Anfitrion() {
    }

    /** Opens an activity as Android would, and starts or binds the services it asks for. */
    public static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        if (actual != null) {
            cerrarActual();
        }
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).create();
        atenderServicios();
        c.start().postCreate(null).resume().visible().windowFocusChanged(true);
        actual = c;
        return c.get();
    }

    /** Waits for the app to start an activity of its own and opens it; returns it, or null. */
    public static Activity seguir(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] siguiente = new Intent[1];
        esperar(() -> {
            // an activity of another program (a sign-in screen, a share sheet) is not this app's
            while (siguiente[0] == null && shadowOf(app).peekNextStartedActivity() != null) {
                Intent i = shadowOf(app).getNextStartedActivity();
                siguiente[0] = i.getComponent() == null ? null : i;
            }
            return siguiente[0] != null;
        }, ms);
        if (siguiente[0] == null) {
            return null;
        }
        try {
            return abrir(Class.forName(siguiente[0].getComponent().getClassName()).asSubclass(Activity.class), siguiente[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for a while, the clock moving as real time does. */
    public static void esperar(long ms) {
        esperar(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or the time is out; says whether it holds. */
    public static boolean esperar(BooleanSupplier condicion, long ms) {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            atenderServicios();
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= fin) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Moves the clock on (a timer of the app runs out), running what falls due. */
    public static void adelantar(Duration tiempo) {
        shadowOf(Looper.getMainLooper()).idleFor(tiempo);
        esperar(50);
    }

    /** The sign-in host's part: hands back the Google account the sign-in screen asked for. */
    public static void cuentaGoogle(Activity a, String idToken, String nombre) {
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken)
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, idToken)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, nombre));
    }

    /** The sign-in host's part: hands back the Facebook access token the login asked for. */
    public static void cuentaFacebook(Activity a, String token, String nombre) {
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
                .putExtra(LoginManager.EXTRA_FIRST_NAME, nombre));
    }

    /** The device's GPS: a fix at this point, as Android's LocationManager delivers it. */
    public static void ubicacion(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** The user goes to the home screen: the open screen is paused and stopped. */
    public static void alFondo() {
        actual.pause().stop();
        esperar(300);
    }

    /** An intent for the screen on top of its task (a notification tapped) brings it back to the front. */
    public static void alFrente(Intent intent) {
        actual.restart().newIntent(intent).resume();
        esperar(500);
    }

    /** The device turns: the open screen is destroyed and made again from its saved state. */
    public static Activity girar() {
        actual.recreate();
        esperar(500);
        return actual.get();
    }

    /** The activity open now. */
    public static Activity actual() {
        return actual == null ? null : actual.get();
    }

    /** Closes what is open and forgets the services, as when the app's process ends. */
    public static void terminar() {
        if (actual != null) {
            cerrarActual();
            actual = null;
        }
        for (ServiceController<? extends Service> s : servicios.values()) {
            s.destroy();
        }
        servicios.clear();
    }

    private static void cerrarActual() {
        Activity a = actual.get();
        if (!a.isDestroyed()) {
            actual.pause().stop();
            if (a.isFinishing()) {
                actual.destroy();
            }
        }
    }

    /** A service the app starts is created and started; binding it hands on its binder. */
    private static void atenderServicios() {
        Application app = RuntimeEnvironment.getApplication();
        Intent pedido;
        while ((pedido = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> s = servicio(pedido);
            if (s != null) {
                // The start id is the current uptime, not the 1, 2, 3 sequence Android gives a
                // service's start requests.
                s.startCommand(0, (int) SystemClock.uptimeMillis());
            }
        }
    }

    private static ServiceController<? extends Service> servicio(Intent intent) {
        ComponentName nombre = intent.getComponent();
        if (nombre == null) {
            return null;
        }
        ServiceController<? extends Service> s = servicios.get(nombre.getClassName());
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(nombre.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            servicios.put(nombre.getClassName(), s);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindService(nombre, s.get().onBind(intent));
        }
        return s;
    }
}
