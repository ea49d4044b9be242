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
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jaltaDor.com.nds.JaltaDor;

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
	/** One pool for all loaders, so that its threads do not pile up per instance. */
	private static final ExecutorService sharedExecutor = Executors.newFixedThreadPool(3);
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
		executorService = sharedExecutor;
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
	 * Asks the server for the folder's newest picture and returns its thumbnail name, or null.
	 */
	private String getCoverName(String f_id) {
		if (!NetConnection.isNetworkAvailable(context))
			return null;
		Map<?, ?> result = JsonUtil.getMap(new JaltaDor().getNewPic(uid, token, f_id, space));
		if (result == null)
			return null;
		// The pictures come in "files", newest first, as in the other listings.
		List<Map<String, Object>> files = JsonUtil.getList(String.valueOf(result.get("files")));
		return files.isEmpty() ? null : (String) files.get(0).get("thumbnailM_name");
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
