/*
 * Stand-in for Google Maps (Google Play services), which this host lacks: it draws nothing and
 * keeps markers and the camera in memory. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		if (map == null) map = new GoogleMap();
		return map;
	}
}
