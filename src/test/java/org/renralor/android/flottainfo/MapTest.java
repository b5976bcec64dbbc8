/*
 * Robolectric tests of MyMapActivity. They cover marker icons and moving the selection, reloading
 * after a settings save, a failed download, refresh, server popups, the info-window detail dialog
 * and the options screen. Private state of the activity and of map objects is read by reflection
 * through field. The map is opened the way the home list opens it, via openMap. Scenarios that
 * need three positions set maxPositionCount to 3 before the map starts.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.renralor.android.flottainfo.activities.MyMapActivity;
import org.renralor.android.flottainfo.activities.OptionsActivity;
import org.renralor.android.flottainfo.activities.SettingsActivity;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found and NoSuchFieldException is thrown.
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** Taps the listed vehicle at position and returns the map it opens. */
	static MyMapActivity openMap(FlottaInfoActivity home, int position) throws Exception {
		VehicleTest.row(home, position).findViewById(R.id.ll_text).performClick();
		// Checking the target class first makes a wrong navigation fail here rather than later
		// when the activity is built.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MyMapActivity.class, intent).setup().get();
	}

	static String date(MyMapActivity map) {
		return VehicleTest.text(map, R.id.tv_date);
	}

	/** The marker icon's drawable id for each shown position id. */
	@SuppressWarnings("unchecked")
	static String icons(MyMapActivity map) throws Exception {
		Map<Marker, VehiclePosition> markers = (Map<Marker, VehiclePosition>) field(map, "markers");
		StringBuilder result = new StringBuilder();
		// Ids are visited in this fixed order, so a letter's place tells which position it belongs
		// to. An id without a marker adds nothing, and an unknown icon adds ?.
		for (int id : new int[] { 5001, 5002, 5003 }) {
			for (Map.Entry<Marker, VehiclePosition> e : markers.entrySet()) {
				if (e.getValue().id != id) continue;
				// Two reflective hops: the marker's icon object, then that object's resourceId.
				int icon = (Integer) field(field(e.getKey(), "icon"), "resourceId");
				result.append(icon == R.drawable.marker_blue ? "B" : icon == R.drawable.marker_red ? "R" : icon == R.drawable.marker_green ? "G" : "?");
			}
		}
		return result.toString();
	}

	static MyMapActivity mapWithThreePositions() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(1);
		// Set before openMap so the map asks for three positions when it starts.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("maxPositionCount", 3).commit();
		MyMapActivity map = openMap(home, 0);
		// A non-empty date means the download has finished and a position is selected.
		TestSupport.waitFor(() -> date(map).length() > 0);
		return map;
	}

	@Test
	public void mapMarksEachPositionAndMovesTheSelection() throws Exception {
		MyMapActivity map = mapWithThreePositions();
		// The newest position is selected first, with zero speed and ignition off; icons read GGB,
		// with only 5003 blue.
		assertEquals("2026-12-16  10:15:00", date(map));
		assertEquals("Sebesség: 0.0 Km/h", VehicleTest.text(map, R.id.tv_speed));
		assertEquals(map.getString(R.string.tv_state_off), VehicleTest.text(map, R.id.tv_state));
		assertEquals("GGB", icons(map));

		map.findViewById(R.id.btn_prev).performClick();
		assertEquals("2026-12-16  10:05:00", date(map));
		assertEquals("Sebesség: 48.3 Km/h", VehicleTest.text(map, R.id.tv_speed));
		assertEquals(map.getString(R.string.tv_state_on), VehicleTest.text(map, R.id.tv_state));
		// After one step back, 5002 turns blue and 5003 red.
		assertEquals("GBR", icons(map));

		map.findViewById(R.id.btn_positions).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(0);
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Item 0 of the positions list selects the oldest position here, and the prev button hides
		// because nothing is older.
		TestSupport.waitFor(() -> date(map).equals("2026-12-16  09:55:00"));
		assertEquals(View.INVISIBLE, map.findViewById(R.id.btn_prev).getVisibility());

		map.findViewById(R.id.btn_next).performClick();
		// Next from the oldest returns to the middle position, so stepping still works after a
		// jump from the list.
		assertEquals("2026-12-16  10:05:00", date(map));
	}

	@Test
	public void settingsChangeReloadsTheMap() throws Exception {
		MyMapActivity map = mapWithThreePositions();
		Intent settingsIntent = new Intent(map, SettingsActivity.class);
		// Built on its own; only what save sends out, the SETTINGS_UPDATED broadcast on a change,
		// connects it to the open map.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		((CheckBox) settings.findViewById(R.id.cb_metric)).setChecked(false);
		((EditText) settings.findViewById(R.id.edit_max_positions)).setText("2");
		settings.findViewById(R.id.btn_save).performClick();
		// Two markers after saving a maximum of 2 show the map downloaded again; metric off
		// switches the speed unit to Mph.
		TestSupport.waitFor(() -> ((Map<?, ?>) field(map, "markers")).size() == 2);
		assertEquals("Sebesség: 0.0 Mph", VehicleTest.text(map, R.id.tv_speed));
		// the earlier download's markers are gone from the map itself too
		assertEquals(2, ((List<?>) field(field(map, "map"), "markers")).size());
	}

	@Test
	public void positionsButtonDoesNothingWhenTheDownloadFailed() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(1);
		// The server now answers with an empty vehicle list, so the download fails with
		// msg_bad_data.
		TestSupport.resetStandin("{\"vehicles\": []}");
		MyMapActivity map = openMap(home, 0);
		TestSupport.waitFor(() -> map.getString(R.string.msg_bad_data).equals(ShadowToast.getTextOfLatestToast()));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		map.findViewById(R.id.btn_positions).performClick();
		// The latest dialog is still the same one, so the positions button opened nothing without
		// data.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refreshReopensTheMapWithTheSameVehicle() throws Exception {
		MyMapActivity map = mapWithThreePositions();
		map.findViewById(R.id.btn_refresh).performClick();
		assertTrue(map.isFinishing());
		Intent again = shadowOf(map).getNextStartedActivity();
		// Refresh finishes the map and starts it again with the same vehicle extra, repeating the
		// same request.
		assertEquals(map.getIntent().getStringExtra("vehicle"), again.getStringExtra("vehicle"));
	}

	@Test
	public void vehiclePopupWarnsAndTypeThreeClosesTheMap() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(3);
		// The second listed vehicle has a warning popup, so after OK the map stays open.
		MyMapActivity warned = openMap(home, 1);
		AlertDialog warning = TestSupport.dialogSaying("Lejárt előfizetés, kérjük rendezze!");
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(warned.isFinishing());

		// The third has a type-three popup, which blocks, so after OK the map finishes.
		MyMapActivity closed = openMap(home, 2);
		AlertDialog stop = TestSupport.dialogSaying("A szolgáltatás felfüggesztve.");
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> closed.isFinishing());
	}

	/** The host's geocoder, given an address for every location. */
	@Implements(Geocoder.class)
	public static class GeocoderWithAddress {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Budapest");
			address.setAddressLine(1, "Váci utca 1.");
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = GeocoderWithAddress.class)
	public void infoWindowOpensThePositionDetails() throws Exception {
		MyMapActivity map = mapWithThreePositions();
		// Finds the marker of position 5002 and hands it to the private info-window listener, as a
		// tap would.
		Marker selected = null;
		for (Map.Entry<?, ?> e : ((Map<?, ?>) field(map, "markers")).entrySet()) {
			if (((VehiclePosition) e.getValue()).id == 5002) selected = (Marker) e.getKey();
		}
		((GoogleMap.OnInfoWindowClickListener) field(map, "onInfoWindowClickListener")).onInfoWindowClick(selected);
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("2026-12-16", ((android.widget.TextView) details.findViewById(R.id.tv_date)).getText().toString());
		assertEquals("10:05:00", ((android.widget.TextView) details.findViewById(R.id.tv_ido)).getText().toString());
		// Arrival time comes from beerkezes and shows date and time in one string.
		assertEquals("2026-12-16 10:05:03", ((android.widget.TextView) details.findViewById(R.id.tv_beerkezes)).getText().toString());
		assertEquals("48.3 Km/h", ((android.widget.TextView) details.findViewById(R.id.tv_speed)).getText().toString());
		assertEquals(map.getString(R.string.tv_state_on), ((android.widget.TextView) details.findViewById(R.id.tv_state)).getText().toString());
		// The address row appears only after the geocoder answered; its two lines are joined with
		// a comma and space.
		TestSupport.waitFor(() -> details.findViewById(R.id.ll_address).getVisibility() == View.VISIBLE);
		assertEquals("Budapest, Váci utca 1.", ((android.widget.TextView) details.findViewById(R.id.tv_address)).getText().toString());
		details.findViewById(R.id.btn_close).performClick();
		assertFalse(details.isShowing());
	}

	@Test
	public void optionsDialCallDisableEnableAndGoHome() throws Exception {
		MyMapActivity map = mapWithThreePositions();
		map.findViewById(R.id.btn_settings).performClick();
		Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
		// Opened from an ordinary map rather than an alert, so the cancel-alarm button is gone.
		assertEquals(View.GONE, options.findViewById(R.id.btn_cancel_alarm).getVisibility());

		options.findViewById(R.id.btn_call_dispatcher).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(options).getNextStartedActivity().getAction());

		options.findViewById(R.id.btn_disable).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> options.getString(R.string.toast_vehicle_disabled).equals(ShadowToast.getTextOfLatestToast()));
		// The server state now records disabled true for the vehicle. Enable sets it back to
		// false, with no confirmation dialog clicked in between.
		assertTrue(TestSupport.standinState().contains("\"nev\":\"Kovács János\",\"disabled\":true"));
		options.findViewById(R.id.btn_enable).performClick();
		TestSupport.waitFor(() -> options.getString(R.string.toast_vehicle_enabled).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.standinState().contains("\"nev\":\"Kovács János\",\"disabled\":false"));

		options.findViewById(R.id.btn_home).performClick();
		assertEquals(OptionsActivity.RESULT_GO_TO_HOME, shadowOf(options).getResultCode());
		// The result is delivered to the map by hand. On RESULT_GO_TO_HOME the map starts the home
		// screen with alert set to true.
		shadowOf(map).receiveResult(intent, OptionsActivity.RESULT_GO_TO_HOME, null);
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(FlottaInfoActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("alert", false));
	}
}
