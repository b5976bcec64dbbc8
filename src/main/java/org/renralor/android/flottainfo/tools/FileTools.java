/*
 * Deletes a directory tree depth-first, emptying each subdirectory before deleting it, since
 * File.delete fails on a non-empty directory.
 */
package org.renralor.android.flottainfo.tools;

import java.io.File;

/**
 * Fájl műveletek
 */
public class FileTools {

	/**
	 * Könyvtár törlése a tartalmával együtt
	 */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) deleteDirectory(f);
				else f.delete();
			}
		}
		return dir.delete();
	}
}
