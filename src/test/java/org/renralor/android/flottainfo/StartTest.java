package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	/** Launches the app as the host does and returns the home screen that the splash hands over to. */
	public static FlottaInfoActivity start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent home = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(FlottaInfoActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(FlottaInfoActivity.class, home).setup().get();
	}

	@Test
	public void splashHandsOverToTheEmptyFleetScreen() throws Exception {
		TestSupport.resetStandin("");
		FlottaInfoActivity home = start();
		assertNotNull(home.findViewById(R.id.main_root));
		assertNotNull(home.findViewById(R.id.btn_more));
	}
}
