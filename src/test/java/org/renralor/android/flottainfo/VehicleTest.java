/*
 * Tests the vehicle screens: adding with field checks, the list, editing, deleting, the engine and
 * service switches, and a vehicle photo. startWithVehicles registers the first sample vehicles on
 * the server with updateVehicle, writes them to the local Database, then refreshes the home screen
 * so its list shows them. Tests reach a list row through row and open its edit screen with
 * openEdit. They read results back locally through stored and on the server through
 * TestSupport.standinState. MediaScanner is registered under the MediaStore authority for the
 * camera step.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.EditVehicleActivity;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleTest {

	/**
	 * Vehicle 101's IMEI, also used to find its alarm entry in the server state.
	 */
	static final String IMEI = "356938035643809";

	@After
	public void tearDown() throws Exception {
		// Drops the Database singleton so the next test starts without this one's rows.
		TestSupport.dropDatabase();
	}

	/** Starts the app with the stand-in's first vehicles (101, 102, 103) already in the list. */
	static FlottaInfoActivity startWithVehicles(int count) throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		Database db = Database.getDatabase(home.getApplicationContext());
		RemoteServices remote = new RemoteServices(home.getApplication());
		// All three are built each call; count picks how many are stored.
		Vehicle[] vehicles = { vehicle(101, IMEI, "titok1", "Teherautó", "ABC123", "Kovács János"),
				vehicle(102, "490154203237518", "titok2", "Furgon", "XYZ98", "Szabó Éva"),
				vehicle(103, "351756051523999", "titok3", "Kisbusz", "KLM456", "Tóth Péter") };
		// count must be 0 to 3; a larger value runs past the array and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; i++) {
			// The server learns of the vehicle first, then the local row is written.
			remote.updateVehicle(vehicles[i]);
			db.beginWriting();
			try {
				db.addVehicle(vehicles[i]);
			} finally {
				// In finally, so a failed insert still closes the write section before the next
				// vehicle.
				db.endWriting();
			}
		}
		// Called directly with a null view, so the list picks up the rows just written.
		home.onRefreshClick(null);
		return home;
	}

	static Vehicle vehicle(int id, String imei, String pass, String name, String rsz, String nev) {
		Vehicle v = new Vehicle();
		v.id = id;
		v.imei = imei;
		// terulet takes the pass argument; RemoteServicesTest shows it is the field sent as pass.
		v.terulet = pass;
		v.telszam = "+36301234567";
		v.megnevezes = name;
		v.rsz = rsz;
		v.nev = nev;
		// riasztas is set on every sample vehicle.
		v.riasztas = true;
		return v;
	}

	static View row(FlottaInfoActivity home, int position) {
		ListView list = home.findViewById(R.id.listView);
		// A null convertView makes the adapter build a fresh row from its current data, not reuse
		// the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searches the whole window from the decor view down.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Opens the edit screen from the row's edit button, as the home list does. */
	static EditVehicleActivity openEdit(FlottaInfoActivity home, int position) throws Exception {
		row(home, position).findViewById(R.id.btn_edit).performClick();
		// Same as ScreensTest.open, but without checking the started class.
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(EditVehicleActivity.class, intent).setup().get();
	}

	static Vehicle stored(Activity activity, int id) {
		Database db = Database.getDatabase(activity.getApplicationContext());
		// Read inside beginReading/endReading, released in finally; after a delete this gives
		// null, as deleteRemovesTheVehicleEverywhere expects.
		db.beginReading();
		try {
			return db.getVehicleById(id);
		} finally {
			db.endReading();
		}
	}

	/**
	 * Overwrites all three fields each call, so an empty string clears one.
	 */
	static void fill(Activity edit, String name, String imei, String pass) {
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		((EditText) edit.findViewById(R.id.edit_imei)).setText(imei);
		((EditText) edit.findViewById(R.id.edit_pass)).setText(pass);
	}

	@Test
	public void addChecksEachRequiredFieldThenSavesAndListsTheVehicle() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		home.findViewById(R.id.btn_add).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<EditVehicleActivity> controller = Robolectric.buildActivity(EditVehicleActivity.class, intent).setup();
		EditVehicleActivity edit = controller.get();

		// Each row pairs the expected toast with the field that should get focus.
		int[][] cases = {
			{ R.string.pop_msg_name_empty, R.id.edit_name },
			{ R.string.pop_msg_imei_empty, R.id.edit_imei },
			{ R.string.pop_msg_pass_empty, R.id.edit_pass } };
		// Each input leaves exactly one field empty. For example, row 1 has no IMEI, so
		// pop_msg_imei_empty shows and edit_imei gets focus.
		String[][] inputs = { { "", IMEI, "titok1" }, { "Teherautó", "", "titok1" }, { "Teherautó", IMEI, "" } };
		for (int i = 0; i < cases.length; i++) {
			fill(edit, inputs[i][0], inputs[i][1], inputs[i][2]);
			edit.findViewById(R.id.btn_save).performClick();
			assertEquals(edit.getString(cases[i][0]), ShadowToast.getTextOfLatestToast());
			assertTrue(edit.findViewById(cases[i][1]).hasFocus());
			assertFalse(edit.isFinishing());
		}
		// None of the three refused saves stored anything.
		assertEquals(0, Database.getDatabase(edit).getVehicleCount());

		fill(edit, "Teherautó", IMEI, "titok1");
		edit.findViewById(R.id.btn_save).performClick();
		// The valid save finishes the screen only after background work, so it is polled.
		TestSupport.waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The server now holds an alarm entry keyed by this IMEI.
		assertTrue(TestSupport.standinState().contains("\"alarms\":{\"" + IMEI + "\""));

		// Robolectric does not pass results between separately built activities, so home's result
		// is delivered by hand.
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		View row = row(home, 0);
		assertEquals("Teherautó", text(row, R.id.tv_megnevezes));
		// ABC123 has six characters, so the list shows it with a dash.
		assertEquals("ABC-123", text(row, R.id.tv_rendszam));
	}

	@Test
	public void wrongPasswordShowsTheBadDataMessage() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		// Called directly instead of clicking btn_add.
		home.onAddNewClick(null);
		EditVehicleActivity edit = Robolectric.buildActivity(EditVehicleActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// rossz does not match the server's password for this IMEI, so msg_bad_data shows and
		// nothing is stored.
		fill(edit, "Teherautó", IMEI, "rossz");
		edit.findViewById(R.id.btn_save).performClick();
		TestSupport.waitFor(() -> edit.getString(R.string.msg_bad_data).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals(0, Database.getDatabase(edit).getVehicleCount());
	}

	@Test
	public void listShowsEachVehiclesDisabledAndServiceState() throws Exception {
		FlottaInfoActivity home = startWithVehicles(2);
		// The state text arrives later, so row 1 is polled before both rows are compared.
		TestSupport.waitFor(() -> text(row(home, 1), R.id.tv_tiltva).length() > 0);
		// Two lines, each ending in a newline: row 0 reads tv_engedelyezve then tv_inaktiv, row 1
		// reads tv_tiltva then tv_aktiv, following the server data for 101 and 102.
		assertEquals(home.getString(R.string.tv_engedelyezve) + "\n" + home.getString(R.string.tv_inaktiv) + "\n",
				text(row(home, 0), R.id.tv_tiltva));
		assertEquals(home.getString(R.string.tv_tiltva) + "\n" + home.getString(R.string.tv_aktiv) + "\n",
				text(row(home, 1), R.id.tv_tiltva));
	}

	@Test
	public void editShowsTheVehicleAndKeepsAChange() throws Exception {
		FlottaInfoActivity home = startWithVehicles(2);
		// Position 1 is vehicle 102, since the list keeps insertion order.
		EditVehicleActivity edit = openEdit(home, 1);
		assertEquals("490154203237518", ((EditText) edit.findViewById(R.id.edit_imei)).getText().toString());
		assertEquals("titok2", ((EditText) edit.findViewById(R.id.edit_pass)).getText().toString());
		assertTrue(text(edit, R.id.tv_info).contains("Szabó Éva"));
		assertTrue(text(edit, R.id.tv_info).contains("XYZ98"));
		// tv_state fills in after loading, so it is polled until it shows tv_state_off.
		TestSupport.waitFor(() -> text(edit, R.id.tv_state).equals(edit.getString(R.string.tv_state_off)));
		// The server's popup text for this vehicle shows as an alert dialog and is confirmed
		// before the edit.
		AlertDialog popup = TestSupport.dialogSaying("Lejárt előfizetés, kérjük rendezze!");
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		((EditText) edit.findViewById(R.id.edit_name)).setText("Kisfurgon");
		edit.findViewById(R.id.btn_save).performClick();
		TestSupport.waitFor(() -> edit.isFinishing());
		// The stored row for 102 carries the new name.
		assertEquals("Kisfurgon", stored(edit, 102).megnevezes);
	}

	@Test
	public void deleteRemovesTheVehicleEverywhere() throws Exception {
		FlottaInfoActivity home = startWithVehicles(1);
		// Before deleting, the server has an alarm entry for this IMEI; afterwards both it and the
		// local row must be gone.
		assertTrue(TestSupport.standinState().contains("\"alarms\":{\"" + IMEI + "\""));
		EditVehicleActivity edit = openEdit(home, 0);
		edit.findViewById(R.id.btn_delete).performClick();
		// Delete asks first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> edit.isFinishing());
		assertNull(stored(edit, 101));
		assertFalse(TestSupport.standinState().contains("\"alarms\":{\"" + IMEI + "\""));
		// home receives the edit screen's result as if from its own request and must still show
		// its main layout.
		shadowOf(home).receiveResult(new Intent(home, EditVehicleActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertNotNull(home.findViewById(R.id.main_root));
	}

	@Test
	public void engineDisableAsksFirstAndEnableGoesAtOnce() throws Exception {
		FlottaInfoActivity home = startWithVehicles(1);
		EditVehicleActivity edit = openEdit(home, 0);
		View off = edit.findViewById(R.id.engine_off_btn);
		View on = edit.findViewById(R.id.engine_on_btn);
		// The engine switch stays hidden until the vehicle's state has loaded.
		TestSupport.waitFor(() -> edit.findViewById(R.id.engine_onoff).getVisibility() == View.VISIBLE);

		off.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.pop_msg_engine_disable_warning), shadowOf(confirm).getMessage());
		// Clicking off only raises the warning; the server must not show the vehicle disabled yet.
		assertFalse(TestSupport.standinState().contains("\"disabled\":true,\"pinpoint\":false,\"szerviz\":false"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the on button replaces the off one once the server answers.
		TestSupport.waitFor(() -> on.getVisibility() == View.VISIBLE);
		assertEquals(edit.getString(R.string.toast_vehicle_disabled), ShadowToast.getTextOfLatestToast());
		// The whole record is sent with disabled true, so the other fields, accents included, must
		// come through unchanged.
		assertTrue(TestSupport.standinState().contains("\"" + IMEI + "\",\"pass\":\"titok1\",\"telszam\":\"+36301234567\",\"rsz\":\"ABC123\",\"nev\":\"Kovács János\",\"disabled\":true"));

		// Enabling has no confirming step: one click flips it back.
		on.performClick();
		TestSupport.waitFor(() -> off.getVisibility() == View.VISIBLE);
		assertEquals(edit.getString(R.string.toast_vehicle_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.standinState().contains("\"nev\":\"Kovács János\",\"disabled\":false"));
	}

	@Test
	public void serviceModeSwitchFlipsItOnTheServer() throws Exception {
		FlottaInfoActivity home = startWithVehicles(1);
		EditVehicleActivity edit = openEdit(home, 0);
		View off = edit.findViewById(R.id.szerviz_off_btn);
		TestSupport.waitFor(() -> edit.findViewById(R.id.szerviz_onoff).getVisibility() == View.VISIBLE);
		// Unlike the engine switch, this needs no confirming click; the toast shows tv_aktiv and
		// the server record gets szerviz true.
		off.performClick();
		TestSupport.waitFor(() -> edit.findViewById(R.id.szerviz_on_btn).getVisibility() == View.VISIBLE);
		assertEquals(edit.getString(R.string.tv_aktiv), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.standinState().contains("\"disabled\":false,\"pinpoint\":false,\"szerviz\":true"));
	}

	static File png(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// 400 by 300 is larger than the 256-pixel limit checked on the preview, so scaling can be
		// seen.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The host's media scanner, which the platform asks to index a camera's file:// target. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return result;
		}

		/**
		 * true marks the provider as loaded; the other members do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoPermissionsGalleryCameraSaveAndRemove() throws Exception {
		// Registered before start so the provider is in place for the camera step.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		FlottaInfoActivity home = startWithVehicles(1);
		EditVehicleActivity edit = openEdit(home, 0);
		View empty = edit.findViewById(R.id.btn_photo_edit_empty);
		ImageView preview = edit.findViewById(R.id.btn_photo_edit);

		// storage is asked first; a refusal shows the denied popup
		empty.performClick();
		// The first click asks for WRITE_EXTERNAL_STORAGE before offering any photo source.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
		// Answered with request code 1; a refusal shows the popup checked next.
		edit.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("nem lehet fényképet"));

		// granted: the gallery's file Uri becomes the preview
		shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted in the application and reported through the callback.
		edit.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		empty.performClick();
		// Item 1 of the source dialog is the gallery, which starts ACTION_PICK for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = png(edit.getCacheDir(), "gallery.png");
		// The pick returns a file Uri to the 400 by 300 PNG; the preview must show it within 256
		// by 256.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, preview.getVisibility());
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertTrue(shown.getWidth() <= 256 && shown.getHeight() <= 256);
		// turning the device keeps the picked photo on show
		Bundle turned = new Bundle();
		// onSaveInstanceState is protected, so it is reached by reflection to fill the bundle.
		Method save = EditVehicleActivity.class.getDeclaredMethod("onSaveInstanceState", Bundle.class);
		save.setAccessible(true);
		save.invoke(edit, turned);
		// A new activity set up with that bundle must still show the photo.
		EditVehicleActivity rotated = Robolectric.buildActivity(EditVehicleActivity.class, edit.getIntent()).setup(turned).get();
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.btn_photo_edit).getVisibility());

		// the camera asks for its own permission, then writes to the file it was given
		preview.performClick();
		// Item 0 is the camera, which requests CAMERA and is answered with request code 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		edit.onRequestPermissionsResult(2, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT names the file to write; the test writes a PNG there as a camera would.
		File captured = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		png(captured.getParentFile(), captured.getName());
		shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
		// Once the result is handled, the capture file has been removed.
		assertFalse(captured.exists());

		// saved under the vehicle's id, and the home list shows it
		edit.findViewById(R.id.btn_save).performClick();
		TestSupport.waitFor(() -> edit.isFinishing());
		// The photo is stored under vehicle id 101.
		assertNotNull(Database.getDatabase(edit).getVehicleImage(101));
		shadowOf(home).receiveResult(new Intent(home, EditVehicleActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// the list shows the stored photo once its row is bound again after the load
		TestSupport.waitFor(() -> {
			ImageView listed = row(home, 0).findViewById(R.id.image);
			// A width of exactly 256 shows that the 400-pixel-wide source was scaled down to the
			// limit.
			return ((BitmapDrawable) listed.getDrawable()).getBitmap().getWidth() == 256;
		});

		// removing it deletes it on save
		EditVehicleActivity again = openEdit(home, 0);
		ImageView againPreview = again.findViewById(R.id.btn_photo_edit);
		// The reopened screen loads the stored photo later, so the preview is polled until
		// visible.
		TestSupport.waitFor(() -> againPreview.getVisibility() == View.VISIBLE);
		againPreview.performClick();
		// Item 2 removes the photo; the database entry goes only when the save completes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		again.findViewById(R.id.btn_save).performClick();
		TestSupport.waitFor(() -> again.isFinishing());
		assertNull(Database.getDatabase(again).getVehicleImage(101));
	}
}
