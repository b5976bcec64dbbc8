/*
 * Fades a view in from fully transparent to opaque over the given number of milliseconds.
 */
package org.renralor.android.flottainfo.tools;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Beúszó (átlátszóból látható) animáció
 */
public class FadeAnimation {

	public void startAnimation(View view, int duration) {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}
}
