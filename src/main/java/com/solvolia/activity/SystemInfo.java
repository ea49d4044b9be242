/*
 * This class holds screen-dependent UI settings and file-type classification. init reads the
 * display size from an Activity, passes it to EnvironmentShare and Message, and sets PAGE_SIZE.
 * getLevel maps a file extension to the numeric type that the upload code tests.
 */
package com.solvolia.activity;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.solvolia.util.EnvironmentShare;
import com.solvolia.util.Message;

/**
 * 根据不同手机设置UI
 */
public class SystemInfo {

	public static int PAGE_SIZE = 5;

	/**
	 * <B>方法名称：</B>根据屏幕像素分辨率适配<BR>
	 * <B>概要说明：</B>初始化系统的一些参数.<BR>
	 * 
	 * @param context
	 * @return void
	 */
	public static void init(Context context) {
		// The context must be an Activity, or the cast throws.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		EnvironmentShare.getViewWHbyScreen(dm.widthPixels, dm.heightPixels);
		Message.mobile_width = dm.widthPixels;
		Message.mobile_height = dm.heightPixels;
		
		// Examples by height: 1280 gives 13, 900 gives 9, 700 gives 8, and 480 gives 7. Heights
		// from 641 to 853 fall to 8.
		if (dm.heightPixels >= 970) {
			PAGE_SIZE = 13;
		} else if (dm.heightPixels >= 854) {
			PAGE_SIZE = 9;
		} else if (dm.heightPixels <= 640) {
			PAGE_SIZE = 7;
		} else {
			PAGE_SIZE = 8;
		}
		
	}

	/**
	 * 
	 * <B>方法名称：</B>文件扩展名获取层级<BR>
	 * <B>概要说明：</B>返回参数为具体文件类型数据。<BR>
	 * 
	 * @param mime
	 *            扩展名
	 * @return 层级
	 */
	public static int getLevel(String mime) {

		int level;
		// "directory" is matched case-sensitively. Each list is wrapped in commas, so "jp" cannot
		// match "jpg"; unknown extensions give 5, and "apk" matches in any case.
		if ("directory".equals(mime)) {
			// 文件夹
			level = 1;
		}else if (",gif,jpg,jpeg,png,bmp,".indexOf("," + mime.toLowerCase() + ",") >= 0) {
			// 图片
			level = 2;
		} else if (",mp3,wav,ra,ram,m4a,wma,mid,ogg,acc,amr,imy,rav,".indexOf("," + mime.toLowerCase() + ",") >= 0) {
			// 音频
			level = 3;
		} else if (",pdf,doc,docx,xls,xlsx,ppt,pptx,".indexOf("," + mime.toLowerCase() + ",") >= 0) {
			// 文档
			level = 4;
		} else if(",mp4,3gp,rm,avi,".indexOf("," + mime.toLowerCase() + ",") >= 0){
			// 视频
			level = 6;
		} else if ("apk".equalsIgnoreCase(mime)) {
			// apk
			level = 7;
		} else {
			// 其他
			level = 5;
		}
		return level;
	}

}
