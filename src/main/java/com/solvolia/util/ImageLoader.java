/*
 * DisplayImage records which key each ImageView now wants, shows a bitmap still held in the static
 * soft-reference cache at once, and otherwise queues a ThumbLoader on a pool of three threads.
 * Each loader waits while lock() is in force and gives up if its view has since asked for another
 * key. It then reads the thumbnail file, or asks MediaStore and writes the result back as that
 * file. The bitmap is cached in memory and set on the main thread only if the view still wants it.
 */
package com.solvolia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the MediaStore thumbnail of a local picture (level 2) or video (level 6) by its media id.
 * Thumbnails are kept in memory and as files under the cache directory the caller passes. Loading
 * can be paused with lock() while a list scrolls and resumed with unlock().
 */
public class ImageLoader {

	private static ImageLoader instance;
	/**
	 * Static, so all instances share it; the GC may clear a soft reference under memory pressure,
	 * which is why a hit can still yield null.
	 */
	private static Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Weak keys let collected views drop out; the value is the last key the view asked for, which
	 * imageViewReused compares.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ContentResolver resolver;
	private ExecutorService executorService;
	private Handler handler = new Handler(Looper.getMainLooper());
	private final Object lock = new Object();
	private boolean locked = false;

	public ImageLoader(Context context) {
		resolver = context.getContentResolver();
		// While locked, up to three loaders block in waitUnlocked and every later task stays
		// queued behind them.
		executorService = Executors.newFixedThreadPool(3);
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	public void DisplayImage(String mediaId, ImageView imageView, String cacheDir, int level) {
		// Only pictures and videos have a MediaStore thumbnail.
		if (mediaId == null || (level != 2 && level != 6))
			return;
		// Level 6 with media id "42" gives "6_42", used both as the memory-cache key and as the
		// cache file's name.
		String key = level + "_" + mediaId;
		// Set before any return, so a loader still running for this view's previous key sees that
		// its result is stale.
		imageViews.put(imageView, key);
		SoftReference<Bitmap> ref = memoryCache.get(key);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new ThumbLoader(mediaId, imageView, cacheDir, level, key));
	}

	/** Pauses loading, e.g. while the list is being dragged or flung. */
	public void lock() {
		synchronized (lock) {
			locked = true;
		}
	}

	/** Resumes loading. */
	public void unlock() {
		synchronized (lock) {
			locked = false;
			lock.notifyAll();
		}
	}

	private void waitUnlocked() throws InterruptedException {
		synchronized (lock) {
			while (locked) {
				// A loop rather than an if, since lock() may have been called again before this
				// thread wakes.
				lock.wait();
			}
		}
	}

	private Bitmap getBitmap(String mediaId, String cacheDir, int level, String key) {
		File f = null;
		if (cacheDir != null) {
			f = new File(cacheDir, "thumbnail/" + key);
			if (f.isFile()) {
				Bitmap b = BitmapFactory.decodeFile(f.getPath());
				// A file that fails to decode falls through to MediaStore and is then overwritten.
				if (b != null)
					return b;
			}
		}
		long id;
		try {
			id = Long.parseLong(mediaId);
		} catch (NumberFormatException e) {
			return null;
		}
		Bitmap b;
		if (level == 6) {
			b = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		} else {
			b = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		if (b != null && f != null) {
			try {
				f.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(f);
				b.compress(Bitmap.CompressFormat.JPEG, 80, os);
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	private boolean imageViewReused(ImageView imageView, String key) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(key);
	}

	class ThumbLoader implements Runnable {
		String mediaId;
		ImageView imageView;
		String cacheDir;
		int level;
		String key;

		ThumbLoader(String mediaId, ImageView imageView, String cacheDir, int level, String key) {
			this.mediaId = mediaId;
			this.imageView = imageView;
			this.cacheDir = cacheDir;
			this.level = level;
			this.key = key;
		}

		@Override
		public void run() {
			try {
				waitUnlocked();
				// Checked after the wait, so a view reused while loading was paused costs no
				// decode.
				if (imageViewReused(imageView, key))
					return;
				final Bitmap bmp = getBitmap(mediaId, cacheDir, level, key);
				if (bmp == null)
					return;
				// Cached even when the view has moved on, so a later request for this key is
				// served at once.
				memoryCache.put(key, new SoftReference<Bitmap>(bmp));
				// setImageBitmap must run on the main thread, and the view is checked again there
				// because it can be reused in the meantime.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!imageViewReused(imageView, key)) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

}
