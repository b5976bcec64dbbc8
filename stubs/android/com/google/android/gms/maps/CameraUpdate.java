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
	private final float zoomBy;

	CameraUpdate(LatLng target, Float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition current) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = zoom != null ? zoom : current.zoom + zoomBy;
		return new CameraPosition(newTarget, newZoom);
	}
}
