package org.renralor.android.flottainfo.entities;

/**
 * A jármű azonosító adatai, ezeket kapja meg a szerver a lekérdezésekben
 */
public class VehicleBase {
	public int id;
	public String imei;
	public String telszam;
	// a jármű jelszava
	public String terulet;
}
