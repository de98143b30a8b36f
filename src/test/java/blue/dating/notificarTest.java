/*
 * Robolectric tests of push handling. push broadcasts the receive action with a datos extra, then
 * idles the main looper so the receiver's work finishes before the asserts. A chat push stores the
 * message, posts a notification keyed by the sender's id, and leads through the list to the
 * detail. While that detail is open, further pushes update it with no notification. A title and
 * text push posts notification 0, which leads to inicio.
 */
package blue.dating;

import static blue.dating.anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class notificarTest {
	SharedPreferences prefs;
	ShadowNotificationManager avisos;
	String yo;

	@Before
	public void antes() throws Exception {
		yo = inicioTest.entrar();
		prefs = app().getSharedPreferences("usuario", 0);
		avisos = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// The host delivers a push message to the app
	private static void push(String datos) {
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("datos", datos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mensajeDeChat() throws Exception {
		String ana = alta("ES", 2, "Ana", 40.01, -3.0, null);
		String idana = ana.split("@")[0];
		enviar("enviarmensaje.php", new String[] {"idusu", idana, "codigo", ana.split("@")[1],
				"idusudest", yo.split("@")[0], "anotarpago", "0", "m", "Hola"}, null);
		// A chat push starts with @ followed by the sender id, name and text, separated by ;.
		push("@" + idana + ";Ana;Hola;");
		Notification n = avisos.getNotification(Integer.parseInt(idana));
		assertEquals(app().getString(R.string.nuevomensajede, "Ana"), shadowOf(n).getContentText());
		assertEquals(idana + ":Hola", prefs.getString("conv" + idana, ""));

		n.contentIntent.send();
		inicio lista = inicioTest.abrir(shadowOf(app()).getNextStartedActivity());
		Intent i = shadowOf(lista).getNextStartedActivityForResult().intent;
		assertEquals(Integer.parseInt(idana), i.getIntExtra("id", 0));
		Activity d = Robolectric.buildActivity(detalle.class, i).setup().get();
		// Opening the sender's detail removes the notification.
		assertEquals(0, avisos.size());

		push("@" + idana + ";Ana;¿Qué tal?;");
		assertEquals(0, avisos.size());
		assertEquals("Ana: Hola\nAna: ¿Qué tal?", ((TextView) d.findViewById(R.id.conv)).getText().toString());
	}

	@Test
	public void avisoGeneral() {
		// "0;Nada;" posts nothing, whereas "Novedades;...;" posts notification 0 with that title
		// and text.
		push("0;Nada;");
		assertEquals(0, avisos.size());
		push("Novedades;Ya puedes enviar emoticonos;");
		Notification n = avisos.getNotification(0);
		assertEquals("Novedades", shadowOf(n).getContentTitle());
		assertEquals("Ya puedes enviar emoticonos", shadowOf(n).getContentText());
		assertEquals(inicio.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
