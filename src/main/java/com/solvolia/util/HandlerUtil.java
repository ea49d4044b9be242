/*
 * Global static state shared across screens: picture-screen views and the selected file's
 * identifiers, notification objects, a file list, a string map cache and flags for download,
 * upload and network progress. Every field is public, mutable and unsynchronized, so any code can
 * read or change it at any time.
 */
package com.solvolia.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.entity.FileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerUtil {
	public static TextView delpic;
	public static TextView sharepic;
	public static TextView downpic;
	public static LinearLayout button;
	public static LinearLayout title;
	public static TextView pictitle;
	public static String fid;
	public static String token;
	public static String uid;
	public static String size;
	public static String filename;
	public static int position;
	public static Context context;
	public static Bitmap bmp;
	public static Notification notifi;
	public static NotificationManager manager = null;
	/**
	 * Shared list of file entries; starts empty and is never reset by this class.
	 */
	public static List<FileBean> filePathList = new ArrayList<FileBean>();
	//用来表示是否下载完  
	public static boolean over = true;
	//用来记录NotificationId
	public static int noid = -1;
	//用来判断是否正在后台传
	public static boolean upload = true;
	//用来判断相册是否已经开始启动  
	public static boolean picup = true;
	//用来限制线程并发
	public static int DOWNPOOL = 0; 
	// 用来记录线程进度  
	public static int progress = 0;
    /**
     * String-to-string cache map; entries stay until removed elsewhere.
     */
    public static Map<String,String> imagesCache = new HashMap<String, String>();
    public static boolean picShare = false;
    public static boolean netcon = true ;
    public static boolean sharePic = false;
    public static boolean wifiWaite = false;
    /**
     * Shared list of views; starts empty.
     */
    public static  ArrayList<View> listViews = new ArrayList<View>();
    public static boolean ismove = false;
}
