package com.solvolia.util;

import android.app.Activity;

import com.solvolia.activity.MyApp;

/**
 * Activity registry for leaving the app. The list itself is MyApp's, so MyApp.exit() (used by
 * IntentUtil.exit) finishes the activities registered here too.
 */
public class SysApplication {
	private static SysApplication instance;

	private SysApplication() {
	}

	public synchronized static SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		MyApp.getInstance().addActivity(activity);
	}
}
