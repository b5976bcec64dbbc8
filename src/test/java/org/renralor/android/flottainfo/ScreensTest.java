/*
 * Drives the secondary screens end to end, always starting from the home screen that
 * StartTest.start returns. The follow, more and open helpers rebuild the activity that the
 * previous click started from its recorded Intent, so each step needs that click to have started
 * exactly the expected class. settingsUpdates counts settings-updated broadcasts to tell whether
 * saving announced a change. Each test leaves the Database singleton dropped for the next one.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.activities.AboutActivity;
import org.renralor.android.flottainfo.activities.ContactActivity;
import org.renralor.android.flottainfo.activities.FlottaInfoActivity;
import org.renralor.android.flottainfo.activities.PrivacyPolicyActivity;
import org.renralor.android.flottainfo.activities.SettingsActivity;
import org.renralor.android.flottainfo.activities.TellAFriendActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() throws Exception {
		// The Database singleton lives in a static field and would otherwise be reused by the next
		// test's application.
		TestSupport.dropDatabase();
	}

	/** Clicks the view and opens the screen it starts. */
	static <T extends Activity> T follow(Activity from, int viewId, Class<T> expected) {
		from.findViewById(viewId).performClick();
		return open(from, expected);
	}

	static <T extends Activity> T open(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the recorded intent, so a second call returns the
		// following start; if the click started nothing it is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The real intent is passed so the extras set by the caller reach onCreate; setup takes
		// the activity up to resumed and visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Picks an item of the tabbed frame's More menu. */
	static <T extends Activity> T more(Activity from, int item, Class<T> expected) {
		from.findViewById(R.id.btn_more).performClick();
		// item is a zero-based list position; these tests use 0 for contact, 1 for tell-a-friend
		// and 2 for privacy.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return open(from, expected);
	}

	static long settingsUpdates(Activity activity) {
		// Counts every broadcast recorded since the application started, not only new ones, so
		// callers assert running totals.
		return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "org.renralor.android.flottainfo.SETTINGS_UPDATED".equals(i.getAction())).count();
	}

	@Test
	public void settingsEditThePreferencesAndAnnounceAChange() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		SettingsActivity settings = follow(home, R.id.btn_settings, SettingsActivity.class);
		// A fresh install shows metric on, zoom 16 and one position.
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_metric)).isChecked());
		assertEquals("16", ((EditText) settings.findViewById(R.id.edit_zoom)).getText().toString());
		assertEquals("1", ((EditText) settings.findViewById(R.id.edit_max_positions)).getText().toString());

		settings.findViewById(R.id.btn_save).performClick();
		// Saving unchanged values sends no settings-updated broadcast.
		assertEquals(0, settingsUpdates(settings));

		settings = follow(home, R.id.btn_settings, SettingsActivity.class);
		((CheckBox) settings.findViewById(R.id.cb_send_stats)).setChecked(false);
		((EditText) settings.findViewById(R.id.edit_zoom)).setText("12");
		((EditText) settings.findViewById(R.id.edit_max_positions)).setText("5");
		settings.findViewById(R.id.btn_save).performClick();
		assertTrue(settings.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		assertFalse(prefs.getBoolean("sendStats", true));
		// metric was left alone, so it must read true even though the fallback given here is
		// false.
		assertTrue(prefs.getBoolean("metric", false));
		assertEquals(12, prefs.getInt("defaultMapZoomLevel", 0));
		assertEquals(5, prefs.getInt("maxPositionCount", 0));
		// One broadcast in total: the earlier unchanged save added none.
		assertEquals(1, settingsUpdates(settings));
	}

	@Test
	public void tellAFriendChecksRequiredFieldsAndSendsTheMail() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		TellAFriendActivity tell = more(home, 1, TellAFriendActivity.class);
		EditText subject = tell.findViewById(R.id.edit_subject);
		EditText sendTo = tell.findViewById(R.id.edit_send_to);
		subject.setText("Flottakövetés");
		((EditText) tell.findViewById(R.id.edit_message)).setText("Nézd meg ezt a programot!");
		// the sample addresses are only hints, so the recipient is still missing
		tell.findViewById(R.id.btn_send).performClick();
		// edit_send_to is still empty, so the missing-field toast shows and focus moves to that
		// field.
		assertEquals(tell.getString(R.string.pop_msg_missing_filed), ShadowToast.getTextOfLatestToast());
		assertTrue(sendTo.hasFocus());

		sendTo.setText("barat@mail.example");
		((EditText) tell.findViewById(R.id.edit_my_email)).setText("en@mail.example");
		// The current network is kept so it can be restored after the no-network case.
		ConnectivityManager cm = (ConnectivityManager) tell.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		tell.findViewById(R.id.btn_send).performClick();
		// waitFor idles the main looper until this toast appears, giving work posted back to it a
		// chance to run.
		TestSupport.waitFor(() -> tell.getString(R.string.pop_msg_no_net).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(tell.isFinishing());
		// A failed send keeps the screen open and the typed subject intact for another try.
		assertEquals("Flottakövetés", subject.getText().toString());

		shadowOf(cm).setActiveNetworkInfo(network);
		tell.findViewById(R.id.btn_send).performClick();
		TestSupport.waitFor(() -> tell.getString(R.string.pop_msg_send_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(tell.isFinishing());
		String state = TestSupport.standinState();
		// The server state holds the recipient and the subject with its ö, so the mail request
		// reached it intact.
		assertTrue(state.contains("\"dest\":\"barat@mail.example\""));
		assertTrue(state.contains("\"subject\":\"Flottakövetés\""));
	}

	@Test
	public void infoScreensOpenShowTheirTextAndClose() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		AboutActivity about = follow(home, R.id.btn_info, AboutActivity.class);
		about.findViewById(R.id.btn_close).performClick();
		assertTrue(about.isFinishing());

		ContactActivity contact = more(home, 0, ContactActivity.class);
		String text = VehicleTest.text(contact, R.id.tv_contact_content);
		assertTrue(text.contains("contact@fleetapp.example"));
		// The text is rendered from markup: the address is present and no literal bold tag
		// remains.
		assertFalse(text.contains("<b>"));
		contact.findViewById(R.id.btn_home).performClick();
		Intent toHome = shadowOf(contact).getNextStartedActivity();
		assertEquals(FlottaInfoActivity.class.getName(), toHome.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings back the existing home screen instead of stacking a new
		// one.
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		PrivacyPolicyActivity privacy = more(home, 2, PrivacyPolicyActivity.class);
		assertTrue(VehicleTest.text(privacy, R.id.tv_privacy_and_policy).startsWith("Adatvédelem"));
		privacy.findViewById(R.id.btn_close).performClick();
		assertTrue(privacy.isFinishing());
	}

	@Test
	public void backOnHomeAsksToExitAndNoKeepsTheApp() throws Exception {
		FlottaInfoActivity home = StartTest.start("");
		// true means the back key was consumed rather than closing the home screen.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.pop_msg_kilepes), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog is dismissed, yet the home screen must not be finishing.
		TestSupport.waitFor(() -> !ask.isShowing());
		assertFalse(home.isFinishing());
	}
}
