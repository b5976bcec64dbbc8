package org.renralor.android.flottainfo.entities;

/**
 * Riasztás ellenőrzéshez: az azonosítók mellett az utolsó ismert riasztás
 */
public class VehicleBase2 extends VehicleBase {
	// null, ha még nem volt riasztás
	public Integer lastAlertId;
	public String lastAlertDate;
}
