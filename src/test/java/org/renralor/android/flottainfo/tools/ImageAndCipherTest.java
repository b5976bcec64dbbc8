/*
 * Drives MultiImageLoader through a running AsyncTaskQueue under Robolectric, and checks
 * PasswordCipher's round trip against the device's ANDROID_ID. Three bitmaps of different sizes
 * stand for the loading, failed and loaded images, so assertSame on a view's drawable tells which
 * one is shown. loads counts calls to loadImage, which sleeps 50 ms, so a second bind arrives
 * while the first load is still pending. Each test starts the queue itself, and tearDown quits it.
 */
package org.renralor.android.flottainfo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.TestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MultiImageLoader on an AsyncTaskQueue, and PasswordCipher with CipherTool. */
@RunWith(RobolectricTestRunner.class)
public class ImageAndCipherTest {

	final Bitmap loading = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	final Bitmap failed = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
	final Bitmap loaded = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
	final AtomicInteger loads = new AtomicInteger();
	final AsyncTaskQueue queue = new AsyncTaskQueue(2, 1);

	/** Loads key 1 as the loaded bitmap; any other key fails. */
	final MultiImageLoader<Integer> loader = new MultiImageLoader<Integer>(queue, loading, failed) {
		@Override
		public Bitmap loadImage(Object obj, Integer key) throws Exception {
			loads.incrementAndGet();
			Thread.sleep(50);
			if (key != 1) throw new Exception("no image");
			return loaded;
		}
	};

	@After
	public void tearDown() {
		queue.quit();
	}

	/**
	 * The cast expects the loader to set a BitmapDrawable; any other drawable fails the test here.
	 */
	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	ImageView view() {
		return new ImageView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void twoViewsOfOneKeyShareOneLoad() throws Exception {
		queue.start();
		ImageView first = view(), second = view();
		Object owner = new Object();
		// The second bind comes while the first load sleeps and must attach to it: loads ends at 1
		// and both views end on loaded.
		loader.bindImage(owner, 1, first, true);
		loader.bindImage(owner, 1, second, false);
		// Straight after binding, before the load finishes, the view shows the loading bitmap.
		assertSame(loading, shown(first));
		TestSupport.waitFor(() -> shown(first) == loaded && shown(second) == loaded);
		assertEquals(1, loads.get());
	}

	@Test
	public void failedLoadIsCachedAsFailed() throws Exception {
		queue.start();
		ImageView view = view();
		loader.bindImage("a", 2, view, true);
		TestSupport.waitFor(() -> shown(view) == failed);
		ImageView again = view();
		// Binding key 2 again shows failed at once, with no new loadImage call, so a failure stays
		// cached like a success.
		loader.bindImage("a", 2, again, true);
		assertSame(failed, shown(again));
		assertEquals(1, loads.get());
	}

	@Test
	public void viewReboundToAnotherObjectKeepsItsNewImage() throws Exception {
		queue.start();
		ImageView view = view();
		loader.bindImage("old", 1, view, true);
		// The view is rebound to key 2 before key 1 finishes. Both loads run and both keys end
		// cached, but the view must end on key 2's failed bitmap.
		loader.bindImage("new", 2, view, true);
		TestSupport.waitFor(() -> loads.get() == 2 && loader.isInCache(1) && loader.isInCache(2));
		assertSame(failed, shown(view));
	}

	@Test
	public void passwordRoundTripsOnlyWithThisDevicesKey() {
		Context context = RuntimeEnvironment.getApplication();
		// A new PasswordCipher is built after each ANDROID_ID change; the ciphertext from
		// device-one must not decrypt to the original under device-two.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
		String encrypted = new PasswordCipher(context).encryptPassword("titok1");
		assertNotEquals("titok1", encrypted);
		assertEquals("titok1", new PasswordCipher(context).decryptPassword(encrypted));

		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
		// Only inequality is asserted: with the other id, any returned string other than the
		// password passes.
		assertNotEquals("titok1", new PasswordCipher(context).decryptPassword(encrypted));
	}
}
