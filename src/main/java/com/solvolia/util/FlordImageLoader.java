package com.solvolia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.solvolia.android.adapter.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jaltaDor.com.nds.JaltaDor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the cover of a cloud picture folder: the newest picture the server names for the folder
 * (/fm/newpic), fetched from Constant.NDS_PICURL through the list thumbnail loader and its file cache.
 * The memory cache is static so that the folder screen can clear it before a refresh.
 */
public class FlordImageLoader {

	public static Map<String, SoftReference<Bitmap>> memoryCache;
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Context context;
	private String uid;
	private String token;
	private String space;
	private ExecutorService executorService;
	/** Fetches and caches the cover by its URL. */
	private ImageLoader urlLoader;
	private Handler handler = new Handler(Looper.getMainLooper());

	public FlordImageLoader(Context context, String uid, String token, String space) {
		this.context = context;
		this.uid = uid;
		this.token = token;
		this.space = space;
		if (memoryCache == null) {
			memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		}
		executorService = Executors.newFixedThreadPool(3);
		urlLoader = new ImageLoader(context);
	}

	/** cacheDir is the caller's; covers are kept in the thumbnail loader's file cache. */
	public void DisplayImage(String f_id, ImageView imageView, String cacheDir) {
		imageViews.put(imageView, f_id);
		SoftReference<Bitmap> ref = memoryCache.get(f_id);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new CoverLoader(f_id, imageView));
	}

	/**
	 * Asks the server for the folder's newest picture and returns its image name, or null.
	 */
	private String getCoverName(String f_id) {
		if (!NetConnection.isNetworkAvailable(context))
			return null;
		try {
			String result = new JaltaDor().getNewPic(uid, token, f_id, space);
			if (result == null)
				return null;
			JSONObject json = new JSONObject(result);
			JSONObject item = null;
			// The picture comes as the first entry of "files", as in the other listings, or
			// under "data".
			JSONArray files = json.optJSONArray("files");
			if (files == null)
				files = json.optJSONArray("data");
			if (files != null && files.length() > 0) {
				item = files.optJSONObject(0);
			} else {
				item = json.optJSONObject("data");
			}
			if (item == null)
				return null;
			String name = item.optString("thumbnailM_name", "");
			if ("".equals(name) || "null".equals(name))
				name = item.optString("compressaddr", "");
			if ("".equals(name) || "null".equals(name))
				return null;
			return name;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap getBitmap(String f_id) {
		String name = getCoverName(f_id);
		return name == null ? null : urlLoader.getBitmap(Constant.NDS_PICURL + name);
	}

	private boolean imageViewReused(ImageView imageView, String f_id) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(f_id);
	}

	class CoverLoader implements Runnable {
		String f_id;
		ImageView imageView;

		CoverLoader(String f_id, ImageView imageView) {
			this.f_id = f_id;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			try {
				if (imageViewReused(imageView, f_id))
					return;
				final Bitmap bmp = getBitmap(f_id);
				if (bmp == null)
					return;
				// The map may have been replaced or cleared meanwhile; it is never set to null.
				memoryCache.put(f_id, new SoftReference<Bitmap>(bmp));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!imageViewReused(imageView, f_id)) {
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
