/*
 * Service that, on a worker thread, deletes rows tied to a date from the start intent out of four
 * local tables, then stops itself.
 */
package com.solvolia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solvolia.sqliteHelper.FileInfo;

public class DeletePastInfo extends Service {

	private FileInfo fileInfo;
	private Context context;
	private  String deletDate ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		fileInfo = new FileInfo(context);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.w("^^^^^^^^^^^^^^^^^^^^^^^^^^^^", "已进入清理数据服务");
		// A null intent carries no date, so only this start is stopped and no delete runs.
		if (intent == null) {
			stopSelf(startId);
			return;
		}
		deletDate = intent.getStringExtra("deletdate");
		new Thread(new Runnable() {
			@Override
			public void run() {
				fileInfo.delete(context, "f_filelist",deletDate);
				fileInfo.delete(context, "image_info",deletDate);
				fileInfo.delete(context, "creatshare_info",deletDate);
				fileInfo.delete(context, "reciveshare_info",deletDate);
				// stopSelf() without an id stops the service even if later starts are still
				// pending.
				stopSelf();
			}
		}).start();
		
	}
}
