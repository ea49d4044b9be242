/*
 * Starts activities with their parameters carried as Intent extras, and leaves the app through
 * MyApp.
 */
package com.solvolia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;

import com.solvolia.activity.MyApp;

public class IntentUtil {

	/**
	 * 启动Activity，每个参数对作为String extra传入
	 */
	public static void start_activity(Activity activity, Class<?> cls,
			BasicNameValuePair... name) {
		Intent intent = new Intent(activity, cls);
		putExtras(intent, name);
		activity.startActivity(intent);
	}

	/**
	 * 启动Activity，state作为int extra "state"传入
	 */
	public static void start_activityto(Activity activity, Class<?> cls,
			int state) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("state", state);
		activity.startActivity(intent);
	}

	/**
	 * 带返回结果启动Activity：int extra "state"，其余参数对作为String extra
	 */
	public static void startActivityForResult(Activity activity,
			Class<?> cls, int state, int requestCode,
			BasicNameValuePair... name) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("state", state);
		// After "state": a pair named "state" replaces the int with a String, since a later
		// putExtra under the same name wins.
		putExtras(intent, name);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 退出程序：结束已登记的Activity并结束进程（MyApp.exit）
	 */
	public static void exit(Context context) {
		// The context is not used; the exit goes entirely through the MyApp singleton.
		MyApp.getInstance().exit();
	}

	private static void putExtras(Intent intent, BasicNameValuePair... name) {
		// Each pair becomes a String extra named by its name; with no pairs the intent gets no
		// further extras.
		for (BasicNameValuePair pair : name) {
			intent.putExtra(pair.getName(), pair.getValue());
		}
	}
}
