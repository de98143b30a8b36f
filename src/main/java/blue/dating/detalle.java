/*
 * Shows another user's profile (up to four photos, description, age, distance and an activity
 * marker) next to the locally stored conversation with that user, and lets the current user send a
 * message or report the profile. onCreate fills the screen from the launching Intent's extras.
 * onResume registers for preference changes, redraws the conversation through restoreConv and
 * starts cargar_foto_async, which downloads one missing thumbnail per run and restarts itself
 * until none are left; onPause unregisters and cancels that chain. The conversation is kept in the
 * "usuario" preferences under "conv" plus the other user's id, as entries joined by "@x@", each
 * prefixed with the sender id and a colon. After a successful send, enviar appends to that entry,
 * and the preference listener then redraws the conversation.
 */
package blue.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements both listener interfaces itself, so every clickable view and the preference store
 * report back to onClick and onSharedPreferenceChanged of this one instance.
 */
public class detalle extends Activity implements  View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Drawable id of the placeholder for a missing or failed photo; onCreate picks the female
	 * variant when the "busca" preference is 1.
	 */
	private int sinfoto;
	
	/**
	 * m is set in onClick before enviar starts and is read both in enviar's background work and in
	 * its onPostExecute, which appends it to the history; conversacion is the HTML built by
	 * restoreConv; codigo goes with idusu in every request; motivo_denunciar is filled by the
	 * report dialog.
	 */
	private String nombre, conversacion, m, codigo, motivo_denunciar;
	/**
	 * id is the displayed user's id and keys the history, the notification and the photo paths;
	 * nfoto1 to nfoto4 are photo numbers, where 0 means the slot has no photo.
	 */
	private int id, nfoto1, nfoto2, nfoto3, nfoto4;
	/**
	 * Result handed back to the caller: it carries "idview" from the start and gains "bm1" to
	 * "bm4" as thumbnails finish downloading.
	 */
	private Intent intent_result;
	private InterstitialAd interstitial;
	private int idusu;
	
	private ProgressDialog dialog_enviando, dialog_enviando_abuso;
	
	 private SharedPreferences settings;
	
	private AdView adView;
	
	private boolean activo;
	
	/**
	 * True once a slot's thumbnail has been tried, whether it loaded or failed; cargar_foto_async
	 * always takes the first slot that is still false and has a nonzero photo number.
	 */
	private boolean cargada_1, cargada_2, cargada_3, cargada_4;

	private ImageView iv1, iv2, iv3, iv4;

	/**
	 * Latest task of the download chain; it is replaced every time a task finishes, so onPause
	 * always cancels the one that is running.
	 */
	private cargar_foto_async cfa;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalle);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Element 0 is parsed as the current user's numeric id and element 1 is kept as the code
		// sent with requests; parseInt throws if element 0 is not a number.
		String[] usu = perfil.obtenerusu(this);
		idusu = Integer.parseInt(usu[0]);
		codigo = usu[1];
		
		settings = getSharedPreferences("usuario", 0);
		
		String pais = settings.getString("pais", "");

		SharedPreferences.Editor editor = settings.edit();
		// Counts how often this screen is opened. With the default of 1, the first opening stores
		// 2, so the n-th opening stores n+1 and the check below is true on openings 5, 11, 17 and
		// so on.
		editor.putInt("n_imp", settings.getInt("n_imp", 1) + 1);
		editor.commit();

		//Preparar los intersticiales y mostrarlos de vez en cuando
		if (settings.getInt("n_imp", 1) % 6 == 0)   {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			// The interstitial is shown as soon as it finishes loading, so it can appear at any
			// moment while the profile is open.
			interstitial.setAdListener(new AdListener() {
				public void onAdLoaded() {
					interstitial.show();
				}
			});
			interstitial.loadAd(new AdRequest.Builder().build());
		}
		
		//Inicializar el AdMob
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
		// The banner is added as the last child of llprincipal, below whatever the layout already
		// holds.
		LinearLayout layout_cab = (LinearLayout)findViewById(R.id.llprincipal);
		layout_cab.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		Button btnenv = (Button) findViewById(R.id.btnenv);
		btnenv.setOnClickListener(this);
		
		Button btnvolver = (Button) findViewById(R.id.btnvolver);
		btnvolver.setOnClickListener(this);
		
		ImageView btndenunciar = (ImageView) findViewById(R.id.btndenunciar);
		btndenunciar.setOnClickListener(this);
		
		View btnemotic = findViewById(R.id.btnemotic);
		btnemotic.setOnClickListener(this);
		
		//Borrar posibles imágenes temporales
		perfil.getTempFile(this, 1).delete();
		perfil.getTempFile(this, 2).delete();
		perfil.getTempFile(this, 3).delete();
		perfil.getTempFile(this, 4).delete();
		
		// The screen needs extras: getExtras returns null when the Intent has none, and the first
		// getInt would then throw.
		Bundle extras = getIntent().getExtras();
		intent_result = new Intent();
		intent_result.putExtra("idview", extras.getInt("idview"));
		
		id = extras.getInt("id");
		nombre = extras.getString("nombre");
		activo = extras.getBoolean("activo", false);	  
		nfoto1 = extras.getInt("nfoto1");
		nfoto2 = extras.getInt("nfoto2");
		nfoto3 = extras.getInt("nfoto3");
		nfoto4 = extras.getInt("nfoto4");
		// Photo numbers above 100 are brought down by 100, for example 103 becomes 3; the reduced
		// number is what the photo paths in onClick use.
		if (nfoto1 > 100) {
			nfoto1 -= 100;
		}
		if (nfoto2 > 100) {
			nfoto2 -= 100;
		}
		if (nfoto3 > 100) {
			nfoto3 -= 100;
		}
		if (nfoto4 > 100) {
			nfoto4 -= 100;
		}
		
		cargada_1 = extras.getBoolean("cargada_1");
		cargada_2 = extras.getBoolean("cargada_2");
		cargada_3 = extras.getBoolean("cargada_3");
		cargada_4 = extras.getBoolean("cargada_4");
		
		sinfoto = R.drawable.sinfoto;
		if (settings.getInt("busca", 99) == 1) {
			sinfoto = R.drawable.sinfoto_mujer;
		}

		// Each slot follows the same rule: a bitmap passed as "b1" to "b4" is shown and made
		// clickable together with its enlarge icon. Otherwise the loading image is shown when a
		// photo exists and has not been tried yet. Only slot 1 falls back to the sinfoto
		// placeholder; slots 2 to 4 keep their layout state.
		iv1 = (ImageView) findViewById(R.id.foto1);
		Bitmap b_aux = getIntent().getParcelableExtra("b1");
		if (b_aux != null) {
			iv1.setImageBitmap(b_aux);
			iv1.setVisibility(View.VISIBLE);
			iv1.setOnClickListener(this);
			findViewById(R.id.ampliar1).setVisibility(View.VISIBLE);
			findViewById(R.id.ampliar1).setOnClickListener(this);
		}
		else {
			if (nfoto1 > 0 && !cargada_1) {
				iv1.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
				iv1.setVisibility(View.VISIBLE);
			}
			else {
				iv1.setImageDrawable(getResources().getDrawable(sinfoto));
				iv1.setVisibility(View.VISIBLE);
			}
		}
		
		iv2 = (ImageView) findViewById(R.id.foto2);
		Bitmap b_aux2 = getIntent().getParcelableExtra("b2");
		if (b_aux2 != null) {
			iv2.setImageBitmap(b_aux2);
			iv2.setVisibility(View.VISIBLE);
			iv2.setOnClickListener(this);
			findViewById(R.id.ampliar2).setVisibility(View.VISIBLE);
			findViewById(R.id.ampliar2).setOnClickListener(this);
		}		
		else {
			if (nfoto2 > 0 && !cargada_2) {
				iv2.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
				iv2.setVisibility(View.VISIBLE);
			}
		}
		
		iv3 = (ImageView) findViewById(R.id.foto3);
		Bitmap b_aux3 = getIntent().getParcelableExtra("b3");
		if (b_aux3 != null) {
			iv3.setImageBitmap(b_aux3);
			iv3.setVisibility(View.VISIBLE);
			iv3.setOnClickListener(this);
			findViewById(R.id.ampliar3).setVisibility(View.VISIBLE);
			findViewById(R.id.ampliar3).setOnClickListener(this);
		}
		else {
			if (nfoto3 > 0 && !cargada_3) {
				iv3.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
				iv3.setVisibility(View.VISIBLE);
			}
		}
		
		iv4 = (ImageView) findViewById(R.id.foto4);
		Bitmap b_aux4 = getIntent().getParcelableExtra("b4");
		if (b_aux4 != null) {
			iv4.setImageBitmap(b_aux4);
			iv4.setVisibility(View.VISIBLE);
			iv4.setOnClickListener(this);
			findViewById(R.id.ampliar4).setVisibility(View.VISIBLE);
			findViewById(R.id.ampliar4).setOnClickListener(this);
		}
		else {
			if (nfoto4 > 0 && !cargada_4) {
				iv4.setImageDrawable(getResources().getDrawable(R.drawable.cargando));
				iv4.setVisibility(View.VISIBLE);
			}
		}
		
		
		TextView tv = (TextView)findViewById(R.id.observ);
		tv.setText(extras.getString("observ"));
		TextView tv_nombre = (TextView)findViewById(R.id.nombre);
		tv_nombre.setText(extras.getString("nombre"));
		TextView tv_edad = (TextView)findViewById(R.id.edad);
		tv_edad.setText(", " + extras.getInt("edad") + " " + getString(R.string.anyos));
		
		// The distance extra is treated as metres. Under 2000 shows the walking icon, under 10000
		// the bicycle, under 300000 the car, and anything else the plane; for example, 5000 gives
		// the bicycle.
		long dist = extras.getInt("distancia");
		//Calculamos el medio de transporte sobre un plano
		int trans;
		if (dist < 2000) {
			trans = R.drawable.andando_dating;
		}
		else if (dist < 10000) {
			trans = R.drawable.bici_dating;
		}
		else if (dist < 300000) {
			trans = R.drawable.coche_dating;
		}
		else {
			trans = R.drawable.avion_dating;
		}
		((ImageView)findViewById(R.id.ico_trans)).setImageDrawable(getResources().getDrawable(trans));
		
		// For US and GB, more than 1600 m becomes miles (5000 / 1600 = 3.125, shown as "3 mi.");
		// otherwise it becomes yards (1000 × 1.09 = "1090 yd."). Elsewhere, more than 999 m
		// becomes rounded kilometres (1500 becomes "2 km."); otherwise it stays in metres.
		String unidad = "m.";
		if (pais.equals("US") || pais.equals("GB")) {
			if (dist > 1600) {
				dist = Math.round(dist / 1600f);
				unidad = "mi.";
			}
			else {
				dist = Math.round(dist * 1.09);
				unidad = "yd.";
			}
		}
		else {
			if (dist > 999) {
				dist = Math.round(dist / 1000f);
				unidad = "km.";
			}
		}
		TextView tdist = (TextView)findViewById(R.id.distancia);
		tdist.setText(Long.toString(dist) + " " + unidad);
		
		TextView tv_dialogo = (TextView) findViewById(R.id.tv_dialogo);
		tv_dialogo.setText(getString(R.string.dialogo, extras.getString("nombre")));
		
		if (activo) {
			findViewById(R.id.iv_activo).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Marcar el usu como en_pantalla
		SharedPreferences.Editor editor = settings.edit();
		// Keeps the displayed user's id under "usuenpantalla" while this screen is in the
		// foreground; onPause removes it. A notification posted under that same id is cleared
		// here.
		editor.putInt("usuenpantalla", id);
		editor.commit();
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(id);
		
		// Registers before the first redraw, so every later write to the "usuario" preferences
		// reruns restoreConv.
		settings.registerOnSharedPreferenceChangeListener(this);
		
		restoreConv(settings);
		
		// A fresh download chain starts on every resume. Slots already marked as tried are
		// skipped, so a resumed screen only fetches what is still missing.
		cfa = new cargar_foto_async();
		cfa.execute();
		
		if (adView != null) {
			adView.resume();
		}
		
	}
	
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("usuenpantalla");
		editor.commit();
		
		settings.unregisterOnSharedPreferenceChangeListener(this);

		// A cancelled AsyncTask does not reach onPostExecute, so cancelling the current task also
		// stops it from starting the next one; any exception from cancel is ignored.
		if (cfa != null) {
			try {
				cfa.cancel(true);
			}
			catch (Exception e) {};
		}
	}
	
	//Cambie la preferencia que cambie, se relee toda la conversación y se repinta
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reacts to any key, including the "usuenpantalla" removal that onPause makes before
		// unregistering, by rebuilding the whole conversation.
		restoreConv(prefs);
	}
    
	/**
	 * Opens the foto_desdeurl screen with the full-size photo path and the slot number 1 to 4.
	 */
	private void mostrar_foto_desdeurl(String url, int nfoto) {
		Intent intent = new Intent(this, foto_desdeurl.class);
		intent.putExtra("url", url);
		intent.putExtra("nfoto", nfoto);
		startActivity(intent);
	}
	
	/**
	 * Opens the foto screen with the name of an already saved local copy.
	 */
	private void mostrar_foto(String archivo) {
		Intent intent = new Intent(this, foto.class);
		intent.putExtra("archivo", archivo);
		startActivity(intent);
	}

	public void onClick(View v) {
        if (v.getId() == R.id.btnvolver) {
        	finish();
        }        
        else if (v.getId() == R.id.btndenunciar) {
        	// The reason text typed into the dialog is copied to motivo_denunciar only when the
        	// user accepts; a progress dialog then stays up until enviar_abuso finishes. An empty
        	// reason is also sent.
        	final EditText input = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(getString(R.string.cancelar), null)
			.setPositiveButton(getString(R.string.aceptar),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							motivo_denunciar = input.getText().toString();
							dialog_enviando_abuso = ProgressDialog
							.show(detalle.this,
									"",
									getString(R.string.enviando_general),
									true);
							new enviar_abuso().execute();
						}
					}).setMessage(R.string.denunciar).setView(input)
					.create().show();
        }
        else if (v.getId() == R.id.foto1 || v.getId() == R.id.ampliar1) {
        	// A local copy for the slot is opened when one exists; otherwise the full-size image
        	// is fetched. Its path differs from the thumbnail path in cargar_foto_async only by
        	// the missing "_p" suffix.
        	if (perfil.getTempFile(this, 1).exists()) { //Si ya existe la copia temporal...
        		mostrar_foto("dt_foto1_temp.jpg");
        	}
        	else { //No existe aún
        		mostrar_foto_desdeurl("http://www.citas.example/dating/usus/" + id + "_" + nfoto1 + ".jpg", 1);
        	}
        }
        else if (v.getId() == R.id.foto2 || v.getId() == R.id.ampliar2) {
        	if (perfil.getTempFile(this, 2).exists()) { //Si ya existe la copia temporal...
        		mostrar_foto("dt_foto2_temp.jpg");
        	}
        	else { //No existe aún
        		mostrar_foto_desdeurl("http://www.citas.example/dating/usus/" + id + "_" + nfoto2 + ".jpg", 2);
        	}
        }
        else if (v.getId() == R.id.foto3 || v.getId() == R.id.ampliar3) {
        	if (perfil.getTempFile(this, 3).exists()) { //Si ya existe la copia temporal...
        		mostrar_foto("dt_foto3_temp.jpg");
        	}
        	else { //No existe aún
        		mostrar_foto_desdeurl("http://www.citas.example/dating/usus/" + id + "_" + nfoto3 + ".jpg", 3);
        	}
        }
        else if (v.getId() == R.id.foto4 || v.getId() == R.id.ampliar4) {
        	if (perfil.getTempFile(this, 4).exists()) { //Si ya existe la copia temporal...
        		mostrar_foto("dt_foto4_temp.jpg");
        	}
        	else { //No existe aún
        		mostrar_foto_desdeurl("http://www.citas.example/dating/usus/" + id + "_" + nfoto4 + ".jpg", 4);
        	}
        }
        else if (v.getId() == R.id.btnemotic) {
        	//Pasar el EditText donde se insertará el emoticono elegido en el dialog
        	EmoticonesMenu sm = new EmoticonesMenu((EditText) findViewById(R.id.c_mensaje));
            sm.show();
        	
        }
        else if (v.getId() == R.id.btnenv) {
			// Removes every '@', ':' and ';' and then trims, so the text can never contain the
			// "@x@" separator of the stored history. For example, "  hi @you: " becomes "hi you".
			// Text shorter than 2 characters after cleaning is refused; for example, "a:" becomes
			// "a".
			m = ((TextView) findViewById(R.id.c_mensaje)).getText().toString();
			m = m.replace("@", "");
			m = m.replace(":", "");
			m = m.replace(";", "");
			m = m.trim();
			if (m.length() < 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
						.setPositiveButton(getString(R.string.aceptar), null)
						.setMessage(R.string.falta_mensaje).create().show();
			} else {
				dialog_enviando = ProgressDialog.show(this, "", getString(R.string.enviandomensaje), true);
				new enviar().execute();
			}
        
        }
	}
	
	/**
	 * Rebuilds the conversation as HTML. Entries whose prefix before the first colon equals id
	 * come from the displayed user and are shown in dark red with nombre; all others are labelled
	 * with R.string.tu. For example, with id 5, "5:hola@x@9:hi" gives a red line for nombre and
	 * then a line for the current user. An empty history leaves the view unchanged.
	 */
	private void restoreConv(SharedPreferences sp) {
		this.conversacion = "";
		String conv = sp.getString("conv" + id, "");
		if (!conv.equals("")) {
			String[] frases = conv.split("@x@");
			for (int i = 0; i < frases.length; i++) {
				if (i > 0) {
					this.conversacion += "<br/>";
				}
				String f = frases[i];
				f = f.replace("\n", "<br/>");
				int pos = f.indexOf(":");
				boolean tu;
				if (f.substring(0, pos).equals(Integer.toString(id))) {
					tu = false;
				}
				else {
					tu = true;
				}

				if (tu) {
					this.conversacion += "<b>"	+ getString(R.string.tu) + ":</b> " + f.substring(pos + 1);
				} else {
					this.conversacion += "<font color='#990000'><b>" + nombre + ":" + "</b> " + f.substring(pos + 1) + "</font>";
				}
			}
			// The view update runs on the UI thread. It scrolls to the bottom only while the
			// message field has focus, and posts the scroll so that it runs after the new text has
			// been laid out.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tv_conv = (TextView) findViewById(R.id.conv);

					CharSequence cs = addSmileySpans(detalle.this, Html.fromHtml(conversacion));
					tv_conv.setText(cs);
					tv_conv.setVisibility(View.VISIBLE);
					ScrollView sc = (ScrollView) findViewById(R.id.scrollView1);
					if (findViewById(R.id.c_mensaje).hasFocus()) {
						sc.post(new Runnable() {
							public void run() {
								((ScrollView) findViewById(R.id.scrollView1)).fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Adds an ImageSpan over every match of each emoticon pattern without changing the text
	 * itself. Keys are regular expressions, which is why brackets and the pipe are escaped.
	 * CASE_INSENSITIVE lets "8-d" match like "8-D". Matches are searched in the original text, but
	 * spans go onto the builder, so a range already covered by an image keeps the first one
	 * placed; HashMap iteration order decides which pattern that is.
	 */
	public static CharSequence addSmileySpans(Context ch, CharSequence your_recieved_message){
		// Create a custom HashMap, where you can map your smiley code with your smiley resource
	    HashMap<String, Integer> smilyRegexMap = new HashMap<>();

		smilyRegexMap.put("8-D", R.drawable.smile1);
	    smilyRegexMap.put("8-O", R.drawable.smile2);
		smilyRegexMap.put("8-\\(", R.drawable.smile3);
		smilyRegexMap.put("8-\\)", R.drawable.smile4); 
		smilyRegexMap.put(",-\\)", R.drawable.smile5);
		smilyRegexMap.put("8-\\|", R.drawable.smile6);
		smilyRegexMap.put("B-D", R.drawable.smile7);
		smilyRegexMap.put("B-\\)", R.drawable.smile8);
		smilyRegexMap.put("8-p", R.drawable.smile9);
		smilyRegexMap.put("8\"\\)", R.drawable.smile10);
		smilyRegexMap.put("8'\\(", R.drawable.smile11);
		smilyRegexMap.put("X\\(", R.drawable.smile12);
		smilyRegexMap.put("8x", R.drawable.smile13);
		smilyRegexMap.put(">8\\)", R.drawable.smile14);
		smilyRegexMap.put("O8\\)", R.drawable.smile15);

		 // Convert your String to SpannableStringBuilder
	    SpannableStringBuilder builder = new SpannableStringBuilder(your_recieved_message);
	    
	    // Loop over your HashMap
	    Iterator<Map.Entry<String, Integer>> it = smilyRegexMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, Integer> pairs = it.next();

	        //Buscará cada emoticon
	        Pattern mPattern = Pattern.compile(pairs.getKey(), Pattern.CASE_INSENSITIVE);
	        Matcher matcher = mPattern.matcher(your_recieved_message);
	        //Y si tiene más de uno...
	        while(matcher.find())
	        {
	            // A new bitmap is decoded from resources for every single match, not once per
	            // pattern.
	            Bitmap smiley = BitmapFactory.decodeResource(ch.getResources(), pairs.getValue());
	            //Lo debemos pasar a ImageSpan
	            Object[] spans = builder.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
	            // getSpans returns image spans overlapping the match, so a match that touches an
	            // image already placed is skipped.
	            if(spans != null && spans.length != 0)
	                //ya está reemplazado
	                continue;
	            //Añado el ImageSpan al builder
	            builder.setSpan(new ImageSpan(ch, smiley), matcher.start(), matcher.end(),
	                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	         }
	            
	    }
	    //y acabo devolviendo el nuevo texto con las ImageSpans puestas
	    return builder;
	}	

	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  // Menu creation and item handling are delegated to perfil; returning true keeps the menu
	  // shown and marks every selection as handled.
	  perfil.alCrearOpcionsMenu(menu, inflater, this);
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		perfil.alSeleccionarItem(item, this);
		return true;
	}
	
	/**
	 * Dialog with fifteen emoticon buttons; a click writes the chosen code into et at the cursor
	 * or over the selection, then closes the dialog.
	 */
	private class EmoticonesMenu extends Dialog implements android.view.View.OnClickListener {
		private EditText et;        // para poder enviarle el selected text....

	    public EmoticonesMenu(EditText et) {
	        super(detalle.this);
	        this.et = et;
	    }

	    @Override
	    protected void onStart() {
	        super.onStart();
	        // The layout and button listeners are set up in onStart, so they are prepared each
	        // time the dialog starts.
	        setTitle(getResources().getString(R.string.selecciona));

	        setContentView(R.layout.emoticones);

	        ImageButton btnSmile1 = (ImageButton) findViewById(R.id.btn_smile1);
	        ImageButton btnSmile2 = (ImageButton) findViewById(R.id.btn_smile2);
	        ImageButton btnSmile3 = (ImageButton) findViewById(R.id.btn_smile3);
	        ImageButton btnSmile4 = (ImageButton) findViewById(R.id.btn_smile4);
	        ImageButton btnSmile5 = (ImageButton) findViewById(R.id.btn_smile5);
	        ImageButton btnSmile6 = (ImageButton) findViewById(R.id.btn_smile6);
	        ImageButton btnSmile7 = (ImageButton) findViewById(R.id.btn_smile7);
	        ImageButton btnSmile8 = (ImageButton) findViewById(R.id.btn_smile8);
	        ImageButton btnSmile9 = (ImageButton) findViewById(R.id.btn_smile9);
	        ImageButton btnSmile10 = (ImageButton) findViewById(R.id.btn_smile10);
	        ImageButton btnSmile11 = (ImageButton) findViewById(R.id.btn_smile11);
	        ImageButton btnSmile12 = (ImageButton) findViewById(R.id.btn_smile12);
	        ImageButton btnSmile13 = (ImageButton) findViewById(R.id.btn_smile13);
	        ImageButton btnSmile14 = (ImageButton) findViewById(R.id.btn_smile14);
	        ImageButton btnSmile15 = (ImageButton) findViewById(R.id.btn_smile15);

	        btnSmile1.setOnClickListener(this);
	        btnSmile2.setOnClickListener(this);
	        btnSmile3.setOnClickListener(this);
	        btnSmile4.setOnClickListener(this);
	        btnSmile5.setOnClickListener(this);
	        btnSmile6.setOnClickListener(this);
	        btnSmile7.setOnClickListener(this);
	        btnSmile8.setOnClickListener(this);
	        btnSmile9.setOnClickListener(this);
	        btnSmile10.setOnClickListener(this);
	        btnSmile11.setOnClickListener(this);
	        btnSmile12.setOnClickListener(this);
	        btnSmile13.setOnClickListener(this);
	        btnSmile14.setOnClickListener(this);
	        btnSmile15.setOnClickListener(this);
	    }

	    @Override
	    public void onClick(View v) {
	    	//Pillar la String del emoticon correspondiente
	        String emotic = "";
	        // These codes are the unescaped forms of the keys in addSmileySpans, so inserted text
	        // always matches one of those patterns.
	        switch(v.getId()) {
			case R.id.btn_smile1:
				emotic = "8-D";
				break;
			case R.id.btn_smile2:
				emotic = "8-O";
				break;
			case R.id.btn_smile3:
				emotic = "8-(";
				break;
			case R.id.btn_smile4:
				emotic = "8-)";
				break;
			case R.id.btn_smile5:
				emotic = ",-)";
				break;
			case R.id.btn_smile6:
				emotic = "8-|";
				break;
			case R.id.btn_smile7:
				emotic = "B-D";
				break;
			case R.id.btn_smile8:
				emotic = "B-)";
				break;
			case R.id.btn_smile9:
				emotic = "8-p";
				break;
			case R.id.btn_smile10:
				emotic = "8\")";
				break;
			case R.id.btn_smile11:
				emotic = "8'(";
				break;
			case R.id.btn_smile12:
				emotic = "X(";
				break;
			case R.id.btn_smile13:
				emotic = "8x";
				break;
			case R.id.btn_smile14:
				emotic = ">8)";
				break;
			case R.id.btn_smile15:
				emotic = "O8)";
				break;
			default:
				break;
	        }
	        if (!emotic.equals("")) {
	        	
	        	//Encontrar la selección
	            int start = this.et.getSelectionStart();
	            int end = this.et.getSelectionEnd();

	            //Sustituir la selección por el emoticon
	            this.et.getText().replace(Math.min(start, end), Math.max(start, end),
	                    emotic, 0 ,emotic.length());
	            

				// Re-spanning the whole text makes the new code show as an image; setText resets
				// the cursor, so it is moved to just after the inserted code, for example from 4
				// to 7 for "8-D". A failure to place it is ignored.
				CharSequence cs = addSmileySpans(detalle.this, this.et.getText());
				this.et.setText(cs);
				Editable etext = this.et.getText();
				//Resituar el cursor
				try {
					Selection.setSelection(etext, Math.min(start, end) + emotic.length());
				}
				catch (Exception e) {}
	        }
	        dismiss();
	    }
	}
	
	@Override
	public void onDestroy() {
		// Destroys the banner before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Each run handles exactly one slot: onPreExecute picks it into f and idfoto, doInBackground
	 * fills bmImg, and onPostExecute shows the result and starts the next run.
	 */
	private class cargar_foto_async extends AsyncTask<String, Void, String> {
		int f;
		int idfoto;
		Bitmap bmImg;
		
    @Override 
    protected void onPreExecute () {
	    	// Slots are checked in order 1 to 4. When none is left, cancelling here means
	    	// onPostExecute never runs, which ends the chain.
	    	boolean cont = false;
	    	//Buscar una foto todavía no cargada, si ya se han cargado todas se cancelará el async
	    	if (!cargada_1 && nfoto1 != 0) {
	    		f = 1; idfoto = nfoto1; cont = true;
	    	}
	    	else if (!cargada_2 && nfoto2 != 0) {
	    		f = 2; idfoto = nfoto2; cont = true;
	    	}
	    	else if (!cargada_3 && nfoto3 != 0) {
	    		f = 3; idfoto = nfoto3; cont = true;
	    	}
	    	else if (!cargada_4 && nfoto4 != 0) {
	    		f = 4; idfoto = nfoto4; cont = true;
	    	}
	    	
	    	if (!cont) {
	    		cancel(true);
	    	}
    }

		@Override
		protected String doInBackground(String... urls) {
			String s = "ANDROID:KO";
			try {
				
				// Applies the same reduction by 100 as onCreate.
				if (idfoto > 100) {
					idfoto -= 100;
				}
				
				URL myFileUrl = null;
	            try {
	                myFileUrl = new URL("http://www.citas.example/dating/usus/" + id + "_" + idfoto + "_p.jpg");
	            } catch (MalformedURLException e2) {
	            }
				 
	            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	    		conn.setDoInput(true);
	    		
	    		  		
	    		// Each connection allows 5 seconds to connect and 7 seconds per read; any failure
	    		// ends in the catch and returns "ANDROID:KO".
	    		conn.setConnectTimeout(5000);
	            conn.setReadTimeout(7000);
	            conn.connect();

	    		InputStream is = conn.getInputStream();

	    		BitmapFactory.Options options = new BitmapFactory.Options();

	            // Decode bounds only to evaluate how to resize this image
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeStream(is, null, options);
	            
	            is.close();
	            conn.disconnect();

	            // Decode bitmap with calculated inSampleSize set

				int width_max = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
				
	            options.inSampleSize = perfil.calculateInSampleSize(options, width_max, width_max);
	            HttpURLConnection conn2 = (HttpURLConnection) myFileUrl.openConnection();
	    		conn2.setDoInput(true);
	    		  		
	    		conn2.setConnectTimeout(5000);
	            conn2.setReadTimeout(7000);
	            conn2.connect();
	            
	    		InputStream is2 = conn2.getInputStream();
	            options.inJustDecodeBounds = false;
	            bmImg = BitmapFactory.decodeStream(is2, null, options);
	            is2.close();
	            conn2.disconnect();


	        	// decodeStream returns null for data it cannot decode, which leaves the result as
	        	// "ANDROID:KO" and leads to the placeholder.
	        	if (bmImg != null) s = "ANDROID:OK"; // si no es una imagen, se pone la de sin foto
			}
			catch(Exception e){}
			return s;
		}
		
    @Override 
    protected void onPostExecute (String result) {
    	//Representar y reestart de la tarea
    	try {
	    	//Marcar la foto adecuada como cargada:
	    	if (f == 1) {
	    		cargada_1 = true;
	    	}
	    	else if (f == 2) {
	    		cargada_2 = true;
	    	}
	    	else if (f == 3) {
	    		cargada_3 = true;
	    	}
	    	else if (f == 4) {
	    		cargada_4 = true;
	    	}

	    	if (result.indexOf("ANDROID:OK") != -1) {
		    	//Mostrar la foto y habilitar que se pueda ampliar
	    		if (f == 1) {
	    			iv1.setImageBitmap(bmImg);
	    			iv1.setOnClickListener(detalle.this);
	    			findViewById(R.id.ampliar1).setVisibility(View.VISIBLE);
					findViewById(R.id.ampliar1).setOnClickListener(detalle.this);
	    		}
		    	else if (f == 2) {
		    		iv2.setImageBitmap(bmImg);
		    		iv2.setOnClickListener(detalle.this);
		    		findViewById(R.id.ampliar2).setVisibility(View.VISIBLE);
					findViewById(R.id.ampliar2).setOnClickListener(detalle.this);
		    	}
		    	else if (f == 3) {
		    		iv3.setImageBitmap(bmImg);
		    		iv3.setOnClickListener(detalle.this);
		    		findViewById(R.id.ampliar3).setVisibility(View.VISIBLE);
					findViewById(R.id.ampliar3).setOnClickListener(detalle.this);
		    	}
		    	else if (f == 4) {
		    		iv4.setImageBitmap(bmImg);
		    		iv4.setOnClickListener(detalle.this);
		    		findViewById(R.id.ampliar4).setVisibility(View.VISIBLE);
					findViewById(R.id.ampliar4).setOnClickListener(detalle.this);
		    	}
		    	
		    	// PNG is lossless and ignores the quality value of 50. setResult is called again
		    	// after each thumbnail, so the result always holds every thumbnail loaded so far.
		    	ByteArrayOutputStream bs = new ByteArrayOutputStream();
		    	bmImg.compress(Bitmap.CompressFormat.PNG, 50, bs);
		    	intent_result.putExtra("bm" + f, bs.toByteArray());
				setResult(Activity.RESULT_OK, intent_result);
	    	}
	    	else {
	    		if (f == 1) {
	    			iv1.setImageDrawable(getResources().getDrawable(sinfoto));
	    		}
		    	else if (f == 2) {
		    		iv2.setImageDrawable(getResources().getDrawable(sinfoto));
		    	}
		    	else if (f == 3) {
		    		iv3.setImageDrawable(getResources().getDrawable(sinfoto));
		    	}
		    	else if (f == 4) {
		    		iv4.setImageDrawable(getResources().getDrawable(sinfoto)); 
		    	}
	    	}
	    	
	    	//Cargar la siguiente. Si ya se han cargado todas se cancelará entonces.
	    	cfa = new cargar_foto_async();
			cfa.execute();
    	
    	}
    	catch (Exception e) {}
    }
}

	/**
	 * Posts the message as multipart form fields (sender, code, recipient, the pending
	 * "anotarpago" flag as 1 or 0, and the encoded text). It returns the server reply, or
	 * "ANDROID:KO" on any exception.
	 */
	private class enviar extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			byte anotarpago;
			boolean pendiente = settings.getBoolean("pendiente_anotarpago", false);
			String s = "ANDROID:KO";
			try{
				
				if (pendiente) anotarpago = 1 ;
				else anotarpago = 0;

	            HttpParams httpParameters = new BasicHttpParams();
	            int timeoutConnection = 10000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            int timeoutSocket = 20000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	            HttpPost postRequest = new HttpPost("http://www.citas.example/dating/enviarmensaje.php");
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("idusu", new StringBody(Integer.toString(idusu)));
	            reqEntity.addPart("codigo", new StringBody(codigo));
				reqEntity.addPart("idusudest", new StringBody(Integer.toString(id)));
				reqEntity.addPart("anotarpago", new StringBody(Byte.toString(anotarpago)));
				// The text is URL-encoded as ISO-8859-1 before being placed in the part; for
				// example, "ñ" becomes %F1 and a space becomes "+".
				String m_aux = URLEncoder.encode(m, "ISO-8859-1");
	            reqEntity.addPart("m", new StringBody(m_aux));
	            postRequest.setEntity(reqEntity);
	            postRequest.setHeader("User-Agent", "Android Citas Software");
	            HttpResponse response = httpClient.execute(postRequest);
	            BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            StringBuilder s1 = new StringBuilder();
	            String sResponse;
	            while ((sResponse = reader.readLine()) != null) {
	                // readLine drops line breaks, so a multi-line reply is joined into one string
	                // before it is checked.
	                s1 = s1.append(sResponse);
	            }
	            reader.close();
	            httpClient.getConnectionManager().shutdown();
	            return s1.toString();
			}
			catch(Exception e) {}
			return s;
		}
		@Override 
	    protected void onPostExecute (String result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(detalle.this);
			try {
				dialog_enviando.dismiss();
			}
			catch (Exception e) {};
			// "ANDROID:OK" or any "ANDROID:KO MOTIVO:" reply means the server answered, so the
			// pending flag is cleared. Any other reply, including the local "ANDROID:KO", keeps
			// the flag and shows the generic error.
			if (result.indexOf("ANDROID:OK") != -1 || result.indexOf("ANDROID:KO MOTIVO:") != -1) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pendiente_anotarpago", false);
				editor.commit();
				if (result.indexOf("ANDROID:OK") != -1) {
					((EditText)findViewById(R.id.c_mensaje)).setText("");
					builder.setCancelable(false)
					.setPositiveButton(getString(R.string.aceptar), null)
					.setMessage(R.string.enviado).create().show();
					
					//Si ha ido bien, anotarlo en el histórico (local)
					String conv_aux = settings.getString("conv" + id, "");
					if (!conv_aux.equals("")) conv_aux += "@x@";
					conv_aux += idusu + ":" + m;
					editor.putString("conv" + id, conv_aux);
					editor.commit();
				} else {
					// Only the DEMASIADOS reason gets its own dialog; other MOTIVO replies clear
					// the pending flag without showing anything.
					if (result.indexOf("ANDROID:KO MOTIVO:DEMASIADOS") != -1) {
						builder.setCancelable(false).setPositiveButton(getString(R.string.aceptar), null)
						.setMessage(R.string.demasiados).create().show();
					}
				}
			} else {
				builder.setCancelable(false).setPositiveButton(getString(R.string.aceptar), null)
				.setMessage(R.string.enviando_error).create().show();
			}

	    }
	}

	/**
	 * Sends the report as multipart fields (reporter, code, reported user, URL-encoded reason) in
	 * the same way as enviar, returning the reply or "ANDROID:KO".
	 */
	private class enviar_abuso extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String s = "ANDROID:KO";
			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				HttpPost postRequest = new HttpPost(
						"http://www.citas.example/dating/reportar.php");
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("idusu", new StringBody(Integer
						.toString(idusu)));
				reqEntity.addPart("codigo", new StringBody(codigo));
				reqEntity.addPart("idusudenunciado", new StringBody(Integer
						.toString(id)));
				String motivo_aux = URLEncoder.encode(motivo_denunciar, "ISO-8859-1");
				reqEntity.addPart("motivo", new StringBody(motivo_aux));				
				postRequest.setEntity(reqEntity);
				postRequest.setHeader("User-Agent", "Android Citas Software");
				HttpResponse response = httpClient.execute(postRequest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"));
				StringBuilder s1 = new StringBuilder();
				String sResponse;
				while ((sResponse = reader.readLine()) != null) {
					s1 = s1.append(sResponse);
				}
				reader.close();
				httpClient.getConnectionManager().shutdown();
				return s1.toString();
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					detalle.this);
			try {
				// Any exception from dismissing the progress dialog is ignored, so the outcome
				// dialog is still shown.
				dialog_enviando_abuso.dismiss();
			} catch (Exception e) {
			}
			// Only a reply containing "ANDROID:OK" counts as success; every other reply shows the
			// general error message.
			if (result.indexOf("ANDROID:OK") != -1) {
				builder.setCancelable(false).setPositiveButton(
						getString(R.string.aceptar), null).setMessage(
						R.string.enviado_general).create().show();
			} else {
				builder.setCancelable(false).setPositiveButton(
						getString(R.string.aceptar), null).setMessage(
						R.string.enviando_error_general).create().show();
			}
		}
	}
	
	
}
