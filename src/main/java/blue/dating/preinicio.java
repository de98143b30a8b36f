package blue.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

//SPLASHSCREEN para cargar la posición del servicio o el panel de bienvenida al usuario
public class preinicio extends Activity
{
	GoogleCloudMessaging gcm;
	String regid;
	AlertDialog.Builder bienvenida;
	AlertDialog.Builder bienvenida2;
	AlertDialog.Builder valorar;
	
	int idusu;
	
	SharedPreferences preferences;
	
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //Instrucciones de bienvenida, si el usuario no tiene ninguna cuenta
    bienvenida2 = new AlertDialog.Builder(this);
	bienvenida2.setCancelable(false).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	 iniciar();
		         }
		     }).setTitle(R.string.bienvenida_tit).setMessage(R.string.perfil_texto).create();
	
	
    //Instrucciones de loguín, si el usuario no tiene ninguna cuenta    	
	bienvenida = new AlertDialog.Builder(this);
	bienvenida.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	 finish();
		         }
		     }).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		           
		        	 bienvenida2.show();
		         }
		     }).setTitle(R.string.bienvenida_tit).setMessage(R.string.bienvenida_texto).create();
	
	
	//Instrucciones de valoración, si el usuario no ha valorado aun la aplicación
	valorar = new AlertDialog.Builder(this);
	valorar.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	  SharedPreferences.Editor editor = preferences.edit();
		        	  editor.putInt("accesos", 0);   //Pone el número de accesos a 0
		        	  editor.commit();
				  
				  	  Intent intent = new Intent(preinicio.this, inicio.class);
	            	  startActivity(intent);
		         }
		     }).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		           
		        	  //Pone que el usuario ha valorado la aplicación
		        	  SharedPreferences.Editor editor = preferences.edit();
		        	  editor.putBoolean("ha_valorado", true);
		        	  editor.commit();
		        	  
		        	  String url = "market://details?id=" + getPackageName();
		        	  Intent i = new Intent(Intent.ACTION_VIEW);
		        	  i.setData(Uri.parse(url)); 
		        	  startActivity(i);
		         }
		     }).setMessage(R.string.valorar).create();
	
    // Comprueba si está montada la tarjeta SD
	String estado = Environment.getExternalStorageState();	 
	if ( !android.os.Environment.MEDIA_MOUNTED.equals(estado)) 	
	{
			AlertDialog.Builder nosd = new AlertDialog.Builder(this);
			nosd.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		           
		          finish();
		          }
		       }).setMessage(R.string.nosd).create().show();
		}
	 else
	 {
    
    Intent intentpos = new Intent(preinicio.this, s_obtenerpos.class);
	startService(intentpos);
	
	String[] usu = perfil.obtenerusu(preinicio.this);
    idusu=Integer.parseInt(usu[0]);
    
    preferences = getSharedPreferences("usuario", 0);
    
    requestWindowFeature(Window.FEATURE_PROGRESS);
    setContentView(R.layout.main);

    setProgressBarVisibility(true);

    if (checkPlayServices()) {
        gcm = GoogleCloudMessaging.getInstance(preinicio.this);
        regid = config.getRegistrationId(preinicio.this);

        if (regid.isEmpty()) {
        	Intent intent2 = new Intent(preinicio.this, s_registrargcm.class);
		    startService(intent2);
        }
        //Fin GCM
		
		//Rutina que avanza la barra de progreso antes de iniciar
		final ProgressBar progressHorizontal = (ProgressBar) findViewById(R.id.progressBar1);
		this.setProgress(0);

		Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable(){ 
   			public void run() {
   				if (isFinishing()) return; // se ha salido de la pantalla: no seguir ni abrir la siguiente
   				if (progressHorizontal.getProgress()<100){
   				  progressHorizontal.incrementProgressBy(5); 
   				  try
		          {
		          preinicio.this.setProgress(progressHorizontal.getProgress() * 100);
   				  mHandler.postDelayed(this, 75);
		          }
   				  catch (Exception e)
		          {
   					preinicio.this.runOnUiThread(r_preiniciar);
		          }
   				}else
   				{
   					preinicio.this.runOnUiThread(r_preiniciar);
   				}
   			}
   		   };
		  mHandler.removeCallbacks(mUpdateTimeTask);
		  mHandler.post(mUpdateTimeTask);
    	//Fin rutina
    }
  	}

  }
  
  private void iniciar()
  {
	if (idusu==0)
    {
    	Intent intent = new Intent(preinicio.this, perfil.class);
    	startActivity(intent);
    }
    else
    {
    	//Mira si el usuario ha valorado la aplicación
    	boolean ha_valorado=preferences.getBoolean("ha_valorado", false);
        
    	if (!ha_valorado)
    	{
    		//Si no ha valorado, mira el número de veces que ejecutó la aplicación
    	    int accesos=preferences.getInt("accesos", 0);
    	    boolean hacerpagar = preferences.getBoolean("hacerpagar",false);
    	    
    	    if (accesos>3 && !hacerpagar) 	//Si es mayor a 3 y no está marcado hacerpagar
    	    {
    	    	//Entonces le pedimos que valore la aplicación
    	    	try
    		    {
    	    	  valorar.show();
    		    }
    		    catch (Exception e)
    		    {
    		    	Intent intent = new Intent(preinicio.this, inicio.class);
			    	startActivity(intent);
    		    }
    	    }
    	    else
    	    {
    	    	//En otro caso, aumentamos en 1 el número de accesos
        	  	SharedPreferences.Editor editor = preferences.edit();
	        	editor.putInt("accesos", accesos+1);
	        	editor.commit(); 
	        	
	        	Intent intent = new Intent(preinicio.this, inicio.class);
	        	startActivity(intent);
    	    }
    	}
    	else
    	{
    		Intent intent = new Intent(preinicio.this, inicio.class);
        	startActivity(intent);
    	}
    }
  }
  
  @Override
  public void onStop(){
	  super.onStop();
	  finish();
  }
  
  Runnable r_preiniciar = new Runnable() {
		   @Override
		   public void run() {
			   if (idusu==0)
			    {
				  	try
				    {
				     bienvenida.show();
				    }
				    catch (Exception e)
				    {
				    	iniciar();
				    }
		        }
			    else
			    {
			    	iniciar();
			    }
		   }
		};
		
		//GCM
		private boolean checkPlayServices() {
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultCode != ConnectionResult.SUCCESS) {
		    	 if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
		             9000).show();
		         } else {
		             Log.i("Aviso", "This device is not supported.");
		             finish();
		         }
		    	 
		         return false;
		     }
		     return true;
		 }
		 //FIN GCM
}
