package org.renralor.android.flottainfo.entities;

/**
 * Egy jármű az export fájlban
 */
public class Export {
	public String megnevezes;
	public String nev;
	public String rsz;
	public String terulet;
	public String imei;
	public String telszam;
}
