/*
 * Shows four stored preferences in a form and writes them back on save. onCreate fills the widgets
 * using the same keys and defaults that onSaveClick compares against. onSaveClick commits all four
 * values, broadcasts SETTINGS_UPDATED only if at least one differs from what was stored, and then
 * closes the screen.
 */
package org.renralor.android.flottainfo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.renralor.android.flottainfo.R;

/**
 * A program beállításai: mértékegység, térkép nagyítás, pozíciók száma, statisztika küldése
 */
public class SettingsActivity extends TabbedBaseActivity {

	/**
	 * Intent action broadcast only when a save actually changed a value.
	 */
	public static final String SETTINGS_UPDATED = "org.renralor.android.flottainfo.SETTINGS_UPDATED";

	SharedPreferences preferences;
	CheckBox cb_metric;
	CheckBox cb_send_stats;
	EditText edit_zoom;
	EditText edit_max_positions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.settings);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		cb_metric = (CheckBox) findViewById(R.id.cb_metric);
		cb_send_stats = (CheckBox) findViewById(R.id.cb_send_stats);
		edit_zoom = (EditText) findViewById(R.id.edit_zoom);
		edit_max_positions = (EditText) findViewById(R.id.edit_max_positions);

		cb_metric.setChecked(preferences.getBoolean("metric", true));
		cb_send_stats.setChecked(preferences.getBoolean("sendStats", true));
		edit_zoom.setText(Integer.toString(preferences.getInt("defaultMapZoomLevel", 16)));
		edit_max_positions.setText(Integer.toString(preferences.getInt("maxPositionCount", 1)));
	}

	public void onSaveClick(View v) {
		// hibás vagy üres szám esetén a régi érték marad
		int zoom = readInt(edit_zoom, preferences.getInt("defaultMapZoomLevel", 16));
		int maxPositionCount = readInt(edit_max_positions, preferences.getInt("maxPositionCount", 1));
		// Compared before the commit, because afterwards the stored values would equal the new
		// ones and nothing would look changed.
		boolean changed = zoom != preferences.getInt("defaultMapZoomLevel", 16)
				|| maxPositionCount != preferences.getInt("maxPositionCount", 1)
				|| cb_metric.isChecked() != preferences.getBoolean("metric", true)
				|| cb_send_stats.isChecked() != preferences.getBoolean("sendStats", true);

		preferences.edit()
			.putBoolean("metric", cb_metric.isChecked())
			.putBoolean("sendStats", cb_send_stats.isChecked())
			.putInt("defaultMapZoomLevel", zoom)
			.putInt("maxPositionCount", maxPositionCount)
			.commit();

		if (changed) sendBroadcast(new Intent(SETTINGS_UPDATED));
		finish();
	}

	/**
	 * Returns defaultValue for text that is not an integer and for zero or negative numbers. For
	 * example, "" or "-3" keeps the stored value, while " 12 " gives 12 after trim.
	 */
	private static int readInt(EditText edit, int defaultValue) {
		try {
			int value = Integer.parseInt(edit.getText().toString().trim());
			return value > 0 ? value : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
