package com.solvolia.android.adapter;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File cache of the image loaders. A key that is an absolute path (BigImageLoader) is used as the
 * file itself; any other key (a URL) is stored under the cache directory by its hash code.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		// The SD card is used when mounted, otherwise the application's own cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "nds/temp/imagecache");
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Returns the cache file for the key. Its parent directory is created, so the callers can
	 * write the download straight into it.
	 */
	public File getFiles(String key) {
		File f;
		if (key.startsWith("/")) {
			f = new File(key);
		} else {
			f = new File(cacheDir, String.valueOf(key.hashCode()));
		}
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return f;
	}

	/**
	 * Deletes the files kept under the cache directory.
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			}
		}
	}

}
