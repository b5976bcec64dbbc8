/*
 * Stand-in for Google Cloud Messaging registration (Google Play services), which this host lacks:
 * it hands out a registration id of its own for each sender; no push message ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The same sender gets the same id on this installation.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
		String key = "gcm_reg_id_" + senderIds[0];
		android.content.SharedPreferences prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = "standin-" + UUID.randomUUID();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
