/*
 * Sends the device's GCM registration id to the server for the stored user, on the worker thread
 * of an IntentService. It reads the user id and code from perfil.obtenerusu and the registration
 * id from config, and sends only when the id is positive and the registration id is not empty. A
 * reply containing "ANDROID:OK" for action "A" stores the current time in gcm_guardado.
 */
package blue.dating;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//Guarda el id de GCM en el servidor
public class s_guardargcm extends IntentService
{
	/**
	 * accion stays "A" because nothing here changes it; the field gcmid is shadowed by a local of
	 * the same name in onHandleIntent.
	 */
	String codigo, accion="A", gcmid;
	int idusu; 
	String[] usu;
	
	public s_guardargcm()
	{
		// Names the service's worker thread.
		super("s_guardargcm");
	}
	
 	@Override
    protected void onHandleIntent(Intent intent)
    {
 		usu = perfil.obtenerusu(s_guardargcm.this);
 	    // usu[0] holds the numeric user id and usu[1] the code.
 	    idusu=Integer.parseInt(usu[0]);
 	    codigo=usu[1];
		
 	   String gcmid=config.getRegistrationId(s_guardargcm.this);
 	       
 	   if (idusu>0 && !gcmid.equals(""))
    	{
    		Log.i("GCM", "GUARDANDO GCMID");
    	
 		DefaultHttpClient client;
 		HttpGet request;
 		BufferedReader in;
 		try
 		{
 			HttpParams httpParameters = new BasicHttpParams();

		    int timeoutConnection = 10000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		    // Set the default socket timeout (SO_TIMEOUT)
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 20000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		    client = new DefaultHttpClient(httpParameters);

 			request = new HttpGet();
 			// Values go into the query without encoding; if that yields an invalid URI, the
 			// constructor throws and the method returns quietly.
 			request.setURI(new URI("http://www.appserver.example/dating/guardargcmid.php?idusu="+idusu+"&codigo="+codigo+"&gcmid="+gcmid+"&accion="+accion));
 			
 			request.setHeader("User-Agent", "Android Sample Software");
 					
 			HttpResponse respuesta = client.execute(request);
 			in = new BufferedReader(new InputStreamReader(respuesta.getEntity().getContent()));
 		}
 		catch (Exception e)
 		{
 			// Any connection failure ends the work silently, with no retry.
 			return;
 		}
 		try
 		{
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
			    sb.append(line + NL);
			}
			in.close(); 
			client.getConnectionManager().shutdown();
			 
			// The timestamp is saved only on a confirmed reply.
			if (sb.toString().indexOf("ANDROID:OK")!=-1 && accion.equals("A"))
			{
				SharedPreferences preferences = getSharedPreferences("usuario", 0);
        		SharedPreferences.Editor e = preferences.edit();
        		
			    //Timestamp para controlar cuando se guardó el gcm por última vez
        		e.putLong("gcm_guardado", System.currentTimeMillis());
        		e.commit();
			}
		}
 		catch (Exception e)
 		{
 			// On a read failure the reader is still closed, and the timestamp is left as it was.
 			try { in.close(); } catch (Exception e2) {}
 		}
	  }
    }
}
