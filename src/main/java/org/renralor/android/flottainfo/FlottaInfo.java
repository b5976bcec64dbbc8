/*
 * Holds application-wide state and helpers: status flags with accessors, the flag AlertChecker
 * uses to track its network listener, storage directory setup, language detection, plate
 * formatting and simple dialogs. onCreate does nothing, so setup happens only when initialize and
 * initStorage are called. initialize runs once per process: it opens the shared Database singleton
 * and writes default preferences for keys that are still missing. initStorage builds the external
 * directory tree and empties the temporary and file directories on every call.
 */
package org.renralor.android.flottainfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

import org.renralor.android.flottainfo.tools.FileTools;

/**
 * Az alkalmazás közös adatait és szolgáltatásait tartalmazó objektum
 */
public class FlottaInfo extends Application{

	/**
	 * Alkalmazás állapot jelzők
	 */
	private boolean uptodate = false;
	private boolean connected = false;
	private boolean checkvernetopen = false;
	private boolean startshowpopup = false;
	private boolean initialized = false; 
	
	/**
	 * Program alkönyvtára az SD kártyán - előállítjuk, hogy mindig bent legyen.
	 */
	public File externalStorageDir = null;

	/**
	 * Program ideiglenes alkönyvtára
	 * Minden indításkor ürítjük.
	 */
	private File tempDir = null;

	/**
	 * Felhasználói fájlok tárolására
	 * Minden indításkor ürítjük.
	*/
	private File filesDir = null;
	
	public boolean getUpToDate(){ return uptodate; }
	public boolean getConnectedToNet(){ return connected; }
	public boolean getCheckVerNetOpen(){ return checkvernetopen; }
	public boolean getStartShowPopUp(){ return startshowpopup; }
	
	public void setUpToDate(boolean uptodate){ this.uptodate = uptodate; }
	public void setConnectedToNet(boolean connected){ this.connected = connected; }	
	public void setCheckVerNetOpen(boolean checkvernetopen){ this.checkvernetopen = checkvernetopen; }	
	public void setStartShowPopUp(boolean startshowpopup){ this.startshowpopup = startshowpopup; }	
	
	/**
	 * Inicializálás
	 */
	public void initialize() {
		// The initialized flag makes repeated calls no-ops, so the database is opened and defaults
		// are written at most once per process.
		if(!initialized) {
			initialized = true;

			// adatbázis megnyitása
			Database database = Database.getDatabase(getApplicationContext());
			database.open();
			
			// alapértelmezett beállítások átállítása
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Each default is written only when its key is absent, so values the user already
			// changed are kept.
			SharedPreferences.Editor editor = prefs.edit();

			// ha nincs zoom szint, akkor alapértelmezettet állítunk
			if(!prefs.contains("defaultMapZoomLevel"))
				editor.putInt("defaultMapZoomLevel", 16);
			
			// ha a metrikus mértékegység még nincs megadva
			if (!prefs.contains("metric"))
				editor.putBoolean("metric", true);

			// alapértelmezésben statisztika küldése bekapcsolva
			if(!prefs.contains("sendStats"))
				editor.putBoolean("sendStats", true);
			
			// pozíciók maximális száma alapértelmezéssel
			if (!prefs.contains("maxPositionCount"))
				editor.putInt("maxPositionCount", 1);
			
			// commit writes synchronously, so the defaults are stored before initialize returns.
			editor.commit();
		}
	}

	/**
	 * Alkalmazás objektum betöltődésénél hívódik
	 */
	@Override
	public void onCreate() {
	}
	
	/**
	 * Tárolási útvonalak beállítása
	 */
	public void initStorage()
	{
		// külső tároló alkönyvtára
		externalStorageDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/" + getPackageName()
				+ "/");

		// The base directory is created if needed, so the subdirectories below have an existing
		// parent.
		if (!externalStorageDir.exists())
			externalStorageDir.mkdirs();

		// ideiglenes könyvtár
		tempDir = new File(externalStorageDir.getAbsolutePath() + "/.temp");
		// The temp directory is deleted and recreated, so each call leaves it empty.
		FileTools.deleteDirectory(tempDir);
		tempDir.mkdirs();

		// adattároló könyvtár
		filesDir = new File(externalStorageDir.getAbsolutePath() + "/files");
		FileTools.deleteDirectory(filesDir);
		filesDir.mkdirs();

		// belső ideiglenes könyvtár
		File temp_internal = getDir("temp", 0);
		// The internal temp directory is only cleared here, not recreated.
		FileTools.deleteDirectory(temp_internal);		
	}
	
	/**
	 * Nyelv detektálása
	 * @return
	 */
	public String getLanguage() {
		String language = "en";
		// Only Hungarian is recognised; every other default locale language falls back to "en".
		if(Locale.getDefault().getLanguage().toString().equals("hu")) {
			language = "hu";
		}
		return language;
	}
	
	public static void wantToExit(Activity activity) {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(activity);
		askBuilder.setMessage(activity.getString(R.string.pop_msg_kilepes));
		// Choosing yes goes through ExitClickListener to terminate, which ends the process;
		// choosing no only closes the dialog.
		askBuilder.setPositiveButton(activity.getString(R.string.pop_btn_igen), new ExitClickListener(activity));
		askBuilder.setNegativeButton(activity.getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();

	}
	
	public static void terminate()
	{
		// Exits the whole process with status 0, not just the calling activity.
		System.exit(0);
	}
	
	public static void showPopUp(Activity activity, String wTitle, String wMsg)
	{
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(activity);
		helpBuilder.setTitle(wTitle);
		helpBuilder.setMessage(wMsg);
		helpBuilder.setPositiveButton(activity.getString(R.string.pop_btn_ok), 
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

		}
		});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	/**
	 * Rendszám formázó
	 * @param rsz
	 * @return
	 */
	public static String rendszamFormazas(String rsz)
	{
		String tmp = rsz.trim();
		// Only trimmed six-character plates get a hyphen after the third character, e.g. " ABC123
		// " becomes "ABC-123"; other lengths are returned trimmed but otherwise unchanged.
		if(tmp.length() == 6) tmp = tmp.substring(0, 3) + "-" + tmp.substring(3);
		return tmp;
	}
	
	/*
	 * Exit
	 */
	
	private static class ExitClickListener implements DialogInterface.OnClickListener {
		/**
		 * The activity argument is ignored, since terminate needs no context.
		 */
		public ExitClickListener(Activity activity) {}
		public void onClick(DialogInterface dialog, int which) {
			terminate();
		}
	}
	
	/**
	 * Jelzi, hogy a hálózati állapot figyelő regisztrálva van-e
	 */
	public boolean networkListenerRegistered = false;
}
