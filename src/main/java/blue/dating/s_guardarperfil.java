package blue.dating;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class s_guardarperfil extends IntentService {
	Bundle extras;
	Handler mHandler;
	String[] usu;
	int idusu;
	String codigo;
	
	Bitmap bm;
	public s_guardarperfil() {
        super("s_guardarperfil");
        mHandler = new Handler();
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
		
		// Toast que indica que se estan guardando los datos
		mHandler.post(new DisplayToast(R.string.guardando,Toast.LENGTH_SHORT));
		
		// Extras contiene los datos enviados al servicio
		extras = intent.getExtras();
		
		// obtener el id y el codigo que usan en el servicio para identificar el usuario
		try {
			usu=perfil.obtenerusu(this);
			idusu=Integer.parseInt(usu[0]);
			codigo=usu[1];
			
			// lanzar el task y esperar a que acabe, para que el servicio no se pare antes
			new guardar().execute().get();
		} catch (Exception e) {
			Log.e(e.getClass().getName(), String.valueOf(e.getMessage()));
		}
		
	}
	
	// Helper para mostrar mensaje en un toast
	private class DisplayToast implements Runnable{
		String mText;
		Integer mmodo;

		public DisplayToast(Integer idstring, Integer modo){
			mText = getString(idstring);
			mmodo=modo;
		}

		@Override
		public void run(){
			Toast.makeText(getApplicationContext(), mText, mmodo).show();
		}
	}
	
	// Clase que lleva a cabo la comunicacion con el servidor y guarda los datos
	// AsyncTask<parametros,progreso,resultado>
	private class guardar extends AsyncTask<String, Void, Byte> {
		 @Override
         protected Byte doInBackground(String... urls) {
			 Byte ret;
			 try {
				 // Timeout de la conexion
				 HttpParams httpParameters = new BasicHttpParams(); 
				 int timeoutConnection = 10000; 
				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
				 // Timeout socket
				 int timeoutSocket = 60000; 
				 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				 DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				 
				 // Url de la pagina
				 HttpPost postRequest = new HttpPost("http://www.appserver.example/dating/guardarperfil.php");
				 
				 // En lugar de utilizar pares clave/valor como en otros datos
				 // se utiliza una multipartEntity que permite incluir datos como imagenes
				 MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				 
				 // Preparar las 4 fotos, primero revisar si han sido modificadas
				 // y depues si existe el fichero para saber si hay que eliminarlo o guardarlo en el servidor
				 for(int i=1;i<5;i++){
					 if(extras.getString("foto" + i + "_modif").equals("1")){
						 if(perfil.getTempFile(s_guardarperfil.this,i).exists()){
							 // obtener el fichero temporal de su localizacion
							 File file = perfil.getTempFile(s_guardarperfil.this,i);
							 
							 
							 // reajustar la foto a tamaño 300x400 max
							 
							 int IMAGE_MAX_SIZE=300;
							 int height_max=400;
							 
					    	 // Decode image size
					    	 BitmapFactory.Options o = new BitmapFactory.Options();
					    	 o.inJustDecodeBounds = true;
	   			    	 	 // realmente no carga la imagen pero le proporciona tamaño
					    	 BitmapFactory.decodeFile(file.getPath(), o);

					    	 int width_tmp=o.outWidth, height_tmp=o.outHeight;
					    	 // si la foto es mas grande que los limites
					    	 int scale = 1;
					    	 if (width_tmp>IMAGE_MAX_SIZE || height_tmp>height_max) {
					    		 int nuevoancho=perfil.calculateNewWidth(width_tmp,height_tmp,IMAGE_MAX_SIZE,height_max);
					    		 scale=Math.round((float)width_tmp/nuevoancho);
					    	 }
					    	 
					    	 // cargar con el nuevo tamaño
					    	 BitmapFactory.Options o2 = new BitmapFactory.Options();
					    	 o2.inSampleSize = scale;

					    	 Bitmap bm;
					    	 if (width_tmp>IMAGE_MAX_SIZE || height_tmp>height_max) {
					    		bm= BitmapFactory.decodeFile(file.getPath(), o2);
					    	 }
					    	 else{
					    		// coger directamente del fichero
					    		bm=MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));	
					    	 }
					    	 
					    	 // para añadir la imagen como parametro no se puede utilizar el mismo metodo que con un string
							 // se utiliza un array de bytes
					    	 // con el bitmap se hace asi
							 ByteArrayOutputStream bos = new ByteArrayOutputStream();
							 // se comprime en JPEG con calidad=75 (0..100)
							 bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
							 byte[] data = bos.toByteArray();
							 
							 // se crea el body con los bytes 
							 ByteArrayBody bab = new ByteArrayBody(data, "temporal.jpg");
							 // se añade a la request
							 reqEntity.addPart("foto"+i, bab);
						 }
						 else{
							 // se añade un parametro para que borre la foto
							 reqEntity.addPart("foto"+i+"_elim", new StringBody("1"));
						 }
					 }
				 }
				 
				 // Añadir el resto de los datos del usuario, los cargo de las preferencias
				 SharedPreferences settings = getSharedPreferences("usuario",0);
				 reqEntity.addPart("pais",new StringBody(settings.getString("pais","")));
				 reqEntity.addPart("tipo", new StringBody(String.valueOf(settings.getInt("busca",99))));
				 reqEntity.addPart("idusu", new StringBody(String.valueOf(idusu)));
				 reqEntity.addPart("codigo", new StringBody(codigo));
				 // Urlencode en latin 1
				 String nombre_aux = URLEncoder.encode(settings.getString("nombre",""), "ISO-8859-1");
				 reqEntity.addPart("nombre", new StringBody(nombre_aux));
				 reqEntity.addPart("edad", new StringBody(settings.getString("edad","")));
				 // Urlencode en latin 1
				 String observ_aux = URLEncoder.encode(settings.getString("observ",""), "ISO-8859-1");
				 reqEntity.addPart("observ", new StringBody(observ_aux));
				 reqEntity.addPart("mapa", new StringBody(String.valueOf(settings.getBoolean("mapa", false))));
				 reqEntity.addPart("x", new StringBody(settings.getString("x","")));
				 reqEntity.addPart("y", new StringBody(settings.getString("y","")));
				 
				 // añadir variables que indican que imagenes han sido modificadas
				 reqEntity.addPart("foto1_modif", new StringBody(extras.getString("foto1_modif")));
				 reqEntity.addPart("foto2_modif", new StringBody(extras.getString("foto2_modif")));
				 reqEntity.addPart("foto3_modif", new StringBody(extras.getString("foto3_modif")));
				 reqEntity.addPart("foto4_modif", new StringBody(extras.getString("foto4_modif")));
				 
				 // añadir los datos a la peticion
				 postRequest.setEntity(reqEntity);
				 
				 // user-agent
				 postRequest.setHeader("User-Agent", "Android Sample Software");
				 
				 // respuesta
				 HttpResponse response = httpClient.execute(postRequest);
				 
				 BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				 StringBuilder s = new StringBuilder();
				 String sResponse;
				 while ((sResponse = reader.readLine()) != null) {
					 	s = s.append(sResponse);
				 }
				 reader.close();
				 httpClient.getConnectionManager().shutdown();
				 
				 if (s.indexOf("ANDROID:OK") != -1) {
					 ret=1;
				 }
				 else{
					 ret=0;
				 }
				 
			 }
			 catch (Exception e) {
				 ret=0;
			 }
			 return ret;
         }
		 
		 @Override
		    protected void onPostExecute(Byte result) {
			 if(result==1){
				mHandler.post(new DisplayToast(R.string.guardados,Toast.LENGTH_SHORT));
			 }
			 else{
				mHandler.post(new DisplayToast(R.string.guardando_error,Toast.LENGTH_LONG));
			 }
			 
		 }
	 }
}
