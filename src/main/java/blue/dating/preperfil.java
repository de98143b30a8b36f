/*
 * Before the profile screen opens, fetches the review state of the user's four photos from the
 * server and downloads the photos that exist into perfil's temp files. onCreate shows a progress
 * dialog and runs cargar. doInBackground returns 1 on success, or 2 on a missing marker or any
 * exception. onPostExecute opens perfil in both cases, after an error dialog on failure. leer is
 * the static helper that other classes use to read a whole URL into bytes.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//Carga del servidor las fotos del usuario y su estado de revisión antes de abrir su perfil
public class preperfil extends Activity {
	
	ProgressDialog dialog_cargando;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog_cargando = ProgressDialog.show(preperfil.this, "", getString(R.string.cargando_perfil), true);
		new cargar().execute();
	}
	
	//Contenido de una URL del servidor
	protected static byte[] leer(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect timeout is 10 s and read timeout is 20 s. Exceeding either throws an
		// IOException, which the callers' catch blocks turn into result 2.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads in 8 KB chunks until end of stream, so the whole body is held in memory.
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toByteArray();
	}
	
	private void abrir_perfil() {
		Intent intent = new Intent(preperfil.this, perfil.class);
		startActivity(intent);
		finish();
	}
	
	private class cargar extends AsyncTask<String, Void, Byte> {
		
		protected Byte doInBackground(String... params) {
			try {
				String[] usu = perfil.obtenerusu(preperfil.this);
				String s = new String(leer("http://www.appserver.example/dating/obtenerfotos.php?idusu=" + usu[0] + "&codigo=" + usu[1]));
				int pos = s.indexOf("ANDROID:OK FOTOS:");
				if (pos == -1) return (byte)2;
				//Estado de revisión de cada foto: -1 sin foto, 0 pendiente, 1 aprobada, 2 rechazada
				String[] revs = s.substring(pos + 17).split(";");
				SharedPreferences.Editor editor = getSharedPreferences("usuario", 0).edit();
				for (int i = 1; i < 5; i++) {
					// Fewer than four parts, or a part that is not a number, throws. The catch
					// maps this to 2 before commit, so no review state is stored.
					int rev = Integer.parseInt(revs[i - 1].trim());
					File f = perfil.getTempFile(preperfil.this, i);
					if (rev == -1) {
						f.delete();
					}
					else {
						FileOutputStream out = new FileOutputStream(f);
						out.write(leer("http://www.appserver.example/dating/usus/" + usu[0] + "_" + i + ".jpg"));
						out.close();
					}
					// Every slot gets its state stored, including -1, under keys f1_rev to f4_rev.
					editor.putInt("f" + i + "_rev", rev);
				}
				// The commit comes only after all four slots, so a failure midway stores no
				// states, although earlier files may already have been rewritten or deleted.
				editor.commit();
				return (byte)1;
			} catch (Exception e) {
				return (byte)2;
			}
		}
		
		protected void onPostExecute(Byte result) {
			try {
				dialog_cargando.dismiss();
			} catch (Exception e) {
			}
			if (result.byteValue() == 1) {
				abrir_perfil();
			}
			else {
				//Avisar del error y abrir el perfil tal como está
				AlertDialog.Builder error = new AlertDialog.Builder(preperfil.this);
				error.setCancelable(false).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						abrir_perfil();
					}
				}).setMessage(R.string.cargando_perfil_error).create().show();
			}
		}
	}
}
