/*
 * Runs on the IntentService worker thread, so the blocking register call does not hold up the UI.
 * It asks for a push registration id and passes it to RemoteServices.registerDevice.
 */
package org.renralor.android.flottainfo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Push regisztráció: azonosítót kér a Config.sender_id küldőhöz, és átadja a szervernek
 */
public class RegisterGcmService extends IntentService {

	public RegisterGcmService() {
		super("RegisterGcmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String regId = GoogleCloudMessaging.getInstance(this).register(Config.sender_id);
			Log.i("FlottaInfo", "push reg id: " + regId);
			new RemoteServices(getApplication()).registerDevice(regId);
		} catch (Exception e) {
			// A failure in registration or in the server call is only printed; nothing here
			// retries it.
			e.printStackTrace();
		}
	}
}
