package org.renralor.android.flottainfo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helpers: waiting for background work, talking to the fleet server stand-in, and dropping
 * the app's database singleton, which would otherwise outlive each test's application.
 */
public class TestSupport {

	/** Runs the main looper until the condition gives a non-null, non-false value. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	/** Waits for an alert dialog showing this message (progress dialogs come and go meanwhile). */
	public static AlertDialog dialogSaying(String message) throws Exception {
		return waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
		});
	}

	/** Reloads the stand-in's data file; overrides is a JSON object of top-level fields, or "". */
	public static void resetStandin(String overrides) throws Exception {
		standin("/standin/reset", overrides);
	}

	public static String standinState() throws Exception {
		return standin("/standin/state", null);
	}

	private static String standin(String path, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("https://api.fleetinfo.example" + path).openConnection();
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}

	public static void dropDatabase() throws Exception {
		Field singleton = Database.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		Database database = (Database) singleton.get(null);
		if (database != null) database.close();
		singleton.set(null, null);
	}
}
