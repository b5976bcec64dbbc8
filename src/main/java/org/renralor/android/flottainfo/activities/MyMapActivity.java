/*
 * Shows one vehicle's recorded positions as markers on a map and lets the user step through them,
 * with the selected position's time, speed and state shown in text views. onCreate reads the
 * vehicle, and an optional alert, from JSON intent extras. An alert shows just that one position;
 * otherwise two background tasks fetch the position list and a popup message. Every selection
 * change goes through setSelectedPosition, which redraws all markers and moves the camera. A
 * settings broadcast re-reads preferences and then either reloads or redraws, and the options
 * screen can send the user back to the home activity.
 */
package org.renralor.android.flottainfo.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renralor.android.flottainfo.FlottaInfo;
import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RemoteServices;
import org.renralor.android.flottainfo.entities.Popup;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.ProgressDialogTask;

public class MyMapActivity extends FragmentActivity {
	
	/**
	 * Request code for OptionsActivity; onActivityResult acts only on this code.
	 */
	private static final int ACTIVITY_OPTIONS = 1;
	
	private SupportMapFragment supportmapfragment = null;
	private GoogleMap map = null;

	private BitmapDescriptor defaultMarker;
	private BitmapDescriptor motionMarker;
	private BitmapDescriptor stopMarker;
	
	/**
	 * Index into positions of the shown position, or -1 before the first selection. Next, previous
	 * and the picker dialog all work relative to it.
	 */
	int selectedIndex = -1;
	VehiclePosition lastPosition = null;
	
	/**
	 * Kept in display order: the loader fills it in reverse of the service's order, and the alert
	 * path holds a single entry. While it is null, setSelectedPosition and onPositionsClick do
	 * nothing.
	 */
	ArrayList<VehiclePosition> positions = null;
	/**
	 * markers and positionMarkers are the two directions of one lookup. Update both together so each
	 * marker maps back to its position and each position to its marker.
	 */
	private Map<Marker, VehiclePosition> markers = new HashMap<Marker, VehiclePosition>();
	private Map<VehiclePosition, Marker> positionMarkers = new HashMap<VehiclePosition, Marker>();

	private Vehicle vehicle = null;
	/**
	 * Written on the background thread by PopupLoaderTask, then read on the UI thread in its
	 * onPostExecute and in showPopUp.
	 */
	Popup popup = null;
	/**
	 * Non-null only when the map was opened for an alert. It changes what the back key does, is
	 * passed on to the options screen, and means the loader tasks are skipped.
	 */
	private VehiclePosition alert = null;
	
	SharedPreferences preferences;
	/**
	 * Filled by readSettings, together with the two fields around it; maxPositionCount also
	 * decides whether a settings change triggers a reload.
	 */
	int defaultZoomLevel;
	int maxPositionCount;
	boolean metric;
	
	TextView tv_speed;
	TextView tv_state;
	TextView tv_vehicle_name;
	TextView tv_date;
	TextView tv_outdated;
	Button btn_prev;
	Button btn_next;
	
	
	/**
	 * Back always finishes the activity and consumes the key. When an alert is shown, it first
	 * starts the home activity with CLEAR_TOP.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (alert != null) goToHome();
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * The order matters: the map must exist before the markers and listeners are set up, and
	 * readSettings runs before any loader so that maxPositionCount and the units are known. A
	 * missing map or a missing vehicle extra finishes the activity, and in those cases no receiver
	 * gets registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);
		
		FlottaInfo app = (FlottaInfo)getApplication();
		app.initialize();
		
		supportmapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		map = supportmapfragment.getMap();
		
		if (map == null) {
			Toast.makeText(this, getString(R.string.pop_msg_maps_not_supported), Toast.LENGTH_LONG).show();
			finish();
			
		} else {
			defaultMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_blue);
			motionMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_green);
			stopMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
			
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			readSettings();
			
			tv_speed = (TextView)findViewById(R.id.tv_speed);
			tv_state = (TextView)findViewById(R.id.tv_state);
			tv_vehicle_name = (TextView)findViewById(R.id.tv_vehicle_name);
			tv_date = (TextView)findViewById(R.id.tv_date);
			tv_outdated = (TextView)findViewById(R.id.tv_outdated);
			btn_prev = (Button)findViewById(R.id.btn_prev);
			btn_next = (Button)findViewById(R.id.btn_next);
			
			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.setMyLocationEnabled(true);
			map.setOnInfoWindowClickListener(onInfoWindowClickListener);
			
			Gson gson = new Gson();
			
			if (getIntent().hasExtra("vehicle")) {
				vehicle = gson.fromJson(getIntent().getStringExtra("vehicle"), Vehicle.class);
				tv_vehicle_name.setText(vehicle.megnevezes);
				IntentFilter filter = new IntentFilter(SettingsActivity.SETTINGS_UPDATED);
				registerReceiver(settingsUpdated, filter);
				
				// An alert skips both network tasks. Its single position is shown and selected
				// directly at the default zoom.
				if (getIntent().hasExtra("alert")) {
					alert = gson.fromJson(getIntent().getStringExtra("alert"), VehiclePosition.class);
					positions = new ArrayList<VehiclePosition>(1);
					positions.add(alert);
					markers.clear();
					positionMarkers.clear();
					lastPosition = positions.get(0);
					setSelectedPosition(0, true);
					
				} else {
					// The two tasks run independently. The position task selects the last list
					// entry when it finishes; the popup task may show a dialog.
					new PositionListLoaderTask().execute(vehicle);
					new PopupLoaderTask().execute(vehicle);
				}
				
			} else {
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch(requestCode) {
	    case ACTIVITY_OPTIONS:
	    	if (resultCode == OptionsActivity.RESULT_GO_TO_HOME) {
				goToHome();
			}
	    	break;
	    }
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver was never registered, which happens when the
		// map is missing or the vehicle extra is absent; that exception is ignored.
		try {
			unregisterReceiver(settingsUpdated);
		} catch (Exception ex) { }
		super.onDestroy();
	}

	/**
	 * A changed maxPositionCount needs a fresh download. Any other change only re-renders the
	 * current selection without resetting the zoom, so the texts and marker snippets pick up the
	 * new units. If nothing is loaded yet, the redraw returns early.
	 */
	BroadcastReceiver settingsUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int maxPosCountOld = maxPositionCount;
			readSettings();
			if (maxPosCountOld != maxPositionCount) {
				new PositionListLoaderTask().execute(vehicle);
			} else {
				setSelectedPosition(selectedIndex, false);
			}
			
		}
	};
	
	
	/**
	 * Every selection change is redrawn here. An index outside 0..size-1, or a list not loaded
	 * yet, is ignored with no change at all; this is what bounds next and previous, and what makes
	 * a dialog confirmed with nothing picked do nothing. With three positions, index 0 hides the
	 * previous button and index 2 hides the next button. A null entry shows a toast, clears the
	 * texts and leaves the markers as they are.
	 */
	private void setSelectedPosition(int posIndex, boolean resetZoom) {
		if (positions == null || posIndex < 0 || posIndex >= positions.size()) return;
		
		btn_next.setVisibility(View.VISIBLE);
		btn_prev.setVisibility(View.VISIBLE);
		
		if (posIndex == 0) btn_prev.setVisibility(View.INVISIBLE);
		if (posIndex == positions.size() - 1) btn_next.setVisibility(View.INVISIBLE);
		
		selectedIndex = posIndex;
		
		tv_outdated.setVisibility(View.GONE);
		
		VehiclePosition selectedPosition = positions.get(posIndex);
		
		if (selectedPosition != null) {
			
			tv_date.setText(selectedPosition.datum + "  " + selectedPosition.ido);
			
			// A negative speed blanks the speed text. Otherwise metric multiplies by 1.609344, so 10
			// shows as "16.1 Km/h".
			if (selectedPosition.sebesseg < 0) {
				tv_speed.setText("");
			} else {
				DecimalFormat speedFormat = new DecimalFormat("0.0");
				if (metric) {
					tv_speed.setText(getString(R.string.tv_speed) + " " + speedFormat.format(selectedPosition.sebesseg * 1.609344) + " Km/h");
				} else {
					tv_speed.setText(getString(R.string.tv_speed) + " " + speedFormat.format(selectedPosition.sebesseg) + " Mph");
				}
			}
			
			// The state text is replaced only when statusz is present, so a position without it
			// keeps the previous text.
			if (selectedPosition.statusz != null) {
				tv_state.setText(selectedPosition.getStateString(getResources()));
			}
			
			// Every position gets a marker, not only the selected one. The selected one gets
			// defaultMarker; the others are iconed by whether sebesseg is exactly 0.
			for (VehiclePosition p : positions) {

				// Existing markers are reused; the title and snippet are set again on every pass, so
				// a changed unit setting reaches them.
				Marker m = positionMarkers.get(p);
				if (m == null) {
					m = map.addMarker(new MarkerOptions().position(new LatLng(p.lat, p.lng)));
					
					markers.put(m, p);
					positionMarkers.put(p, m);
				}
				m.setTitle(p.datum + "  " + p.ido);
				String snippet = "";
				DecimalFormat speedFormat = new DecimalFormat("0.0");
				if (metric) {
					snippet = snippet + getString(R.string.tv_speed) + " " + speedFormat.format(p.sebesseg * 1.609344) + " Km/h";
				} else {
					snippet = snippet + getString(R.string.tv_speed) + " " + speedFormat.format(p.sebesseg) + " Mph"; 
				}
				
				if (p.statusz != null) {
					snippet = snippet + ", " + p.getStateString(getResources());
				}
				
				m.setSnippet(snippet);

				// This is an identity comparison, so only the object taken from the list at
				// posIndex gets the selection icon.
				if (selectedPosition == p) {
					m.setIcon(defaultMarker);
				} else {
					if (p.sebesseg == 0) m.setIcon(stopMarker);
					else m.setIcon(motionMarker);
				}
			}
			
			LatLng center = new LatLng(selectedPosition.lat, selectedPosition.lng);
			// resetZoom is true on the first display after a load or an alert. Stepping and
			// settings redraws only pan, so the user's zoom is kept.
			if (resetZoom) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, defaultZoomLevel));
			} else {
				map.animateCamera(CameraUpdateFactory.newLatLng(center));
			}
			
		} else {
			Toast.makeText(this, getString(R.string.toast_no_recent_event), Toast.LENGTH_LONG).show();
			
			tv_state.setText("");
			tv_speed.setText("");
			tv_date.setText("");
			
			// Zooms out to 11, only when the current zoom is above it.
			if (map.getCameraPosition().zoom > 11) {
				map.moveCamera(CameraUpdateFactory.zoomTo(11));
			}
		}
	}
	
	/**
	 * Opens the detail dialog for the tapped marker's position; a marker not found in the lookup
	 * is ignored.
	 */
	private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			VehiclePosition p = markers.get(marker);
			if (p != null) {
				PositionInfoDialog dialog = new PositionInfoDialog(MyMapActivity.this, p, vehicle);
				dialog.show();
			}
		}
	};
	
	/**
	 * The choice made in the picker dialog. It is reset to -1 each time the dialog opens, so OK
	 * without tapping a row passes -1 and the selection stays the same.
	 */
	private int selected = -1;
	
	/**
	 * Does nothing until positions are loaded.
	 */
	public void onPositionsClick(View v) {
		if (positions == null) return;
		List<String> items = new ArrayList<String>(positions.size());
		for (VehiclePosition p : positions) {
			items.add(p.datum + "  " + p.ido);
		}
		
		selected = -1;		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pop_tit_select_event));
		// Preselects the current entry, but that preselection does not set selected; only a tap
		// does.
		builder.setSingleChoiceItems(items.toArray(new String [items.size()]), selectedIndex, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	selected = which;
		    }
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	setSelectedPosition(selected, false);
		    }
		});
		
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		
		builder.show();
	}

	
	/**
	 * At the last index the +1 is out of range, and setSelectedPosition ignores it.
	 */
	public void onNextClick(View v) {
		setSelectedPosition(selectedIndex + 1, false);
	}
	
	
	/**
	 * At index 0 this passes -1, which setSelectedPosition ignores.
	 */
	public void onPrevClick(View v) {
		setSelectedPosition(selectedIndex - 1, false);
	}
	
	
	/**
	 * Hands the vehicle, and the alert if there is one, to OptionsActivity as JSON; its result
	 * comes back through onActivityResult.
	 */
	public void onSettingsClick(View v) {
		Intent intent = new Intent(this, OptionsActivity.class);
		intent.putExtra("vehicle", new Gson().toJson(vehicle));
		if (alert != null) intent.putExtra("alert", new Gson().toJson(alert));
		startActivityForResult(intent, ACTIVITY_OPTIONS);
	}
	
	
	/**
	 * Reloads by finishing and restarting with the same intent, so onCreate runs again with the
	 * same extras and fetches everything again.
	 */
	public void onRefreshClick(View v) {	
		Log.i("FlottaInfo", "RefreshClick");
		finish();
		startActivity(getIntent());
	}
	
	/**
	 * Reached only when the popup loaded without error and its type is above 1.
	 */
	private void showPopUp() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Figyelem!");
		helpBuilder.setMessage(popup.msg);
		helpBuilder.setPositiveButton(getString(R.string.pop_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// popup type 3 closes the map
						if (popup.type == 3) {
							finish();
						}
					}
				});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	/**
	 * Defaults when a setting is unset: metric units, zoom 16, and one position.
	 */
	private void readSettings() {
		this.metric = preferences.getBoolean("metric", true);
		this.defaultZoomLevel = preferences.getInt("defaultMapZoomLevel", 16);
		this.maxPositionCount = preferences.getInt("maxPositionCount", 1);
	}
	
	/**
	 * Does not finish this activity itself. CLEAR_TOP finishes the activities above
	 * FlottaInfoActivity when it is already in the task.
	 */
	private void goToHome() {
		Intent intent = new Intent(this, FlottaInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("alert", true);
		startActivity(intent);
	}
	
	/**
	 * Downloads up to maxPositionCount positions for the vehicle field. A failure is reported as
	 * the exception message; a null result means success.
	 */
	private class PositionListLoaderTask extends ProgressDialogTask<Vehicle, Object, String> {
		public PositionListLoaderTask() {
			super(MyMapActivity.this, getString(R.string.pop_msg_downloading_data), true);
		}
		
		@Override
		protected String doInBackground(Vehicle... params) {
			try {
				RemoteServices remoteServices = new RemoteServices(getApplication());
				// positions is assigned here on the background thread and read in onPostExecute on
				// the UI thread.
				ArrayList<VehiclePosition> list = new ArrayList<VehiclePosition>(remoteServices.getVehiclePositions(vehicle.imei, vehicle.telszam, vehicle.terulet, maxPositionCount));				
				positions = new ArrayList<VehiclePosition>(list.size());
				// Reverses the service order: a reply [A, B, C] becomes [C, B, A], and
				// onPostExecute then selects index 2, which is A, the service's first entry.
				for (int i=list.size() - 1; i>=0; i--) {
					positions.add(list.get(i));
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
			if (result != null) {
				Toast.makeText(MyMapActivity.this, result, Toast.LENGTH_LONG).show();
			} else {
				// An empty or missing list shows nothing and keeps the previous state on screen.
				if (positions != null && !positions.isEmpty()) {
					// The old markers leave the map, so both lookups are emptied too, and
					// setSelectedPosition then creates a fresh marker for every position.
					map.clear();
					markers.clear();
					positionMarkers.clear();
					lastPosition = positions.get(positions.size() - 1);
					setSelectedPosition(positions.size() - 1, true);
				}
			}
		}
	}
	
	/**
	 * Fetches the vehicle's popup message. Failures are not shown to the user, and a popup is
	 * displayed only when its type is above 1.
	 */
	private class PopupLoaderTask extends ProgressDialogTask<Vehicle, Object, String> {
		public PopupLoaderTask() {
			super(MyMapActivity.this, getString(R.string.pop_msg_downloading_data), true);
		}
		
		@Override
		protected String doInBackground(Vehicle... params) {
			try {
				RemoteServices remoteServices = new RemoteServices(getApplication());
				popup = remoteServices.getVehiclePopup(vehicle.imei, vehicle.terulet);
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				if (popup != null && popup.type > 1) {
					showPopUp();
				}
			}
		}
	}
}
