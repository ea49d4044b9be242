/*
 * Service that downloads one file at a time through the JaltaDor SDK into a per-user temp folder
 * on external storage, shows progress in a notification, and copies the finished file to the
 * requested directory. onStart reads the request from the intent, posts the first notification and
 * starts a worker thread. The worker streams the response to disk and sends messages to the
 * main-thread handler, which updates the progress view, does the final copy and posts the result.
 * HandlerUtil.over works as a process-wide busy flag shared with other code, and bound clients
 * poll progress and state through DownloadBinder.
 */
package com.solvolia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.solvolia.activity.R;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class FileDownloadService extends Service {

	static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_NO";
	private boolean cancelled;
	private boolean isDubged;
	static final int SUCCESS = 9;
	String fileId ;
	String uid ;
	String token ;
	String dirName;
	String fileName;
	int filesize ;
	NotificationManager manager;
	Notification notifi ;
	private String tempDir;
	private String savePathString;
	int noid;
	Intent intent;
	int startId;
	Message msg;
	int percent = 0;
	boolean stop = false;
	private Context mContext = this;

	
	private DownloadBinder binder = new DownloadBinder();
	/**
	 * Read by bound clients: percent is 0-100 while downloading and 101 after a failure, while
	 * cancelled and isDubged both turn true at the end of a download whether it succeeded or
	 * failed.
	 */
	public class DownloadBinder extends Binder{		
		public int percent() {
			return percent;
		}
		
		public boolean isCancelled(){
			return cancelled;
		}
		public boolean isDubg(){
			return isDubged;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Runs on the main thread. what 0 cancels all notifications and stops; 9 (SUCCESS) copies the
	 * file and posts completion, or failure when the copy fails; 1 updates progress with arg1 as
	 * percent.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
		if(msg.what == 0){
			
	        // Clears the shared manager reference, then cancels every notification the app has
	        // posted, not just this download's.
	        HandlerUtil.manager = null;
	        manager.cancelAll();
	        stopSelf();
		}
		if(msg.what == SUCCESS){
			boolean saved = copyFile(tempDir, savePathString);
			notifi.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动清除
	         notifi.icon=R.drawable.notif_log;
	         notifi.defaults = Notification.DEFAULT_SOUND;
	         Intent intent = new Intent();
	         PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
	         notifi.setLatestEventInfo(mContext, fileName+(saved ? " 下载完成" : " 下载失败"), saved ? "文件已下载完毕" : "文件未能保存", contentIntent);        
	         manager.notify(noid, notifi);  
	         stopSelf();
		}
		if(msg.what == 1){
			int rate = msg.arg1;
			// Both branches build the same view; a rate above 100 keeps the previous view but
			// still re-posts it.
			if (rate < 100){
				notifi.contentView = new RemoteViews(getPackageName(),R.layout.content_view);
	            notifi.contentView.setTextViewText(R.id.content_view_name, fileName);
	            notifi.contentView.setTextViewText(R.id.content_view_text1, rate+ "%");
	            notifi.contentView.setProgressBar(R.id.content_view_progress,100,rate,false);      
	        }else if(rate == 100){
	            notifi.contentView = new RemoteViews(getPackageName(),R.layout.content_view);
	            notifi.contentView.setTextViewText(R.id.content_view_name, fileName);
	            notifi.contentView.setTextViewText(R.id.content_view_text1, rate+ "%");
	            notifi.contentView.setProgressBar(R.id.content_view_progress,100,rate,false);         
	        }
			//通知栏显示下载进度
			 manager.notify(noid, notifi);
		}
		};
	};


	
	@Override
	public void onCreate() {
		manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		handler.obtainMessage();
		HandlerUtil.manager = manager;
		super.onCreate();
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		// A download starts only when no other is running: over is set false below and set true
		// again when the worker ends, so a request that arrives mid-download is dropped.
		if(intent!=null&&HandlerUtil.over){
		// A random id from 0 to 9998, shared through HandlerUtil.noid and reset to -1 on failure.
		noid = new Random().nextInt(9999);
		HandlerUtil.noid = noid;
		fileId = intent.getStringExtra("fileId");
		uid = intent.getStringExtra("uid");
		token = intent.getStringExtra("token");
		dirName =intent.getStringExtra("dirName");
		fileName = intent.getStringExtra("fileName");
		filesize = intent.getIntExtra("filesize", 0);
		 notifi =new Notification();
         //设置任务栏中下载进程显示的views
         notifi.when = System.currentTimeMillis();
         notifi.contentView = new RemoteViews(getPackageName(),
                 R.layout.content_view);
         
         notifi.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动清除
         notifi.icon=R.drawable.notif_log;
         PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
         notifi.setLatestEventInfo(mContext, fileName+" 下载通知", "", contentIntent);        
         manager.notify(noid, notifi);  
         HandlerUtil.over = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				GetMethod getMethod = null;
				InputStream input = null;
				OutputStream outputStream = null;
				JaltaDor sdk = new JaltaDor();
				try {
					getMethod = sdk.downloadTo(uid,token,fileId,"0");
					 input = getMethod.getResponseBodyAsStream();
				} catch (Exception e) {
					// If the SDK call fails, input stays null; the first read below then throws
					// and the failure path cleans up.
					isDubged = true;
				}
				// getName drops any directory part, e.g. "a/b/c.jpg" becomes "c.jpg"; dirName is
				// joined without a separator, so it must end with one.
				String localName = new File(String.valueOf(fileName)).getName();
				savePathString = dirName+ localName;
				String tempBase = Environment.getExternalStorageDirectory()+"/nds/temp/";
				tempDir = tempBase+uid+"/"+localName;
				 String temp = tempBase+uid;
				 File fileTemp = new File(temp);
				 // Canonical paths resolve ".." in uid, so a temp path that leaves the temp base
				 // makes inTemp false, and the write below is refused with an IOException.
				 boolean inTemp = isInside(new File(tempBase), new File(tempDir));
				 if (inTemp && !fileTemp.exists()) {
				 // mkdir creates only the last level; if the nds/temp parent is missing, it fails
				 // and createNewFile throws into the failure path.
				 fileTemp.mkdir();
				 }
				 
			
				 File diskFile = new File(tempDir);
				
				int DownedFileLength = 0;				
				try {

					if (!inTemp) {
						throw new IOException("Invalid file name");
					}
					if(!diskFile.exists()){
					diskFile.createNewFile();
					}					
					outputStream = new FileOutputStream(diskFile);
					byte[] buffer = new byte[1024];
				
					int len;
					int mrate = 0;
					while ((len = input.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
						DownedFileLength += len;

						// At most one message is sent per chunk, and mrate steps by 5. For
						// filesize 10240 and full 1024-byte chunks, the first chunk (10%) posts 0
						// and the second (20%) posts 5, so the shown rate trails the real one.
						// With filesize 0 the ratio is infinite and every chunk posts 100.
						if(DownedFileLength*100.0/filesize >= mrate && DownedFileLength*100.0/filesize < 100){
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.arg1 = mrate;
							handler.sendMessage(msg);
							mrate += 5;
						}else if(DownedFileLength*100.0/filesize >= 100){
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.arg1 = 100;
							handler.sendMessage(msg);
						}
						if (filesize > 0) {
							// Multiplying as a long avoids int overflow: 30,000,000 bytes times
							// 100 exceeds Integer.MAX_VALUE.
							percent = (int) (DownedFileLength * 100L / filesize);
						}
					}
					
					// The copy to savePathString happens later, on the main thread, when the
					// handler receives SUCCESS.
					Message msg = handler.obtainMessage();
					msg.what = SUCCESS;
					msg.arg1 = 100;
		
					handler.sendMessage(msg);
					cancelled = true;	
					isDubged = true;
					HandlerUtil.over = true;
					outputStream.flush();
				} catch (Exception e) {
					e.printStackTrace();
					if (inTemp) {
						// Deletion is limited to paths shown to be inside the temp base.
						FileUtil.deleteAllFile(tempDir);
					}
					percent=101;
					cancelled = true;	
					isDubged = true;
					HandlerUtil.over = true;
					HandlerUtil.noid = -1;
					stopSelf();
				}finally {
					try {
						if (input != null) {
							input.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();

	}
		
	}

	private static boolean isInside(File base, File file) {
		try {
			// Adding the separator stops a sibling such as "temp2" from matching the base "temp";
			// an I/O error while resolving counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the temp file through the tempDir field, not oldPath, and does so even when oldPath
	 * does not exist. Returns false, keeping the temp file, when the copy fails.
	 */
	private boolean copyFile(String oldPath, String newPath) {

		   try {

		     int bytesum = 0;
		     int byteread = 0;
		     File oldfile = new File(oldPath);
		     // A missing source copies nothing but still returns true.
		     if (oldfile.exists()) { 
		       InputStream inStream = new FileInputStream(oldPath); 
		       try {
		       FileOutputStream fs = new FileOutputStream(newPath);
		       try {
		       byte[] buffer = new byte[5012];
		       while ( (byteread = inStream.read(buffer)) != -1) {
		         bytesum += byteread; 
		         System.out.println(bytesum);
		         fs.write(buffer, 0, byteread);
		       }
		       } finally {
		         fs.close();
		       }
		       } finally {
		         inStream.close();
		       }
		     }
		   FileUtil.deleteAllFile(tempDir);
		   return true;
		   }
		   catch (Exception e) {
		     e.printStackTrace();
		     return false;
		   }

	}
	
	

}
