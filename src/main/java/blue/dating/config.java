package blue.dating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

//Datos del registro en GCM
public class config {
	
	//Id de GCM guardado; vacío si no lo hay o si se guardó con otra versión de la aplicación
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		if (prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return prefs.getString("registration_id", "");
	}
	
	//versionCode de la aplicación
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
