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
	SharedPreferences prefs;

	@Before
	public void antes() throws Exception {
		preparar(40.4168, -3.7038);
		prefs = app().getSharedPreferences("usuario", 0);
	}

	@Test
	public void usuarioNuevoVeLaBienvenidaYVaAPerfil() throws Exception {
		Robolectric.buildActivity(preinicio.class).setup();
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(preinicio.class).setup();
		assertEquals(app().getString(R.string.nosd), mensaje());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void registradoVaAInicioYCuentaElAcceso() throws Exception {
		usuario("5@abc");
		prefs.edit().putInt("accesos", 3).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		Intent i = esperar(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(inicio.class.getName(), i.getComponent().getClassName());
		assertEquals(4, prefs.getInt("accesos", 0));
	}

	@Test
	public void masDeTresAccesosPidenValorar() throws Exception {
		usuario("5@abc");
		prefs.edit().putInt("accesos", 4).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		assertEquals(app().getString(R.string.valorar), mensaje());
		clicar(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, prefs.getInt("accesos", -1));
		assertEquals(inicio.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		prefs.edit().putInt("accesos", 4).commit();
		Robolectric.buildActivity(preinicio.class).setup();
		clicar(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=blue.dating", shadowOf(app()).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("ha_valorado", false));
	}
}
