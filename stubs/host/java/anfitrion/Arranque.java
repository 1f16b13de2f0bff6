/*
 * Runs as one Robolectric test with native graphics at a 360×640 dp size, so foto draws real
 * pixels. Pictures are numbered by the pantallas counter, which also ends the loop after eight.
 * The map screen gets a second picture after a GPS fix.
 */
package anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.Pantalla_Splash;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command (README): starts the stub server, launches Pantalla_Splash as Android does from
 * the launcher, lets the app run, and writes a PNG of each screen it reaches to target/screens/.
 * On the login screen it signs in with Google, the sign-in host's part done here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    private int pantallas;

    @Test
    public void arrancar() throws Exception {
        StubServer.start();
        // the user lets the app use the location, as Android asks on the first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity a = Anfitrion.abrir(Pantalla_Splash.class, lanzador);
        foto(a);
        while (pantallas < 8 && (a = Anfitrion.seguir(15000)) != null) {
            Anfitrion.esperar(2000);
            foto(a);
            if (a instanceof FragementLogin) {
                a.findViewById(R.id.btngoogle).performClick();
                Anfitrion.esperar(500);
                Anfitrion.cuentaGoogle(a, "pasajero@correo.example", "Pasajero");
            } else if (a instanceof Passenger_Activity) {
                // the device's position: a street of the service area
                Anfitrion.ubicacion(8.9760, -79.5250);
                Anfitrion.esperar(4000);
                foto(a);
            }
        }
        Anfitrion.terminar();
        StubServer.stop();
    }

    private void foto(Activity a) throws Exception {
        View raiz = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", ++pantallas, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + f);
    }
}
