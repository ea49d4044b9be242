// Stand-in for volley's Volley factory: stock volley 1.0.19 has no setDEFAULT_CACHE_DIR, which the app
// calls to put the request cache in its own folder. Hands on to the served volley's cache, network and queue.
package com.android.volley.toolbox;

import java.io.File;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
	private static String cacheDir;

	public static void setDEFAULT_CACHE_DIR(String dir) {
		cacheDir = dir;
	}

	public static RequestQueue newRequestQueue(Context context) {
		File dir = cacheDir != null ? new File(cacheDir) : new File(context.getCacheDir(), "volley");
		RequestQueue queue = new RequestQueue(new DiskBasedCache(dir), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
