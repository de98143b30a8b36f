/*
 * Shows one picture from the app's folder on external storage in a zoomable WebView, with a back
 * button that closes the screen. onCreate builds a file URL from the archivo extra, wraps it in a
 * one-image HTML page and loads it. The options menu is handled by perfil's shared helpers.
 */
package blue.dating;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Date;

//Muestra una foto de la SD recibida en los extras (archivo)
public class foto extends Activity implements View.OnClickListener
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foto);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        WebView wv = (WebView)this.findViewById(R.id.foto);
        wv.getSettings().setAllowFileAccess(true);
    	wv.getSettings().setBuiltInZoomControls(true);
    	
    	Button btnvolver = (Button)findViewById(R.id.btnvolver);
        btnvolver.setOnClickListener(this);
        
    	String directorio = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName();
    	// The current date after "?" makes each URL differ, so a replaced file on disk is not
    	// served from the WebView cache.
    	String urlimg = "file://" + directorio + "/" + getIntent().getExtras().getString("archivo") + "?" + new Date().toString();
	    String html = "<html><head></head><body style=\"margin:2px;\"><img src=\""+urlimg+"\"></body></html>";
	    wv.loadDataWithBaseURL("",html ,"text/html", "utf-8","");
    }
    
    public void onClick(View v)
    {
       if (v.getId() == R.id.btnvolver) finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        perfil.alCrearOpcionsMenu(menu, inflater, this);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	perfil.alSeleccionarItem(item, this);
        return true;
    }
}
