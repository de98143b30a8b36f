package blue.dating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import java.util.List;

// service that saves location to preferences
public class s_obtenerpos extends Service {
	Location loc_global;
	LocationManager lm;
	String[] usu;
	int idusu;
	String codigo;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate(){
		// This method is called only the first time the service is started.
		
		// location manager
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// get all enabled providers
	    List<String> providers = lm.getProviders(true);
	    // Loop over the providers backwards and stop at the first known location
	    Location l = null;
	    for (int i=providers.size()-1; i>=0; i--) {
	            l = lm.getLastKnownLocation(providers.get(i));
	            if (l != null) break;
	    }
	    
	    if(l!=null){
	    	// Save to preferences
			SharedPreferences settings = getSharedPreferences("usuario",0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("x", String.valueOf(l.getLatitude()));
			editor.putString("y", String.valueOf(l.getLongitude()));
			editor.commit();
	    }
		// Stop the service
		this.stopSelf();
	}
	   
}
