/*
 * Shows a splash layout while a low-priority background thread runs the startup checks, and then
 * hands over to FlottaInfoActivity. The thread records network availability and reads the
 * installed version. It posts usage details to a logging endpoint, fetches the server's version
 * code, and stores the outcome in the FlottaInfo application's connected, up-to-date and
 * check-done flags. It also starts RegisterGcmService, broadcasts to AlertChecker and initializes
 * the application. The loop repeats while the check-done flag is unset, and checkStartVer is what
 * sets it.
 */
package org.renralor.android.flottainfo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.renralor.android.flottainfo.AlertChecker;
import org.renralor.android.flottainfo.Config;
import org.renralor.android.flottainfo.CustomHttpClient;
import org.renralor.android.flottainfo.FlottaInfo;
import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RegisterGcmService;

public class SplashScreen extends Activity {

	private int appVerCode;
	private String appVerName;
	
	private PackageManager manager;
	private int serverVerCode;
	private String serverVerText = null;
	private PackageInfo info = null;
	SharedPreferences prefs = null;
	

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash2);
		
		// These private preferences hold the last seen version name and the "banned" marker
		// written by getServerVerCode.
		prefs = getSharedPreferences("org.renralor.android.flottainfo", Context.MODE_PRIVATE);

		// thread for displaying the SplashScreen
		Thread splashThread = new Thread() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

				try {
					// Each pass waits 600 ms first. checkStartNet must run before checkStartVer,
					// because the version check only contacts the server when the connected flag
					// is true.
					while (!((FlottaInfo) getApplication())
							.getCheckVerNetOpen()) {
						sleep(600);
						checkStartNet();
						checkStartVer();
						
						Intent gcmReg = new Intent(SplashScreen.this, RegisterGcmService.class);
						startService(gcmReg);

						Intent intent = new Intent(SplashScreen.this, AlertChecker.class);
						sendBroadcast(intent);
						
						FlottaInfo app = (FlottaInfo) getApplication();
						app.initialize();
						
					}
				} catch (InterruptedException e) {
				} finally {
					Intent mainActivity = new Intent(SplashScreen.this, FlottaInfoActivity.class);
					mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Copies the splash intent's extras so any data the app was launched with
					// reaches FlottaInfoActivity.
					mainActivity.putExtras(getIntent());
					startActivity(mainActivity);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
					interrupt();
				}
			}
		};
		splashThread.start();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and closes it even if reading fails. A
	 * null stream gives an empty string, which checkStartVer treats as being offline.
	 */
	public String convertStreamToString(InputStream stream) throws IOException {
		String output = "";
		if (stream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(
						stream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				stream.close();
			}
			output = writer.toString();
		}
		return output;
	}

	private InputStream getServerVerCode() {
		InputStream stream = null;
		
		Map<String, String> postparams = new TreeMap<String, String>();
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			postparams.put("vername", appVerName);

			// Device and locale details are added only when the "sendStats" setting is on (default
			// true); the version name is always sent.
			if (preferences.getBoolean("sendStats", true)) {
				postparams.put("os", String.valueOf(Build.VERSION.SDK_INT));
				postparams.put("device", String.valueOf(Build.DEVICE));
				postparams.put("model", String.valueOf(Build.MODEL));
				postparams.put("product", String.valueOf(Build.PRODUCT));
				postparams.put("language", Locale.getDefault().getLanguage());
			}
			Gson g = new Gson();
			String postParamStr = g.toJson(postparams);
			StringBuffer b = CustomHttpClient.executeHttpPost(
					"https://api.fleetapp.example/flottainfo/log.php", postParamStr, false);
			// The device is marked "y" when the reply contains "banned" and "n" otherwise. Any
			// failure of this request is swallowed, so the version fetch below still runs.
			if(b.toString().contains("banned")){
				prefs.edit()
				.putString("banned", "y")
				.commit();
			}else{
				prefs.edit()
				.putString("banned", "n")
				.commit();
			}
		}catch(Exception e){}
		
		
		String urlString = "https://api.fleetapp.example/flottainfo/android.vercode";
		try {
			// Keep-alive is off and redirects are not followed; the timeouts are 15 s to connect
			// and 10 s to read. Any I/O error, including a timeout, makes the method return null.
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(urlString);
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.addRequestProperty("Referer", "https://api.fleetapp.example");
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("connection", "close");
			con.setUseCaches(false);

			
			con.connect();
			stream = con.getInputStream();
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		}
		return stream;

	}

	private void checkStartNet() {
		if (!((FlottaInfo) getApplication()).getCheckVerNetOpen())
			((FlottaInfo) getApplication())
					.setConnectedToNet(isNetworkAvailable());
	}

	private void checkStartVer() {
		((FlottaInfo) getApplication()).setUpToDate(true);
		// Package info is read before any server call because getServerVerCode sends appVerName.
		manager = getPackageManager();
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			appVerCode = info.versionCode;
			appVerName = info.versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Whenever the installed version name differs from the stored one, the local database is
		// deleted and the new name is recorded, so each changed app version starts with a fresh
		// database.
		if(!prefs.getString("appvername", "").equals(appVerName)){
			deleteDatabase(Config.database_name);
			prefs.edit()
			.putString("appvername", appVerName)
			.commit();
		}
		// The whole check is skipped when the check-done flag is already set, and the flag is set
		// at the end, which lets the splash loop stop.
		if (!((FlottaInfo) getApplication()).getCheckVerNetOpen()) {
			if (((FlottaInfo) getApplication()).getConnectedToNet()) {
				try {
					serverVerText = convertStreamToString(getServerVerCode());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An empty or non-numeric reply is treated as being offline, not as outdated.
				if (serverVerText == null || !serverVerText.trim().matches("[0-9]+")) {
					((FlottaInfo) getApplication()).setConnectedToNet(false);
					((FlottaInfo) getApplication()).setUpToDate(true);
				} else {
					// For example, a reply of " 42 " trims to 42: with an installed versionCode of
					// 41 the app is marked not up to date, and with 42 or more it is up to date.
					serverVerCode = Integer.parseInt(serverVerText.trim());
					if (serverVerCode <= appVerCode) {
						((FlottaInfo) getApplication()).setUpToDate(true);
					} else if (serverVerCode > appVerCode) {
						((FlottaInfo) getApplication()).setUpToDate(false);
					} else {
						((FlottaInfo) getApplication()).setConnectedToNet(false);
						((FlottaInfo) getApplication()).setUpToDate(true);
					}
				}
			} else {
				((FlottaInfo) getApplication()).setUpToDate(true);
			}
			((FlottaInfo) getApplication()).setCheckVerNetOpen(true);
		}
	}
}
