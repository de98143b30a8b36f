// Stand-in for the host's part (Android is the host; here Robolectric is), shared by the tests and
// the start: SD card, last known location, the services the app starts, the server replacement.
package blue.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import servidor.ServidorCitas;

public class anfitrion {

	// SD card mounted, a last known position (latitude, longitude) and the server replacement running
	public static void preparar(double x, double y) throws Exception {
		ServidorCitas.iniciar();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(x);
		loc.setLongitude(y);
		LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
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

	// The next activity the app has started, built from its intent and shown
	public static Activity siguiente() throws Exception {
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i == null) return null;
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}
}
