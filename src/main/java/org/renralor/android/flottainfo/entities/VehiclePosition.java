package org.renralor.android.flottainfo.entities;

import android.content.res.Resources;

import org.renralor.android.flottainfo.R;

/**
 * A jármű egy pozíciója (riasztásnál az rsz a jármű imei-je)
 */
public class VehiclePosition {
	public int id;
	public String rsz;
	public String datum;
	public String ido;
	// a pozíció beérkezésének ideje
	public String beerkezes;
	public double sebesseg;
	public double lat;
	public double lng;
	// "1": gyújtás bekapcsolva, "0": kikapcsolva, más érték szövegként jelenik meg
	public String statusz;

	public String getStateString(Resources resources) {
		if ("1".equals(statusz)) return resources.getString(R.string.tv_state_on);
		if ("0".equals(statusz)) return resources.getString(R.string.tv_state_off);
		return statusz == null ? "" : statusz;
	}
}
