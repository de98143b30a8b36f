/*
 * Robolectric tests of registering, editing, loading and deleting a profile. Helpers fill the form
 * and add a photo: they answer the photo dialogs, then hand back a JPEG through the camera's
 * output file or a gallery Uri. Another helper presses send and reads the message shown. The tests
 * cover a new user's upload through guardarprimeravez to inicio, the order of form checks, photo
 * slots and scaling, and editing a stored profile through preperfil. They also cover deletion
 * through eliminarperfil, and failures with the server stopped or refusing the user.
 */
package blue.dating;

import static blue.dating.anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCitas;

@RunWith(RobolectricTestRunner.class)
public class perfilTest {

	@Before
	public void antes() throws Exception {
		preparar(40.4168, -3.7038);
	}

	private static void escribir(File f, byte[] datos) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(datos);
		}
	}

	private static void rellenar(Activity p, String nombre, String edad, int busca, String observ) {
		((TextView) p.findViewById(R.id.c_nombre)).setText(nombre);
		((TextView) p.findViewById(R.id.c_edad)).setText(edad);
		((Spinner) p.findViewById(R.id.c_busca)).setSelection(busca);
		((TextView) p.findViewById(R.id.c_observ)).setText(observ);
	}

	// The user adds a photo from the camera or the gallery; the host hands back a JPEG of w x h
	private static void anadirFoto(Activity p, boolean camara, int w, int h) throws Exception {
		p.findViewById(R.id.btnfotos).performClick();
		// The fotos_texto explanation is accepted if it shows. The next dialog picks the camera
		// with the positive button or the gallery with the negative one.
		if (mensaje().equals(p.getString(R.string.fotos_texto))) {
			clicar(AlertDialog.BUTTON_POSITIVE);
		}
		clicar(camara ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		Intent pedido = shadowOf(p).getNextStartedActivityForResult().intent;
		Intent datos = null;
		if (camara) {
			// The camera result carries no data: the JPEG is written to the file named in
			// EXTRA_OUTPUT. The gallery result carries a Uri to a cache file.
			escribir(new File(((Uri) pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg(w, h));
		}
		else {
			File f = new File(app().getCacheDir(), "galeria.jpg");
			escribir(f, jpeg(w, h));
			datos = new Intent().setData(Uri.fromFile(f));
		}
		shadowOf(p).receiveResult(pedido, Activity.RESULT_OK, datos);
		// Clearing the started activities keeps later getNextStartedActivity calls from returning
		// the photo request.
		shadowOf(app()).clearNextStartedActivities();
	}

	private static String enviar(Activity p) throws Exception {
		return pulsar(p.findViewById(R.id.btnenv));
	}

	@Test
	public void altaDeUnUsuarioNuevoConSuFoto() throws Exception {
		// elFormularioSeCompruebaEnOrden does not create this service, and its last send stops at
		// falta_loc.
		Robolectric.buildService(s_obtenerpos.class).create();
		Activity p = Robolectric.buildActivity(perfil.class).setup().get();
		rellenar(p, "Marta", "25", 2, "Me encanta el cine y el mar");
		anadirFoto(p, true, 300, 400);
		p.findViewById(R.id.btnenv).performClick();
		assertTrue(siguiente() instanceof guardarprimeravez);
		Intent i = esperar(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(inicio.class.getName(), i.getComponent().getClassName());
		String[] usu = perfil.obtenerusu(app());
		// The stored id is no longer "0" once registration has succeeded.
		assertNotEquals("0", usu[0]);
		// On a slow network the upload starts half a second late: the service ends only once it is done
		ScheduledExecutorService lenta = Executors.newSingleThreadScheduledExecutor();
		// Every AsyncTask now runs 500 ms late on another thread. The photo fetch right after
		// servicios checks that the upload still finished first.
		ShadowPausedAsyncTask.overrideExecutor(r -> lenta.schedule(r, 500, TimeUnit.MILLISECONDS));
		servicios();
		Bitmap servida = BitmapFactory.decodeStream(new java.net.URL("http://www.datingserver.example/dating/usus/" + usu[0] + "_1.jpg").openStream());
		assertTrue(aviso(R.string.guardados));

		// Another user nearby now finds her, with her photo
		usuario(alta("US", 1, "Pablo", 40.4268, -3.7038, null));
		String lista = new String(preperfil.leer("http://www.datingserver.example/dating/obtenerusus.php?pais=US&idusu="
				+ perfil.obtenerusu(app())[0] + "&nmax=10&fila=1&x=40.4268&y=-3.7038"));
		// Pablo is 0.01 degrees north, about 1112 m, and gets Marta listed with age 25 and 1112 in
		// the distance field.
		assertTrue(lista, lista.contains("@y@" + usu[0] + ";Marta;25;1112;1;0;0;0;"));
		assertEquals(300, servida.getWidth());
		// Each channel may differ by up to 12 from 200, 120, 60, since JPEG compression shifts
		// colours.
		int c = servida.getPixel(150, 200); // anfitrion.jpeg's orange, after JPEG compression
		assertEquals(200, Color.red(c), 12);
		assertEquals(120, Color.green(c), 12);
		assertEquals(60, Color.blue(c), 12);
	}

	@Test
	public void unErrorAlGuardarVuelveAPerfil() throws Exception {
		// With the server stopped, guardarprimeravez shows guardando_error and returns to perfil.
		ServidorCitas.parar();
		Activity g = Robolectric.buildActivity(guardarprimeravez.class).setup().get();
		assertEquals(g.getString(R.string.guardando_error), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(perfil.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	// Whether the toast shows up
	private static boolean aviso(int texto) throws Exception {
		// A non-null result from esperar means the toast appeared before it gave up.
		return esperar(() -> app().getString(texto).equals(ShadowToast.getTextOfLatestToast())) != null;
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void elFormularioSeCompruebaEnOrden() throws Exception {
		Activity p = Robolectric.buildActivity(perfil.class).setup().get();
		// Under the French locale the country row is shown, and the country is the first field
		// checked.
		assertEquals(View.VISIBLE, p.findViewById(R.id.trpais).getVisibility());
		assertEquals(p.getString(R.string.falta_pais), enviar(p));
		((Spinner) p.findViewById(R.id.c_pais)).setSelection(1);
		// Each step fixes one field, so each send shows the next check: country, name ("Al" is
		// refused), age, age 17 refused, search, text, longer text, photos.
		rellenar(p, "Al", "", 0, "");
		assertEquals(p.getString(R.string.falta_nombre), enviar(p));
		rellenar(p, "Alba", "", 0, "");
		assertEquals(p.getString(R.string.falta_edad), enviar(p));
		rellenar(p, "Alba", "17", 0, "");
		assertEquals(p.getString(R.string.edad_demasiado), enviar(p));
		rellenar(p, "Alba", "18", 0, "");
		assertEquals(p.getString(R.string.falta_busca), enviar(p));
		rellenar(p, "Alba", "18", 1, "");
		assertEquals(p.getString(R.string.falta_observ), enviar(p));
		rellenar(p, "Alba", "18", 1, "Hola a todos");
		assertEquals(p.getString(R.string.falta_mas_observ), enviar(p));
		// An eight-digit number passes the contact check and stops at photos. The nine-digit one
		// and an e-mail address are refused as contact details.
		rellenar(p, "Alba", "18", 1, "Llamadme al 612 345 78");
		assertEquals(p.getString(R.string.falta_fotos), enviar(p));
		rellenar(p, "Alba", "18", 1, "Llamadme al 6123 4567 8");
		assertEquals(p.getString(R.string.hay_datos_contacto), enviar(p));
		rellenar(p, "Alba", "18", 1, "Escribidme a alba@correo.es");
		assertEquals(p.getString(R.string.hay_datos_contacto), enviar(p));
		rellenar(p, "Alba", "18", 1, "Me gusta bailar salsa");
		assertEquals(p.getString(R.string.falta_fotos), enviar(p));
		anadirFoto(p, true, 200, 300);
		// With a photo added, only the location is still missing.
		assertEquals(p.getString(R.string.falta_loc), enviar(p));
	}

	@Test
	public void fotosDelPerfil() throws Exception {
		Activity p = Robolectric.buildActivity(perfil.class).setup().get();
		// A 900x1200 gallery image is stored scaled to 300 wide, and adding it sets avisofotos.
		anadirFoto(p, false, 900, 1200);
		assertTrue(app().getSharedPreferences("usuario", 0).getBoolean("avisofotos", false));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(perfil.getTempFile(p, 1).getPath(), o);
		assertEquals(300, o.outWidth);
		anadirFoto(p, true, 200, 300);
		anadirFoto(p, true, 200, 300);
		anadirFoto(p, false, 200, 300);
		// After four photos the add button is hidden, and pulsar on it reports demasiadas_fotos.
		assertEquals(View.GONE, p.findViewById(R.id.btnfotos).getVisibility());
		assertEquals(p.getString(R.string.demasiadas_fotos), pulsar(p.findViewById(R.id.btnfotos)));

		// Deleting slot 2 hides it, removes its temp file and shows the add button again.
		p.findViewById(R.id.elim2).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.foto2).getVisibility());
		assertFalse(perfil.getTempFile(p, 2).exists());
		assertEquals(View.VISIBLE, p.findViewById(R.id.btnfotos).getVisibility());

		p.findViewById(R.id.foto3).performClick();
		Activity f = siguiente();
		// Tapping photo 3 opens foto with a page that points at slot 3's temp file.
		assertTrue(shadowOf((WebView) f.findViewById(R.id.foto)).getLastLoadDataWithBaseURL().data
				.contains(perfil.getTempFile(p, 3).getPath()));
		f.findViewById(R.id.btnvolver).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void editarElPerfilRegistrado() throws Exception {
		String usu = alta("ES", 2, "Rosa", 40.4, -3.7, jpeg(300, 400));
		usuario(usu);
		// These are the preferences of a registered user, so the profile button in inicio goes
		// through preperfil.
		app().getSharedPreferences("usuario", 0).edit().putString("nombre", "Rosa").putString("edad", "30")
				.putString("observ", "Me gusta viajar y leer").putInt("busca", 2).putString("pais", "ES")
				.putString("x", "40.4").putString("y", "-3.7").commit();
		Robolectric.buildActivity(inicio.class).setup().get().findViewById(R.id.btnperfil).performClick();
		assertTrue(siguiente() instanceof preperfil);
		esperar(() -> shadowOf(app()).peekNextStartedActivity());
		Activity p = siguiente();
		assertTrue(p instanceof perfil);
		// For the stored profile the genero row is hidden, photo 1 has a #FFFF8800 background, and
		// the legend is shown.
		assertEquals(View.GONE, p.findViewById(R.id.trgenero).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.foto1).getVisibility());
		assertEquals(Color.parseColor("#FFFF8800"), ((ColorDrawable) p.findViewById(R.id.foto1).getBackground()).getColor());
		assertEquals(View.VISIBLE, p.findViewById(R.id.tl_leyenda).getVisibility());

		((TextView) p.findViewById(R.id.c_nombre)).setText("Rosalía");
		p.findViewById(R.id.elim1).performClick();
		anadirFoto(p, true, 200, 300);
		p.findViewById(R.id.btnenv).performClick();
		Intent guardar = shadowOf(app()).peekNextStartedService();
		// Replacing photo 1 sets foto1_modif to "1" in the save service's intent.
		assertEquals("1", guardar.getStringExtra("foto1_modif"));
		servicios();
		assertTrue(aviso(R.string.guardados));
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(inicio.class.getName(), i.getComponent().getClassName());
		assertTrue(i.hasExtra("desdeperfil"));
		String otro = alta("US", 1, "Juan", 40.4, -3.7, null);
		String lista = new String(preperfil.leer("http://www.datingserver.example/dating/obtenerusus.php?pais=US&idusu="
				+ otro.split("@")[0] + "&nmax=10&fila=1&x=40.4&y=-3.7"));
		// Juan sees the new name, with 0 in the distance field, because he is at Rosa's exact
		// position.
		assertTrue(lista, lista.contains(";Rosalía;30;0;1;0;0;0;"));
	}

	@Test
	public void darseDeBaja() throws Exception {
		usuario(alta("ES", 2, "Rosa", 40.4, -3.7, null));
		Activity p = Robolectric.buildActivity(perfil.class).setup().get();
		p.findViewById(R.id.btnbaja).performClick();
		assertEquals(p.getString(R.string.confirmarbaja), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertTrue(siguiente() instanceof eliminarperfil);
		esperar(() -> shadowOf(app()).peekNextStartedActivity());
		// After deletion the stored id is back to "0", and preinicio greets a new user.
		assertEquals("0", perfil.obtenerusu(app())[0]);
		assertTrue(siguiente() instanceof preinicio);
		assertEquals(app().getString(R.string.bienvenida_texto), mensaje());
	}

	@Test
	public void fallosAlCargarYAlBorrarElPerfil() throws Exception {
		// The server refuses the user 5@abc. Deletion fails and id 5 is kept, loading the profile
		// also fails, and both error dialogs lead to perfil.
		usuario("5@abc");
		Robolectric.buildActivity(eliminarperfil.class).setup();
		assertEquals(app().getString(R.string.eliminando_error), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(perfil.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("5", perfil.obtenerusu(app())[0]);
		Robolectric.buildActivity(preperfil.class).setup();
		assertEquals(app().getString(R.string.cargando_perfil_error), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(perfil.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void medidasDeLasFotos() {
		// The new width keeps the ratio inside 300x400. 600x400 is limited by width to 300.
		// 300x800 and 1200x3200 are limited by height to 400*w/h = 150. 100x100 keeps 100.
		assertEquals(300, perfil.calculateNewWidth(600, 400, 300, 400));
		assertEquals(150, perfil.calculateNewWidth(300, 800, 300, 400));
		assertEquals(150, perfil.calculateNewWidth(1200, 3200, 300, 400));
		assertEquals(100, perfil.calculateNewWidth(100, 100, 300, 400));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 1200;
		o.outHeight = 1600;
		// A 1200x1600 image against 300x400 gives a sample size of 4, and an image already 300x400
		// gives 1.
		assertEquals(4, perfil.calculateInSampleSize(o, 300, 400));
		o.outWidth = 300;
		o.outHeight = 400;
		assertEquals(1, perfil.calculateInSampleSize(o, 300, 400));
	}
}
