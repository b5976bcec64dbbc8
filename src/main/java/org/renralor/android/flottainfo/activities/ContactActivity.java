/*
 * Shows the contact layout in a tabbed activity, fills its text view with the contact string
 * rendered as HTML, and closes on request.
 */
package org.renralor.android.flottainfo.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.renralor.android.flottainfo.R;

public class ContactActivity extends TabbedBaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		setContent(R.layout.contact);
		
		TextView tv_contact_content = (TextView) findViewById (R.id.tv_contact_content);
		// The string is parsed with Html.fromHtml, so markup in it shows as styled text.
		tv_contact_content.setText(Html.fromHtml(getString(R.string.tv_contact_content)));
	}
	
	public void onCloseClick (View v) {
		finish ();
	}
	
}
