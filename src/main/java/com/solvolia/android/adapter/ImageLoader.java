package com.solvolia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a thumbnail by its URL into a list ImageView. It shares BigImageLoader's file cache,
 * worker threads and UI handler, but fetches the URL itself instead of downloading by file id.
 */
public class ImageLoader extends BigImageLoader {

	/** Longest side a thumbnail is decoded to, in pixels. */
	private static final int REQUIRED_SIZE = 100;
	/** The URL each view last asked for, so a recycled row never shows an older picture. */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		super(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url);
		executorService.submit(new UrlLoader(url, imageView));
	}

	/** The picture at url, from the file cache or fetched into it; null when it cannot be had. */
	public Bitmap getBitmap(String url) {
		File f = fileCache.getFiles(url);
		// from SD cache
		if (f.isFile()) {
			Bitmap b = decodeFile(f);
			if (b != null)
				return b;
		}
		// from web
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
			return decodeFile(f);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// A partial download must not be taken for a cached picture next time.
			f.delete();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Decodes the file down-sampled so that it is not much larger than REQUIRED_SIZE.
	 */
	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int width = o.outWidth, height = o.outHeight;
			if (width <= 0 || height <= 0)
				return null;
			int scale = 1;
			while (width / 2 >= REQUIRED_SIZE && height / 2 >= REQUIRED_SIZE) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}

	class UrlLoader implements Runnable {
		String url;
		ImageView imageView;

		UrlLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bmp = getBitmap(url);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing is shown on failure: the row keeps the icon the caller set.
					if (bmp != null && !imageViewReused(url, imageView)) {
						imageView.setImageBitmap(bmp);
					}
				}
			});
		}
	}

}
