/*
 * Registers the device with Google Cloud Messaging on the IntentService worker thread. It stores
 * the returned registration id, the app version and a millisecond timestamp in the "usuario"
 * preferences, then starts s_guardargcm. An IOException skips both the saving and the start, and
 * the result message is logged either way.
 */
package blue.dating;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class s_registrargcm extends IntentService {
	
	public s_registrargcm() {
        super("s_registrargcm");
		}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String msg = "";
	    SharedPreferences prefs = getSharedPreferences("usuario",Context.MODE_PRIVATE);
        try {
        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        	if (gcm == null) {
        		gcm = GoogleCloudMessaging.getInstance(this);
        	}
        	
            // register blocks until the id arrives, which works here because onHandleIntent never
            // runs on the main thread.
            String regid = gcm.register("YOUR_GCM_SENDER_ID");
            msg = "Device registered";
	       	
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("registration_id", regid);
	    	editor.putInt("appVersion", config.getAppVersion(this));
 	    	editor.putLong("gcm_modificado", System.currentTimeMillis());
	    	// commit writes synchronously, so the values are stored before s_guardargcm is
	    	// started.
	    	editor.commit();
         // guardar el id en un servicio
	       	Intent i = new Intent(this, s_guardargcm.class);        	
	       	startService(i);	
            
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }

		Log.i("GCM", msg);
	}
	
}
