/*
 * Background service that runs on a worker thread once external storage is mounted and reads the
 * user's settings from the ndsuserInfo preferences. When automatic upload is on and the network
 * rules allow it, it resolves the cloud folder to upload into and passes MediaStore cursors for
 * the user's registered folders to PicAutoUpload. The folder rows come from
 * CheckUpdateTable.getPicDir: the first row decides the cloud folder, share state and space, and
 * every row adds a path prefix to query. The service stops itself after handing off the work, when
 * a check fails, or on any exception.
 */
package com.solvolia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.solvolia.activity.home.PicAutoUpload;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.media.DefultUpPicDir;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutoUpPicService extends Service {
private String homeSpace;
private String uid;
private String space;
private String token;
SharedPreferences preferences;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Calls the no-argument onStart below, not the framework's onStart(Intent, int), so the
		// scan runs once each time the service is created; if storage is not mounted, no thread
		// starts and nothing here calls stopSelf.
		onStart();
	}

	public void onStart()
    {
		preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		//挂载
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
		new Thread(){
			public void run() {
			try {
				String picUp = preferences.getString("imageup", "");
				uid=preferences.getString("userId", "");
				homeSpace=preferences.getString("homeSpace", "");
				space=preferences.getString("space", "");
				String autoId=preferences.getString(uid+"autoId", "");
				String isvideo=preferences.getString(uid+"isvideoup", "0");
				String ispic=preferences.getString(uid+"ispicup", "0");
				token=preferences.getString("usr_token", "");
				//用户登陆后后并且 程序启动 如果此时自动上传图片的开关是打开的，就会自动的上传图片
					if ("1".equals(picUp)) {
						String onwifi = preferences.getString("onlywifi", "");
						Boolean flag = true;
						// An onlywifi value of "0" means uploads need Wi-Fi: the connection must
						// have a non-zero IP and Wi-Fi must be enabled. Any other value leaves
						// flag true.
						if ("0".equals(onwifi)) {
							WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
							WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
							int wifiIp = 0;
							if (wifiInfo != null) {
								wifiIp = wifiInfo.getIpAddress();
							}
							
							if (wifiIp != 0 && mWifiManager.isWifiEnabled()) {
								flag = true;
							} else {
								flag = false;
							}
						}
						if (flag) {
							boolean flag1 =NetConnection.isNetworkAvailable(AutoUpPicService.this);
							if(flag1){
							//执行时上传
								HandlerUtil.netcon=false;
								//获取需要上传图片的文件夹的地址

								List<Cursor> cursors=new ArrayList<Cursor>();
								
								// Only the first row supplies the shared upload settings below, so
								// an empty list throws at list.get(0) and the catch stops the
								// service; String.valueOf turns a missing key into "null".
								List<Map<String, Object>> list = CheckUpdateTable.getPicDir(AutoUpPicService.this, uid);

								//这个是第一个

							String pnames=String.valueOf(list.get(0).get("pnames"));
							// The last path segment becomes the cloud folder name, e.g.
							// "/sdcard/DCIM/Camera" gives "Camera"; with no slash, lastIndexOf is
							// -1 and the whole string is kept.
							String cloudDir= pnames.substring(pnames.lastIndexOf("/")+1);
							String state=String.valueOf(list.get(0).get("isshare"));
							String spaceid=String.valueOf(list.get(0).get("spaceid"));
						    if(list.get(0).get("uploadid")!=null&&!"".equals(list.get(0).get("uploadid"))){
						    	autoId = java.lang.String.valueOf(list.get(0).get("uploadid"));
						    	// A stored id other than "1" is replaced by the result of
						    	// DefultUpPicDir.checkDir; with no stored id, a default folder is
						    	// created and recorded for this user.
						    	if(!"1".equals(autoId)){
						    		autoId=DefultUpPicDir.checkDir(token, autoId, AutoUpPicService.this, uid,spaceid, pnames, cloudDir,state);
						    	}
						    	
						    }else{
						    	//创建默认图片上传文件夹
						    autoId=DefultUpPicDir.getDefultUpPicDir(AutoUpPicService.this,uid,token,space);
						    CheckUpdateTable.updatePicDir(AutoUpPicService.this, uid, pnames,autoId,state,space);
						    }
					    
						    if(autoId!=null&&!"".equals(autoId)){
							//查询各文件夹下的图片和视频
							
								String selections = MediaStore.Images.ImageColumns.DATA + " like ?";
								String selectVideos = MediaStore.Video.VideoColumns.DATA + " like ?";
								Cursor cursorPics = null;
								Cursor cursorVideos = null;
								String[] selectionArgs = new String[1];
								// 指定要返回的字段
								String[] columns = { MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.SIZE };
								String[] columnsVideo = { MediaStore.Video.VideoColumns.DATA,MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,MediaStore.Video.VideoColumns.DISPLAY_NAME,MediaStore.Images.Media.SIZE };
								//在这个过程中可以循环图片文件夹
								for(int i=0;i<list.size();i++){
									String name = java.lang.String.valueOf(list.get(i).get("picdir"));
									// LIKE with a trailing % matches every media path that starts
									// with the folder, including files in its subfolders; the
									// one-element array can be reused because each query runs
									// before the next assignment.
									selectionArgs[0] = name + "%";
									if("1".equals(isvideo)){
									cursorVideos = AutoUpPicService.this.getApplicationContext().getContentResolver()
											.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsVideo,selectVideos, selectionArgs, null);
									if(cursorVideos!=null){
									cursors.add(cursorVideos);
									}
									}
									
									if("1".equals(ispic)){
									cursorPics = AutoUpPicService.this.getApplicationContext().getContentResolver()
											.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,selections, selectionArgs, null);
									cursors.add(cursorPics);
									}
							      }
								//上传图片
								PicAutoUpload pic=new PicAutoUpload(uid, AutoUpPicService.this,cursors);
								// Long.valueOf throws on a non-numeric id, and the catch below
								// handles that by stopping the service.
								pic.setPicUpload(Long.valueOf(autoId),token,space,cloudDir,state);
						   
						   
						    }else{
						    	AutoUpPicService.this.stopSelf();
						    }
							
							}
						}
					}
					AutoUpPicService.this.stopSelf();
			} catch (Exception e) {
				AutoUpPicService.this.stopSelf();
				e.printStackTrace();
			}

			};

		}.start();
		
		}
		

	}

	@Override
    public void onDestroy() {

            super.onDestroy();

    }
	
}
