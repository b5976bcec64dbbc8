/*
 * Stand-in for Google Maps (Google Play services), which this host lacks: it draws nothing and
 * keeps markers and the camera in memory. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition current) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = zoom != null ? zoom : current.zoom;
		return new CameraPosition(newTarget, newZoom);
	}
}
