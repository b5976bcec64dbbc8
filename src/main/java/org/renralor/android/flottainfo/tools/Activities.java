package org.renralor.android.flottainfo.tools;

import android.app.Activity;
import android.content.Intent;

/**
 * Navigáció a képernyők között
 */
public class Activities {

	/**
	 * A képernyőre lép, a felette lévőket bezárja
	 */
	public static void navigateToActivity(Activity activity, Class<?> target) {
		Intent intent = new Intent(activity, target);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
