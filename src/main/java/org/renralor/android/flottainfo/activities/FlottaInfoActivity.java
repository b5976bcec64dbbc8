/*
 * Shows the locally stored vehicles as a list, adds status flags fetched from remote services to
 * each row, and offers adding, editing, map viewing and JSON import/export of vehicles. Every data
 * change goes through updateList, which reloads vehicles and items from the Database, picks the
 * empty or the list layout, and starts GetDisabledVehiclesTask to fill the flags of the shared
 * items list that VehicleListAdapter renders. Import and export first pass a storage permission
 * check. Import then starts one ImportVehicleTask per file entry; each registers the vehicle
 * remotely, stores it locally and calls updateList again. Row thumbnails are read from the
 * database by ImagesLoader on the task queue that onCreate creates and onDestroy stops.
 */
package org.renralor.android.flottainfo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.renralor.android.flottainfo.Database;
import org.renralor.android.flottainfo.FlottaInfo;
import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RemoteServices;
import org.renralor.android.flottainfo.entities.Export;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehicleBase;
import org.renralor.android.flottainfo.tools.AsyncTaskQueue;
import org.renralor.android.flottainfo.tools.MultiImageLoader;
import org.renralor.android.flottainfo.tools.ProgressDialogTask;

public class FlottaInfoActivity extends TabbedBaseActivity {
	/**
	 * Private preferences holding the "banned" and "expired" flags as "y"/"n" strings, read and
	 * written in onCreate.
	 */
	SharedPreferences prefs = null;

	private static final int ACTIVITY_ADD_VEHICLE = 1; // request code
	private static final int ACTIVITY_EDIT_VEHICLE = 2; // request code

	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private ListView listView;
	private VehicleListAdapter adapter = null;
	private ImagesLoader imagesLoader;
	private AsyncTaskQueue taskQueue;
	/**
	 * Vehicles and their row wrappers are rebuilt together by updateList, with items[i] wrapping
	 * vehicles[i]. The adapter and GetDisabledVehiclesTask read these fields at the moment they
	 * use them, so a reload reaches both without rewiring.
	 */
	List<Vehicle> vehicles = null;
	List<ListItem> items = null;
	Vehicle vehicle = null;
	Bitmap image = null;

	private int nincsEngedely = 0; // number of denied storage permission requests

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and handed to FlottaInfo.wantToExit instead of letting the
		// activity close directly.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			FlottaInfo.wantToExit(this);		    
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The queue must exist before ImagesLoader is built, because its constructor hands
		// taskQueue to MultiImageLoader.
		taskQueue = new AsyncTaskQueue(2, 1);
		taskQueue.start();
		imagesLoader = new ImagesLoader();
		// 1 MB, counting 4 bytes per pixel of each cached bitmap.
		imagesLoader.setBitmapCacheSize(1*1024*1024);

		prefs = getSharedPreferences("org.renralor.android.flottainfo", Context.MODE_PRIVATE);

		String banned = prefs.getString("banned", "n");

		// A banned install gets a non-cancelable dialog whose only button kills the process.
		if (banned.equals("y")) {
			showPopUp(getString(R.string.pop_tit_figyelmeztetes), getString(R.string.pop_msg_banned), getString(R.string.pop_btn_kilepes), false, true);
		}

		// The application-wide flag makes this version check run once per process rather than on
		// every recreation of the activity, and the check is skipped entirely when banned.
		if (!((FlottaInfo)getApplication()).getStartShowPopUp() && banned.equals("n")) {
			((FlottaInfo)getApplication()).setStartShowPopUp(true);

			// expired mirrors the application's up-to-date state, so getUpToDate() false stores
			// "y" and the next test offers the store page.
			if (!((FlottaInfo)getApplication()).getUpToDate()) {
				prefs.edit().putString("expired", "y").commit();
			} else {
				prefs.edit().putString("expired", "n").commit();
			}

			// Starting this activity with the boolean extra "alert" set to true suppresses the
			// update prompt.
			if (!getIntent().getBooleanExtra("alert", false) && prefs.getString("expired", "n").equals("y")) {
				MarketPopup(getString(R.string.pop_tit_ujverzio), getString(R.string.pop_msg_ujverzio));
			}
		}


		Log.i("flottainfo", "FlottaInfoActivity onCreate");
		// Chooses and fills the content layout for the first time.
		updateList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the queue started in onCreate, which ImagesLoader uses for thumbnail loads.
		taskQueue.quit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("flottainfo", "FlottaInfoActivity onActivityResult");
		switch (requestCode) {
		case ACTIVITY_ADD_VEHICLE:
		case ACTIVITY_EDIT_VEHICLE:
			// Cancelled adds or edits change nothing, so the list is reloaded only on RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				// Evicting the returned id from the image cache lets an edited picture show after
				// the reload instead of the cached one.
				if (data!= null && data.hasExtra("vehicle_id")) {
					imagesLoader.removeFromCache(data.getIntExtra("vehicle_id", -1));
				}
				updateList();
			}
			break;
		}
	}

	public void onRefreshClick(View v) {
		Log.i("FlottaInfo", "RefreshClick");
		updateList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// A denial has no break and falls through into default, where the raised counter shows
		// permDeniedPopUp. A grant only initialises storage, so the user must tap backup or
		// restore again to continue.
		case (MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE): {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				FlottaInfo app = (FlottaInfo)getApplication();
				app.initStorage();
				break;
			} else {
				nincsEngedely++;	
			}
		} default: {
			if (nincsEngedely > 0) permDeniedPopUp();
			break;
		}
		}
	}

	/**
	 * Explanation shown when Android reports that a rationale is due. OK re-requests the
	 * permission with the same request code, and skip does nothing.
	 */
	private void storagePermPopUp() {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setTitle("Figyelem!");
		askBuilder.setMessage("Az APP-nak sz\u00fcks\u00e9ge van a rendszer \"T\u00e1rol\u00f3\" enged\u00e9ly\u00e9re, hogy v\u00e9grehajthassa a j\u00e1rm\u0171vek exportj\u00e1t/importj\u00e1t.");
		askBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				ActivityCompat.requestPermissions(FlottaInfoActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		});
		askBuilder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	private void permDeniedPopUp() {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setTitle("Figyelem!");
		askBuilder.setMessage("A sz\u00fcks\u00e9ges enged\u00e9ly n\u00e9lk\u00fcl az import/export nem fog m\u0171k\u00f6dni!\nA Be\u00e1ll\u00edt\u00e1sok > Alkalmaz\u00e1sok > FlottaInfo > Enged\u00e9lyek men\u00fcben enged\u00e9lyezheted.");
		askBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Without the permission this either explains first or asks directly; with it, it opens the
	 * import/export chooser.
	 */
	public void onBackupClick(View v) {
		int permWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permWrite != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				storagePermPopUp();
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			backup();
		}
	}
	
	/**
	 * Three-button chooser: neutral imports, positive exports, and negative just closes.
	 */
	void backup() {
		AlertDialog.Builder askBuilder = new  AlertDialog.Builder(this);
		askBuilder.setCancelable(true);
		askBuilder.setTitle("Import/Export");
		askBuilder.setMessage(getString(R.string.import_backuprestore_popup));
		askBuilder.setNeutralButton("Import", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doImport();
			}
		});
		askBuilder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doExport();
			}
		});
		askBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Same permission flow as onBackupClick, but it leads to the import-only dialog.
	 */
	public void onRestoreClick(View v) {
		int permWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permWrite != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				storagePermPopUp();
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			restore();
		}
	}
	
	void restore() {
		AlertDialog.Builder askBuilder = new  AlertDialog.Builder(this);
		askBuilder.setCancelable(true);
		askBuilder.setTitle("Import");
		askBuilder.setMessage(getString(R.string.import_restore_popup));
		askBuilder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doImport();
			}
		});
		askBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Writes the whole Vehicle list as JSON into the app's private storage, separate from the
	 * external file that doExport produces; write failures are only logged.
	 */
	public void doExport_1() {
		Log.i("flottainfo", "vehicles: " + new Gson().toJson(vehicles));
		Log.i("flottainfo", "items: " + new Gson().toJson(items));

		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getApplicationContext().openFileOutput("flottainfo_vehicles.json.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(new Gson().toJson(vehicles));
			outputStreamWriter.close();
			Toast.makeText(this, "Sikeres export\u00e1l\u00e1s!", Toast.LENGTH_LONG).show();
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}
	
	/**
	 * Copies six fields of each vehicle into Export objects, so the file holds only those values,
	 * then writes them as a JSON array. vehicles must be non-null, which a successful updateList
	 * read provides.
	 */
	public void doExport() {
		ArrayList <Export> export = new ArrayList<Export>(vehicles.size());
		for (Vehicle vehicle : vehicles) {
			Export exportVehicle = new Export();
			exportVehicle.megnevezes = vehicle.megnevezes;
			exportVehicle.nev = vehicle.nev;
			exportVehicle.rsz = vehicle.rsz;
			exportVehicle.terulet = vehicle.terulet;
			exportVehicle.imei = vehicle.imei;
			exportVehicle.telszam = vehicle.telszam;
			export.add(exportVehicle);
		}

		Context context = getApplicationContext();
		String sFileName = "flottainfo_vehicles.json";
		String sBody = new Gson().toJson(export);
		
		try {
			// The FlottaInfo directory under external storage is created on first export, and
			// FileWriter replaces any earlier file of the same name.
			File root = new File(Environment.getExternalStorageDirectory(), "FlottaInfo");
			if (!root.exists()) {
				root.mkdirs();
			}
			File exportFile = new File(root, sFileName);
			FileWriter writer = new FileWriter(exportFile);
			writer.append(sBody);
			writer.flush();
			writer.close();
			Toast.makeText(context, "Export file:\n/FlottaInfo/"+sFileName, Toast.LENGTH_LONG).show();
		} catch(IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Hiba t\u00f6rt\u00e9nt a ment\u00e9s k\u00f6zben:\n" + e, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the file that doExport writes and re-creates vehicles from it. Only megnevezes, imei
	 * and terulet are taken over, and telszam is always set to "+36" before the remote lookup.
	 */
	public void doImport() {
		Context context = getApplicationContext();

		String sFileName = "flottainfo_vehicles.json";
		String sBody = "";
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "FlottaInfo");
			File importFile = new File(root, sFileName);
			FileReader reader = new FileReader(importFile);
	        BufferedReader br = new BufferedReader(reader);
	        String s;
	        // Lines are joined without separators; JSON still parses because line breaks between
	        // tokens are only whitespace.
	        while ((s = br.readLine()) != null) {
	        	sBody += s;
	        }
			reader.close();
			
			Log.i("flottainfo", "import: " + sBody);
			Gson gson = new Gson();
			ArrayList <Export> imports = gson.fromJson(sBody, new TypeToken<List<Export>>(){}.getType());
			// an empty file yields no list
			if (imports == null) {
				return;
			}
			// Each entry gets its own ImportVehicleTask and progress dialog, and the tasks run
			// independently. Each success reloads the list, so a file of three vehicles triggers
			// up to three updateList calls.
			for (Export imp : imports) {
				Vehicle vehicle = new Vehicle();
				vehicle.megnevezes = imp.megnevezes;
				vehicle.imei = imp.imei;
				vehicle.terulet = imp.terulet;
				vehicle.telszam = "+36";
	
				Log.i("flottainfo", "vehicle: " + vehicle.imei);
				new ImportVehicleTask().execute(vehicle);			
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(context, getString(R.string.import_filenotfound), Toast.LENGTH_LONG).show();
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
			Toast.makeText(context, "Hiba t\u00f6rt\u00e9nt a bet\u00f6lt\u00e9s k\u00f6zben:\n" + e, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads config.txt from private app storage line by line into a local StringBuilder, logging a
	 * missing or unreadable file.
	 */
	public void doImport_1() {
		try {
			InputStream inputStream = openFileInput("config.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}
	} 

	/**
	 * Reloads from the database and switches layouts: an empty result shows R.layout.main, and a
	 * non-empty one shows main_added with VehicleListAdapter. Every non-empty reload also starts a
	 * new flag fetch.
	 */
	private void updateList() {		
		Log.i("FlottaInfo", "updateList");

		Database database = Database.getDatabase(getApplicationContext());
		// The finally block ensures endReading runs even when getVehicles throws.
		database.beginReading();
		try {
			// If getVehicles throws, vehicles and items keep their previous values, so the screen
			// reflects the last successful read.
			vehicles = new ArrayList<Vehicle>(database.getVehicles(null, null));
			items = new ArrayList<ListItem>(vehicles.size());
			for (Vehicle v : vehicles) {
				ListItem i = new ListItem();
				i.vehicle = v;
				// A null tiltva means not yet known, so rows show no status until
				// GetDisabledVehiclesTask answers.
				i.tiltva = null;
				items.add(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endReading();
		}

		View root = this.getContent();
		if (vehicles == null || vehicles.isEmpty()) {
			// Checking the root id avoids re-inflating a layout that is already shown.
			if (root == null || root.getId() != R.id.main_root) {
				this.setContent(R.layout.main);
			}			
		} else {
			// When the list layout is already up, the existing adapter reads the new items field
			// on notify, so no new adapter is needed.
			if (root != null && root.getId() == R.id.main_added_root) {
				adapter.notifyDataSetChanged();				
			} else {
				this.setContent(R.layout.main_added);
				listView = (ListView)findViewById(R.id.listView);
				listView.setOnItemClickListener(itemClickListener);

				adapter = new VehicleListAdapter();
				listView.setAdapter(adapter);	
			}
			// Runs even when the list layout was reused, so the flags are refreshed on every
			// non-empty reload.
			new GetDisabledVehiclesTask().execute(getApplicationContext());
		}
	}

	public void onAddNewClick(View v) {
		Intent i = new Intent(this, EditVehicleActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, ACTIVITY_ADD_VEHICLE);
	}

	public void onAboutClick(View v) {
		Intent i = new Intent(this, AboutActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * One-button dialog; wTerminate is final so the click listener can decide whether to kill the
	 * process.
	 */
	private void showPopUp(String wTitle, String wMsg, String wBtn, boolean wCancelable, final boolean wTerminate) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setCancelable(wCancelable);
		helpBuilder.setTitle(wTitle);
		helpBuilder.setMessage(wMsg);
		helpBuilder.setPositiveButton(wBtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (wTerminate) terminate();
			}
		});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();        	
	}

	/**
	 * Accepting opens the store page and then kills the process, while skipping just closes the
	 * dialog.
	 */
	private void MarketPopup(String windowTitle, String windowMsg) {
		AlertDialog.Builder askBuilder = new  AlertDialog.Builder(this);
		askBuilder.setTitle(windowTitle);
		askBuilder.setMessage(windowMsg);
		askBuilder.setPositiveButton(getString(R.string.pop_btn_igen), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = "market://details?id=org.renralor.android.flottainfo";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				terminate();
			}
		});
		askBuilder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Ends the whole process rather than finishing the activity, so running tasks stop with it.
	 */
	public void terminate() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Imports one vehicle in the background under a progress dialog. It returns null on success or
	 * when the remote lookup finds nothing, and the exception message on failure.
	 */
	private class ImportVehicleTask extends ProgressDialogTask<Vehicle, Object, String> {
		private Vehicle v = null;

		public ImportVehicleTask() {
			super(FlottaInfoActivity.this, "Import...", true);
		}

		@Override
		protected String doInBackground(Vehicle... params) {
			Vehicle param = params[0];
			try {
				RemoteServices rs = new RemoteServices(getApplication());
				// The remote lookup supplies the full vehicle, including its id; only megnevezes
				// from the file overrides it, and riasztas is forced on.
				v = rs.getVehicleInfo(param.imei, param.telszam, param.terulet);
				if (v==null) {
					return null;
				}
				Log.i("flottainfo", "getVehicleInfo: " + v.imei);
				v.megnevezes = param.megnevezes;
				v.riasztas = true;
				// The vehicle is removed and then updated remotely. A failed remove is logged and
				// the update is still tried, while update errors are dropped.
				try {
					rs.removeVehicle(v);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					rs.updateVehicle(v);
				} catch (Exception e) {
				}
				// The same delete-then-add runs locally inside one write section. A failing delete
				// is ignored, and endWriting runs in the finally after addVehicle whatever
				// happens.
				Database db = Database.getDatabase(getApplicationContext());
				db.beginWriting();
				try {
					db.deleteVehicle(v.id);
				} catch (Exception e) {
				}
				try {
					db.addVehicle(v);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endWriting();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a null result reloads the list, so an import that threw leaves the screen as it
			// was, while a lookup that returned nothing still refreshes it.
			if (result == null) {
				updateList();
			}
		}
	}

	/**
	 * Fetches three id arrays from remote services and turns them into per-row flags. onPreExecute
	 * copies the vehicles on the UI thread, so the background calls work on their own snapshot.
	 */
	private class GetDisabledVehiclesTask extends AsyncTask<Object, Object, Object> {
		private List<VehicleBase> list;
		private Integer[] disabledVehicles = null;
		private Integer[] pinpointVehicles = null;
		private Integer[] szervizVehicles = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			list = new ArrayList<VehicleBase>();
			for (Vehicle v : vehicles) {
				list.add(v.getBaseCopy());
			}
		}

		@Override
		protected Integer[] doInBackground(Object... params) {
			// The calls run in order; if one throws, the later arrays stay null and their flags
			// are left unchanged.
			try {
				RemoteServices rs = new RemoteServices(getApplication());
				disabledVehicles = rs.getDisabledVehicles(list);
				pinpointVehicles = rs.getPinpointVehicles(list);
				szervizVehicles = rs.getSzervizVehicles(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Each array becomes a set for lookups. For example, disabledVehicles {3, 7} marks the
			// item with id 3 true and the one with id 5 false; a null array leaves that flag as it
			// was.
			if (disabledVehicles!= null) {
				Set<Integer> vehicleIds = new TreeSet<Integer>();
				for (Integer id : disabledVehicles) {
					vehicleIds.add(id);
				}
				// items is read only after the network calls, so if a reload replaced the list
				// meanwhile, the new items receive the flags.
				for (ListItem i : items) {
					i.tiltva = vehicleIds.contains(i.vehicle.id);
				}
			}
			if (pinpointVehicles!= null) {
				Set<Integer> vehicleIds = new TreeSet<Integer>();
				for (Integer id : pinpointVehicles) {
					vehicleIds.add(id);
				}
				for (ListItem i : items) {
					i.pinpoint = vehicleIds.contains(i.vehicle.id);
				}
			}
			if (szervizVehicles!= null) {
				Set<Integer> vehicleIds = new TreeSet<Integer>();
				for (Integer id : szervizVehicles) {
					vehicleIds.add(id);
				}
				for (ListItem i : items) {
					i.szerviz = vehicleIds.contains(i.vehicle.id);
				}
			}
			// Redraws the rows so the new status text appears.
			if (adapter!= null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Edit button handler; the row's ListItem comes from the tag set in getView. A flag becomes an
	 * extra only when it is known, so a null flag arrives as a missing extra.
	 */
	private View.OnClickListener onEditClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListItem i = (ListItem)v.getTag();
			Vehicle vehicle = i.vehicle;
			Intent intent = new Intent(FlottaInfoActivity.this, EditVehicleActivity.class);
			intent.putExtra("vehicle_id", vehicle.id);
			if (i.tiltva!= null) {
				intent.putExtra("tiltva", (boolean) i.tiltva);
			}
			if (i.pinpoint!= null) {
				intent.putExtra("pinpoint", (boolean) i.pinpoint);
			}
			if (i.szerviz!= null) {
				intent.putExtra("szerviz", (boolean) i.szerviz);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, ACTIVITY_EDIT_VEHICLE);
		}			
	};

	/**
	 * Opens the map for the tapped vehicle, passing the whole vehicle as a Gson JSON string rather
	 * than its id.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListItem i = (ListItem)v.getTag();
			Vehicle vehicle = i.vehicle;
			Intent intent = new Intent(FlottaInfoActivity.this, MyMapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("vehicle", new Gson().toJson(vehicle));
			startActivity(intent);
		}
	};

	/**
	 * Whole-row taps reuse onItemClick, which works because getView tags the row view itself with
	 * its ListItem.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			onItemClick.onClick(view);
		}
	};


	/**
	 * Row model whose three Boolean flags stay null until GetDisabledVehiclesTask has a result for
	 * them.
	 */
	private static class ListItem {
		public Vehicle vehicle;
		public Boolean tiltva = null;
		public Boolean pinpoint = null;
		public Boolean szerviz = null;
	}

	private class ImagesLoader extends MultiImageLoader<Integer> {

		public ImagesLoader() {
			// Passes the shared task queue and two bitmaps, both decoded from R.drawable.empty.
			super(taskQueue,  BitmapFactory.decodeResource(getResources(), R.drawable.empty),  BitmapFactory.decodeResource(getResources(), R.drawable.empty));
		}

		@Override
		public Bitmap loadImage(Object baseInfo, Integer key) throws Exception {
			Bitmap result = null;

			Database database = Database.getDatabase(getApplicationContext());
			try {
				result = database.getVehicleImage(key);
			}  catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}


	private class VehicleListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public VehicleListAdapter() {
			layoutInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// items is still null before the first successful read, so the count falls back to 0.
			return items==null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved through view tags, not through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled row views are reused, and every field is rebound below, so nothing from the
			// previous row remains.
			if (v == null) {
				v = layoutInflater.inflate(R.layout.vehicle_item, null);
			}
			ListItem item = items.get(position);
			Vehicle p = item.vehicle;
			if (p != null) {
				TextView tv_megnevezes = (TextView)v.findViewById(R.id.tv_megnevezes);
				TextView tv_rendszam = (TextView)v.findViewById(R.id.tv_rendszam);
				TextView tv_tiltva = (TextView)v.findViewById(R.id.tv_tiltva);
				ImageView image = (ImageView)v.findViewById(R.id.image);

				View ll_text = v.findViewById(R.id.ll_text);
				View btn_edit = v.findViewById(R.id.btn_edit);

				tv_megnevezes.setText(p.megnevezes);
				tv_rendszam.setText(FlottaInfo.rendszamFormazas(p.rsz));
				// Keyed by vehicle id, the same key that onActivityResult evicts after an edit.
				imagesLoader.bindImage(p, p.id, image, true);

				// set the tag values
				image.setTag(item);
				image.setOnClickListener(onItemClick);

				ll_text.setTag(item);		    	
				ll_text.setOnClickListener(onItemClick);

				// The status text has up to two lines, tiltva first and then szerviz, each ending
				// in a newline; when both are null the text is empty. pinpoint does not appear
				// here.
				String stat = "";
				if (item.tiltva!= null) {
					if (item.tiltva) {
						stat += getString(R.string.tv_tiltva)+"\n";
					} else {
						stat += getString(R.string.tv_engedelyezve)+"\n";
					}
				}
				if (item.szerviz!= null) {
					if (item.szerviz) {
						stat += getString(R.string.tv_aktiv)+"\n";
					} else {
						stat += getString(R.string.tv_inaktiv)+"\n";
					}
				}

				tv_tiltva.setText(stat);

				// set up the edit button
				btn_edit.setTag(item);
				btn_edit.setOnClickListener(onEditClick);
			}
			// itemClickListener relies on this root tag to find the row's item.
			v.setTag(item);		    	
			return v;
		}
	}

}
