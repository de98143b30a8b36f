/*
 * Robolectric tests of the inicio list, whose static helpers the other test classes reuse. entrar
 * registers the app user Yo and stores his country, position, search value and first-run flag.
 * abrir builds inicio and waits until its list has rows or a dialog is showing. fila, texto, color
 * and miniatura read the rendered rows. The tests cover who is listed and in what order, yards and
 * miles, paging, favourites, the empty list, a stopped server and the first-run notice.
 */
package blue.dating;

import static blue.dating.anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorCitas;

@RunWith(RobolectricTestRunner.class)
public class inicioTest {
	SharedPreferences prefs;

	@Before
	public void antes() throws Exception {
		entrar();
		prefs = app().getSharedPreferences("usuario", 0);
	}

	// The app's user "Yo", registered in Spain at 40.0, -3.0, looking for a woman, past the first-run notice: "id@codigo"
	static String entrar() throws Exception {
		preparar(40.0, -3.0);
		// These preferences must be stored before inicio opens. busca 1 is the same value as
		// Pedro's, and listaDeGenteCercana expects Pedro left out.
		app().getSharedPreferences("usuario", 0).edit().putString("pais", "ES").putString("x", "40.0").putString("y", "-3.0")
				.putInt("busca", 1).putBoolean("avisodesinstalar", true).commit();
		String yo = alta("ES", 1, "Yo", 40.0, -3.0, null);
		usuario(yo);
		return yo;
	}

	// inicio opened with the intent, once its list has come
	static inicio abrir(Intent i) throws Exception {
		inicio a = Robolectric.buildActivity(inicio.class, i).setup().get();
		// An empty list, an error or the first-run notice shows a dialog instead of rows, so the
		// wait ends either way.
		esperar(() -> a.getListAdapter().getCount() > 0 || dialogo() != null);
		return a;
	}

	static View fila(inicio a, int pos) {
		// Builds a fresh row view from the adapter instead of reading the one on screen.
		return a.getListAdapter().getView(pos, null, a.getListView());
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int color(View v, int id) {
		// Pixel 10,10 of the ImageView's bitmap tells which image it shows.
		return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap().getPixel(10, 10);
	}

	// The first row's first photo
	static Bitmap miniatura(inicio a) {
		return ((BitmapDrawable) ((ImageView) fila(a, 0).findViewById(R.id.f1)).getDrawable()).getBitmap();
	}

	@Test
	public void listaDeGenteCercana() throws Exception {
		alta("ES", 2, "Diana", 43.0, -3.0, null);
		String ana = alta("ES", 2, "Ana", 40.0045, -3.0, jpeg(300, 400));
		alta("ES", 2, "Bea", 40.05, -3.0, null);
		alta("ES", 2, "Clara", 40.45, -3.0, null);
		// Zoe, in another country, and Pedro are left out. Diana, 3 degrees away, is still listed,
		// which gives 4 rows.
		alta("FR", 2, "Zoe", 40.0, -3.0, null);
		alta("ES", 1, "Pedro", 40.0, -3.0, null); // looks for a woman, as Yo does: left out
		inicio a = abrir(new Intent(app(), inicio.class));
		assertEquals(4, a.getListAdapter().getCount());
		String[] nombres = {"Ana", "Bea", "Clara", "Diana"};
		// At about 111.2 km per degree, the offsets 0.0045, 0.05, 0.45 and 3.0 give 0.5, 5.56,
		// 50.0 and 333.6 km, shown rounded as 500 m, 6 km, 50 km and 334 km.
		String[] dist = {"500 m.", "6 km.", "50 km.", "334 km."};
		// Each row has its own ico_trans colour, in the same distance order.
		int[] iconos = {0xFF339933, 0xFF2288CC, 0xFFEE9900, 0xFF8844AA};
		for (int i = 0; i < 4; i++) {
			View v = fila(a, i);
			assertEquals(nombres[i], texto(v, R.id.nombre));
			assertEquals(", 30 años", texto(v, R.id.edad));
			assertEquals(dist[i], texto(v, R.id.distancia));
			assertEquals(iconos[i], color(v, R.id.ico_trans));
			assertEquals(0xFF00CC00, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.iv_activo)).getDrawable()).getBitmap().getPixel(6, 6));
		}
		// Bea, who has no photo, shows a plain 0xFFCC99AA image.
		assertEquals(0xFFCC99AA, color(fila(a, 1), R.id.f1));
		// Ana's 300x400 photo arrives asynchronously, scaled to 150 pixels wide.
		esperar(() -> miniatura(a).getWidth() == 150);
		assertEquals(150, miniatura(a).getWidth());

		a.getListView().performItemClick(fila(a, 0), 0, 0);
		Intent d = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(detalle.class.getName(), d.getComponent().getClassName());
		assertEquals(Integer.parseInt(ana.split("@")[0]), d.getIntExtra("id", 0));
		// The distance extra is in metres.
		assertEquals(500, d.getIntExtra("distancia", 0));
	}

	@Test
	public void distanciasEnYardasYMillas() throws Exception {
		prefs.edit().putString("pais", "US").commit();
		alta("US", 2, "Ana", 40.0045, -3.0, null);
		alta("US", 2, "Bea", 40.05, -3.0, null);
		inicio a = abrir(new Intent(app(), inicio.class));
		assertEquals("545 yd.", texto(fila(a, 0), R.id.distancia));
		assertEquals("3 mi.", texto(fila(a, 1), R.id.distancia));
	}

	@Test
	public void paginasSiguientes() throws Exception {
		for (int i = 1; i <= 21; i++) {
			// The users are spaced 0.01 degrees apart, so the list runs U1 to U21 and the 21 rows
			// need three pages.
			alta("ES", 2, "U" + i, 40.0 + i / 100.0, -3.0, null);
		}
		inicio a = abrir(new Intent(app(), inicio.class));
		// Each page holds 10 rows.
		assertEquals(10, a.getListAdapter().getCount());
		for (int pagina = 2; pagina <= 3; pagina++) {
			View mas = a.findViewById(R.id.btnmas);
			assertEquals(View.VISIBLE, mas.getVisibility());
			mas.performClick();
			Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
			// Each "more" click restarts inicio with fila set to the first row of the next page:
			// 2*10-9 = 11, then 21.
			assertEquals(pagina * 10 - 9, i.getIntExtra("fila", 0));
			a = abrir(i);
		}
		ListView lv = a.getListView();
		// Later pages add one header view, so the first user is at list position 1.
		assertEquals(1, lv.getHeaderViewsCount());
		assertEquals("U21", texto(fila(a, 0), R.id.nombre));
		lv.performItemClick(fila(a, 0), 1, 0);
		assertEquals("U21", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("nombre"));
	}

	@Test
	public void favoritos() throws Exception {
		String ana = alta("ES", 2, "Ana", 40.01, -3.0, null);
		alta("ES", 2, "Bea", 40.02, -3.0, null);
		inicio a = abrir(new Intent(app(), inicio.class));
		a.findViewById(R.id.btnfavoritos).performClick();
		Intent fav = shadowOf(app()).getNextStartedActivity();
		assertTrue(fav.hasExtra("favoritos"));
		abrir(fav);
		// Favourites are empty until Ana writes to Yo, and then she is listed.
		assertEquals(app().getString(R.string.lista_vacia_favoritos), mensaje());

		String yo = perfil.obtenerusu(app())[0];
		enviar("enviarmensaje.php", new String[] {"idusu", ana.split("@")[0], "codigo", ana.split("@")[1],
				"idusudest", yo, "anotarpago", "0", "m", "Hola"}, null);
		a = abrir(fav);
		assertEquals(1, a.getListAdapter().getCount());
		assertEquals("Ana", texto(fila(a, 0), R.id.nombre));
		// By the time the favourites list is open, Ana's message is stored under conv<id> as
		// "id:text".
		assertEquals(ana.split("@")[0] + ":Hola", prefs.getString("conv" + ana.split("@")[0], ""));
	}

	@Test
	public void listaVaciaOSinServidor() throws Exception {
		abrir(new Intent(app(), inicio.class));
		assertEquals(app().getString(R.string.lista_vacia), mensaje());
		dialogo().dismiss();
		// iniciar in finally restarts the server for later tests even if the assertion fails.
		ServidorCitas.parar();
		try {
			abrir(new Intent(app(), inicio.class));
			assertEquals(app().getString(R.string.recuperando_error), mensaje());
		}
		finally {
			ServidorCitas.iniciar();
		}
	}

	@Test
	public void avisoLaPrimeraVez() throws Exception {
		// With the notice flag cleared and busca 2, the first opening shows nodesinstalar_mujer,
		// and accepting it sets the flag again.
		prefs.edit().putBoolean("avisodesinstalar", false).putInt("busca", 2).commit();
		alta("ES", 2, "Ana", 40.01, -3.0, null);
		abrir(new Intent(app(), inicio.class));
		assertEquals(app().getString(R.string.nodesinstalar_mujer), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("avisodesinstalar", false));
	}
}
