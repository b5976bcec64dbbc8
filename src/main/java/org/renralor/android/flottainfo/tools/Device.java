/*
 * Static helpers that read device state through platform services: network connectivity, the
 * telephony device id and the Android id. When the Android id is empty, getUniqueId falls back to
 * an identifier kept in the app's shared preferences.
 */
package org.renralor.android.flottainfo.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Készülék adatok és állapot
 */
public class Device {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which is reported as false.
		return info != null && info.isConnected();
	}

	/**
	 * Az Android azonosító, ha nincs, akkor egy egyszer generált és eltárolt azonosító
	 */
	public static String getUniqueId(Context context) {
		String id = getAndroidDeviceId(context);
		// A generated UUID is committed at once, so later calls read it back and return the same
		// id.
		if (id.length() == 0) {
			SharedPreferences prefs = context.getSharedPreferences("org.renralor.android.flottainfo", Context.MODE_PRIVATE);
			id = prefs.getString("unique_id", "");
			if (id.length() == 0) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("unique_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * A telefon azonosítója (IMEI), vagy "", ha nem olvasható
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
