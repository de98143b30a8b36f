/*
 * Shows one image, fetched from the "url" intent extra, inside a WebView, with a banner ad added
 * to the main layout and an interstitial ad on every sixth opening. onCreate sets up the view, the
 * ads and a progress dialog, then starts the background task. That task downloads and downsamples
 * the image, writes it as a JPEG to a temp file and reports 1 or -1. onPostExecute, on the UI
 * thread, dismisses the dialog and points the WebView at the saved image under the package folder
 * on external storage, or at a bundled placeholder on failure.
 */
package blue.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

//Muestra una foto cargada desde la URL recibida en los extras
public class foto_desdeurl extends Activity implements View.OnClickListener
{
    WebView wv=null;
   
    /**
     * Decoded, downsampled image; set by the background task and then compressed into the temp
     * file.
     */
    Bitmap bmImg;
    ProgressDialog dialog_cargando;
    /**
     * Set in doInBackground; onPostExecute reads "nfoto" from it again, so it depends on the
     * background step having run first.
     */
    Bundle extras;
    private SharedPreferences settings;
    private AdView adView;
    private InterstitialAd interstitial;
  
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        

        
        setContentView(R.layout.foto);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        wv = (WebView)this.findViewById(R.id.foto);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setBuiltInZoomControls(true);
        
    	
        settings = getSharedPreferences("usuario", 0);
        SharedPreferences.Editor editor = settings.edit();
		// Counts openings of this screen; the value is bumped and committed before the check below
		// reads it back.
		int n_imp=settings.getInt("n_imp",0);
		editor.putInt("n_imp",n_imp+1);
  		editor.commit();
	
        
        // Worked case: a stored count of 5 becomes 6, and 6 % 6 == 0, so the 6th, 12th, 18th
        // opening requests an interstitial. The default of 1 never applies because the count was
        // just written.
        if (settings.getInt("n_imp", 1) % 6 == 0)
  		{
        	interstitial = new InterstitialAd(this);
        	interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

  		    // The interstitial is shown as soon as it finishes loading, not at a fixed point of
  		    // the screen's flow.
  		    interstitial.setAdListener(new AdListener() {
  		    	@Override
  		    	public void onAdLoaded() {
  		    		interstitial.show();
  		    	}
  		    });

  		  AdRequest adRequest = new AdRequest.Builder().build();
  		  interstitial.loadAd(adRequest);
  		}
  		
  		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER); 
  		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
  		
  		LinearLayout layout_cab=(LinearLayout)findViewById(R.id.llprincipal);
  	    // Appends the banner as the last child of the llprincipal layout.
  	    layout_cab.addView(adView);


  		AdRequest adRequest = new AdRequest.Builder().build();
  		adView.loadAd(adRequest);
        
        // Indeterminate dialog that stays up until onPostExecute dismisses it.
        dialog_cargando = ProgressDialog.show(foto_desdeurl.this,"",getString(R.string.cargando_foto),true);
        
        Button btnvolver = (Button)findViewById(R.id.btnvolver);
        btnvolver.setOnClickListener(this);
        
        new cargarfoto().execute();
    }
    
    /**
     * Returns 1 when the image was downloaded and saved, and -1 on a bad URL, a network or I/O
     * error, or a failed save.
     */
    private class cargarfoto extends AsyncTask<String, Void, Byte> {
    	
    	/**
    	 * Kept as a field so onPostExecute can delete the file after a failure.
    	 */
    	File f = null;
    	
    	protected Byte doInBackground(String... params) {    		    
        	
        	extras = getIntent().getExtras();
        	URL myFileUrl = null;
        	
			try {
				myFileUrl= new URL(extras.getString("url"));
			} catch (MalformedURLException e1) {
				return (byte)-1;
			}
			
			try {
		          HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
		          conn.setDoInput(true);
		          conn.setConnectTimeout(10000);
		          conn.setReadTimeout(20000);
		          conn.connect();
		          InputStream is = conn.getInputStream();
		          
		          //Redimensiona la imagen
		          BitmapFactory.Options options=new BitmapFactory.Options();
		          // The first pass only fills the image's width and height into options; no pixels
		          // are decoded yet.
		          options.inJustDecodeBounds = true;
		          BitmapFactory.decodeStream(is,null, options);
		          is.close();
		          // The bounds pass consumed the stream, so the image is fetched again over a
		          // second connection for the real decode.
		          conn.disconnect();
		          
		          // The helper's result becomes the subsampling factor for a 500 by 500 target; a
		          // factor of 2, for example, decodes at half width and half height.
		          options.inSampleSize = perfil.calculateInSampleSize(options,500, 500);
                  HttpURLConnection conn2= (HttpURLConnection)myFileUrl.openConnection();
		          conn2.setDoInput(true);
		          conn2.setConnectTimeout(10000);
		          conn2.setReadTimeout(20000);
		          conn2.connect();
		          InputStream is2 = conn2.getInputStream();
		          options.inJustDecodeBounds = false;
		          // If the data can't be decoded this yields null, and the compress call below
		          // then throws into the catch that returns -1.
		          bmImg = BitmapFactory.decodeStream(is2,null, options);
		          is2.close();
		          conn2.disconnect();
		          
		          
		          //Guarda la imagen en un archivo temporal en la SD
		             f=perfil.getTempFile(foto_desdeurl.this,extras.getInt("nfoto"));

					FileOutputStream out;
					try {
						out = new FileOutputStream(f);
						// Quality 100 keeps the saved JPEG as close as possible to the decoded
						// bitmap.
						bmImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
					}catch (Exception e) {
						return (byte)-1;
					}
					
					return (byte)1;
			}
			catch (IOException e)
			{
				return (byte)-1;
			}

        
    	}
    	
    	protected void onPostExecute(Byte result){
    		
    		try
    		  {
    		    // Errors from dismissing are swallowed so the WebView still gets its content.
    		    dialog_cargando.dismiss();
    		  }
    		  catch (Exception e)
    		  {
    		  }
    		
    	String urlimg="";
      
	    if (result.byteValue()==1)
	    {
	    	String ruta_sd = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
	    	String directorio = ruta_sd + "/" + getPackageName();
	    	
	        // The current date text is added as a query string, so each load uses a different URL
	        // string for the same file name.
	        urlimg="file://"+directorio+"/dt_foto"+extras.getInt("nfoto")+"_temp.jpg?"+ new Date().toString();
	    }
	    else 
	    {
	    	  // Any temp file created before the failure is deleted.
	    	  if (f!=null){f.delete();}
	    	  
	    	  // A busca value of 1 picks one placeholder; any other value, including the default
	    	  // 99, picks the other.
	    	  if (settings.getInt("busca", 99)==1) urlimg="file:///android_res/drawable/sinfoto_mujer.jpg";
		  		else urlimg="file:///android_res/drawable/sinfoto.gif";
	    }
	    
	    String html = "<html><head></head><body style=\"margin:2px;\"><img src=\""+urlimg+"\"></body></html>";
	    // Empty base and history URLs; the img tag carries an absolute URL in every case.
	    wv.loadDataWithBaseURL("",html ,"text/html", "utf-8","");
    
    	}
    
    }
    
    /**
     * Only the back button is handled, and it closes this screen.
     */
    public void onClick(View v)
    {
       switch (v.getId())
       {
        case R.id.btnvolver:
        	finish();
        	break;
       }
    }
    
    
    /** Creating our menu **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Menu building and item handling are delegated to perfil's shared helpers.
        perfil.alCrearOpcionsMenu(menu, inflater, this);
        return true;
    }
 
    /** Defining reactions to menu items **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	perfil.alSeleccionarItem(item, this);
        return true;
    }
    
    @Override
	  public void onResume() {
		super.onResume();
		// adView is created in onCreate, so these null checks only matter if onCreate stopped
		// before that point.
		if (adView != null) {
			adView.resume();
		}		
	  }

	  @Override
	  public void onPause() {

		if (adView != null) {
			// Ads are paused before the activity itself pauses.
			adView.pause();
		}
		super.onPause();
	  }

	  @Override
	  public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			// The banner is released before the activity is destroyed.
			adView.destroy();
		}
		super.onDestroy();
	  }

}
