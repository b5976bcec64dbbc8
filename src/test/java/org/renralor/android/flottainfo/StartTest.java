/*
 * Covers app start. start resets the server data with the given top-level overrides and launches
 * the package's launcher activity as the platform would. It waits for that activity to start the
 * home screen and returns the home screen set up. The tests then check what start leaves behind:
 * an update or ban dialog, the statistics sent to the server, a push registration service and a
 * repeating alarm.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	/**
	 * Resets the stand-in with the given overrides, launches the app as the host does and returns
	 * the home screen that the splash hands over to.
	 */
	public static FlottaInfoActivity start(String standinOverrides) throws Exception {
		TestSupport.resetStandin(standinOverrides);
		Application app = RuntimeEnvironment.getApplication();
		// The launcher is read from the manifest, so whatever activity it marks as launcher is the
		// one tested.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The splash hands over later, so the main looper is idled until a start is recorded,
		// failing after 20 seconds.
		Intent home = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(FlottaInfoActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(FlottaInfoActivity.class, home).setup().get();
	}

	@Test
	public void splashHandsOverToTheEmptyFleetScreen() throws Exception {
		FlottaInfoActivity home = start("");
		assertNotNull(home.findViewById(R.id.main_root));
		assertNotNull(home.findViewById(R.id.btn_more));
		// the stand-in's version code is the manifest's: no new-version popup
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerServerVersionOffersTheMarket() throws Exception {
		// the version file ends with a newline, as text files do
		FlottaInfoActivity home = start("{\"vercode\": \"2\\n\"}");
		// Although the vercode override ends in a newline, it still counts as newer, so
		// pop_msg_ujverzio appears.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.pop_msg_ujverzio), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent market = TestSupport.waitFor(() -> shadowOf(home).getNextStartedActivity());
		// Agreeing opens the market details page for this package.
		assertEquals("market://details?id=org.renralor.android.flottainfo", market.getDataString());
	}

	@Test
	public void statsPostCarriesDeviceDetailsAndABanLocksTheApp() throws Exception {
		// Robolectric reports its device model as robolectric, so banning that model locks this
		// run; the statistics post carries the same model.
		FlottaInfoActivity home = start("{\"banned\": {\"devices\": [], \"models\": [\"robolectric\"]}}");
		assertTrue(TestSupport.standinState().contains("\"model\":\"robolectric\""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.pop_msg_banned), shadowOf(dialog).getMessage());
		// Not cancelable, so back cannot dismiss the ban dialog.
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void statsPostWithoutDeviceDetailsWhenSendStatsIsOff() throws Exception {
		// Written before start so the app reads sendStats as false from its first launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("sendStats", false).commit();
		start("");
		String state = TestSupport.standinState();
		// With stats off the post still has the version name but no model field.
		assertTrue(state.contains("\"vername\":\"1.0\""));
		assertFalse(state.contains("\"model\""));
	}

	@Test
	public void startRegistersForPushAndSchedulesTheAlertCheck() throws Exception {
		start("");
		Application app = RuntimeEnvironment.getApplication();

		// Robolectric only records started services, so the registration service is built and run
		// by hand.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RegisterGcmService.class.getName(), service.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1 to the service.
		Robolectric.buildIntentService(RegisterGcmService.class, service).create().startCommand(0, 1);
		// Polled until the server state shows a reg_id from this registration.
		TestSupport.waitFor(() -> TestSupport.standinState().contains("\"reg_id\":\"standin-"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.waitFor(() -> alarms.getNextScheduledAlarm());
		// ALERT_CHECK_INTERVAL is in minutes: a value of 5 would give an alarm repeating every
		// 300000 ms.
		assertEquals(1000 * 60 * Config.ALERT_CHECK_INTERVAL, alarm.getIntervalMs());
	}
}
