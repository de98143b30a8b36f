// Stand-in for the host's part (Android is the host; here Robolectric is), shared by the tests and
// the start: SD card, last known location, the services the app starts, the server replacement.
package blue.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import servidor.ServidorCitas;

public class anfitrion {

	// SD card mounted, a last known position (latitude, longitude) and the server replacement running
	public static void preparar(double x, double y) throws Exception {
		ServidorCitas.iniciar();
		ServidorCitas.vaciar();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(x);
		loc.setLongitude(y);
		LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		Robolectric.buildContentProvider(medios.class).create(MediaStore.AUTHORITY);
	}

	// The host's media provider, as far as a camera intent needs it: a file it scans keeps its own Uri
	public static class medios extends ContentProvider {
		@Override
		public Bundle call(String metodo, String arg, Bundle datos) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Runs each service the app has started, as the host would
	@SuppressWarnings("unchecked")
	public static void servicios() throws Exception {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(c)) {
				Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent();
			}
			else {
				Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, 1);
			}
		}
	}

	// Lets the main thread and the app's background work run until the supplier gives something (or 20 s pass)
	public static <T> T esperar(Supplier<T> hasta) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T t = hasta.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		return null;
	}

	// Clicks a button of the dialog on screen and runs what the click posts
	public static void clicar(int boton) throws InterruptedException {
		esperar(anfitrion::dialogo).getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The dialog on screen, once no progress dialog is left
	public static AlertDialog dialogo() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	// The message of the next dialog the app shows
	public static String mensaje() throws InterruptedException {
		AlertDialog d = esperar(anfitrion::dialogo);
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	// Taps the view and answers the message of the dialog it brings, closing it
	public static String pulsar(View v) throws InterruptedException {
		v.performClick();
		String m = mensaje();
		dialogo().dismiss();
		return m;
	}

	// Another user signing up on the server from their own phone, looking for a woman (tipo 1) or a man
	// (tipo 2), with a photo in slot 1 if given: "id@codigo"
	public static String alta(String pais, int tipo, String nombre, double x, double y, byte[] foto) throws Exception {
		String[] campos = {"pais", pais, "tipo", "" + tipo, "nombre", nombre, "edad", "30",
				"observ", "Me gusta viajar y leer", "mapa", "true", "x", "" + x, "y", "" + y};
		String r = enviar("guardarprimeravez.php", campos, null);
		String usu = r.substring(r.indexOf("NUEVOUSU:") + 9, r.indexOf(';')).replace('-', '@');
		if (foto != null) {
			String[] mas = Arrays.copyOf(campos, campos.length + 4);
			mas[campos.length] = "idusu";
			mas[campos.length + 1] = usu.substring(0, usu.indexOf('@'));
			mas[campos.length + 2] = "codigo";
			mas[campos.length + 3] = usu.substring(usu.indexOf('@') + 1);
			enviar("guardarperfil.php", mas, foto);
		}
		return usu;
	}

	static String enviar(String pagina, String[] campos, byte[] foto) throws Exception {
		HttpPost post = new HttpPost("http://www.appserver.example/dating/" + pagina);
		MultipartEntity datos = new MultipartEntity();
		for (int i = 0; i < campos.length; i += 2) {
			datos.addPart(campos[i], new StringBody(campos[i + 1]));
		}
		if (foto != null) datos.addPart("foto1", new ByteArrayBody(foto, "foto.jpg"));
		post.setEntity(datos);
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	// The app's own account ("id@codigo"), as an earlier sign-up left it on the SD card
	public static void usuario(String usu) throws Exception {
		File f = new File(perfil.getTempFile(app(), 1).getParentFile(), "vinebre_dating.txt");
		try (FileWriter w = new FileWriter(f)) {
			w.write(usu);
		}
	}

	// A JPEG photo of w x h pixels
	public static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 120, 60));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	// The next activity the app has started, built from its intent and shown
	public static Activity siguiente() throws Exception {
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i == null) return null;
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}
}
