/*
 * Sets up process-wide services when the application starts: a Volley request queue, an image
 * loader backed by a 50-entry LruCache whose displaced bitmaps move into a soft-reference set,
 * JPush registration under the saved space as alias, optional log capture and a shared icon list.
 * The class also works as a shared holder of upload, delete, share, file-list and search state,
 * which screens read and write through the getters and setters. Activities registered with
 * addActivity are finished together by exit, which then ends the process. JPush reports alias
 * results to gotResult, which re-registers once after a failure.
 */
package com.solvolia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.util.LruCache;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.solvolia.entity.FileBean;
import com.solvolia.util.LogcatHelper;

import java.lang.ref.SoftReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jaltaDor.com.nds.ConfigFile;

/**
 * Implements TagAliasCallback so JPush reports the outcome of setAliasAndTags to gotResult on this
 * instance.
 */
public class MyApp extends Application implements TagAliasCallback {

	/**
	 * Assigned in onCreate to the running application; getInstance creates and keeps a new MyApp
	 * only if it is called before that.
	 */
	private static MyApp instance;
	private Context context;
	private String space;
	private ActivityManager mActivityManager;
	private String TAG = "Application";
	public int whichspace = 1;
	public static boolean up = false;
	/**
	 * Limits gotResult to one re-registration after a failure; a success clears it again.
	 */
	private boolean aliasRetried = false;

	public ImageLoader getImageLoader() {
		return imageLoader;
		}
	/**
	 * Memory cache behind imageLoader; sizeOf is not overridden, so it counts entries rather than
	 * bytes and holds 50 bitmaps of any size.
	 */
	public static LruCache<String, Bitmap> imagesCache = null;
	private static int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 缓存容量为5M
	public static ImageLoader imageLoader;
	public static RequestQueue mQueue;
	/**
	 * Receives bitmaps displaced from imagesCache, held softly so the garbage collector can still
	 * reclaim them under memory pressure.
	 */
	public static HashSet<SoftReference<Bitmap>> mReusableBitmaps = new HashSet<SoftReference<Bitmap>>();

	public static LruCache<String, Bitmap> getImagesCache() {
		return imagesCache;
	}

	public static MyApp getInstance() {
		if(null==instance){
			instance=new MyApp();
		}
		return instance;
	}

	public static boolean hasHoneycombMR1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so getInstance returns this object during the rest of start-up and
		// afterwards.
		instance = this;
		this.context = this;
		// 打印IP地址和MAC地址
		getLocalIpAddress();
		getLocalMacAddress();
		SharedPreferences userInfo = this.getSharedPreferences(
                "ndsuserInfo", 0);
		// An empty space means none is saved, and the push setup below is then skipped.
		space = userInfo.getString("space", "");

		// The saved user id becomes part of the Volley disk cache path, giving each user a
		// separate directory under external storage.
		String uid = userInfo.getString("userId", "");
		//设置cache地址
		Volley.setDEFAULT_CACHE_DIR(Environment
				.getExternalStorageDirectory()
				+ "/nds/temp/"
				+ uid
				+ "/");

		// One queue shared by the whole process through the static mQueue; imageLoader also sends
		// its requests through it.
		mQueue = Volley.newRequestQueue(context
				.getApplicationContext());

		//实例化LruCache
		imagesCache = new LruCache<String, Bitmap>(50) {

			// Runs on eviction and also when a key is replaced or removed, because the evicted
			// flag is not checked; in every case the old bitmap is wrapped and added to
			// mReusableBitmaps, and free heap is logged when DEBUG is on.
			@Override
			protected void entryRemoved(boolean evicted, String key,
										Bitmap oldValue, Bitmap newValue) {
				// 被移出缓存的bitmap转入软引用缓存
				mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
				if(DEBUG) {
				Log.e("free1",String.valueOf(Runtime.getRuntime().freeMemory()));
				}

			}
		};

		// Adapts imagesCache to Volley's ImageCache, so imageLoader looks up and stores bitmaps in
		// memory under the key string it passes in.
		class MyCache implements ImageLoader.ImageCache {
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				imagesCache.put(url, bitmap);
			}

			@Override
			public Bitmap getBitmap(String url) {
				return imagesCache.get(url);
			}
		}
		imageLoader = new ImageLoader(mQueue, new MyCache());
        
        
        // Push is set up only when a space was saved, because the space string is used as the push
        // alias.
        if (!"".equals(space)) {
			//JPush 调试开关
			JPushInterface.setDebugMode(true);
			//JPush 初始化
			JPushInterface.init(this);
			
			// Notifications built by this default builder show notif_log in the status bar;
			// gotResult rebuilds the same builder on retry.
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
					getApplicationContext());
			builder.statusBarDrawable = R.drawable.notif_log;
			JPushInterface.setDefaultPushNotificationBuilder(builder);
			
			//设置别名
			JPushInterface.setAliasAndTags(getApplicationContext(), space, null, this); 
		}
		
		
		//崩溃日志
		if(new Boolean(ConfigFile.getValue("nds4j.debug"))){
			// Reached only when the nds4j.debug value is "true" in any letter case, since new
			// Boolean(String) gives false for any other or null value.
			LogcatHelper.getInstance(this).start();
		}
            
        // Static, so it is filled once per process; each drawable's position is its index: 0 and 1
        // dir, 2 pic_load, 3 muc, 4 doc, 5 file_small, 6 med, 7 apk, 8 zhong11, 9 zhong22, 10
        // ic_launcher, and inserting or reordering one shifts every later index.
        if(bgArrayList == null){
        		bgArrayList = new ArrayList<>();
        		Drawable icon = getResources().getDrawable(R.drawable.dir);
        		bgArrayList.add(icon);
        		icon = getResources().getDrawable(R.drawable.dir);
        		bgArrayList.add(icon);
        		icon = getResources().getDrawable(R.drawable.pic_load);
        		bgArrayList.add(icon);
        		icon = getResources().getDrawable(R.drawable.muc);
        		bgArrayList.add(icon);
        		icon = getResources().getDrawable(R.drawable.doc);
        		bgArrayList.add(icon);
                icon = getResources().getDrawable(R.drawable.file_small);
                bgArrayList.add(icon);
                icon = getResources().getDrawable(R.drawable.med);
                bgArrayList.add(icon);
        		icon = getResources().getDrawable(R.drawable.apk);
        		bgArrayList.add(icon);
        		Drawable icon1 = getResources().getDrawable(R.drawable.zhong11);
        		Drawable icon2 = getResources().getDrawable(R.drawable.zhong22);
        		bgArrayList.add(icon1);
        		bgArrayList.add(icon2);
        		icon = getResources().getDrawable(R.drawable.ic_launcher);
        		bgArrayList.add(icon);
        }
        
	}

	public static boolean isUp() {
		return up;
	}

	public static void setUp(boolean up) {
		MyApp.up = up;
	}
	/**
	 * List of file lists: setAlllist appends a new inner list, updateAlllist adds items into one
	 * by index and deleteAlllist drops one by index.
	 */
	List<List> alllist = new ArrayList<List>();

	public List<String> getShareID() {
		return shareID;
	}

	public void setShareID(List<String> shareID) {
		this.shareID = shareID;
	}

	//将要添加入分享的id保存起来
	List<String> shareID = new ArrayList<String>();

	public List getDelFile() {
		return delFile;
	}

	public void setDelFile(List delFile) {
		this.delFile = delFile;
	}
	List delFile = new ArrayList();
	
	Map<String, FileObserver> fileSerMap = new HashMap<String, FileObserver>();

	public Map<String, FileObserver> getFileSerMap() {
		return fileSerMap;
	}

	public void setFileSerMap(Map<String, FileObserver> fileSerMap) {
		this.fileSerMap = fileSerMap;
	}

	List<List> searchalllist = new ArrayList<List>();

	boolean fileStop = false;
	boolean isUpFile = false;
	boolean firstUp = true;
	boolean delflag = false;
	boolean isInsert = false;
	boolean upOne = false;

	public List<String> getPhotoDirList() {
		return photoDirList;
	}

	public void setPhotoDirList(List<String> photoDirList) {
		this.photoDirList = photoDirList;
	}

	public List<String> photoDirList = new ArrayList<>();

	public boolean isWifi() {
		return isWifi;
	}

	public void setWifi(boolean isWifi) {
		this.isWifi = isWifi;
	}

	/**
	 * Starts true until setWifi changes it.
	 */
	boolean isWifi = true;

	public boolean isAutoShare() {
		return isAutoShare;
	}

	public void setAutoShare(boolean isAutoShare) {
		this.isAutoShare = isAutoShare;
	}

	boolean isAutoShare = false;

	public boolean isInsert() {
		return isInsert;
	}
	
	public boolean isUpOne() {
		return upOne;
	}

	public void setUpOne(boolean upOne) {
		this.upOne = upOne;
	}

	public void setInsert(boolean isInsert) {
		this.isInsert = isInsert;
	}

	int fileCount = 0; //文件总录排重后的数量
	int finishCount = 0; //完成上传的数量
	int upCount = 0; //添加到上传列表的数量

	public int getUpCount() {
		return upCount;
	}

	public void setUpCount(int upCount) {
		this.upCount = upCount;
	}

	public boolean isDelflag() {
		return delflag;
	}

	public void setDelflag(boolean delflag) {
		this.delflag = delflag;
	}

	public boolean isUpFile() {
		return isUpFile;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getFinishCount() {
		return finishCount;
	}

	public void setFinishCount(int finishCount) {
		this.finishCount = finishCount;
	}

	public void setUpFile(boolean isUpFile) {
		this.isUpFile = isUpFile;
	}

	public boolean isFirstUp() {
		return firstUp;
	}

	public void setFirstUp(boolean firstUp) {
		this.firstUp = firstUp;
	}

	public boolean isFileStop() {
		return fileStop;
	}

	public void setFileStop(boolean fileStop) {
		this.fileStop = fileStop;
	}
	List<FileBean> picList = new ArrayList<FileBean>();

	public List<FileBean> getPicList() {
		return picList;
	}

	public void setPicList(List<FileBean> picList) {
		this.picList = picList;
	}

	List liblist = new ArrayList();

	/**
	 * Filled by addActivity; exit finishes only the activities registered here.
	 */
	private List<Activity> activityList=new LinkedList<Activity>();
	/**
	 * Gates the log calls in gotResult and in the cache's entryRemoved.
	 */
	public static boolean DEBUG = true;

	public void addActivity(Activity activity){
		activityList.add(activity);
	}

	public void exit(){
		//进程退出时，停止日志打印
		LogcatHelper.getInstance(this).stop();
		for(Activity act:activityList){
			act.finish();
		}
		// Ends the process after the activities finish, so every static field here is built again
		// on the next launch.
		System.exit(0);
	}
	/**
	 * count and searchcount hold -1 until setCount or setSearchcount assign them.
	 */
	int count=-1;
	int searchcount=-1;
	int delCount = 0;
	//文件管理
	protected List<Map<String, Object>> selFileList = new ArrayList<Map<String,Object>>();
	protected List<Map<String, Object>> finishFileList = new ArrayList<Map<String,Object>>();
	protected int delId = 0;
	protected List<Map<String, Object>> viewList = new ArrayList<Map<String,Object>>();
	protected List<Map<String, Object>> insFileList = new ArrayList<Map<String,Object>>();
	/**
	 * Starts as a placeholder Thread that is never started, so getUpListThread returns a non-null
	 * thread unless setUpListThread is given null.
	 */
	Thread upListThread = new Thread();

	public int getDelCount() {
		return delCount;
	}

	public void setDelCount(int delCount) {
		this.delCount = delCount;
	}
	public int getDelId() {
		return delId;
	}

	public void setDelId(int delId) {
		this.delId = delId;
	}
	public List<Map<String, Object>> getFinishFileList() {
		return finishFileList;
	}

	public void setFinishFileList(List<Map<String, Object>> finishFileList) {
		this.finishFileList = finishFileList;
	}
	public List<Map<String, Object>> getViewList() {
		return viewList;
	}

	public void setViewList(List<Map<String, Object>> viewList) {
		this.viewList = viewList;
	}
	public List<Map<String, Object>> getInsFileList() {
		return insFileList;
	}

	public void setInsFileList(List<Map<String, Object>> insFileList) {
		this.insFileList = insFileList;
	}
	public Thread getUpListThread() {
		return upListThread;
	}

	public void setUpListThread(Thread upListThread) {
		this.upListThread = upListThread;
	}


	public List<Map<String,Object>> getSelFileList() {
		return  selFileList;
	}

	public void setSelFileList(List<Map<String,Object>> datalist) {
		selFileList =datalist;
	}
	public List<List> getAlllist() {
		return alllist;
	}
	/**
	 * Adds datalist's items to the inner list at position id; an id outside 0 to size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public void updateAlllist(List<Map<String,Object>> datalist, int id) {
		alllist.get(id).addAll(datalist);
	}
	public void deleteAlllist(int id) {
		alllist.remove(id);
	}
	public void setAlllist(List<Map<String,Object>> datalist) {
		alllist.add(datalist);
	}
	/**
	 * Removes the element at index size from datalist itself, then appends that list as a new
	 * entry; for example, a 5-item list with size 4 loses its last item and becomes the newest
	 * entry of alllist.
	 */
	public void updatelist(List<Map<String,Object>> datalist,int size) {
		datalist.remove(size);
		alllist.add(datalist);
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}


	public List<List> getSearchalllist() {
		return searchalllist;
	}
	public void setSearchalllist(List<Map<String,Object>> datalist) {
		searchalllist.add(datalist);
	}

	public int getSearchcount() {
		return searchcount;
	}
	public void setSearchcount(int count) {
		this.searchcount = count;
	}
	/**
	 * Replaces the whole search list, unlike setSearchalllist, which appends one entry.
	 */
	public void setSearchalllistt(List<List> searchroot) {
		searchalllist=searchroot;
	}
	public void setAlllistt(List<List> alllistpart) {

		alllist = alllistpart;
	}
	public List getLiblist() {
		return liblist;
	}

	public void setLiblist(List liblist) {
		this.liblist = liblist;
	}

	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver(boolean receiver) {
		this.receiver = receiver;
	}
	public boolean receiver = false;


	/**
	 * Filled in onCreate; the index order of its drawables is listed there.
	 */
	public static ArrayList bgArrayList = null;


	/**
	 * Code 0 means JPush accepted the alias; any other code triggers one full re-initialisation
	 * and a second setAliasAndTags, whose result comes back here. Trace: a first failure sets
	 * aliasRetried and retries, a second failure stops at the break, and a success clears the flag
	 * so a later failure may retry once more.
	 */
	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
        String logs ;
        switch (code) {
        case 0:
            logs = "Set tag and alias success, alias = "+alias+"; tags = "+tags;
            if (DEBUG) Log.i("ok", logs);
            aliasRetried = false;
            break;

        default:
            logs = "Failed with errorCode = " + code +" alias = "+alias+"; tags = "+tags;
            if (DEBUG) Log.e("BAD", logs);

            // 设置失败时重新初始化推送并再次设置别名
            // Only once until a set succeeds, so a lasting failure does not retry without end.
            if (aliasRetried) {
                break;
            }
            aliasRetried = true;
            JPushInterface.init(this);
            // Resumes push if it was stopped, then rebuilds the notification builder as onCreate
            // does before setting the alias again.
            boolean pushStopped=JPushInterface.isPushStopped(this);
            if(pushStopped){
            	JPushInterface.resumePush(this);
            }
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
    		builder.statusBarDrawable = R.drawable.notif_log;
    		JPushInterface.setDefaultPushNotificationBuilder(builder); 	
    		JPushInterface.setAliasAndTags(getApplicationContext(), space,null, this);
        }
		
	}

	/**
	 * Bytes held by a bitmap: getByteCount on API 12 and later, otherwise row bytes times height;
	 * for example, a 100 by 100 ARGB_8888 bitmap gives 400 × 100 = 40000.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap value) {
		if (hasHoneycombMR1()) {
			return value.getByteCount();
		}
		// Pre HC-MT
		return value.getRowBytes() * value.getHeight();
	}
	
	/**
	 * 获得系统可用内存
	 * @return 单位：字节
	 */
	 private long getSystemAvaialbeMemorySize(){
	        //获得MemoryInfo对象
	        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo() ;
	        //获得系统可用内存，保存在MemoryInfo对象上
	        mActivityManager.getMemoryInfo(memoryInfo);
	        return memoryInfo.availMem;
	 }
	 
		/**
		 * Walks every network interface and returns the first non-loopback IPv4 address, logging
		 * it; returns null when there is none or when listing the interfaces throws
		 * SocketException.
		 */
		private String getLocalIpAddress() {
			String wifiIpAdd = null;
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
							enumIpAddr.hasMoreElements();) 
					{
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							Log.e(TAG, "Normal IPV4 Address: " + inetAddress.getHostAddress().toString());
							wifiIpAdd = inetAddress.getHostAddress().toString();
							return wifiIpAdd;
						}
					}
				}
			} catch (SocketException ex) {
				Log.e("WifiPreference IpAddress", ex.toString());
			}
			return wifiIpAdd;
		}
		
		/**
		 * Reads the current Wi-Fi connection info, logs its MAC and its IP as a raw int and in
		 * dotted form, and returns the MAC string.
		 */
		private String getLocalMacAddress() {
			WifiManager wifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			Log.e(TAG, "WIFI MAC Address: " + info.getMacAddress());
			Log.e(TAG, "WIFI First IP Address: " + info.getIpAddress());
			String ipString = intToIp(info.getIpAddress());
			Log.e(TAG, "WIFI Normal IP Address: " + ipString);
			return info.getMacAddress();
		}
		/**
		 * The Wi-Fi IP int keeps the first octet in its lowest byte, so bytes are read from low to
		 * high, and each mask drops sign-extended bits; for example, 0x0101A8C0 yields
		 * 192.168.1.1.
		 */
		private String intToIp(int i) {
			return (i & 0xFF ) + "." +
					((i >> 8 ) & 0xFF) + "." +
					((i >> 16 ) & 0xFF) + "." +
					( i >> 24 & 0xFF) ;
	    }

}
