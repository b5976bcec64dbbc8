/*
 * Helpers for photos: starting the camera with a file under external storage as output, resolving
 * a content Uri to a file path, and loading a bitmap scaled to fit a square.
 */
package org.renralor.android.flottainfo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Fénykép készítése, betöltése és kicsinyítése
 */
public class GraphicTools {

	/**
	 * Elindítja a kamerát, a kép a visszaadott fájlba kerül
	 */
	public static File takePicture(Activity activity, int requestCode) {
		// The file name carries the current time so captures don't overwrite each other. The File
		// is returned before the camera writes it, so the caller must keep it until
		// onActivityResult.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/.temp");
		dir.mkdirs();
		File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return file;
	}

	/**
	 * A kép fájl útvonala a Uri-ból, vagy null, ha nem állapítható meg
	 */
	public static String getPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String result = null;
		// Other Uris are looked up in the media store DATA column; the result is null when the
		// query gives no cursor or no row.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) result = cursor.getString(0);
			cursor.close();
		}
		return result;
	}

	/**
	 * A kép size x size méretbe kicsinyítve, arányosan, vagy null, ha nem tölthető be
	 */
	public static Bitmap getPreview(File file, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while the decoded longest side would stay at least size. For
		// example, longest 3000 and size 500 gives 4, which decodes about 750 pixels, later scaled
		// to 500.
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		while (longest / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) return null;

		// Scaling only ever shrinks; a bitmap already within size keeps its dimensions.
		float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}
}
