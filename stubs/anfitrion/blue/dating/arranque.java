// The start (not a test): runs the app under Robolectric, its host, from the launcher preinicio, and
// prints the dialog or screen reached, with a PNG of it in target/arranque.png.
//   mvn test -Dtest=arranque                 a new user
//   mvn test -Dtest=arranque -Dregistrado    a user who signed up on an earlier run
package blue.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class arranque {

	@Test
	public void arrancar() throws Exception {
		anfitrion.preparar(40.4168, -3.7038);
		if (System.getProperty("registrado") != null) {
			registrado();
		}
		Activity actividad = Robolectric.buildActivity(preinicio.class).setup().get();
		anfitrion.servicios();
		AlertDialog dialogo = anfitrion.esperar(anfitrion::dialogo);
		Activity otra = anfitrion.siguiente();
		if (otra != null) {
			actividad = otra;
			anfitrion.servicios();
			dialogo = anfitrion.esperar(anfitrion::dialogo);
		}
		System.out.println("== " + actividad.getClass().getSimpleName());
		View vista = actividad.getWindow().getDecorView();
		if (dialogo != null) {
			System.out.println(shadowOf(dialogo).getMessage());
			vista = dialogo.getWindow().getDecorView();
		}
		else {
			textos(vista);
		}
		Bitmap bm = Bitmap.createBitmap(Math.max(vista.getWidth(), 1), Math.max(vista.getHeight(), 1), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(bm));
		File png = new File("target/arranque.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + png.getAbsolutePath());
	}

	// A user who signed up on an earlier run: the server knows them and the SD card holds their id
	private void registrado() throws Exception {
		anfitrion.usuario(anfitrion.alta("ES", 1, "Ana", 40.4168, -3.7038, null));
		anfitrion.app().getSharedPreferences("usuario", 0).edit().putString("pais", "ES").putInt("busca", 1).commit();
	}

	private void textos(View v) {
		if (v instanceof TextView && v.isShown()) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				textos(g.getChildAt(i));
			}
		}
	}
}
