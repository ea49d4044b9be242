/*
 * Service that starts file-system observers for the current user's registered upload folders and
 * for a fixed set of common camera folders on external storage, so SDCardFileObserver can notice
 * new media. Registered folders come from CheckUpdateTable.getPicDir, and their observers are kept
 * in MyApp's shared map keyed by path, which onDestroy walks to stop them. The fixed-folder
 * observers live in fields of this instance.
 */
package com.solvolia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.SDCardFileObserver;
import com.solvolia.sqliteHelper.CheckUpdateTable;

import java.util.List;
import java.util.Map;

public class UpPicService extends Service {
	String autoId;
	private FileObserver mFileObserverCamera;
	private FileObserver mFileObserverAndro;
	private String userid;
	private String homeSpace;
	private String space;
	private FileObserver mFileObserverPhoto;
	private FileObserver mFileObservermedia;
	private FileObserver mFileObserver142media;
	private FileObserver mFileObserverDcim;
	private FileObserver mFileObserverVideo;
	private String path;
	private MyApp myApp;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Calls the no-argument onStart below rather than the framework callback, so observers are
		// set up once each time the service is created.
		onStart();
	}

	public void onStart() {

		String pathDcim = Environment.getExternalStorageDirectory().getPath();

		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		userid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");

		myApp = (MyApp) getApplicationContext();

		// 更具用户查询监听的文件夹的目录 并添加监听
		List<Map<String, Object>> pathList = CheckUpdateTable.getPicDir(this,
				userid);
		Log.e("dir==============", "" + pathList);
		// 取得用来存储监听对象的Map，用于判断和移除监听的目录
		Map<String, FileObserver> fileSerMap = myApp.getFileSerMap();
		// Each row's picdir value becomes a map key; a path already in the map has its entry
		// replaced by the new observer.
		if (pathList.size() > 0) {
			for (int i = 0; i < pathList.size(); i++) {

				String string = java.lang.String.valueOf(pathList.get(i).get(
						"picdir"));
				// 添加监听的实体类
				SDCardFileObserver fileSer = new SDCardFileObserver(string, this);
				// 开启监听
				fileSer.startWatching();
				// 存入map
				fileSerMap.put(string, fileSer);

			}
			// 存入myApp
			myApp.setFileSerMap(fileSerMap);
		}

		// 监听常用的相册文件夹
		if (mFileObserverDcim == null) {
			// Each fixed folder gets its own observer because FileObserver does not watch
			// subdirectories, so DCIM and DCIM/Camera are watched separately; the null checks keep
			// a field from being replaced while it already holds an observer.
			String path = pathDcim + "/DCIM";
			mFileObserverDcim = new SDCardFileObserver(path, this);
			mFileObserverDcim.startWatching();
		}

		if (mFileObserverCamera == null) {
			String path = pathDcim + "/DCIM/Camera";
			mFileObserverCamera = new SDCardFileObserver(path, this);
			mFileObserverCamera.startWatching();
		}
		if (mFileObserverAndro == null) {
			String path = pathDcim + "/DCIM/100ANDRO";
			mFileObserverAndro = new SDCardFileObserver(path, this);
			mFileObserverAndro.startWatching();
		}
		if (mFileObserverPhoto == null) {
			String path = pathDcim + "/Photo";
			mFileObserverPhoto = new SDCardFileObserver(path, this);
			mFileObserverPhoto.startWatching();
		}
		if (mFileObservermedia == null) {
			String path = pathDcim + "/DCIM/100MEDIA";
			mFileObservermedia = new SDCardFileObserver(path, this);
			mFileObservermedia.startWatching();
		}
		if (mFileObserver142media == null) {
			String path = pathDcim + "/DCIM/142MEDIA";
			mFileObserver142media = new SDCardFileObserver(path, this);
			mFileObserver142media.startWatching();
		}

	}

	@Override
	public void onDestroy() {
		// Observers stay in MyApp's map after being stopped; only their watching ends.
		for (FileObserver observer : myApp.getFileSerMap().values()) {
			stopWatch(observer);
		}
		stopWatch(mFileObserverDcim);
		stopWatch(mFileObserverCamera);
		stopWatch(mFileObserverAndro);
		stopWatch(mFileObserverPhoto);
		stopWatch(mFileObservermedia);
		stopWatch(mFileObserver142media);
		super.onDestroy();
	}

	/**
	 * Null-safe, so fields that were never assigned can be passed.
	 */
	private void stopWatch(FileObserver observer) {
		if (observer != null) {
			observer.stopWatching();
		}
	}

}
