/*
 * Static helpers for toasts, phone identifiers and sizing menu cells to the screen, plus shared
 * settings such as the SD card path and log file limits. getViewWHbyScreen scales design sizes
 * made for a 480-pixel-wide screen and writes the results into static fields of Message for other
 * code to read.
 */
package com.solvolia.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.Toast;

public class EnvironmentShare {
	public static String SD_AbsoultDIR = "/mnt/sdcard";
	public static boolean LOG_TAG = true;
	public static String LOG_FILENAME = "syslog.log";// 日志
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static int LOG_MAX_SIZE = 10 * 1024 * 1024;// 10M
	private static final String PictureFormat = ".jpg";
	private static final String VideoFormat = ".3gp";

	public static void showToast(Activity activity, String content,
			boolean showTimes) {
		// A null or empty message shows nothing; showTimes true selects the long duration.
		if (content == null || content.equals(""))
			return;
		int showTime = Toast.LENGTH_SHORT;
		if (showTimes) {
			showTime = Toast.LENGTH_LONG;
		}
		Toast.makeText(activity, content, showTime).show();
	}

	public static void showToastAndTitle(Activity activity, String msg,
			boolean showTimes) {
		activity.setTitle(msg);
		showToast(activity, msg, showTimes);
	}

	/**
	 * Flag 0 returns the device id, flag 1 the line number with null turned into ""; any other
	 * flag returns null.
	 */
	public static String getIMEI(Context cont, int flag) {
		String result = null;
		TelephonyManager telephoneManager = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (flag) {
		case 0: {// 获取IMEI
			result = telephoneManager.getDeviceId();
		}
			break;
		case 1: {// 获取电话号码
			result = telephoneManager.getLine1Number();
			if (result == null || "".equals(result))
				result = "";
		}
			break;
		}
		return result;
	}

	/**
	 * 根据屏幕分辨率进行widget尺寸的动态缩放
	 */
	public static void getViewWHbyScreen(int screenWidth, int screenHeight) {
		if (screenWidth <= 0 || screenHeight <= 0) {
			return;
		}
		final int screanWidthStand = 480;
		final int title_StandHeight = 73;
		final int title_StandWidth = 130;
		final int content_StandWidth = 280;
		try {
			// Integer math truncates: for 720 x 1280, title width is 720*130/480 = 195, content
			// width 720*280/480 = 420, and both heights are 2000*73/1334 = 109.
			Message.title_width = screenWidth * title_StandWidth
					/ screanWidthStand;
			Message.content_width = screenWidth * content_StandWidth
					/ screanWidthStand;
			Message.content_height = (screenWidth + screenHeight)
					* title_StandHeight
					/ 1334;
			Message.title_height = Message.content_height;

			Message.CONTENT_PARAMS = new LinearLayout.LayoutParams(Message.content_width,
					Message.content_height);
			Message.TITLE_PARAMS = new LinearLayout.LayoutParams(Message.title_width,
					Message.title_height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
