/*
 * Lets a user fill in and submit a dating profile with up to four photos, and also holds static
 * helpers for reading the stored user id, locating photo slot files, sizing bitmaps, building the
 * menu and posting message notifications. onCreate fills the form from the "usuario"
 * SharedPreferences and shows any slot files already in the app folder on external storage.
 * onClick then adds, views or deletes photos and validates the form before saving. New photos come
 * back through onActivityResult, where they are downscaled, rotated and written over their slot
 * file, then shown by mostrar_foto_p. Four per-slot flags record which photos changed; they
 * survive recreation through onSaveInstanceState and are handed on when the profile is submitted.
 */
package blue.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The activity is its own click listener, so every clickable view on the screen is dispatched
 * through onClick by view id.
 */
public class perfil extends Activity implements View.OnClickListener{
	
	/**
	 * Per-slot change flags holding "0" or "1"; a slot turns "1" when a photo is added, replaced
	 * or deleted, and on submit the four values go either to the s_guardarperfil service or into
	 * preferences.
	 */
	private String foto1_modif,
				   foto2_modif,
				   foto3_modif,
				   foto4_modif;
	/**
	 * foto1 to foto4 show the thumbnails and elim1 to elim4 are their delete buttons; a slot
	 * counts as free when its foto view is GONE, which is how sig_nfoto picks the next slot.
	 * btnfotos adds a photo and is hidden once four exist.
	 */
	private ImageView foto1,
				      foto2,
				   	  foto3,
				   	  foto4,
					  elim1,
					  elim2,
					  elim3,
					  elim4,
					  btnfotos;
	
	/**
	 * Opened in onCreate before any photo is shown, because mostrar_foto_p reads each slot's
	 * review state from it.
	 */
	private SharedPreferences settings;
	private Spinner spinner,
					spinner_busca;
	/**
	 * idusu is 0 when no user id is stored and above 0 for a registered user; nfotos mirrors how
	 * many slot files exist on storage.
	 */
	private int idusu,
	         	nfotos;
	
	/**
	 * Camera launch time in milliseconds; onActivityResult uses it to limit the MediaStore query
	 * to images added since then.
	 */
	private long captureTime;
	
	/**
	 * Request codes that tell onActivityResult whether the result came from the camera or from the
	 * gallery picker.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int SELECT_PHOTO = 2;	
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfil);
        
        //Evitar que se vea un fondo negro mientras se carga el layout
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // obtenerusu falls back to "0" when the id file is missing or unreadable, so parsing gets
        // a number and the screen opens in first-time mode.
        idusu=Integer.parseInt(perfil.obtenerusu(this)[0]);
        
        
        // Registered users get the header with the browse and favourites buttons; the gender row
        // is hidden for them.
        if(idusu>0){
        	//Si está registrado...
        	//no hace falta campo de genero
        	View trg= this.findViewById(R.id.trgenero);
        	trg.setVisibility(View.GONE);
        	trg=null;
        	
        	//botones "ver todos" y "favoritos"
        	Button btntodos=(Button) this.findViewById(R.id.btnbuscartodos);
        	btntodos.setOnClickListener(this);
        	Button btnfav=(Button) this.findViewById(R.id.btnfavoritos);
        	btnfav.setOnClickListener(this);
        	
        	this.findViewById(R.id.linearcab).setVisibility(View.VISIBLE);        	
        	btntodos=null;
        	btnfav=null;
        }

        //valores en los spinners (lista desplegable)
        //¿a quién puedo buscar?
	    spinner_busca = (Spinner) findViewById(R.id.c_busca);    
	    ArrayAdapter<CharSequence> adapter_busca = ArrayAdapter.createFromResource(this, R.array.busca_a, android.R.layout.simple_spinner_item);
 	    adapter_busca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	    spinner_busca.setAdapter(adapter_busca);
 	    adapter_busca=null;
        
        //¿dónde vivo?
	    spinner = (Spinner) findViewById(R.id.c_pais);    
 	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.paises_a, android.R.layout.simple_spinner_item);
 	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	    spinner.setAdapter(adapter);
 	    adapter=null;
	    
	    //¿está el país del usuario entre los paises disponibles?
		String locale = getResources().getConfiguration().locale.getCountry();
		// The index found in idpaises_a is used as the position in the paises_a spinner, so both
		// arrays must list the countries in the same order.
		String[] codigos = getResources().getStringArray(R.array.idpaises_a);
		boolean existe=false;
		int i;
		// After the loop i is the matching index, or codigos.length when nothing matched, which is
		// why existe is tested rather than i.
		for(i=0;i<codigos.length;i++){
			if(codigos[i].equalsIgnoreCase(locale)){
				existe=true;
				break;
			}
		}
		// When the device country is not in the list, the country row is shown so the user can
		// pick one by hand.
		if(!existe){
			//No lo está...
			//...entonces dar la posibilidad de seleccionarlo manualmente
			View trpais= this.findViewById(R.id.trpais);
			trpais.setVisibility(View.VISIBLE);
			trpais=null;		
		}
		else
			//Seleccionarlo automáticamente
			spinner.setSelection(i);
		
	    locale=null;
	    //para más tarde
	    btnfotos = (ImageView) this.findViewById(R.id.btnfotos);
	    btnfotos.setOnClickListener(this);
	    Button btnenv = (Button) this.findViewById(R.id.btnenv);
	    btnenv.setOnClickListener(this);
	    // Deleting the profile is offered only to registered users; first-time users never see the
	    // link.
	    TextView btnbaja = (TextView) this.findViewById(R.id.btnbaja);
	    if(idusu>0)
	    	btnbaja.setOnClickListener(this);
	    else
	    	btnbaja.setVisibility(View.GONE);
	    btnbaja=null;
    	foto1 = (ImageView) this.findViewById(R.id.foto1);
    	foto2 = (ImageView) this.findViewById(R.id.foto2);
    	foto3 = (ImageView) this.findViewById(R.id.foto3);
    	foto4 = (ImageView) this.findViewById(R.id.foto4);
    	elim1 = (ImageView) this.findViewById(R.id.elim1);
    	elim2 = (ImageView) this.findViewById(R.id.elim2);
    	elim3 = (ImageView) this.findViewById(R.id.elim3);
    	elim4 = (ImageView) this.findViewById(R.id.elim4);
    	foto1.setOnClickListener(this);
    	foto2.setOnClickListener(this);
    	foto3.setOnClickListener(this);
    	foto4.setOnClickListener(this);
    	elim1.setOnClickListener(this);
    	elim2.setOnClickListener(this);
    	elim3.setOnClickListener(this);
    	elim4.setOnClickListener(this);
    	// Mode 0 is MODE_PRIVATE, the same file the rest of the class opens by name.
    	settings = this.getSharedPreferences("usuario", 0);
		TextView c_nombre = (TextView) findViewById(R.id.c_nombre);
		c_nombre.setText(settings.getString("nombre", ""));
		c_nombre=null;
		c_nombre = (TextView) findViewById(R.id.c_edad);
		c_nombre.setText(settings.getString("edad", ""));
		c_nombre=null;
		c_nombre = (TextView) findViewById(R.id.c_observ);
		c_nombre.setText(settings.getString("observ", ""));
		c_nombre=null;
		CheckBox c_nombre2 = (CheckBox) findViewById(R.id.c_mapa);
		// The map checkbox defaults to checked when nothing was saved yet.
		c_nombre2.setChecked(settings.getBoolean("mapa", true));
		c_nombre2=null;
		// The stored "busca" value is used directly as a spinner position, while submit stores the
		// number from idbusca_a at that position, so those numbers must equal their positions for
		// the choice to round-trip.
		spinner_busca.setSelection(settings.getInt("busca", 0));
		// Only when the device country was not matched is the previously saved country code looked
		// up and selected; a matched device country wins over the saved one.
		if(!existe){
	    	//No se detectó un país por defecto válido, ni se seleccionó un país...
		    //Seleccionar el país guardado, si lo hay
			String cod_aux = settings.getString("pais", "");
			if(!cod_aux.equals("")){
				existe=false;
				for(i=0;i<codigos.length;i++){
					if(codigos[i].equalsIgnoreCase(cod_aux)){
						existe=true;
						break;
					}
				}
				if(existe)
					//Seleccionarlo automáticamente
					spinner.setSelection(i);
			}
			cod_aux=null;
		}
		
		//indicadores de modificación de las fotos
		foto1_modif="0";
		foto2_modif="0";
		foto3_modif="0";
		foto4_modif="0";
		//recuperar los indicadores guardados antes de recrear la actividad
		if(savedInstanceState!=null){ // activity is re-generated after orientation change
			if(savedInstanceState.containsKey("foto1_modif_saved")){
				foto1_modif=savedInstanceState.getString("foto1_modif_saved");
				foto2_modif=savedInstanceState.getString("foto2_modif_saved");
				foto3_modif=savedInstanceState.getString("foto3_modif_saved");
				foto4_modif=savedInstanceState.getString("foto4_modif_saved");
			}
		}
		// Slots are numbered 1 to 4, matching the dt_fotoN_temp.jpg file names from getTempFile.
		for(i=1;i<5;i++){
			//obtener foto i
			if(perfil.getTempFile(perfil.this,i).exists()){
	        	//Ya hay e.j. dt_foto1_temp.jpg.
				//mostrarla
	        	this.mostrar_foto_p(i,true);
	        	// With no stored id, every photo file already present counts as changed, so all of
	        	// them travel with the first submit.
	        	if(idusu==0){
	        		if(i==1)
	        			foto1_modif="1";
	        		else if(i==2)
	        			foto2_modif="1";
	        		else if(i==3)
	        			foto3_modif="1";
	        		else if(i==4)
	        			foto4_modif="1";
	        	}
	        }
		}
		
		// More than three files means all four slots are full, so the add button is hidden.
		nfotos=this.contar_fotos();
		if(nfotos>3)
			btnfotos.setVisibility(View.GONE);
    }
	
	
	/**
	 * Counts the slot files on storage, not the visible thumbnails, so it stays correct after
	 * files are written or deleted.
	 */
	private int contar_fotos(){
		int nfotos_aux=0;
		for(int i=1;i<5;i++){
			if(perfil.getTempFile(perfil.this,i).exists())
				nfotos_aux++;
		}
		return nfotos_aux;
	}
	/**
	 * Picks the lowest slot whose thumbnail is hidden; for example with slot 2 deleted and slots
	 * 1, 3 and 4 shown it returns 2. Returns 0 when all four are visible, which the add button
	 * avoids by refusing when nfotos is above 3.
	 */
	private int sig_nfoto(){
		//proxima foto a tomar/seleccionar
		int n=0;
		if(foto1.getVisibility()==View.GONE)
			n=1;
		else if(foto2.getVisibility()==View.GONE)
			n=2;
		else if(foto3.getVisibility()==View.GONE)
			n=3;
		else if(foto4.getVisibility()==View.GONE)
			n=4;
		return n;
	}
	
	/**
	 * Opens the foto screen and passes the slot's file name as the "archivo" extra.
	 */
	private void mostrar_foto(ImageView imageView,String archivo) {
			Intent intent = new Intent(this, foto.class);
			intent.putExtra("archivo", archivo);
			startActivity(intent);
	}
	private void tomar_foto(){
		// The slot is chosen and flagged now; both dialog branches later write into whichever slot
		// sig_nfoto returns when the result arrives.
		int nsig_aux=this.sig_nfoto();
		if(nsig_aux==1)
			foto1_modif="1";
		else if(nsig_aux==2)
			foto2_modif="1";
		else if(nsig_aux==3)
			foto3_modif="1";
		else if(nsig_aux==4)
			foto4_modif="1";
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
		.setPositiveButton(getString(R.string.tomardecamara), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Recorded just before the camera starts so the MediaStore lookup can skip older
				// images.
				captureTime = System.currentTimeMillis();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera app write the full-size image straight into the
                // next slot file instead of returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(perfil.getTempFile(perfil.this,perfil.this.sig_nfoto())));
                startActivityForResult(intent,TAKE_PHOTO_CODE);
			}
		})
		.setNegativeButton(getString(R.string.tomardesd), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The picker returns a content Uri in the result data; the image is copied into a
				// slot file later in onActivityResult.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        photoPickerIntent.setType("image/*");
		        startActivityForResult(photoPickerIntent,SELECT_PHOTO);
			}
		})
		.setMessage(R.string.tomarfoto)
		.create()
		.show();
	}
	
	public void onClick(View v) {
		// Branches are chosen by view id, so each clickable view in the layout needs its own case
		// here.
		if (v.getId() == R.id.btnbuscartodos) {
			//Buscar todos
    		Intent intent = new Intent(this, inicio.class);
			startActivity(intent);
			// finish removes this screen so going back from inicio does not return to the profile
			// form.
			this.finish();
		}
		else if(v.getId() == R.id.btnfavoritos) {
			//Mis favoritos
			Intent intent = new Intent(this, inicio.class);
			// The "favoritos" extra with value 1 makes inicio open on the favourites list instead
			// of everyone.
			intent.putExtra("favoritos", 1);
			startActivity(intent);
			this.finish();
		}
		else if(v.getId() == R.id.btnbaja) {
			//Borrar perfil
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(true)
            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// Profile deletion itself happens in eliminarperfil; this screen only asks for
            		// confirmation and closes.
            		Intent intent = new Intent(perfil.this, eliminarperfil.class);
					startActivity(intent);
					perfil.this.finish();
            	}
            })
            .setNegativeButton(getString(R.string.no),null)
            .setMessage(R.string.confirmarbaja)
            .create()
            .show();
    	}
		else if(v.getId() == R.id.btnfotos) {
			//Añadir una foto
			if(this.nfotos>3){
				//Error: ya se alcanzó el máximo de 4 fotos
				AlertDialog.Builder builderr = new AlertDialog.Builder(perfil.this);
				builderr.setCancelable(false)
	            .setPositiveButton(getString(R.string.aceptar),null)
	            .setMessage(R.string.demasiadas_fotos)
	            .create()
	            .show();
			}
			else{
				SharedPreferences settings = this.getSharedPreferences("usuario", MODE_PRIVATE);
				// The privacy notice is shown until the user accepts it once; "avisofotos" stays
				// false until then.
				boolean avisofotos = settings.getBoolean("avisofotos", false);
				settings=null;
				if(!avisofotos){
		    		//Mostrar aviso sobre respeto a la privacidad una sola vez
		    		AlertDialog.Builder builder2 = new AlertDialog.Builder(perfil.this);
		    		builder2.setCancelable(false)
		            .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		//No mostrar el aviso nunca más
		            		SharedPreferences settings = perfil.this.getSharedPreferences("usuario", MODE_PRIVATE);
			    			SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("avisofotos", true);
		    				// The flag is committed before the photo dialog opens, so the notice
		    				// is not shown again however the photo flow ends.
		    				editor.commit();
		    				editor=null;
		    				//Y...
		            		tomar_foto();
		            	}
		            })
		            .setTitle(R.string.fotos_tit)
		            .setMessage(R.string.fotos_texto)
		            .create()
					.show();
		    	}
				else
					tomar_foto();
			}
		}
		else if(v.getId() == R.id.foto1) {
			// The file names here follow the same dt_fotoN_temp.jpg pattern that getTempFile
			// builds.
			mostrar_foto(foto1,"dt_foto1_temp.jpg");
		}
		else if(v.getId() == R.id.foto2) {
			mostrar_foto(foto2,"dt_foto2_temp.jpg");
		}
		else if(v.getId() == R.id.foto3) {
			mostrar_foto(foto3,"dt_foto3_temp.jpg");
		}
		else if(v.getId() == R.id.foto4) {
			mostrar_foto(foto4,"dt_foto4_temp.jpg");
		}
		else if (v.getId() == R.id.elim1) {
			// Hiding the view lets sig_nfoto offer this slot next, and deleting the file keeps
			// contar_fotos and the next onCreate in step with the screen.
			foto1.setImageBitmap(null);
			foto1.setVisibility(View.GONE);
			elim1.setVisibility(View.GONE);
			perfil.getTempFile(perfil.this,1).delete();
			nfotos--;
			foto1_modif="1";
			// After deleting from four photos nfotos is 3, so the add button hidden at four comes
			// back.
			if(nfotos<4)
				btnfotos.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.elim2) {
			foto2.setImageBitmap(null);
			foto2.setVisibility(View.GONE);
			elim2.setVisibility(View.GONE);
			perfil.getTempFile(perfil.this,2).delete();
			nfotos--;
			foto2_modif="1";
			if(nfotos<4)
				btnfotos.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.elim3) {
			foto3.setImageBitmap(null);
			foto3.setVisibility(View.GONE);
			elim3.setVisibility(View.GONE);
			perfil.getTempFile(perfil.this,3).delete();
			nfotos--;
			foto3_modif="1";
			if(nfotos<4)
				btnfotos.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.elim4) {
			foto4.setImageBitmap(null);
			foto4.setVisibility(View.GONE);
			elim4.setVisibility(View.GONE);
			perfil.getTempFile(perfil.this,4).delete();
			nfotos--;
			foto4_modif="1";
			if(nfotos<4)
				btnfotos.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.btnenv) {
			// Checks run in a fixed order and only the first failing one shows its message;
			// hay_error then blocks saving.
			boolean hay_error=false;
			TextView tv_aux;
			//Mostrar mensajes de error		
			final AlertDialog.Builder builderr = new AlertDialog.Builder(perfil.this);
			builderr.setCancelable(false)
            .setPositiveButton(getString(R.string.aceptar),null);
			//Comprobar edad
	    	tv_aux = (TextView) findViewById(R.id.c_edad);
	    	String edad_str=tv_aux.getText().toString().trim();
	    	//Comprobar cantidad de números en el mensaje (no tienen que haber más de 3 seguidos)
	    	tv_aux = (TextView) findViewById(R.id.c_observ);
	    	String observ_aux=tv_aux.getText().toString().trim();
	    	// Counts consecutive digits and stops at four; for "tel 12345" the count reaches 4 on
	    	// the "4", while "12a34" resets at the letter and ends at 2.
	    	int nums=0;
	    	for(int i=0;nums<4 && i<observ_aux.length();i++){
	    		if(Character.isDigit(observ_aux.charAt(i)))
	    			nums++;
	    		else
	    			nums=0;
	    	}
	    	
	    	
	    	// Position 0 of the country spinner is the unchosen entry.
	    	if(spinner.getSelectedItemPosition()==0){
	    		builderr.setMessage(getString(R.string.falta_pais));
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(((TextView) findViewById(R.id.c_nombre)).getText().toString().trim().length()<3){
	    		builderr.setMessage(R.string.falta_nombre);
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(edad_str.length()==0){
	    		builderr.setMessage(R.string.falta_edad);
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(Integer.parseInt(edad_str)<18){
	    		builderr.setMessage(R.string.edad_demasiado);
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(spinner_busca.getSelectedItemPosition()==0){
	    		builderr.setMessage(getString(R.string.falta_busca));
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(observ_aux.length()==0){
	    		builderr.setMessage(R.string.falta_observ);
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(observ_aux.length()<15){
	    		builderr.setMessage(R.string.falta_mas_observ);
	 		    builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(nums>3 || observ_aux.contains("@")){
	    		builderr.setMessage(R.string.hay_datos_contacto);
				builderr.create().show();
	    		hay_error=true;
	    	}
	    	else if(nfotos==0){
	    		builderr.setMessage(R.string.falta_fotos);
				builderr.create().show();
	    		hay_error=true;
	    	}
	    	
	    	if(!hay_error){
	    		SharedPreferences settings = this.getSharedPreferences("usuario", MODE_PRIVATE);
	    		// A stored "x" value is required before saving; without it the location message is
	    		// shown and nothing is saved.
	    		if(settings.getString("x", "")==""){
	    			builderr.setMessage(R.string.falta_loc);
					builderr.create().show();
		    		hay_error=true;
	    		}
	    		else{
	    			SharedPreferences.Editor editor = settings.edit();
	    			// The saved country code comes from idpaises_a at the same position as the
	    			// chosen spinner entry.
	    			editor.putString("pais", this.getResources().getStringArray(R.array.idpaises_a)[spinner.getSelectedItemPosition()]);
	    			editor.putInt("busca", Integer.parseInt(this.getResources().getStringArray(R.array.idbusca_a)[spinner_busca.getSelectedItemPosition()]));
					editor.putBoolean("mapa", ((CheckBox) findViewById(R.id.c_mapa)).isChecked());
					// Name, age and description are stored as typed, without the trimming used by
					// the checks.
					editor.putString("nombre", ((TextView) findViewById(R.id.c_nombre)).getText().toString());
					editor.putString("edad", ((TextView) findViewById(R.id.c_edad)).getText().toString());
					editor.putString("observ", ((TextView) findViewById(R.id.c_observ)).getText().toString());
					// Registered users commit at once and send the changes to the server through
					// the s_guardarperfil service.
					if(idusu>0){
						editor.commit();
		    			//Guardar cambios en el servidor del nuevo perfil		
		    			Intent intent = new Intent(this, s_guardarperfil.class);
						intent.putExtra("foto1_modif", foto1_modif);
						intent.putExtra("foto2_modif", foto2_modif);
						intent.putExtra("foto3_modif", foto3_modif);
						intent.putExtra("foto4_modif", foto4_modif);
						// Only the four change flags travel as extras; the service works on its
						// own while inicio opens without waiting.
						startService(intent);
						//Ir a inicio (sin esperar el resultado del envío)
						Intent intent5 = new Intent(this, inicio.class);
		    			intent5.putExtra("desdeperfil", 1);
		    			startActivity(intent5);
		    	    	
					}
		    		else{
		    			// First-time users keep the flags in preferences, where the
		    			// guardarprimeravez screen can find them.
		    			editor.putString("foto1_modif", foto1_modif);
						editor.putString("foto2_modif", foto2_modif);
						editor.putString("foto3_modif", foto3_modif);
						editor.putString("foto4_modif", foto4_modif);
		    			editor.commit();
		    			//ir a guardarprimeravez
		    			Intent intent = new Intent(this, guardarprimeravez.class);
		    			startActivity(intent);
		    		}
					// Both branches close the form after handing control to the next screen.
					this.finish();
	    		}
	    	}
		}
	}
	
	/**
	 * Loads slot nfoto into its thumbnail, downsampled to fit 75 by 100 dp. desdeini is true when
	 * called from onCreate: the slot is not marked changed and its saved review state colours the
	 * background; otherwise the slot is flagged as changed and any background colour is cleared.
	 * Read errors are ignored, leaving the slot as it was.
	 */
	private void mostrar_foto_p(int nfoto, boolean desdeini){
		File file=perfil.getTempFile(this,nfoto);
		Bitmap captureBmp=null;
		try {
			//Obtener el ancho y el alto de la imagen para la nueva vista...
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds only the image size is read, so no pixel memory is used for
			// this first pass.
			BitmapFactory.decodeFile(file.getPath(),bounds);
			
			int outWidth = bounds.outWidth; // The width of the image file.
	        // The limits are converted from dp to pixels; on a screen with density 2 they become
	        // 150 by 200 pixels.
	        int width_max=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	75, this.getResources().getDisplayMetrics() ));
	        int height_max=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		100, this.getResources().getDisplayMetrics() ));

	        boolean necesita_sampling= bounds.outWidth>width_max || bounds.outHeight>height_max;
	        if(necesita_sampling){
	        	int newWidth = calculateNewWidth(bounds.outWidth,bounds.outHeight,width_max,height_max);
	            
	            // For a 1200 by 1600 image and a 150 by 200 limit the target width is 150, so the
	            // ratio is 8 and every eighth pixel is kept in each direction.
	            float widthRatio = outWidth/(float)newWidth;
	            int widthScale = Math.round(widthRatio);
	            
	            bounds = new BitmapFactory.Options();
	            bounds.inSampleSize = widthScale; 
	        	
	        	captureBmp=BitmapFactory.decodeFile(file.getPath(),bounds);
	        }
	        else{
	        	//Cargar la imagen sin modificar las dimensiones
	        	captureBmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(),Uri.fromFile(file));
			}
			
        	ImageView iv_foto=null;
        	ImageView iv_elim=null;
        	int rev=-1;
        	// Each slot number maps to its own thumbnail and delete button pair.
        	if(nfoto==1){
        		iv_foto=foto1;
        		iv_elim=elim1;
        		if(!desdeini)
        			foto1_modif="1";
        	}
        	else if(nfoto==2){
        		iv_foto=foto2;
        		iv_elim=elim2;
	        	if(!desdeini)
        			foto2_modif="1";
        	}
        	else if(nfoto==3){
        		iv_foto=foto3;
        		iv_elim=elim3;
        		if(!desdeini)
        			foto3_modif="1";
        	}
        	else if(nfoto==4){
        		iv_foto=foto4;
        		iv_elim=elim4;
        		if(!desdeini)
        			foto4_modif="1";
        	}
        	

        	iv_foto.setImageBitmap(captureBmp);
        	iv_foto.setVisibility(View.VISIBLE);
        	iv_elim.setVisibility(View.VISIBLE);
        	// When showing existing photos, each saved review value 0, 1 or 2 gets its own
        	// background colour and the legend explaining them becomes visible.
        	if(desdeini){
        		// Keys are built per slot, such as "f2_rev"; -1 means no state is stored and
        		// leaves the background unchanged.
        		rev=this.settings.getInt("f"+nfoto+"_rev", -1);
        		if(rev==0)
        			iv_foto.setBackgroundColor(Color.parseColor("#FFFF8800"));
        		else if(rev==1)
        			iv_foto.setBackgroundColor(Color.parseColor("#FF669900"));
        		else if(rev==2)
        			iv_foto.setBackgroundColor(Color.parseColor("#FFCC0000"));
        		this.findViewById(R.id.tl_leyenda).setVisibility(View.VISIBLE);
			}
        	else
        		iv_foto.setBackgroundColor(0);
		
        	
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}
	}
	/**
	 * Reads the first line of vinebre_dating.txt in the app folder on external storage and splits
	 * it at the first "@" into the user id and the rest. Returns {"0", ""} when the file is
	 * missing or any error occurs, and 0 is read by callers as "not registered".
	 */
	protected static String[] obtenerusu(Context context){
		String dts[]=new String[2];dts[0]="0";dts[1]="";
		try {
			File directorio = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
			File archivo=new File(directorio, "vinebre_dating.txt");
	        if(archivo.exists()){//Si el archivo existe...
	        	FileInputStream is = new FileInputStream(archivo);
	        	BufferedReader buf = new BufferedReader(new InputStreamReader(is));
		        String line = buf.readLine();
		        is.close();is=null; 
		        buf=null;
		        // For a line "25@abc" this gives "25" and "abc"; a line without "@" makes
		        // substring throw, which the catch below absorbs, leaving the defaults.
		        int pos=line.indexOf("@");
		        dts[0]=line.substring(0, pos);
		        dts[1]=line.substring(pos+1);
	        }
	    } catch(java.io.FileNotFoundException fe) {

        } catch (java.io.IOException ie){

        } catch (Exception e){

        }
		return dts;
	}
	/**
	 * Builds the path of slot nfoto's file in a folder named after the package on external
	 * storage, creating that folder if needed; the file itself is not created here.
	 */
	protected static File getTempFile(Context context,int nfoto) {
        // returns a temp file
        File path = new File(Environment.getExternalStorageDirectory(),context.getPackageName());
        if (!path.exists()) {// para guardar la foto
			// mkdir creates only this one level, which works because the external storage root
			// already exists.
			path.mkdir();
			}
        return new File(path, "dt_foto"+nfoto+"_temp.jpg");
    }
	
	/**
	 * Scales w by h to fit inside w_max by h_max keeping the aspect ratio and returns only the new
	 * width. Example: 1200 by 1600 into 300 by 400 gives height 1600*300/1200 = 400, which fits,
	 * so it returns 300. For 1000 by 2000 the first step is skipped, then width becomes
	 * 1000*400/2000 = 200.
	 */
	protected static int calculateNewWidth(int w, int h,int w_max,int h_max){
		int w_return = w;
		int h_return = h;
		
		if(w>w_max) {
			// The product and division are integer operations, so the quotient is already
			// truncated before Math.round receives it.
			h_return = Math.round((h * w_max) / w);
			w_return = w_max;
		}
		
		if(h_return > h_max) {
			w_return = Math.round((w_return * h_max) / h_return);
		}
		
		return w_return;
	}
	/**
	 * Shows the long app information text in a dialog that can be closed only with its button.
	 */
	protected static void info(Context context){
    	// Mostrar mensaje con los datos de la aplicación
		AlertDialog.Builder builderr = new AlertDialog.Builder(context);
		builderr.setCancelable(false)
        .setPositiveButton(context.getString(R.string.aceptar),null)
        .setMessage(R.string.txt_largo_info)
        .create()
        .show();
    }
	/**
	 * Static so other activities can share the same menu; the context parameter is not read.
	 */
	protected static void alCrearOpcionsMenu(Menu menu, MenuInflater inflater, Context context){ // Menú
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_aplic, menu);
    }
	
	/**
	 * Handles the shared menu for any activity that passes its own context.
	 */
	protected static void alSeleccionarItem(MenuItem item, Context context){
        switch (item.getItemId()) {
	        case R.id.share:
	        	Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            //Agregar subject y texto para compartir la aplicación
	            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.compartir_subject));
	            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.compartir_text));
	            // createChooser makes the share target list appear each time instead of using a
	            // saved default app.
	            intent = Intent.createChooser(intent, context.getString(R.string.compartir_tit));
	          	context.startActivity(intent);
	            break;
	        case R.id.info:
	        	perfil.info(context);
	            break;
        }
    }
    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the slot as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_CODE: {
                	// Foto tomada con la camara
                	int nfoto_aux=this.sig_nfoto();
                	//obtener su rotación desde el MediaStore
                	int rotation = -1; 

                	try { 
                		// The size of the written file is used to tell which recent MediaStore row
                		// belongs to this capture.
                		long fileSize = new File(getTempFile(perfil.this,nfoto_aux).getAbsolutePath()).length();
                		// DATE_ADDED is in seconds, so captureTime is divided by 1000 and one
                		// second of slack is subtracted; a launch at 1000500 ms queries rows from
                		// second 999 on, newest first.
                		Cursor mediaCursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                				new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE},  
                				MediaStore.Images.Media.DATE_ADDED + ">=?",  
                				new String[]{String.valueOf(captureTime/1000 - 1)}, 
                				MediaStore.Images.Media.DATE_ADDED + " desc"); 
                		// captureTime stays 0 until the camera is launched, and that case is
                		// skipped.
                		if(mediaCursor != null && (captureTime != 0) && mediaCursor.getCount() !=0 ){ 
                			while(mediaCursor.moveToNext()){
                				if(mediaCursor.getLong(1)==fileSize){
                					rotation = mediaCursor.getInt(0);
                					break;
                				}
                			}
                		} 
                	}catch(Exception e){ 
                		e.printStackTrace();
			}

                	// When no MediaStore row matched, the EXIF orientation tag of the file is read
                	// instead, with -1 when it is absent.
                	if (rotation==-1) {
						// rotation could not be got from the MediaStore. Trying to get it from metadata
						try {
							ExifInterface exifReader = new ExifInterface(getTempFile(perfil.this,nfoto_aux).getAbsolutePath());
							rotation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
                	
                	try {
                		//redimensionar la imagen si es necesario				
                		//obtener el archivo que se creo cuando se tomo la foto
                		File file=perfil.getTempFile(perfil.this,nfoto_aux);
                		Bitmap bm;
                		BitmapFactory.Options bounds = new BitmapFactory.Options();
                		bounds.inJustDecodeBounds = true;
                		BitmapFactory.decodeFile(file.getPath(),bounds);
                		int outWidth = bounds.outWidth; 
                		// Stored photos are bounded at 300 by 400 pixels, larger than the 75 by
                		// 100 dp thumbnails.
                		int width_max=300;
                		int height_max=400;

                		boolean cabe= bounds.outWidth<=width_max && bounds.outHeight<=height_max;

						if (!cabe){
							int newWidth = calculateNewWidth(bounds.outWidth,bounds.outHeight,width_max,height_max);

							float widthRatio = outWidth/(float)newWidth;
							int widthScale = Math.round(widthRatio);

							bounds = new BitmapFactory.Options();
							bounds.inSampleSize = widthScale; 

							bm=BitmapFactory.decodeFile(file.getPath(),bounds);
						}
						else{
                			//Guardar la imagen sin modificar las dimensiones
                			bm = MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.fromFile(file));
                		}

                		//bitmap foto formato JPEG
                		File f = getTempFile(perfil.this,nfoto_aux);
                		try {
                			FileOutputStream out = new FileOutputStream(f);
                			// The downscaled bitmap overwrites the full-size camera file at JPEG
                			// quality 100.
                			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                		} catch (Exception e) {
						
                		}									   
                	} catch (Exception e){
                		e.printStackTrace();
                	}
				
                	// The values 3, 8 and 6 are the EXIF orientation codes for 180, 270 and 90
                	// degrees; any other value leaves the image unrotated.
                	if(rotation!=-1) {	// rotates bitmap if it is necessary
                		int orientacion=0;
                		Matrix matrix2 = new Matrix();
                		if(rotation == 3) {
                			orientacion=180;
                		}
                		else if(rotation == 8) {
                			orientacion=270;
                		}
                		else if (rotation == 6) {
                			orientacion=90;
                		}
                		
                		if (orientacion>0) {
                			try {
                				File file=perfil.getTempFile(perfil.this,nfoto_aux);
                				// The file just rewritten is decoded again, so the rotation
                				// applies to the already downscaled image.
                				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                				matrix2.postRotate(orientacion);
                				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix2, true);

                				//bitmap foto formato JPEG						
                				File f = getTempFile(perfil.this,nfoto_aux);
                				try {
                					FileOutputStream out = new FileOutputStream(f);
                					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                				} catch (Exception e) {

                				}
                			} catch (Exception e){
                				e.printStackTrace();
                			}
                		}                		
                	}
                	// desdeini false marks the slot as changed and clears any review colour.
                	mostrar_foto_p(nfoto_aux,false);

                	// Counting the files again keeps nfotos right whether the photo filled a new
                	// slot or replaced one.
                	nfotos=this.contar_fotos();
                	if(nfotos>3)
                		btnfotos.setVisibility(View.GONE);
                	break;
                }
                case SELECT_PHOTO: {
                	//Seleccionar foto de la galeria
                	Uri selectedImage = data.getData();
                	//Obtener rotacion de la foto
                	try {
                		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                		// For gallery images the ORIENTATION column holds degrees, so it feeds
                		// postRotate directly.
                		Cursor cur = getContentResolver().query(selectedImage, orientationColumn, null, null, null);
                		int orientation = -1;
                		if (cur != null && cur.moveToFirst()) {
                			orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                		}
                		Matrix matrix = new Matrix();
                		// rotar solo si se conoce la orientación
                		if (orientation != -1)
                			matrix.postRotate(orientation);  
                		// Downsampled while decoding to about 300 by 400 so a large gallery image
                		// is never loaded in full.
                		Bitmap bmImg = decodeSampledBitmapFromResource(selectedImage, 300, 400);

                		bmImg = Bitmap.createBitmap(bmImg, 0, 0, bmImg.getWidth(), bmImg.getHeight(), matrix, true);
                		int nfoto_aux=this.sig_nfoto();
                		File f = getTempFile(perfil.this,nfoto_aux);
                		try {
                			FileOutputStream out = new FileOutputStream(f);
                			bmImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                		} catch (Exception e) {

                		}
                		// The bitmap is recycled after writing because mostrar_foto_p decodes the
                		// file again for display.
                		bmImg.recycle();
                		mostrar_foto_p(nfoto_aux,false);
                		nfotos=this.contar_fotos();
                		if(nfotos>3)
                			btnfotos.setVisibility(View.GONE);
                	} catch (Exception e){

                	}				
					break; 	
                }
            }
        } 
   
    }
    
    /**
     * Returns 1 when the image already fits, otherwise the rounded ratio of the original width to
     * the fitted width. Example: 2000 by 1000 into 300 by 400 fits at width 300, and 2000/300 =
     * 6.67 rounds to 7.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        boolean cabe= width<=reqWidth && height<=reqHeight;
        if(!cabe){
        	int newWidth = calculateNewWidth(width,height,reqWidth,reqHeight);
            float widthRatio = width/(float)newWidth;
            int widthScale = Math.round(widthRatio);
            inSampleSize = widthScale;
        }
        
        return inSampleSize;
    }
    public static void notificar(Context context,String datos){
    	if(datos!=null && !datos.substring(0, 1).equals("0")){
    		String ns = Context.NOTIFICATION_SERVICE;
    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
    		int icon = R.drawable.icono_dating;
    		CharSequence tickerText, contentTitle, contentText;
    		Notification notification;
    		Intent notificationIntent;
    		PendingIntent contentIntent;
    		long when = System.currentTimeMillis();

    		if(datos.indexOf("@")!=-1){
    			SharedPreferences settings = context.getSharedPreferences("usuario", 0);
    			SharedPreferences.Editor editor = settings.edit();
    			int pos=datos.indexOf("@"),pos2;
    			String id_remit, nombre_remit, mensaje, conv_aux;
    			// Each pass reads one record; for "1@12;nombre;hola;" it yields id "12", name
    			// "nombre" and message "hola", each ending at the next ";".
    			while(pos!=-1){
    				pos++;
    				pos2=datos.indexOf(";",pos);
    				id_remit=datos.substring(pos,pos2);
    				pos=pos2+1;
    				pos2=datos.indexOf(";",pos);
    				nombre_remit=datos.substring(pos,pos2);
    				pos=pos2+1;
    				pos2=datos.indexOf(";",pos);
    				mensaje=datos.substring(pos,pos2);

    				// If the sender's conversation is already on screen, only the default
    				// notification sound plays and no notification is posted.
    				if(settings.getInt("usuenpantalla", 0)==Integer.parseInt(id_remit)){
    					Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    				    MediaPlayer mediaPlayer = new MediaPlayer();
    				    try {
    				        mediaPlayer.setDataSource(context, defaultRingtoneUri);
    				        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    				        mediaPlayer.prepare();
    				        // The player releases itself once the sound ends, since no reference
    				        // to it is kept.
    				        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									
								@Override
								public void onCompletion(MediaPlayer mp) {
    				                   mp.release();
								}
							});
    				        mediaPlayer.start();
    				    } catch (Exception e) {
    				    }
    				}
    				else{
	    				tickerText = context.getString(R.string.nuevomensaje);
	    				notification = new Notification(icon, tickerText, when);
	    				
	    				contentTitle = context.getString(R.string.nuevomensaje);
	    				contentText = context.getString(R.string.nuevomensajede,nombre_remit);
	    				notificationIntent = new Intent(context, inicio.class);
	    				notificationIntent.putExtra("ir_a_detalle", true);
	    				notificationIntent.putExtra("id_ir", id_remit);
	    				// The sender id is the request code, so each sender keeps a separate
	    				// PendingIntent with its own "id_ir" extra.
	    				contentIntent = PendingIntent.getActivity(context, Integer.parseInt(id_remit), notificationIntent, 0);
	    				
	    				notification.defaults |= Notification.DEFAULT_SOUND;
	    				notification.defaults |= Notification.DEFAULT_LIGHTS;
	    				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    				// The sender id is also the notification id, so a new message from the
	    				// same sender replaces its earlier notification.
	    				mNotificationManager.notify(Integer.parseInt(id_remit), notification);
    				}
    				// Non-empty texts join the "conv"+id preference as "id:text" entries separated
    				// by "@x@"; "12:hola" plus a new "que tal" becomes "12:hola@x@12:que tal".
    				if(!mensaje.equals("")){
    					conv_aux=settings.getString("conv"+id_remit, "");
    					if(!conv_aux.equals(""))
    						conv_aux+="@x@";
    					conv_aux+=id_remit+":"+mensaje;
    					editor.putString("conv"+id_remit, conv_aux);
    					editor.commit();
    				}
	
    				// The next record is searched for from the start of the current message text.
    				pos=datos.indexOf("@",pos);
    			}
    		}
    		else{
    			// A general notice is "title;text;", split at the first two semicolons.
    			int pos2=datos.indexOf(";");
    			String titulo="",txt="";
    			titulo=datos.substring(0,pos2);
    			int pos=pos2+1;
    			pos2=datos.indexOf(";",pos);
    			txt=datos.substring(pos,pos2);   			
    			
    			tickerText = titulo;
    			notification = new Notification(icon, tickerText, when);
    			contentTitle=titulo;
    			contentText=txt;
	
    			notificationIntent = new Intent(context, inicio.class);
    			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
    			notification.defaults |= Notification.DEFAULT_SOUND;
    			notification.defaults |= Notification.DEFAULT_LIGHTS;
    			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
    			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
    			// The fixed id 0 means each general notice replaces the previous one, and
    			// auto-cancel removes it once tapped.
    			mNotificationManager.notify(0, notification);
    		}
    	}
    }
    /**
     * Decodes the image behind a content Uri in two passes: the first reads only its size, the
     * second decodes with the sample size from calculateInSampleSize.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri selectedImage,
            int reqWidth, int reqHeight) throws IOException {

        //First decode with inJustDecodeBounds=true to check dimensions
		InputStream imageStream = getContentResolver().openInputStream(selectedImage);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reading the bounds consumes the stream, so it is closed and opened again for the real
        // decode.
        BitmapFactory.decodeStream(imageStream,null,options);
        imageStream.close();
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
		imageStream = getContentResolver().openInputStream(selectedImage);
        options.inJustDecodeBounds = false;
        Bitmap bm=BitmapFactory.decodeStream(imageStream,null,options);
        imageStream.close();
        return bm;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Stores the change flags so onCreate can restore them after rotation or process restart.
    	super.onSaveInstanceState(savedInstanceState);
    	// Save UI state changes to the savedInstanceState.
    	// This bundle will be passed to onCreate if the process is
    	// killed and restarted.
    	savedInstanceState.putString("foto1_modif_saved", foto1_modif);
    	savedInstanceState.putString("foto2_modif_saved", foto2_modif);
    	savedInstanceState.putString("foto3_modif_saved", foto3_modif);
    	savedInstanceState.putString("foto4_modif_saved", foto4_modif);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // Menú
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater= getMenuInflater();
        // The menu is built by the shared static helper so all screens show the same items.
        alCrearOpcionsMenu(menu,inflater,this);
        return true;
    }
    
    /**
     * Returns true for every item, including ones alSeleccionarItem does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {   	
    	alSeleccionarItem(item,this);
        return true;
        
    }

}
