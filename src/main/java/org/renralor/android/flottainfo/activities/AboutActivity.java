/*
 * Shows the about layout in a tabbed activity and closes it when its close handler runs.
 */
package org.renralor.android.flottainfo.activities;

import android.os.Bundle;
import android.view.View;

import org.renralor.android.flottainfo.R;

public class AboutActivity extends TabbedBaseActivity {	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		setContent(R.layout.about);
		
	}
	
	/**
	 * Ends this activity.
	 */
	public void onCloseClick (View v) {
		finish ();
	}
	
}
