/*
 * Exercises SqlObjectStorage through the app's Database on Robolectric's SQLite. It covers the
 * mapping of nulls, booleans and Integer fields, id handling on insert, where clauses with bound
 * arguments, counting, the settings table, a targeted update and transactions. setUp opens the
 * Database obtained for the application and tearDown drops it through TestSupport; the counts
 * asserted below rely on each test starting from empty tables.
 */
package org.renralor.android.flottainfo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.Database;
import org.renralor.android.flottainfo.TestSupport;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SqlObjectStorage's rules, through the app's Database. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	Database db;

	@Before
	public void setUp() {
		db = Database.getDatabase(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	static Vehicle vehicle(int id, String name, boolean alarm) {
		Vehicle v = new Vehicle();
		v.id = id;
		// The imei is built from the id, so id 7 gives "357" and each row's imei differs.
		v.imei = "35" + id;
		v.megnevezes = name;
		v.riasztas = alarm;
		return v;
	}

	@Test
	public void fieldsRoundTripWithNullsAndBooleans() {
		// Vehicle 7 stores a null Integer and a true flag; vehicle 8 stores a null String, a false
		// flag and 42. Each kind of value is thus read back both set and unset.
		Vehicle v = vehicle(7, "Teherautó", true);
		v.lastAlertId = null;
		db.addVehicle(v);
		Vehicle other = vehicle(8, null, false);
		other.lastAlertId = 42;
		db.addVehicle(other);

		Vehicle read = db.getVehicleById(7);
		assertEquals(7, read.id);
		assertEquals("Teherautó", read.megnevezes);
		assertTrue(read.riasztas);
		assertNull(read.lastAlertId);
		// rsz was never set, so it must come back null rather than as an empty string.
		assertNull(read.rsz);
		Vehicle readOther = db.getVehicleById(8);
		assertFalse(readOther.riasztas);
		assertEquals(Integer.valueOf(42), readOther.lastAlertId);
		assertNull(readOther.megnevezes);
		// An id with no row gives null, not an exception.
		assertNull(db.getVehicleById(9));
	}

	@Test
	public void insertKeepsOrGeneratesTheIdAndUpdateAndDeleteGoById() throws Exception {
		db.addVehicle(vehicle(50, "A", true));
		Vehicle generated = vehicle(0, "B", true);
		// Inserted with id 0, the object must get a generated id written back into it: 51, the
		// next after the 50 already stored.
		db.insertObject(generated, true);
		assertEquals(51, generated.id);
		assertEquals("B", db.getVehicleById(51).megnevezes);

		generated.megnevezes = "C";
		// The update goes by id, so only row 51 changes and row 50 keeps "A".
		db.editVehicle(generated);
		assertEquals("C", db.getVehicleById(51).megnevezes);
		assertEquals("A", db.getVehicleById(50).megnevezes);

		db.deleteVehicle(50);
		assertNull(db.getVehicleById(50));
		assertEquals(1, db.getVehicleCount());
	}

	@Test
	public void queriesFilterWithArgumentsAndCount() {
		db.addVehicle(vehicle(3, "Riasztós", true));
		db.addVehicle(vehicle(1, "Csendes", false));
		db.addVehicle(vehicle(2, "Másik", true));

		// Results come back in id order, 2 then 3, although 3 was added first.
		List<Vehicle> alarmed = db.getVehicles("riasztas > 0", null);
		assertEquals(2, alarmed.size());
		assertEquals(2, alarmed.get(0).id);
		assertEquals(3, alarmed.get(1).id);
		List<Vehicle> named = db.getVehicles("megnevezes=?", new String[] { "Csendes" });
		assertEquals(1, named.size());
		assertEquals(1, named.get(0).id);
		assertEquals(3, db.getVehicleCount());
		// Booleans are stored as 1 and 0, so the bound "1" matches the same two rows that
		// "riasztas > 0" did.
		assertEquals(2, db.getRowCount("Vehicle", "riasztas=?", new String[] { "1" }));
	}

	@Test
	public void rowsThatCannotBeReadAreSkipped() {
		db.addVehicle(vehicle(1, "Egy", true));
		db.addVehicle(vehicle(2, "Kettő", true));
		// a local class has no no-argument constructor, so no row can be made into one
		class Vehicle {
			public int id;
		}
		// The rows exist, yet none can become the local class, so the result is an empty list
		// rather than a failed call.
		assertEquals(0, db.getObjects(Vehicle.class, null, null, null).size());
	}

	@Test
	public void settingsEntriesPutGetAndRemove() {
		// A missing key reads as the empty string, not null, and so does a key after it is
		// removed.
		assertEquals("", db.getSettingsEntry("missing"));
		db.putSettingsEntry("kulcs", "egy");
		// A second put for the same key replaces the first value instead of adding a row.
		db.putSettingsEntry("kulcs", "kettő");
		assertEquals("kettő", db.getSettingsEntry("kulcs"));
		db.removeSettingsEntry("kulcs");
		assertEquals("", db.getSettingsEntry("kulcs"));
		// open() records the schema version it upgraded to
		assertEquals("1", db.getSettingsEntry("__dbVersion"));
	}

	@Test
	public void lastAlertInfoUpdatesOnlyThatVehicle() {
		db.addVehicle(vehicle(4, "Négy", true));
		db.addVehicle(vehicle(5, "Öt", true));
		VehiclePosition alert = new VehiclePosition();
		alert.id = 9001;
		alert.datum = "2026-12-16";
		// The alert's id and datum must land in vehicle 4's lastAlertId and lastAlertDate, leaving
		// its other columns and vehicle 5 as they were.
		db.setLastAlertInfo(4, alert);
		Vehicle read = db.getVehicleById(4);
		assertEquals(Integer.valueOf(9001), read.lastAlertId);
		assertEquals("2026-12-16", read.lastAlertDate);
		assertEquals("Négy", read.megnevezes);
		assertNull(db.getVehicleById(5).lastAlertId);
	}

	@Test
	public void transactionsCommitAndRollBack() {
		db.beginTransaction();
		db.addVehicle(vehicle(1, "Elvetett", true));
		// The rolled-back insert must leave no row, while the committed one below stays readable
		// after commit.
		db.rollbackTransaction();
		assertEquals(0, db.getVehicleCount());

		db.beginTransaction();
		db.addVehicle(vehicle(2, "Megtartott", true));
		db.commitTransaction();
		assertEquals(1, db.getVehicleCount());
		assertEquals("Megtartott", db.getVehicleById(2).megnevezes);
	}
}
