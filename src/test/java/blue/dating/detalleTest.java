/*
 * Robolectric tests of the detalle screen for one other user, run against ServidorCitas. Tests
 * that stop the server restart it in a finally block. Setup registers Yo, registers Ana with a
 * photo, and has her send a message. It then opens the list, waits for her thumbnail, clicks her
 * row, and builds detalle from the intent the list started for result. The tests cover the shown
 * details and conversation, enlarging the photo, sending messages, reporting, inserting emoticons
 * and the options menu.
 */
package blue.dating;

import static blue.dating.anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorCitas;

@RunWith(RobolectricTestRunner.class)
public class detalleTest {
	SharedPreferences prefs;
	String yo, ana, idana;
	inicio lista;
	Intent pedido;
	detalle d;

	// Ana, 500 m away with a photo, opened from the list
	@Before
	public void antes() throws Exception {
		yo = inicioTest.entrar();
		prefs = app().getSharedPreferences("usuario", 0);
		// At 0.0045 degrees north of Yo's 40.0, Ana is shown as 500 m away.
		ana = alta("ES", 2, "Ana", 40.0045, -3.0, jpeg(300, 400));
		// alta returns "id@code", and the id part is what the other calls take.
		idana = ana.split("@")[0];
		enviar("enviarmensaje.php", new String[] {"idusu", idana, "codigo", ana.split("@")[1],
				"idusudest", yo.split("@")[0], "anotarpago", "0", "m", "Hola 8-D"}, null);
		lista = inicioTest.abrir(new Intent(app(), inicio.class));
		// Waiting for the 150-pixel-wide thumbnail means detalle opens with Ana's photo already
		// loaded by the list.
		esperar(() -> inicioTest.miniatura(lista).getWidth() == 150);
		lista.getListView().performItemClick(inicioTest.fila(lista, 0), 0, 0);
		abrir();
	}

	private void abrir() {
		// detalle is started for result, so it is built by hand from the list's recorded intent.
		// pedido is kept for receiveResult later.
		pedido = shadowOf(lista).getNextStartedActivityForResult().intent;
		d = Robolectric.buildActivity(detalle.class, pedido).setup().get();
	}

	private String conv() {
		return ((TextView) d.findViewById(R.id.conv)).getText().toString();
	}

	private String mandar(String m) throws Exception {
		((EditText) d.findViewById(R.id.c_mensaje)).setText(m);
		return pulsar(d.findViewById(R.id.btnenv));
	}

	@Test
	public void detalleConFotosYConversacion() throws Exception {
		assertEquals("Ana", ((TextView) d.findViewById(R.id.nombre)).getText().toString());
		assertEquals("500 m.", ((TextView) d.findViewById(R.id.distancia)).getText().toString());
		assertEquals("Me gusta viajar y leer", ((TextView) d.findViewById(R.id.observ)).getText().toString());
		assertEquals(d.getString(R.string.dialogo, "Ana"), ((TextView) d.findViewById(R.id.tv_dialogo)).getText().toString());
		// Incoming lines read "name: text".
		assertEquals("Ana: Hola 8-D", conv());
		assertEquals(View.VISIBLE, d.findViewById(R.id.ampliar1).getVisibility());

		// From a push notification the list opens the detail before loading any photo: the detail loads it and hands it back
		lista = inicioTest.abrir(new Intent(app(), inicio.class).putExtra("ir_a_detalle", true).putExtra("id_ir", idana));
		abrir();
		assertNotNull(esperar(() -> d.findViewById(R.id.ampliar1).getVisibility() == View.VISIBLE));
		Intent vuelta = shadowOf(d).getResultIntent();
		// The photo the detail loaded goes back to the list in the bm1 extra of the result.
		assertTrue(vuelta.hasExtra("bm1"));
		Bitmap propia = inicioTest.miniatura(lista);
		shadowOf(lista).receiveResult(pedido, Activity.RESULT_OK, vuelta);
		// After receiveResult the row shows a different bitmap object, still 150 pixels wide.
		assertNotSame(propia, inicioTest.miniatura(lista));
		assertEquals(150, inicioTest.miniatura(lista).getWidth());

		// Records in conv<id> are joined by @x@ and start with the sender id. Appending one with
		// Yo's id is enough for the open screen to show a "Tú:" line.
		prefs.edit().putString("conv" + idana, prefs.getString("conv" + idana, "") + "@x@" + yo.split("@")[0] + ":Hola guapa").commit();
		assertEquals("Ana: Hola 8-D\nTú: Hola guapa", conv());
		Spanned s = (Spanned) ((TextView) d.findViewById(R.id.conv)).getText();
		ImageSpan[] caras = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, caras.length);
		// The single image span starts where the text 8-D begins.
		assertEquals(conv().indexOf("8-D"), s.getSpanStart(caras[0]));
	}

	@Test
	public void ampliarLaFoto() throws Exception {
		esperar(() -> d.findViewById(R.id.ampliar1).getVisibility() == View.VISIBLE);
		// With the server stopped, the enlarged view falls back to the sinfoto_mujer drawable.
		ServidorCitas.parar();
		try {
			d.findViewById(R.id.ampliar1).performClick();
			Activity f = siguiente();
			esperar(() -> shadowOf((WebView) f.findViewById(R.id.foto)).getLastLoadDataWithBaseURL());
			assertTrue(shadowOf((WebView) f.findViewById(R.id.foto)).getLastLoadDataWithBaseURL().data.contains("file:///android_res/drawable/sinfoto_mujer.jpg"));
		}
		finally {
			ServidorCitas.iniciar();
		}
		d.findViewById(R.id.ampliar1).performClick();
		Intent i = shadowOf(app()).peekNextStartedActivity();
		// When the server is up, foto is started with the photo's server URL in the url extra.
		assertEquals("http://www.citas.example/dating/usus/" + idana + "_1.jpg", i.getStringExtra("url"));
		Activity f = siguiente();
		esperar(() -> shadowOf((WebView) f.findViewById(R.id.foto)).getLastLoadDataWithBaseURL());
		// Once downloaded, the page shows the temp file dt_foto1_temp.jpg, followed by a query
		// string.
		assertTrue(shadowOf((WebView) f.findViewById(R.id.foto)).getLastLoadDataWithBaseURL().data.contains("/dt_foto1_temp.jpg?"));
		assertTrue(perfil.getTempFile(d, 1).exists());
		d.findViewById(R.id.foto1).performClick();
		// Tapping the thumbnail passes only the file name in archivo.
		assertEquals("dt_foto1_temp.jpg", shadowOf(app()).getNextStartedActivity().getStringExtra("archivo"));
	}

	@Test
	public void enviarMensajes() throws Exception {
		assertEquals(d.getString(R.string.falta_mensaje), mandar(" @a; "));
		// Nineteen messages sent straight to the server leave room for one more. The twentieth,
		// sent from the screen, succeeds and the twenty-first gets demasiados.
		for (int i = 0; i < 19; i++) {
			enviar("enviarmensaje.php", new String[] {"idusu", yo.split("@")[0], "codigo", yo.split("@")[1],
					"idusudest", idana, "anotarpago", "0", "m", "m" + i}, null);
		}
		assertEquals(d.getString(R.string.enviado), mandar("¿Quedamos: mañana?"));
		assertEquals("", ((EditText) d.findViewById(R.id.c_mensaje)).getText().toString());
		// The colon typed in the message does not appear in the shown line.
		assertTrue(conv().endsWith("Tú: ¿Quedamos mañana?"));
		assertEquals(d.getString(R.string.demasiados), mandar("Otra vez"));
		// With the server down, sending reports enviando_error.
		ServidorCitas.parar();
		try {
			assertEquals(d.getString(R.string.enviando_error), mandar("Otra vez"));
		}
		finally {
			ServidorCitas.iniciar();
		}
	}

	@Test
	public void denunciarAUnUsuario() throws Exception {
		d.findViewById(R.id.btndenunciar).performClick();
		assertEquals(d.getString(R.string.denunciar), mensaje());
		((EditText) shadowOf(dialogo()).getView()).setText("Spam");
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(d.getString(R.string.enviado_general), mensaje());
		dialogo().dismiss();

		// Once Ana is logged in and opens the list, she sees usu_inapropiado. Confirming it leads
		// to preperfil.
		usuario(ana);
		inicioTest.abrir(new Intent(app(), inicio.class));
		assertEquals(d.getString(R.string.usu_inapropiado), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(preperfil.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		ServidorCitas.parar();
		try {
			d.findViewById(R.id.btndenunciar).performClick();
			clicar(AlertDialog.BUTTON_POSITIVE);
			assertEquals(d.getString(R.string.enviando_error_general), mensaje());
		}
		finally {
			ServidorCitas.iniciar();
		}
	}

	@Test
	public void emoticonoEnElCursor() throws Exception {
		EditText et = (EditText) d.findViewById(R.id.c_mensaje);
		et.setText("Hola guapa");
		// The cursor sits after "Hola", at index 4.
		et.setSelection(4);
		d.findViewById(R.id.btnemotic).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.btn_smile14).performClick();
		// The three-character code >8) goes in at the cursor, which moves to 4 + 3 = 7. One image
		// span starts at 4, and the emoticon menu closes.
		assertEquals("Hola>8) guapa", et.getText().toString());
		assertEquals(7, et.getSelectionStart());
		ImageSpan[] caras = et.getText().getSpans(0, et.length(), ImageSpan.class);
		assertEquals(1, caras.length);
		assertEquals(4, et.getText().getSpanStart(caras[0]));
		assertFalse(menu.isShowing());
	}

	@Test
	public void menuDeOpciones() throws Exception {
		RoboMenu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		// share starts a chooser wrapping an intent with compartir_text, and info shows
		// txt_largo_info in a dialog.
		d.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent elegir = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
		Intent compartir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(d.getString(R.string.compartir_text), compartir.getStringExtra(Intent.EXTRA_TEXT));
		d.onOptionsItemSelected(menu.findItem(R.id.info));
		assertEquals(d.getString(R.string.txt_largo_info), mensaje());
	}
}
