/*
 * Robolectric tests of exporting and importing the vehicle list through the JSON file named by
 * exportFile. Export must first obtain the storage permission and then write one Export entry per
 * stored vehicle. Import must report a missing or cut-off file by toast, and for a good file it
 * must fill the home list.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.renralor.android.flottainfo.entities.Export;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	/**
	 * Path the export is expected at; the import test plants its files here too.
	 */
	static File exportFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), "FlottaInfo"), "flottainfo_vehicles.json");
	}

	@Test
	public void exportAsksForStorageThenWritesEachVehicle() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(2);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

		home.findViewById(R.id.btn_backup).performClick();
		assertEquals(storage[0], shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 1 is passed back with a denial, which should show a dialog warning that
		// import/export will not work.
		home.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("import/export nem fog"));

		shadowOf(home.getApplication()).grantPermissions(storage);
		// After a grant the app should have created its external storage directory.
		home.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(((FlottaInfo) home.getApplication()).externalStorageDir.isDirectory());

		home.findViewById(R.id.btn_backup).performClick();
		AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
		backup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> exportFile().exists());
		// Entries are checked by index, so the export must keep the order of the two vehicles.
		Export[] exported = new Gson().fromJson(new FileReader(exportFile()), Export[].class);
		assertEquals(2, exported.length);
		assertEquals("Teherautó", exported[0].megnevezes);
		assertEquals("Kovács János", exported[0].nev);
		assertEquals("ABC123", exported[0].rsz);
		assertEquals("titok1", exported[0].terulet);
		assertEquals(VehicleTest.IMEI, exported[0].imei);
		assertEquals("+36301234567", exported[0].telszam);
		assertEquals("490154203237518", exported[1].imei);
	}

	@Test
	public void importLooksEachVehicleUpAndListsThem() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		home.findViewById(R.id.btn_restore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No file exists yet, so this restore should toast import_filenotfound.
		TestSupport.waitFor(() -> home.getString(R.string.import_filenotfound).equals(ShadowToast.getTextOfLatestToast()));

		// a cut-off file is reported, not a crash
		exportFile().getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(exportFile())) {
			writer.write("[{\"megnevezes\":\"Teher");
		}
		home.findViewById(R.id.btn_restore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Hiba történt a betöltés közben"));

		try (FileWriter writer = new FileWriter(exportFile())) {
			// Entries carry only name, imei and terulet. The registration number shown afterwards,
			// ABC-123, therefore has to come from looking each vehicle up, not from the file.
			writer.write("[{\"megnevezes\":\"Teherautó\",\"imei\":\"356938035643809\",\"terulet\":\"titok1\"},\n"
					+ "{\"megnevezes\":\"Furgon\",\"imei\":\"490154203237518\",\"terulet\":\"titok2\"}]");
		}
		home.findViewById(R.id.btn_restore).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> {
			ListView list = home.findViewById(R.id.listView);
			return list != null && list.getAdapter().getCount() == 2;
		});
		assertEquals("Teherautó", VehicleTest.text(VehicleTest.row(home, 0), R.id.tv_megnevezes));
		assertEquals("ABC-123", VehicleTest.text(VehicleTest.row(home, 0), R.id.tv_rendszam));
		assertEquals("Furgon", VehicleTest.text(VehicleTest.row(home, 1), R.id.tv_megnevezes));
		// The imported second vehicle is stored with riasztas set.
		assertTrue(VehicleTest.stored(home, 102).riasztas);
	}
}
