/*
 * Base for tabbed screens. It sets a shared frame layout, lets subclasses place their own layout
 * into its content area, and handles the home, settings, info and "more" buttons. The "more"
 * button opens a list whose positions lead to the contact, tell-a-friend and privacy policy
 * screens.
 */
package org.renralor.android.flottainfo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.tools.Activities;

public class TabbedBaseActivity extends BaseActivity {

	private View content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabbed_frame);
	}

	/**
	 * Subclasses call this after super.onCreate, because the R.id.content frame only exists once
	 * tabbed_frame is set.
	 */
	protected void setContent(int resId) {
		setContent(getLayoutInflater().inflate(resId, null));
	}

	@SuppressLint("InlinedApi")
	protected void setContent(View content) {
		this.content = content;
		FrameLayout frame = ((FrameLayout) findViewById(R.id.content));
		// Any earlier view is removed, so each call replaces the content instead of stacking it.
		frame.removeAllViews();
				
		frame.addView(content);
		
		// Inflating with a null root drops the layout's own size params, so the content is set to
		// fill the frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		content.setLayoutParams(params);
	}

	protected View getContent() {
		return content;
	}

	public void onHomeClick(View v) {
		Activities.navigateToActivity(this, FlottaInfoActivity.class);
	}

	public void onSettingsClick(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// CLEAR_TOP closes any activities above an existing settings screen in the task instead of
		// stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onInfoClick(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onMoreClick(View v) {
		String[] items = new String[] { getString(R.string.option_contact_us),
				getString(R.string.option_tell_a_friend),
				getString(R.string.option_legal) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.btn_more));
		builder.setItems(items, new OnMoreOptionSelected(this));
		builder.show();
	}

	private static class OnMoreOptionSelected implements
			DialogInterface.OnClickListener {

		private Activity activity;

		private OnMoreOptionSelected(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The cases follow the order of items in onMoreClick, so reordering that array means
			// changing these indexes.
			switch (item) {
			case 0:
				Intent intent = new Intent(activity, ContactActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				break;

			case 1:
				intent = new Intent(activity, TellAFriendActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				break;
			case 2:
				intent = new Intent(activity, PrivacyPolicyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				break;

			default:
				break;
			}
		}

	};

}
