/*
 * Shows the privacy and legal text inside the tabbed frame, rendering the HTML string resource
 * with Html.fromHtml so its markup appears as formatted text; closing just finishes the activity.
 */
package org.renralor.android.flottainfo.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.renralor.android.flottainfo.R;

public class PrivacyPolicyActivity extends TabbedBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.privacy_policy);

		((TextView) findViewById(R.id.tv_privacy_and_policy)).setText(Html.fromHtml(getString(R.string.privacy_and_policy)));
	}

	public void onCloseClick(View v) {
		finish();
	}
}
