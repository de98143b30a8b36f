/*
 * Shows one page of profiles fetched from the server as a list with up to four thumbnails per row,
 * and opens a detail screen when a row is tapped. onCreate reads the preferences and intent
 * extras, builds the list with an optional header and a footer, and starts a worker thread that
 * runs getOrders. getOrders parses the text reply into Order objects and posts returnRes to the UI
 * thread; returnRes fills the adapter, shows any dialogs and banners, and starts
 * cargar_foto_async. That task downloads one pending photo, stores it, and starts a new copy of
 * itself until no photo is left. Paging starts a new instance of this activity for a result, and a
 * "finalizar" result travels back through that chain of pages, closing each one.
 */
package blue.dating;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One page of the list. Each further page is a separate instance of this activity. The worker
 * thread, returnRes and the photo task all share m_orders and the flags below, and only returnRes
 * and the photo task run on the UI thread.
 */
public class inicio extends ListActivity implements View.OnClickListener {
	
	/**
	 * The "usuario" preferences. They hold pais, busca, x, y, the n_imp counter, the
	 * avisodesinstalar flag, the gcm timestamps, and one "conv"+id entry per listed profile, which
	 * getOrders writes and onDestroy removes.
	 */
	private SharedPreferences settings;
	/**
	 * Shown while getOrders runs. It is dismissed by returnRes, or by onStop if it is still
	 * showing.
	 */
	private ProgressDialog m_ProgressDialog = null; 
    /**
     * Replaced by a new list in getOrders on the worker thread. Its indices are also the row
     * indices used by the photo task, by abrir_detalle and by the idview that detalle sends back.
     */
    private ArrayList<Order> m_orders = null;
    private OrderAdapter m_adapter;
    private Runnable viewOrders;
    /**
     * Page size. It is sent to the server, it is the step added to fila for the next page, and it
     * is the row count a page needs before it gets a header banner.
     */
    private int nmax = 10;
    /**
     * Set when the flag character after the RESULT marker is "1". Only then does the "more" button
     * get shown and wired up.
     */
    private boolean haymas=false;
    /**
     * Set only when the OK marker is found. An empty list then reads as "no results" rather than
     * as a failed fetch.
     */
    private boolean obtencion_ok=false;
    /**
     * Set when the server reply contains the INAPROPIADO marker. returnRes then shows only a
     * dialog, and onStop finishes this page.
     */
    private boolean usu_inapropiado=false;
    /**
     * When true, onStop finishes this activity. It is set when leaving through the top bar, or
     * when a child page returns finalizar.
     */
    private boolean finalizar=false;
    /**
     * Current photo task. A new instance replaces it at each step of the chain and in onResume.
     */
    private cargar_foto_async cfa;
    private int idusu;
	/**
	 * Profile id taken from the "id_ir" extra and sent to the server as idsolo.
	 */
	private String id_ir;
    private String pais;
    /**
     * Single-profile mode: the list fetches only id_ir and opens its detail screen straight away
     * instead of staying on screen.
     */
    private boolean ir_a_detalle=false;
    private GradientDrawable gd;
    /**
     * Starting row of this page, counted from 1. With nmax 10, the pages use fila 1, 11, 21 and so
     * on.
     */
    private int fila;
    /**
     * Placeholder drawable for the main photo. It switches to the sinfoto_mujer variant when busca
     * is 1.
     */
    private int sinfoto_global;
    
    private AdView adView;
    private AdView adView_cab;
    private InterstitialAd interstitial;
    
    /**
     * Pages whose fila is above this value get a header row and may get a header banner, and their
     * click positions shift by one.
     */
    static final int FILA_ADS=20;
    /**
     * Request codes that onActivityResult uses to tell the detail screen apart from a child page.
     */
    static final int ABRIR_DETALLE = 0;
    static final int PAGINAR = 1;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.inicio);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // The user id is the first element returned by perfil.obtenerusu. parseInt throws if that
        // element is not a number.
        idusu=Integer.parseInt(perfil.obtenerusu(inicio.this)[0]);
        //Modo detalle directamente
        if(this.getIntent().hasExtra("ir_a_detalle")) {
        	// Deep-link mode. Only the "id_ir" extra is read here; getOrders and returnRes act on
        	// the flag.
        	Bundle extras = getIntent().getExtras();
    		ir_a_detalle=true;
    		id_ir=extras.getString("id_ir");
        }

        
        settings = getSharedPreferences("usuario", MODE_PRIVATE);
        pais=settings.getString("pais", "");
    	
        sinfoto_global = R.drawable.sinfoto;
    	// The default 99 keeps the generic placeholder when busca has never been stored.
    	if(settings.getInt("busca",99)==1) sinfoto_global=R.drawable.sinfoto_mujer;
        
        
        // Pages started without a "fila" extra are treated as the first page.
        if(this.getIntent().hasExtra("fila")) { fila=this.getIntent().getExtras().getInt("fila"); }
        else { fila=1; }
        
        Log.i("GCM",settings.getLong("gcm_guardado",0)+","+settings.getLong("gcm_modificado",0));
	    // Only the first page starts s_guardargcm, and only when gcm_modificado is newer than
	    // gcm_guardado. Both default to 0, so nothing starts when neither value is stored.
	    if(fila==1 && settings.getLong("gcm_guardado",0)<settings.getLong("gcm_modificado",0)) {
	    	Intent intentGcm = new Intent(this,s_guardargcm.class);		    	
        	startService(intentGcm);
	    } 
        
        // Counts list pages: n_imp is reset to 1 on the first page and raised by one on each
        // further page. Detail mode leaves it untouched. Example: fila 1 gives 1, and after five
        // "more" taps it reaches 6, which is divisible by 6, so an interstitial is loaded.
        if(!ir_a_detalle) {
        	SharedPreferences.Editor editor = settings.edit();
            if(fila==1) { editor.putInt("n_imp", 1); }
            else { editor.putInt("n_imp", settings.getInt("n_imp",1)+1); }
		    editor.commit();
		    if(settings.getInt("n_imp",1)%6 == 0) {
		    	interstitial = new InterstitialAd(this);
		    	interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		    	interstitial.setAdListener(new AdListener() { 
            		@Override
            	    public void onAdLoaded() {
            	        // The ad is shown as soon as it loads, whenever that is, over whatever
            	        // screen is in front then.
            	        interstitial.show();
            	    }
            	});
		    	AdRequest adRequest = new AdRequest.Builder().build();    	
		    	interstitial.loadAd(adRequest);
		    }
        }
        
        //Degradado
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFEEEEEE")});

        
        //Escucha da barra superior
        Button btn1 = (Button) findViewById(R.id.btnperfil);
        // The profile button is always wired. Which tab button gets a listener depends on the
        // favoritos extra.
        btn1.setOnClickListener(this);
        // In favourites mode the favourites button is swapped for its inactive copy and only "all"
        // is clickable; otherwise the reverse holds.
        if(this.getIntent().hasExtra("favoritos")) {
        	findViewById(R.id.btnfavoritos).setVisibility(View.GONE);
        	findViewById(R.id.btnfavoritos_noactiv).setVisibility(View.VISIBLE);
        	Button btntodos = (Button) findViewById(R.id.btnbuscartodos);
        	btntodos.setOnClickListener(this);
        }
        else {
        	findViewById(R.id.btnbuscartodos).setVisibility(View.GONE);
        	findViewById(R.id.btnbuscartodos_noactiv).setVisibility(View.VISIBLE);
        	Button btnfav = (Button) findViewById(R.id.btnfavoritos);
        	btnfav.setOnClickListener(this);
        }
        
        // Created empty so the adapter can exist before the fetch ends.
        m_orders = new ArrayList<Order>();
        this.m_adapter = new OrderAdapter(this, R.layout.row, m_orders);
        
        //Si hay una página anterior entonces cabecera
        if(fila>FILA_ADS) {
	        // The header goes in before setListAdapter, as older ListView versions require. It
	        // also makes row positions start at 1 instead of 0.
	        View v_cab = getLayoutInflater().inflate(R.layout.cab_lista, null);
	        getListView().addHeaderView(v_cab);
        }
        //Pie de lista
        View v = getLayoutInflater().inflate(R.layout.pie_lista, null);        
        // The footer is added before the adapter as well. Its position is m_orders.size() (plus
        // one with a header), and onListItemClick ignores it.
        getListView().addFooterView(v);
        
        setListAdapter(this.m_adapter);
        
        viewOrders = new Runnable(){
            @Override
            public void run() {
                getOrders();
            }
        };
        // Blocking network I/O stays off the UI thread. getOrders posts returnRes back when it is
        // done, even after an error.
        Thread thread =  new Thread(null, viewOrders, "buscandoelems");
        thread.start();
        // Shown right after the thread starts, so returnRes may in rare cases run first. For that
        // reason its dismiss sits in a try block.
        m_ProgressDialog = ProgressDialog.show(inicio.this,   
              "", getString(R.string.obteniendousus), true);
        
	}
	    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen returns the bitmaps it loaded as byte arrays bm1 to bm4, along with
        // idview, which is the list index passed in abrir_detalle. Each bitmap is decoded into its
        // Order and its cargada flag is set, so the row shows it and the photo task does not fetch
        // it again.
        if (requestCode == ABRIR_DETALLE) {
        	if(resultCode == RESULT_OK) {
        		if(data.hasExtra("bm1")) {
		    		Bitmap b=BitmapFactory.decodeByteArray(data.getByteArrayExtra("bm1"),0,data.getByteArrayExtra("bm1").length);
		    		// idview defaults to 0 when missing, so the bitmap would go to the first row.
		    		m_orders.get(data.getIntExtra("idview", 0)).b1=b;
		    		m_orders.get(data.getIntExtra("idview", 0)).cargada_1=true;
		    		m_adapter.notifyDataSetChanged();
        		}
        		if(data.hasExtra("bm2")) {
		    		Bitmap b=BitmapFactory.decodeByteArray(data.getByteArrayExtra("bm2"),0,data.getByteArrayExtra("bm2").length);
		    		m_orders.get(data.getIntExtra("idview", 0)).b2=b;
		    		m_orders.get(data.getIntExtra("idview", 0)).cargada_2=true;
		    		m_adapter.notifyDataSetChanged();
        		}
        		if(data.hasExtra("bm3")) {
		    		Bitmap b=BitmapFactory.decodeByteArray(data.getByteArrayExtra("bm3"),0,data.getByteArrayExtra("bm3").length);
		    		m_orders.get(data.getIntExtra("idview", 0)).b3=b;
		    		m_orders.get(data.getIntExtra("idview", 0)).cargada_3=true;
		    		m_adapter.notifyDataSetChanged();
        		}
        		if(data.hasExtra("bm4")) {
		    		Bitmap b=BitmapFactory.decodeByteArray(data.getByteArrayExtra("bm4"),0,data.getByteArrayExtra("bm4").length);
		    		m_orders.get(data.getIntExtra("idview", 0)).b4=b;
		    		m_orders.get(data.getIntExtra("idview", 0)).cargada_4=true;
		    		m_adapter.notifyDataSetChanged();
        		}
        	}
        }
        else if(requestCode==PAGINAR) {
        	// A child page that ended with finalizar makes this page return finalizar too and
        	// close. The whole stack of pages therefore unwinds back to the first one.
        	if (resultCode == RESULT_OK) {
        		Bundle b = data.getExtras();
        		if(data.hasExtra("finalizar") && b.getBoolean("finalizar")) {
                	finalizar=true;
                	Intent data_result=new Intent();
    				data_result.putExtra("finalizar", true);
    				setResult(RESULT_OK, data_result);
            		this.finish();
                }
        	}
        }
    }
	
	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
		// Removes the header offset so the position becomes a list index.
		if(fila>FILA_ADS) position--; 
		// The footer's position equals m_orders.size() and is skipped. Example: with a header and
		// 10 rows, the footer sits at 11, becomes 10, and 10 is not below 10.
		if(position<m_orders.size()) {
			Order o = m_orders.get(position);
			abrir_detalle(o,position);
		}
	}
	
	public void onClick(View v) {
        // Top-bar buttons open a fresh screen and mark this page, and through the result its
        // parents, to close once stopped.
        if (v.getId() == R.id.btnbuscartodos) {
        	Intent intent = new Intent(this, inicio.class);
        	finalizar=true;
        	Intent data_result=new Intent();
			data_result.putExtra("finalizar", true);
			setResult(RESULT_OK, data_result);
            startActivity(intent);
        } else if (v.getId() == R.id.btnfavoritos) {
        	Intent intent = new Intent(this, inicio.class);
        	intent.putExtra("favoritos", 1);
        	finalizar=true;
        	Intent data_result=new Intent();
			data_result.putExtra("finalizar", true);
			setResult(RESULT_OK, data_result);
            startActivity(intent);
        } else if (v.getId() == R.id.btnperfil) {
        	Intent intent = new Intent(this, preperfil.class);
        	finalizar=true;
        	Intent data_result=new Intent();
			data_result.putExtra("finalizar", true);
			setResult(RESULT_OK, data_result);
            startActivity(intent);
        } else if (v.getId() == R.id.btnmas) {
        	// "More" opens the next page at fila+nmax in the same favourites mode. This page stays
        	// on the back stack and waits for its PAGINAR result.
        	Intent intent = new Intent(this, inicio.class);
        	intent.putExtra("fila", fila + nmax);
        	if(this.getIntent().hasExtra("favoritos")) intent.putExtra("favoritos", 1);
        	startActivityForResult(intent, PAGINAR);
        }
    }
	
	/**
	 * Sends the detail screen everything it shows, including bitmaps already loaded and their
	 * cargada flags so it can skip reloading them. idview comes back in the result.
	 */
	private void abrir_detalle(Order o, int idview) {
        Intent intent = new Intent(this, detalle.class);
        intent.putExtra("id", o.getId());
        intent.putExtra("idview", idview);
        intent.putExtra("edad", o.getEdad());
        intent.putExtra("nombre", o.getNombre());
        intent.putExtra("distancia", o.distancia);
        intent.putExtra("b1", o.b1);
        intent.putExtra("b2", o.b2);
        intent.putExtra("b3", o.b3);
        intent.putExtra("b4", o.b4);
        intent.putExtra("nfoto1", o.nfoto1);
        intent.putExtra("nfoto2", o.nfoto2);
        intent.putExtra("nfoto3", o.nfoto3);
        intent.putExtra("nfoto4", o.nfoto4);
        intent.putExtra("cargada_1", o.cargada_1);
        intent.putExtra("cargada_2", o.cargada_2);
        intent.putExtra("cargada_3", o.cargada_3);
        intent.putExtra("cargada_4", o.cargada_4);
        intent.putExtra("observ", o.observ);
        intent.putExtra("activo", o.activo);
        startActivityForResult(intent, ABRIR_DETALLE);
	}
	
    /**
     * Runs on the UI thread after every getOrders call, whether or not the fetch worked.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        	// getOrders replaced m_orders, while the adapter still holds the list made in
        	// onCreate. This loop copies the fetched Orders into the adapter's list, so both lists
        	// share the same Order objects.
        	if(m_orders != null && m_orders.size() > 0){
        		m_adapter.notifyDataSetChanged();
        		for(int i=0;i<m_orders.size();i++) {
        			m_adapter.add(m_orders.get(i));
        		}
        		ImageView btnmas=(ImageView) findViewById(R.id.btnmas);
        		if(haymas) {
        			btnmas.setOnClickListener(inicio.this);
        			btnmas.setVisibility(View.VISIBLE);
        		}
        	}
        	try{
                // dismiss can throw once the window is gone. The exception is ignored.
                m_ProgressDialog.dismiss();
            } 
        	catch(Exception e){}
            m_adapter.notifyDataSetChanged();   
            // For a flagged user only the dialog appears, and its button opens preperfil. The
            // list, photos, notices and banners are skipped.
            if(usu_inapropiado) {
            	AlertDialog.Builder builder=new AlertDialog.Builder(inicio.this);
            	builder.setCancelable(true).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
		  				Intent intent = new Intent(inicio.this, preperfil.class);
		  				startActivity(intent);
				    }}).setMessage(R.string.usu_inapropiado);
            	try { 
            		builder.create().show();
            	} catch (Exception e) { }
            }
            else {
	            // Opens the single fetched profile, or finishes when none came back. onStop then
	            // finishes this page because ir_a_detalle is set.
	            if(ir_a_detalle) {
	            	if(m_orders != null && m_orders.size() > 0) {
	            		Order o = m_orders.get(0);
	            		abrir_detalle(o,0);
	            	}
	            	else {
	            		inicio.this.finish();
	            	}
	            }
	            
	            // Message choice for an empty list: an error text when the OK marker was missing,
	            // the favourites text in favourites mode, and the generic text otherwise.
	            if(m_orders != null && m_orders.size() == 0) {
	            	int msg_aux=R.string.lista_vacia;
	            	if(!obtencion_ok) msg_aux=R.string.recuperando_error;
	            	else if(inicio.this.getIntent().hasExtra("favoritos")) msg_aux=R.string.lista_vacia_favoritos;
	            	AlertDialog.Builder builder=new AlertDialog.Builder(inicio.this);
	            	builder.setCancelable(true).setPositiveButton(getString(R.string.aceptar),null).setMessage(msg_aux);
	            	try { 
	            		builder.create().show(); 
	            	} catch (Exception e) { }
	            }
	            
	            if(m_orders != null && m_orders.size() > 0) {
	            	// Starts the photo chain, which loads the pending photos one at a time in row
	            	// order.
	            	cfa=new cargar_foto_async();
	            	cfa.execute();
	            }
	
	            // One-time notice. Because it cannot be cancelled, the flag is stored only through
	            // its button. busca equal to 2 picks the alternate wording.
	            if(!settings.getBoolean("avisodesinstalar", false)) {
	            	//Aviso primera vez
					int msg_aux=R.string.nodesinstalar_hombre;
					if(settings.getInt("busca",99)==2) msg_aux=R.string.nodesinstalar_mujer;					
					AlertDialog.Builder builder = new AlertDialog.Builder(inicio.this);
					builder.setCancelable(false).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("avisodesinstalar", true);
							editor.commit();
							}
					}).setMessage(msg_aux);
					try { 
						builder.create().show();
					} catch (Exception e) {	}
	    			
	            }
	                    
	            // The header banner appears only on pages that have a header row and a full page
	            // of results.
	            if(fila>FILA_ADS && m_orders != null && m_orders.size() == nmax) {
	            	adView_cab = new AdView(inicio.this);
	            	adView_cab.setAdSize(AdSize.SMART_BANNER);
	            	adView_cab.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	
	            	LinearLayout layout_cab = (LinearLayout)findViewById(R.id.llcablista);
	            	layout_cab.addView(adView_cab,0);
	
	            	AdRequest adRequest = new AdRequest.Builder().build();
	            	adView_cab.loadAd(adRequest);
	            }
	            
	            // The footer banner is added on every call that does not end in the flagged-user
	            // branch.
	            adView = new AdView(inicio.this);
            	adView.setAdSize(AdSize.SMART_BANNER);
            	adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            	LinearLayout layout_cab = (LinearLayout)findViewById(R.id.llpielista);
            	layout_cab.addView(adView);

            	AdRequest adRequest = new AdRequest.Builder().build();
            	adView.loadAd(adRequest);
            }
  		}    	
    };
    
    /**
     * Sends one GET with a 10 s connect and 20 s read timeout and reads the whole reply into a
     * string. It then parses it into a new m_orders, with the flags haymas, obtencion_ok and
     * usu_inapropiado as side effects.
     */
    private void getOrders() {
		try{
			m_orders = new ArrayList<Order>();
	        HttpGet request = new HttpGet();
	        HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            String pais = settings.getString("pais",""); 
			// Values are joined into the query without encoding. A character that is illegal in a
			// URI makes the URI constructor throw, and the catch then leaves the list empty.
			String dir="http://www.datingserver.example/dating/obtenerusus.php?pais="+pais+"&idusu="+idusu+"&nmax="+nmax+"&fila="+fila+"&x="+settings.getString("x","")+"&y="+settings.getString("y","");
			if(ir_a_detalle) dir+="&idsolo="+id_ir;
			if(this.getIntent().hasExtra("favoritos")) dir+="&solofavoritos=1";
			if(this.getIntent().hasExtra("desdeperfil")) dir+="&desdeperfil=1";
            request.setURI(new URI(dir));
            request.setHeader("User-Agent", "Android Client Software");
            HttpResponse response = client.execute(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line="";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            client.getConnectionManager().shutdown();
            String total = sb.toString();
			// The INAPROPIADO marker is checked on its own. The OK block below can still fill the
			// list in the same reply.
			if(total.indexOf("ANDROID:KO MOTIVO:INAPROPIADO")!=-1) { usu_inapropiado=true; }
	        // Expected reply: "ANDROID:OK RESULT:" (18 chars), one flag character, then records
	        // that each start with "@y@" and hold 11 fields, each ending in ';':
	        // id;nombre;edad;dist;f1;f2;f3;f4;observ;conv;activo;. Example: "ANDROID:OK
	        // RESULT:1@y@7;Ana;30;1500;2;0;0;0;hola;abc;1;" sets haymas and adds Order 7, which is
	        // active with one photo, and stores "abc" under "conv7".
	        int pos1=total.indexOf("ANDROID:OK RESULT:");
	        if(pos1!=-1) {
	        	SharedPreferences.Editor editor=settings.edit();
	            obtencion_ok=true;
	        	if(total.substring(pos1+18,pos1+19).equals("1")) { haymas=true; }
	        	pos1=total.indexOf("@y@",pos1);
	        	while(pos1!=-1) {
	        		pos1+=3;
	        		int pos2=total.indexOf(";",pos1);
	        		// A field that is not a number, or a missing ';', throws here. Records parsed
	        		// so far stay in m_orders, but the editor is not committed.
	        		int id=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		String nombre=total.substring(pos1, pos2); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int edad=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int dist=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int f1=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int f2=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int f3=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		int f4=Integer.parseInt(total.substring(pos1, pos2)); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		String observ=total.substring(pos1, pos2); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		String conv = total.substring(pos1, pos2); pos1=pos2+1; pos2=total.indexOf(";",pos1);
	        		boolean activo = total.substring(pos1, pos2).equals("1");
	                // Bitmaps start as null and the cargada flags as false, so the photo task will
	                // fetch every slot whose number is not 0.
	                m_orders.add(new Order(id,nombre,edad,dist,null,null,null,null,f1,f2,f3,f4,observ,activo));
	        		// conv is kept in preferences under the profile id rather than in the Order.
	        		// onDestroy removes these entries again.
	        		editor.putString("conv" + id, conv);
	        		//Avanzamos el puntero al siguiente usuario
	                pos1=total.indexOf("@y@",pos2);
	            }
	            editor.commit();
	        }
		}
        catch(Exception e) {}              
        // Always posted, so the progress dialog is dismissed even after an exception.
        runOnUiThread(returnRes);
    }
    
    /**
     * Renders each Order as a row. items is the same list passed to super, so get(position)
     * matches the adapter's data.
     */
    private class OrderAdapter extends ArrayAdapter<Order> {

        private ArrayList<Order> items;

        public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Inflates a row only when the ListView has none to recycle. Every field below is
                // reset, so no recycled content is left over.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);
                }
                // One shared GradientDrawable serves as the background of every row.
                v.setBackgroundDrawable(gd);
                Order o = items.get(position);
                if (o != null) {
                		TextView tt = (TextView) v.findViewById(R.id.nombre);
                        TextView bt = (TextView) v.findViewById(R.id.edad);
                        TextView tdist = (TextView) v.findViewById(R.id.distancia);
                        ImageView iv_activo = (ImageView) v.findViewById(R.id.iv_activo);
                        ImageView iv1 = (ImageView) v.findViewById(R.id.f1);
                        ImageView iv2 = (ImageView) v.findViewById(R.id.f2);
                        ImageView iv3 = (ImageView) v.findViewById(R.id.f3);
                        ImageView iv4 = (ImageView) v.findViewById(R.id.f4);
                        if (tt != null) {
                              tt.setText(o.getNombre());                            }
                        if(bt != null){
                              bt.setText(", "+ o.getEdad() + " " +getString(R.string.anyos));
                        }
                        if(tdist != null){
                        	  // The distance is treated as metres. Below 2000 it picks walking,
                        	  // below 10000 a bike, below 300000 a car, and otherwise a plane.
                        	  long dist=o.distancia;
                        	  
                        	  int trans=R.drawable.avion_dating;
                        	  if(dist<2000) trans=R.drawable.andando_dating;
                        	  else if(dist<10000) trans=R.drawable.bici_dating;
                        	  else if(dist<300000) trans=R.drawable.coche_dating;
                        	  ImageView ioico=(ImageView) v.findViewById(R.id.ico_trans);
                        	  ioico.setImageDrawable(getResources().getDrawable(trans));
                        	  
                        	  String unidad="m.";
                        	  // US and GB get miles above 1600 m and yards (×1.09) below that;
                        	  // elsewhere kilometres are used above 999 m. Example: 2500 shows "2
                        	  // mi." (2500/1600 = 1.56) in the US and "3 km." (2.5 rounded)
                        	  // elsewhere, while 900 in GB shows "981 yd.".
                        	  if(pais.equals("US") || pais.equals("GB")) {
                        		  if(dist>1600) { dist=Math.round(dist/1600f); unidad="mi."; }
                        		  else { dist=Math.round(1.09*dist); unidad="yd."; }
                        	  }
                        	  else { if(dist>999) { dist=Math.round(dist/1000f); unidad="km."; } }
                        	  tdist.setText(dist+" "+unidad);
                        }
                        if(iv_activo != null){
                        	if(o.activo) {
                        		iv_activo.setImageDrawable(getResources().getDrawable(R.drawable.activo));                        		
                        	}
                        	else {
                        		iv_activo.setImageDrawable(getResources().getDrawable(R.drawable.pixel_trans));
                        	}
                        }
                        if(iv1 != null){
                        	// Main slot: photo number 0 shows the placeholder. A bitmap still
                        	// pending shows the loading image, and a finished load with no bitmap
                        	// falls back to the placeholder. Slots 2 to 4 follow the same rules
                        	// but show nothing instead of a placeholder.
                        	if(o.nfoto1==0) {
                        		iv1.setImageDrawable(getResources().getDrawable(sinfoto_global));                        		
                        	}
                        	else if(o.b1==null) {
                        		if(o.cargada_1) {
                        			iv1.setImageDrawable(getResources().getDrawable(sinfoto_global));
                        		}
                        		else {
                        			iv1.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
                        		}
                        	}
                        	else {
                        		iv1.setImageBitmap(o.b1);
                        	}
                  
                        }
                        if(iv2 != null){
                        	if(o.nfoto2==0) {
                        		iv2.setImageBitmap(null);
                        	}
                        	else if(o.b2==null) {
                        		if(o.cargada_2) {
                        			iv2.setImageBitmap(null);
                        		}
                        		else {
                        			iv2.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
                        		}
                        	}
                        	else {
                        		iv2.setImageBitmap(o.b2);
                        	}
                        }
                        if(iv3 != null){
                        	if(o.nfoto3==0) {
                        		iv3.setImageBitmap(null);
                        	}
                        	else if(o.b3==null) {
                        		if(o.cargada_3) {
                        			iv3.setImageBitmap(null);
                        		}
                        		else {
                        			iv3.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
                        		}
                        	}
                        	else {
                        		iv3.setImageBitmap(o.b3);
                        	}
                        }
                        if(iv4 != null){
                        	if(o.nfoto4==0) {
                        		iv4.setImageBitmap(null);
                        	}
                        	else if(o.b4==null) {
                        		if(o.cargada_4) {
                        			iv4.setImageBitmap(null);
                        		}
                        		else {
                        			iv4.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
                        		}
                        	}
                        	else {
                        		iv4.setImageBitmap(o.b4);
                        	}
                        }
                }
                // The tag records the position this row was last bound to.
                v.setTag(position);
                return v;
        }
    }
    
    
    /**
     * Loads one thumbnail per run. onPostExecute starts the next run, so photos arrive one at a
     * time until every slot is done.
     */
    private class cargar_foto_async extends AsyncTask<String, Void, String > {
    	
    	/**
    	 * Carries the slot chosen in onPreExecute (f from 1 to 4, row index ind, photo number and
    	 * owner id) through to doInBackground and onPostExecute.
    	 */
    	int ind,f,idfoto,idusuario;
		Bitmap bmImg;
    	
	    protected void onPreExecute() {
	    	// Looks for the first row, in list order, and within it the first slot with a non-zero
	    	// photo number that has not been loaded. If no slot qualifies, the task is cancelled,
	    	// so onPostExecute does not run and the chain stops.
	    	boolean cont=false;
	    	for(int i=0;i<m_orders.size();i++) {
	    		Order o=m_orders.get(i);
	    		if(!o.cargada_1 && o.nfoto1!=0) { 
	    			f=1; idfoto=o.nfoto1; 
	    			idusuario=o.getId(); 
	    			ind=i;
	    			cont=true;
	    			break;
	    		} else if(!o.cargada_2 && o.nfoto2!=0) { 
					f=2; idfoto=o.nfoto2; 
					idusuario=o.getId(); 
					cont=true;
					ind=i;
					break;
				} else if(!o.cargada_3 && o.nfoto3!=0) { 
					f=3; idfoto=o.nfoto3; 
					idusuario=o.getId(); 
					cont=true;
					ind=i;
					break;
				} else if(!o.cargada_4 && o.nfoto4!=0) { 
					f=4; idfoto=o.nfoto4; 
					idusuario=o.getId(); 
					cont=true;
					ind=i;
					break;
	    		}	    		
	    	}
	    	if(!cont) this.cancel(true);
	    }
    	
    	@Override
    	protected String doInBackground(String... urls) {
    		String res="ANDROID:KO";
            try { 
            	URL myFileUrl =null;
            	// Photo numbers above 100 have 100 taken off before the file name is built.
            	// Example: 103 becomes 3.
            	if(idfoto>100) idfoto-=100;
            	try {
	                // If the URL cannot be built, myFileUrl stays null. openConnection then
	                // throws, the catch returns KO, and the slot is still marked as done.
	                myFileUrl= new URL("http://www.datingserver.example/dating/usus/"+idusuario+"_"+idfoto+"_p.jpg");
	            } catch (MalformedURLException e) {}
            	try {
                    HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(7000);
                    conn.connect();
        			InputStream is = conn.getInputStream();
        			// Two passes over the same URL. The first decodes only the bounds to choose
        			// inSampleSize for a 200dp box (400 px at density 2.0). The stream is used up
        			// by then, so a second connection decodes the sampled bitmap.
        			int width_max=200; 
        			width_max = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_max, getResources().getDisplayMetrics()));
        			BitmapFactory.Options options =new BitmapFactory.Options();
    				options.inJustDecodeBounds = true;
    				BitmapFactory.decodeStream(is, null, options);
    				is.close();
                    conn.disconnect();
    				options.inSampleSize = perfil.calculateInSampleSize(options, width_max, width_max);
                    conn= (HttpURLConnection)myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(7000);
                    conn.connect();
    				is = conn.getInputStream();
    				options.inJustDecodeBounds = false;
    				bmImg = BitmapFactory.decodeStream(is, null, options);
    				is.close();        
    				conn.disconnect();
    				// OK only when both passes finish without an exception. bmImg can still be
    				// null if decoding fails, and the row then shows that slot as empty.
    				res="ANDROID:OK";
    			} catch (Exception e) {
    			}
            } catch (Exception e) {}
            return res;
        }
    	
    	@Override
        protected void onPostExecute(String result) {
        	try {
        		// The slot is marked as done even when the load fails, so the chain never retries
        		// it and always moves on. Any exception here, such as a changed list, ends the
        		// chain without a message.
        		if(f==1) m_orders.get(ind).cargada_1=true;
        		else if(f==2) m_orders.get(ind).cargada_2=true;
        		else if(f==3) m_orders.get(ind).cargada_3=true;
        		else if(f==4) m_orders.get(ind).cargada_4=true;
        		
        		if(result.indexOf("ANDROID:OK")!=-1) {
        			if(f==1) m_orders.get(ind).b1=bmImg;
        			else if(f==2) m_orders.get(ind).b2=bmImg;
        			else if(f==3) m_orders.get(ind).b3=bmImg;
        			else if(f==4) m_orders.get(ind).b4=bmImg;
        		}
        		m_adapter.notifyDataSetChanged();
                cfa=new cargar_foto_async();
            	cfa.execute();
        	} catch (Exception e) {
        	}
    	}
    }
    
    @Override
    public void onPause(){
       // Pauses the banners and cancels the photo task. A cancelled task skips onPostExecute, so
       // the chain stops until onResume.
       if(adView!=null) adView.pause();
       if(adView_cab!=null) adView_cab.pause();
       super.onPause();
       if(cfa!=null) {
    	   try {
    		   cfa.cancel(true);
    	   } catch(Exception e) {}
       }
    }
    
    @Override
    public void onResume() {
       super.onResume();
       // Restarts the chain. Because the cargada flags persist, it carries on from the first slot
       // not yet loaded. An empty list starts nothing, and returnRes starts the chain once data
       // arrives.
       if (m_orders != null && m_orders.size() > 0) {
           cfa=new cargar_foto_async();
           cfa.execute();
       }
       if (adView!=null) adView.resume();
       if (adView_cab!=null) adView_cab.resume();
    }

    @Override
    public void onStop() {
       super.onStop();
       // The dialog is closed before the page may finish, so it does not outlive its window.
       if (m_ProgressDialog.isShowing()) {
           m_ProgressDialog.dismiss();
       }
       // Detail mode, a flagged user and finalizar each end this page once another screen covers
       // it.
       if(ir_a_detalle) this.finish();
       if(usu_inapropiado) this.finish();
       if(finalizar) this.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	// The menu and its handling are delegated to perfil. Both methods always return true.
    	perfil.alCrearOpcionsMenu(menu,inflater,inicio.this);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	perfil.alSeleccionarItem(item,inicio.this);
    	return true;
    }
    
    @Override
    public void onDestroy() {
    	if(adView!=null) adView.destroy();
    	if(adView_cab!=null) adView_cab.destroy();
    	// Removes the "conv" entries that getOrders stored for each profile on this page.
    	if(m_orders != null){
        	SharedPreferences.Editor editor = settings.edit();
    	    for(Order o : m_orders) {
    	    	editor.remove("conv"+o.getId());
    	    }
    	    editor.commit();
        }
        super.onDestroy();
    }
    
}
