/*
 * Deletes the user's account on the server and then on the phone, and starts over as a new user.
 * onCreate shows a progress dialog and runs the eliminar task. The task's byte result is 1 for
 * success, or 2 for a missing OK marker or any exception. onPostExecute uses that result to start
 * preinicio or to show an error dialog that returns to perfil.
 */
package blue.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

//Borra el perfil del usuario en el servidor y en el teléfono; después vuelve a empezar como usuario nuevo
public class eliminarperfil extends Activity {
	
	ProgressDialog dialog_eliminando;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog_eliminando = ProgressDialog.show(eliminarperfil.this, "", getString(R.string.eliminando), true);
		new eliminar().execute();
	}
	
	private class eliminar extends AsyncTask<String, Void, Byte> {
		
		protected Byte doInBackground(String... params) {
			try {
				String[] usu = perfil.obtenerusu(eliminarperfil.this);
				String s = new String(preperfil.leer("http://www.appserver.example/dating/eliminarperfil.php?idusu=" + usu[0] + "&codigo=" + usu[1]));
				// Local data is deleted only after the server confirms, so on failure the stored
				// id and code remain for another try.
				if (s.indexOf("ANDROID:OK") == -1) return (byte)2;
				
				new File(new File(Environment.getExternalStorageDirectory(), getPackageName()), "vinebre_dating.txt").delete();
				// Slots 1 to 4 are the same numbers used with perfil.getTempFile elsewhere.
				for (int i = 1; i < 5; i++) {
					perfil.getTempFile(eliminarperfil.this, i).delete();
				}
				// commit writes the cleared preferences synchronously before the task returns, so
				// the next screen already sees an empty store.
				getSharedPreferences("usuario", 0).edit().clear().commit();
				return (byte)1;
			} catch (Exception e) {
				return (byte)2;
			}
		}
		
		protected void onPostExecute(Byte result) {
			try {
				// Any exception from dismiss is swallowed so the result is still handled.
				dialog_eliminando.dismiss();
			} catch (Exception e) {
			}
			if (result.byteValue() == 1) {
				Intent intent = new Intent(eliminarperfil.this, preinicio.class);
				startActivity(intent);
				finish();
			}
			else {
				AlertDialog.Builder error = new AlertDialog.Builder(eliminarperfil.this);
				error.setCancelable(false).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(eliminarperfil.this, perfil.class);
						startActivity(intent);
						finish();
					}
				}).setMessage(R.string.eliminando_error).create().show();
			}
		}
	}
}
