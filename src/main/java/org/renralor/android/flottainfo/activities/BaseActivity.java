/*
 * Base activity that makes sure the FlottaInfo application is initialized each time an activity is
 * created.
 */
package org.renralor.android.flottainfo.activities;

import android.app.Activity;
import android.os.Bundle;

import org.renralor.android.flottainfo.FlottaInfo;

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException unless the manifest declares FlottaInfo as the
		// application class.
		FlottaInfo app = (FlottaInfo) this.getApplication();
		app.initialize();
		
	}
	
}
