package blue.dating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Recibe los mensajes push de GCM y los pasa a perfil.notificar
public class r_recibirgcm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		perfil.notificar(context, intent.getStringExtra("datos"));
	}
}
