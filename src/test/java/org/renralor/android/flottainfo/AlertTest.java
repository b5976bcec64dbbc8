/*
 * Robolectric tests of the alert flow. A push broadcast to AlertChecker should store the newest
 * alert on the vehicle and show a notification that opens the alert map. Without network, the
 * check should wait for connectivity and then retry through an alarm. Results are observed through
 * notifications, stored vehicles, toasts and started intents, with TestSupport.waitFor wherever
 * work finishes later.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.renralor.android.flottainfo.activities.MyMapActivity;
import org.renralor.android.flottainfo.activities.OptionsActivity;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.dropDatabase();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushStoresTheAlertAndItsNotificationOpensTheAlertMap() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(2);
		Application app = home.getApplication();
		// push_id 1 starts the check; the test expects vehicle 101 to receive alert 9001.
		app.sendBroadcast(new Intent(app, AlertChecker.class).putExtra("push_id", 1));
		TestSupport.waitFor(() -> notifications().size() == 1);
		Vehicle stored = VehicleTest.stored(home, 101);
		assertEquals(Integer.valueOf(9001), stored.lastAlertId);
		assertEquals("2026-12-16", stored.lastAlertDate);

		Notification note = notifications().getAllNotifications().get(0);
		// The notification text is the received-alarm string, a space, and the vehicle's
		// user-given name.
		assertEquals(app.getString(R.string.msg_alarm_received) + " Teherautó",
				note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.marker_red, note.getSmallIcon().getResId());
		Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
		// Building the map from the notification's own intent checks that the intent alone is
		// enough to show that alert's single position.
		MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, tapped).setup().get();
		assertEquals("2026-12-16  22:40:00", MapTest.date(map));
		assertEquals(1, ((Map<?, ?>) MapTest.field(map, "markers")).size());

		// the options screen in alert mode cancels the alert on the server
		map.findViewById(R.id.btn_settings).performClick();
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
				shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(View.VISIBLE, options.findViewById(R.id.btn_cancel_alarm).getVisibility());
		options.findViewById(R.id.btn_cancel_alarm).performClick();
		TestSupport.waitFor(() -> options.getString(R.string.toast_alarm_canceled).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.standinState().contains("\"id\":9001"));

		// Back from the alert map finishes it and starts the home screen explicitly.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals(FlottaInfoActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheCheckWaitsForTheConnection() throws Exception {
		FlottaInfoActivity home = VehicleTest.startWithVehicles(1);
		FlottaInfo app = (FlottaInfo) home.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored after the offline part.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(app, AlertChecker.class).putExtra("push_id", 1));
		// With no network the check should register a connectivity listener instead of fetching,
		// so no notification appears yet.
		TestSupport.waitFor(() -> app.networkListenerRegistered);
		assertEquals(0, notifications().size());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The connectivity broadcast should unregister the listener and schedule a retry alarm.
		// Firing that alarm by hand runs the check and brings the notification.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm retry = TestSupport.waitFor(() -> alarms.getNextScheduledAlarm());
		assertFalse(app.networkListenerRegistered);
		retry.operation.send();
		TestSupport.waitFor(() -> notifications().size() == 1);
	}
}
