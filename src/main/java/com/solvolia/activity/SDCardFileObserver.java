/*
 * This observer watches one directory for finished writes and moved-in files, and it uploads
 * images, plus videos when the per-user video setting is "1". On each event it rereads the
 * ndsuserInfo settings and checks the watched directory against the user's configured picture
 * directories. It resolves the upload folder id (autoId) from the first configured row and
 * classifies the file by extension. It then hands off to upFile, which checks the auto-upload and
 * Wi-Fi-only settings. From there, sharePic looks up the media store id and builds the file map,
 * and startUp writes the tables, updates MyApp, starts the upload service and notifies on a first
 * upload. level, autoId, uid, mpath and date are set in onEvent and read by those later methods.
 */
package com.solvolia.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvolia.service.UpPicService;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.DataUtil;
import com.solvolia.util.StringUtil;
import com.solvolia.util.media.DefultUpPicDir;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自动上传配置文件观察者
 */
public class SDCardFileObserver extends FileObserver {
	
	/**
	 * Log lines from this observer appear under UpPicService's simple class name.
	 */
	protected static final String TAG = UpPicService.class.getSimpleName();
	/**
	 * level holds the getLevel type of the current file: 2 is an image and 6 is a video. sharePic
	 * uses it to pick the media store table.
	 */
	private int level=0;
	private NotificationManager manager;
	private Notification notif;
	RemoteViews contentView;
	private List<Map<String, Object>> upFileList=new ArrayList<Map<String, Object>>();
	
	private String homeSpace,space,uid;
	private String picUp,onwifi;
	private String date,token;
	Context mcontext;
	private MyApp myApp;
	String autoId;
	private String state;
	
	/**
	 * dir is the watched directory. It is used to match the configured directories and to build
	 * the full file path, because event paths are relative to it.
	 */
	public String dir;
	private String mpath;
	
	public SDCardFileObserver(String path, int mask) {
		super(path, mask);
	}
	
	
	/**
	 * This constructor watches all events. The directory and context are kept because onEvent
	 * needs both.
	 */
	public SDCardFileObserver(String path,Context context) {
		super(path);
		dir = path;
		mcontext = context;
	}

	@Override
	public void onEvent(int event, String path) {
		// Masking with ALL_EVENTS drops flag bits such as the directory flag, so the switch
		// compares only the event type.
		int action = event & FileObserver.ALL_EVENTS;
		mpath = path;
		// Settings are reread on every event, so changed preferences apply without recreating the
		// observer.
		SharedPreferences sp=mcontext.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		String userid=sp.getString("userId", "");
		homeSpace=sp.getString("homeSpace", "");
		space=sp.getString("space","");
		
		List<Map<String,Object>> pathList=CheckUpdateTable.getPicDir(mcontext,userid);
		String paths="";
		if(pathList.size()>0){
			for(int i=0;i<pathList.size();i++){
				// This builds a comma-terminated list such as "/a/DCIM,/b/Pics,".
				paths+=pathList.get(i).get("picdir")+",";
			}
		}
	    switch (action) {
	    case FileObserver.CLOSE_WRITE: {
	        // indexOf is a substring match, so a watched /sd/DCIM also matches a configured
	        // /sd/DCIM/Camera.
	        if(paths.indexOf(dir)>=0){
		        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1,
		        // so the whole name is used. For example, "IMG_1.JPG" gives "JPG", which is level
		        // 2 because getLevel lowercases it.
		        int gg=path.lastIndexOf(".")+1;
		        String dir=path.substring(gg,path.length());
		        	level=SystemInfo.getLevel(dir);
					myApp=(MyApp) mcontext.getApplicationContext();
					SharedPreferences sf=mcontext.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
					date = DataUtil.getDate();
					uid=sf.getString("userId", "");// 用户的ID
			        homeSpace=sf.getString("homeSpace", "");// 家庭空间的ID
					space=sf.getString("space","");
					onwifi=sf.getString("onlywifi", "");// 是否只在有wifi的时候上传
					picUp=sf.getString("imageup","");//获取自动上传 的配置

					autoId=sf.getString(uid+"autoId", "");
					token=sf.getString("usr_token", "");
					
					String  isVideoUp=sf.getString(uid+"isvideoup", "0");// 视频被拍下的时候 自动上传
					sf.getString(uid+"ispicup", "0");
						List<Map<String,Object>> picDirs=CheckUpdateTable.getPicDir(mcontext,uid);
						// Only the first configured row supplies the folder name, share state and
						// space id, whichever directory raised the event.
						String pnames=String.valueOf(picDirs.get(0).get("pnames"));
						String fname=pnames.substring(pnames.lastIndexOf("/")+1);
						String picState=String.valueOf(picDirs.get(0).get("isshare"));
						String picSpaceId=String.valueOf(picDirs.get(0).get("spaceid"));
						
						// A stored uploadid is passed through DefultUpPicDir.checkDir, whose
						// result becomes autoId. Otherwise a default id is fetched and saved with
						// updatePicDir, so later events take this first branch.
						if(picDirs.get(0).get("uploadid")!=null&&!"".equals(picDirs.get(0).get("uploadid"))){
							autoId=String.valueOf(picDirs.get(0).get("uploadid"));
							autoId=DefultUpPicDir.checkDir(token, autoId,mcontext,uid,picSpaceId,pnames,fname,picState);
						}else{
							// 获取文件上传的ID
							autoId=DefultUpPicDir.getDefultUpPicDir(mcontext, uid, token,space);
							CheckUpdateTable.updatePicDir(mcontext,uid,pnames,autoId,picState,space);
						}

	                // 文件写入后关闭
					if(2==level || isVideoUp.equals("1") && 6==level){
						upFile();
					}
					
		        }
	        break;
	    }
	    // A file moved into the directory goes through the same steps as a completed write.
	    case FileObserver.MOVED_TO: {
	        if(paths.indexOf(dir)>=0){
				int gg=path.lastIndexOf(".")+1;
				String dir=path.substring(gg,path.length());
					level=SystemInfo.getLevel(dir);
					myApp=(MyApp) mcontext.getApplicationContext();
					SharedPreferences sf=mcontext.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
					date = DataUtil.getDate();
					uid=sf.getString("userId", "");// 用户的ID
			        homeSpace=sf.getString("homeSpace", "");// 家庭空间的ID
					space=sf.getString("space","");
					onwifi=sf.getString("onlywifi", "");// 是否只在有wifi的时候上传
					picUp=sf.getString("imageup","");//获取自动上传 的配置

					autoId=sf.getString(uid+"autoId", "");
					token=sf.getString("usr_token", "");
					String  isVideoUp=sf.getString(uid+"isvideoup", "0");// 视频被拍下的时候 自动上传
					sf.getString(uid+"ispicup", "0");
						List<Map<String,Object>> picDirs=CheckUpdateTable.getPicDir(mcontext,uid);
						String pnames=String.valueOf(picDirs.get(0).get("pnames"));
						String fname=pnames.substring(pnames.lastIndexOf("/")+1);
						String picState=String.valueOf(picDirs.get(0).get("isshare"));
						String picSpaceId=String.valueOf(picDirs.get(0).get("spaceid"));
						
						if(picDirs.get(0).get("uploadid")!=null && !"".equals(picDirs.get(0).get("uploadid"))){
							autoId=String.valueOf(picDirs.get(0).get("uploadid"));
							autoId=DefultUpPicDir.checkDir(token, autoId,mcontext,uid,picSpaceId,pnames,fname,picState);
						}else{
							// 获取文件上传的ID
							autoId=DefultUpPicDir.getDefultUpPicDir(mcontext, uid, token,space);
							CheckUpdateTable.updatePicDir(mcontext,uid,pnames,autoId,picState,space);
						}
						
	                // 文件被移入目录
					if(2==level || isVideoUp.equals("1") && 6==level){
						upFile();
					}
				
	        }
	        break;
	    }
	    }
		
		
	}
	
	/**
	 * 自动上传 主控方法
	 **/
	private void upFile() {
		boolean canUp = true;
		// Nothing is uploaded unless imageup is "1". When onlywifi is "0", Wi-Fi must be enabled
		// and have a non-zero IP; getIpAddress returns 0 when Wi-Fi is not connected.
		if ("1".equals(picUp)) {
			if ("0".equals(onwifi)) {
				WifiManager mWifiManager = (WifiManager)mcontext.getSystemService( mcontext.WIFI_SERVICE );
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				int ip=0;
				if (wifiInfo==null) {
					ip=0;
				}else{
					 ip=wifiInfo.getIpAddress();
				}
				Log.i(TAG , "$"+ip+"$"+mWifiManager.isWifiEnabled());
				if(ip == 0|| !mWifiManager.isWifiEnabled()) {
							canUp=false;
							Log.i(TAG , "进入上传！！");
				}

			} else {
				canUp = true;
			}
			
			// An empty autoId means no upload folder was resolved, so the file is skipped.
			if (canUp && !"".equals(autoId)) {
				sharePic(mpath);
			}
		}
	}
	
	/**
	 * <B>方法名称：</B>分享装相册行分享<BR>
	 * <B>概要说明：</B>分享装相册行分享<BR>
	 * @param fileName 监听目录下的文件名称
	 * @return void
	 */
	private void sharePic(String fileName) {
		/**上传文件*/
		if(StringUtil.isNum(autoId)){
			/**文件对象*/
			int ringtoneID = 0;
			// The event path is relative, so it is joined to the watched directory to match the
			// media store DATA column.
			String paths=this.dir+"/"+fileName;
			File picFile = new File(paths);
			if(level == 2){
				try{
					// This scans the image table for the row whose DATA equals the full path and
					// takes its _ID. If the file has not been indexed yet, the id stays 0.
					Cursor cursor = mcontext.getApplicationContext().getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,null, null, 
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					cursor.moveToFirst();
					while (cursor.isAfterLast()==false){
						String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						if(paths.equals(data)){
							ringtoneID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							break;
						}
						cursor.moveToNext();
					}
					if (cursor != null) {
						cursor.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(level == 6){
				try{
					Cursor cursor = mcontext.getApplicationContext().getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,null, null, MediaStore.Video.Media.TITLE);
					cursor.moveToFirst();
					while (cursor.isAfterLast()==false){
						String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						if(paths.equals(data)){
							ringtoneID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							break;
						}
						cursor.moveToNext();
					}
					if (cursor != null) {
						cursor.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			/**构造文件Map*/
			List<Map<String, Object>> list=CheckUpdateTable.getPicDir(mcontext, uid);
			String   state=String.valueOf(list.get(0).get("isshare"));
			String spaceid = String.valueOf(list.get(0).get("spaceid"));
			Map<String, Object> picmap = MediaUtil.getFileMap(mcontext, picFile, String.valueOf(ringtoneID),autoId, state,spaceid);
			List<String> pathList = CheckUpdateTable.getAutoFile(mcontext, uid);
			// Paths already in the auto-file table are skipped, so a file seen by both CLOSE_WRITE
			// and MOVED_TO is queued only once.
			if (!pathList.contains(picmap.get("path"))) {
				startUp(picmap);
			}
		}
	}
	
	/**
	 * 上传备份
	 * @param picmap 待上传文件信息
	 **/
	private void startUp(Map<String,Object> picmap){
		try {

			upFileList.add(picmap);

			// The batch is recorded in the auto-file table first, which is what the duplicate
			// check in sharePic reads.
			CheckUpdateTable.insertAutoFile(mcontext, upFileList, uid);
			myApp.setInsFileList(upFileList);
			if(myApp.getFileCount() == 0){
				myApp.setFileCount(upFileList.size());
			}else{
				myApp.setFileCount(myApp.getFileCount() + upFileList.size());
			}
			CheckUpdateTable.insertUpFile(mcontext, upFileList, uid, "0", myApp.isUpOne(),"1");


			List<Map<String ,Object>> selFileList =  
					CheckUpdateTable.getAllTableAndVersion(mcontext, uid,"0");
			myApp.setSelFileList(selFileList);
			// After the upload table is written, the file count is replaced by the number of rows
			// returned for state "0".
			myApp.setFileCount(selFileList.size());
			//本地信息存储日期
			SharedPreferences sp=mcontext.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor sp_editor=sp.edit();
			// The date of this event is stored under the key uid + "updata".
			sp_editor.putString(uid+"updata", date);
			sp_editor.commit();

			// If MyApp reports no upload running, this is a first upload and the service is told
			// so through setFirstUp.
			if(!myApp.isUpFile()){//第一次上传
				myApp.setFirstUp(true);
			}else{
				myApp.setFirstUp(false);
			}
			final Intent sintent = new Intent();
			sintent.putExtra("state", "0");
			sintent.setAction("action.UpFileService");
			// The upload service is started for every queued file. The notification below is
			// posted only when no upload was already running.
			mcontext.startService(sintent);
			if(!myApp.isUpFile()){
				MyApp.setUp(true);

				Intent notifyIntent = new Intent(mcontext,ViewPagerActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(mcontext, 0,notifyIntent, 0);
				manager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
				contentView = new RemoteViews(mcontext.getPackageName(),R.layout.up_content_view);
				notif = new Notification();
				notif.flags = Notification.FLAG_AUTO_CANCEL;
				notif.defaults = Notification.DEFAULT_SOUND; // 默认声音 
				notif.when = 0; 
				notif.icon = R.drawable.notif_log; 
				notif.tickerText = "上传通知";
				contentView.setTextViewText(R.id.lv_file_modify,"开始备份照片"); 

				// 点击通知栏跳转至上传列表
				notif.contentIntent = pIntent; 
				notif.contentView = contentView; 
				// A fixed id of 10020 means repeated first uploads replace the same notification
				// instead of stacking.
				manager.notify(10020, notif); 
			}
			myApp.getInsFileList().clear();

		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
		}
	}
}
