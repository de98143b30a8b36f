/*
 * Registers a new user on first run. onCreate shows a progress dialog and starts a background task
 * that posts the profile fields stored in the "usuario" preferences as a multipart form and reads
 * the reply. When the reply carries a new user id and code, both are written as "id@code" to a
 * text file in the package folder on external storage; onPostExecute then starts the
 * s_guardarperfil service with the four photo flags and opens inicio. Any other outcome shows an
 * error dialog that leads to perfil.
 */
package blue.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//Esta clase se usa cuando la persona ha ejecutado la aplicacion por primera vez
//y el sistema le guarda los datos.
public class guardarprimeravez extends Activity {
		
		/**
		 * Assigned inside doInBackground; onPostExecute reads it only on the success path, which
		 * can be reached only after that assignment.
		 */
		SharedPreferences settings;
		
		ProgressDialog dialog_guardando;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {  
		  super.onCreate(savedInstanceState);
		  
		  // The dialog stays up until onPostExecute dismisses it.
		  dialog_guardando = ProgressDialog.show(guardarprimeravez.this,"",getString(R.string.guardando),true);
		  new guardar().execute();
		  
		  
		  
		  }
		
		/**
		 * Finishes as soon as the screen is no longer visible, so going back from the next screen
		 * does not return here.
		 */
		@Override
		public void onStop(){
			super.onStop();
			finish();
		}
		  
		  private class guardar extends AsyncTask<String, Void, Byte> {
			 	    
			 	    /**
			 	     * Returns 1 when the server created the user and the credentials file was
			 	     * written, and 2 for anything else, including network errors and any exception
			 	     * thrown while parsing the reply.
			 	     */
			 	    protected Byte doInBackground(String... params) {
			 	        StringBuilder s;
			 	        try{
			 	        	
			 	        	BufferedReader reader;
			 	        	String sResponse;
			 	        	
			 	        	// Connection attempts give up after 10 s, and reads after 20 s without
			 	        	// data.
			 	        	HttpParams httpParameters = new BasicHttpParams();
			 	            // Set the timeout in milliseconds until a connection is established.
			 	            // The default value is zero, that means the timeout is not used.
			 	            int timeoutConnection = 10000;
			 	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 	            // Set the default socket timeout (SO_TIMEOUT)
			 	            // in milliseconds which is the timeout for waiting for data.
			 	            int timeoutSocket = 20000;
			 	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			 	        	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			        		HttpPost postRequest = new HttpPost("http://www.appserver.example/dating/guardarprimeravez.php");
			        		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			        		
			        		settings = getSharedPreferences("usuario", 0);
			        		
			        		reqEntity.addPart("pais", new StringBody(settings.getString("pais","")));
			        		// busca is sent as text; with no stored value it becomes "99".
			        		reqEntity.addPart("tipo", new StringBody(settings.getInt("busca",99)+""));
			        		
			        		// Name and notes are URL-encoded as ISO-8859-1 before being sent; the
			        		// other fields go as plain text.
			        		String nombre_aux=URLEncoder.encode(settings.getString("nombre",""),"ISO-8859-1"); 
			        		reqEntity.addPart("nombre", new StringBody(nombre_aux));
		   		        
			        		reqEntity.addPart("edad", new StringBody(settings.getString("edad","")));
			        		
			        		String observ_aux=URLEncoder.encode(settings.getString("observ",""),"ISO-8859-1");
			        		reqEntity.addPart("observ", new StringBody(observ_aux));
		   		        
			        		// Sent as the text "true" or "false".
			        		reqEntity.addPart("mapa", new StringBody(settings.getBoolean("mapa",false)+""));
			        		reqEntity.addPart("x", new StringBody(settings.getString("x","")));
			        		reqEntity.addPart("y", new StringBody(settings.getString("y","")));
		   		               
		                    postRequest.setEntity(reqEntity);
		                    postRequest.setHeader("User-Agent", "Android Sample Software");
			        		
			        		HttpResponse response = httpClient.execute(postRequest);
			        		reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			                // Lines are joined without separators, so the marker search below runs
			                // over the whole reply as one string.
			                s = new StringBuilder();
			                while ((sResponse = reader.readLine()) != null) {
			                    s = s.append(sResponse);
			                }
			                reader.close();
			                httpClient.getConnectionManager().shutdown();
			                
 
			                //Si la respuesta contiene NUEVOUSU, el usuario se ha guardado correctamente
			        		if (s.indexOf("ANDROID:OK NUEVOUSU:")!=-1)
			        		{
			        			// Worked example: for a reply containing "ANDROID:OK
			        			// NUEVOUSU:123-abc;", pos1 lands on "1" (9 is the length of
			        			// "NUEVOUSU:"), pos2 on "-" and pos3 on ";", giving id "123" and
			        			// code "abc". If "-" or ";" is missing, indexOf returns -1,
			        			// substring throws, and the outer catch returns 2.
			        			int pos1 = s.indexOf("NUEVOUSU:") + 9;
			        			int pos2 = s.indexOf("-",pos1);
			        			int pos3 = s.indexOf(";",pos1);
			        			
			        			String idusu_str=s.substring(pos1, pos2);
			        			String codigo=s.substring(pos2+1, pos3);
			        			
			        			// A blank id or code counts as a failure even though the marker
			        			// was found.
			        			if (idusu_str.trim().length()==0 || codigo.trim().length()==0) return (byte)2;
			        			
			        			
			        			//Si se ha guardado, lo que hacemos es guardar el idusu y el código en un archivo de la SD
			        	  		FileOutputStream os = null;
			        	  		try { 
			        	  			File f= new File(Environment.getExternalStorageDirectory(), getPackageName());
			        	  			// Creates the package folder on external storage the first
			        	  			// time.
			        	  			if (!f.exists()){ f.mkdir(); }
			        	  			File f1= new File(f, "vinebre_dating.txt");
			        	  			os = new FileOutputStream(f1);
			        	  			BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os));
			        	  			// The file holds only "id@code", with no line break.
			        	  			buf.write(idusu_str+"@"+codigo);
			        	  			buf.close();   
			        	  		} catch(Exception e) { 
			        	  			return (byte)2;
			        	  		} finally {
			        	  			// Runs on both the success path and the catch path.
			        	  			try{os.close();}catch(IOException e){}
			        	  		}
			        			
			        			
			        			return (byte)1;
			        		}
			        		else return (byte)2;
			 	           
			 	        }catch(Exception e){
			 	            return (byte)2;
			 	        }
			 	        
			 	    }
			 	 
			 	    protected void onPostExecute(Byte result){
			 	    	
			 	    	try
			  		    {
			  		    	dialog_guardando.dismiss();
			  		    }
			  		    catch (Exception e)
			  		    {
			  		    }

			 	    	  // On success, starts s_guardarperfil with each photo's *_modif value
			 	    	  // ("0" when none is stored), then opens inicio.
			 	    	  if (result.byteValue()==1)
			 	           { 
			 	        	  Intent intent = new Intent(guardarprimeravez.this, s_guardarperfil.class);
			 	        	  intent.putExtra("foto1_modif", settings.getString("foto1_modif","0"));
			 	        	  intent.putExtra("foto2_modif", settings.getString("foto2_modif","0"));
			 	        	  intent.putExtra("foto3_modif", settings.getString("foto3_modif","0"));
			 	        	  intent.putExtra("foto4_modif", settings.getString("foto4_modif","0"));

			 	        	  startService(intent);
			 	        	  
			 	        	  Intent intent5 = new Intent(guardarprimeravez.this, inicio.class);
				           	  startActivity(intent5);
			 	           }
			 	    	   else
			 	    	   {
			 	    		   try
			 	    		   {
			 	    		   //Muestra un mensaje para indicar que ha habido un error
			 	    		   AlertDialog.Builder error = new AlertDialog.Builder(guardarprimeravez.this);
			 	    		   // Not cancelable, so the accept button, which opens perfil, is the
			 	    		   // only way on.
			 	    		   error.setCancelable(false).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			 	    			         public void onClick(DialogInterface dialog, int id) {
			 	    			           
			 							  Intent intent = new Intent(guardarprimeravez.this, perfil.class);
			 				           	  startActivity(intent);
			 							  
			 	    			         }
			 	    			     }).setMessage(R.string.guardando_error).create().show();
			 	    		   }
			 	    		   catch (Exception e)
			 	    		   {
			                   // If the dialog can't be shown, perfil is opened directly; this
			                   // activity never sets a layout of its own.
			                   Intent intent = new Intent(guardarprimeravez.this, perfil.class);
		 				  	   startActivity(intent);
			 	    		   }
			 	    	   }
			 	    	  
			 	    
			 	           
			 	    }
			 	}
		  
}
