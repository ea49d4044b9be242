/*
 * Reports whether the device has an active network that is connected, answering false for a null
 * context, a missing ConnectivityManager or no active network.
 */
package com.solvolia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetConnection {

	/**
	 * 判断是否有可用网络。Touches no view, so worker threads may call it.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return false;
		}
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
