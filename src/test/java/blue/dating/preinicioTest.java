/*
 * Robolectric checks of what the preinicio launcher does on start, depending on what the SD card,
 * the "usuario" preferences and the in-memory server hold. Each test seeds that state, builds the
 * activity, and then reads the result. The result is one of three things: the next dialog's
 * message, the queue of started services or activities, or preference values written once
 * `servicios()` has run the queued services. The started-service queue is popped in start order,
 * so the order of the assertions mirrors the order in which the app starts its services.
 */
package blue.dating;

import static blue.dating.anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class preinicioTest {
	/**
	 * The app's "usuario" preferences, fetched again in each setup so every test seeds and reads
	 * the same store the app uses.
	 */
	SharedPreferences prefs;

	@Before
	public void antes() throws Exception {
		// This position is read back by laPosicionQuedaEnLasPreferencias as the strings "40.4168"
		// and "-3.7038".
		preparar(40.4168, -3.7038);
		prefs = app().getSharedPreferences("usuario", 0);
	}

	@Test
	public void usuarioNuevoVeLaBienvenidaYVaAPerfil() throws Exception {
		Robolectric.buildActivity(preinicio.class).setup();
		// The test expects the position service to start first and push registration second. A
		// change in that start order fails these two lines.
		assertEquals(s_obtenerpos.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(s_registrargcm.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(app().getString(R.string.bienvenida_texto), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.perfil_texto), mensaje());
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals(perfil.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sinTarjetaSD() throws Exception {
		// `preparar` has already mounted the card, so this overrides it for this test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(preinicio.class).setup();
		assertEquals(app().getString(R.string.nosd), mensaje());
		// A null here means the missing card stopped both services from being started.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void registradoVaAInicioYCuentaElAcceso() throws Exception {
		usuario("5@abc");
		// The stored 3 should become 4, since each start counts one access.
		prefs.edit().putInt("accesos", 3).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		// The move to inicio is waited for, because it comes only after background work on the
		// main looper.
		Intent i = esperar(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(inicio.class.getName(), i.getComponent().getClassName());
		assertEquals(4, prefs.getInt("accesos", 0));
	}

	@Test
	public void masDeTresAccesosPidenValorar() throws Exception {
		usuario("5@abc");
		// With 4 stored the rating dialog comes up instead of going straight on. Pressing negative
		// resets the count to 0.
		prefs.edit().putInt("accesos", 4).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		assertEquals(app().getString(R.string.valorar), mensaje());
		clicar(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, prefs.getInt("accesos", -1));
		assertEquals(inicio.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// The count is seeded to 4 again because the negative answer above reset it.
		prefs.edit().putInt("accesos", 4).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=blue.dating", shadowOf(app()).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("ha_valorado", false));
	}

	@Test
	public void laPosicionQuedaEnLasPreferencias() throws Exception {
		Robolectric.buildActivity(preinicio.class).setup();
		// The started services run here, synchronously, so the position is in the preferences
		// before the assertions read it.
		servicios();
		assertEquals("40.4168", prefs.getString("x", ""));
		assertEquals("-3.7038", prefs.getString("y", ""));
	}

	@Test
	public void elIdDePushSeRegistraYSeGuardaEnElServidor() throws Exception {
		// The user is signed up on the in-memory server and written to the SD file, so the app
		// treats them as registered.
		usuario(alta("ES", 1, "Luis", 40.4, -3.7, null));
		Robolectric.buildActivity(preinicio.class).setup();
		servicios();
		String regid = prefs.getString("registration_id", "");
		assertFalse(regid.isEmpty());
		assertEquals(regid, config.getRegistrationId(app()));
		// The defaults 0 and 1 make this fail when neither key was written. It passes only if the
		// save time is not before the last change.
		assertTrue(prefs.getLong("gcm_guardado", 0) >= prefs.getLong("gcm_modificado", 1));
	}

	@Test
	public void otraVersionVuelveARegistrarse() throws Exception {
		// An appVersion one below the current one marks the stored id as stale, so
		// getRegistrationId returns "".
		prefs.edit().putString("registration_id", "viejo").putInt("appVersion", config.getAppVersion(app()) - 1).commit();
		assertEquals("", config.getRegistrationId(app()));
		Robolectric.buildActivity(preinicio.class).setup();
		// This drops the first started service, the position one, so the next is the registration.
		shadowOf(app()).getNextStartedService();
		assertEquals(s_registrargcm.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void inicioReenviaElIdSiNoSeGuardo() throws Exception {
		usuario(alta("ES", 1, "Luis", 40.4, -3.7, null));
		// A gcm_modificado of 2 against a gcm_guardado of 1 marks the id as changed since it was
		// last saved.
		prefs.edit().putString("registration_id", "id1").putInt("appVersion", config.getAppVersion(app()))
				.putLong("gcm_modificado", 2).putLong("gcm_guardado", 1).commit();
		Robolectric.buildActivity(inicio.class).setup();
		// This peeks rather than pops, so `servicios()` below still runs the service.
		assertEquals(s_guardargcm.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
		servicios();
		// A save must write a gcm_guardado above the seeded 2.
		assertTrue(prefs.getLong("gcm_guardado", 0) > 2);
	}
}
