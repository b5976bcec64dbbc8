package org.renralor.android.flottainfo.entities;

/**
 * Jármű, a publikus mezők a Vehicle tábla oszlopai
 */
public class Vehicle extends VehicleBase2 {
	// rendszám
	public String rsz;
	// tulajdonos neve
	public String nev;
	// a felhasználó által adott név
	public String megnevezes;
	// riasztások bekapcsolva
	public boolean riasztas;

	public VehicleBase getBaseCopy() {
		return copyBaseTo(new VehicleBase());
	}

	public VehicleBase2 getBase2Copy() {
		VehicleBase2 copy = copyBaseTo(new VehicleBase2());
		copy.lastAlertId = lastAlertId;
		copy.lastAlertDate = lastAlertDate;
		return copy;
	}

	private <T extends VehicleBase> T copyBaseTo(T copy) {
		copy.id = id;
		copy.imei = imei;
		copy.telszam = telszam;
		copy.terulet = terulet;
		return copy;
	}
}
