/*
 * Holds app-wide static values: message texts, the current user and device ids, screen sizes and
 * the layout parameters built from them, and a shared list of open activities.
 */
package com.solvolia.util;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Message {
	public static String systemError = "网络异常！重新登陆";
	public static String Building = "此功能正在建设中...";
	public static String userID = "";
	public static String Device_ID = "";
	public static int mobile_width = 480;
	public static int mobile_height = 854;
	public static String Mobile = "13800000000";
	
	public static int content_width = 215;
	public static int content_height = 66;

	/**
	 * Integer division evaluated once at class load: 480 gives 1, 960 gives 2, and any width below
	 * 480 gives 0. Later writes to mobile_width change neither this nor the two params below.
	 */
	public static int modulus = mobile_width / 480;
	public static int title_width = 140;
	public static int title_height = 66;
	public static LinearLayout.LayoutParams TITLE_PARAMS = new LinearLayout.LayoutParams(title_width * modulus, title_height * modulus);
	public static LinearLayout.LayoutParams CONTENT_PARAMS = new LinearLayout.LayoutParams(content_width * modulus, content_height * modulus);
	
	public static List<Activity> openActList =new ArrayList<Activity>();
	
}
