/*
 * Finds device photos that have not yet been recorded as auto-uploaded for a user, adds them to
 * the upload queue, and starts the upload service. The entry point is setPicUpload. It walks the
 * MediaStore image cursors, skips every path already stored in CheckUpdateTable, builds one upload
 * map per new picture, and records the batch in the table and in the shared MyApp state. It calls
 * startUp only when at least one new picture was found. setPicUpload consumes and closes every
 * cursor it was given, so each instance scans its cursor list once.
 */
package com.solvolia.activity.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.StringUtil;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PicAutoUpload {
	private String uid;
	private List<Cursor> cursors;
	private Cursor cursor;
	private Context context;
	private MyApp myApp;	
	private NotificationManager manager;
	private Notification notif ;
	RemoteViews contentView;
	private List<Map<String, Object>> upFileList = new ArrayList<Map<String,Object>>();
	private String token;
	private String space;
	private String autoid;
	private String state;
	private String fname;
	/**
	 * The cursors must expose the ImageColumns.DATA and _ID columns. The application context must
	 * be a MyApp, or the cast throws.
	 */
	public PicAutoUpload(String uid,Context context, List<Cursor> cursors ){
		this.uid = uid;
		this.cursors = cursors;
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
	}
	
	/**
	 * The id is turned into a string for autoid, and the whole scan runs only if StringUtil.isNum
	 * accepts that string.
	 */
	public void setPicUpload(long id,String token,String space,String fname,String state) {
		this.token = token;
		this.space = space;
		this.autoid = String.valueOf(id);
		this.fname = fname;
		this.state = state;
		if(StringUtil.isNum(autoid)){
			// Paths already recorded as auto files for this uid. A picture whose DATA path appears
			// here is skipped.
			List<String> pathList=CheckUpdateTable.getAutoFile(this.context, uid);
			try {
				for (int k = 0; k < cursors.size(); k++) {
					// Each cursor is rewound so the scan starts at the first row. On an empty
					// cursor, isAfterLast is already true and the loop body never runs.
					cursors.get(k).moveToFirst();
					while (!cursors.get(k).isAfterLast()) {
						boolean b = true;
						int index = cursors.get(k).getColumnIndexOrThrow(ImageColumns.DATA);
						String picPath = cursors.get(k).getString(index);
						if(!(pathList.size() >0 && pathList.contains(picPath))){
							String mediaId =  cursors.get(k).getString(cursors.get(k).getColumnIndex(ImageColumns._ID));
							File picFile = new File(picPath);
							// A failure to open the file only prints a stack trace; b stays true,
							// so the picture is still queued.
							try {
									FileInputStream fis = new FileInputStream(picFile);   
							        long fileLength = fis.available();   
							        fis.close();  
							    } catch (Exception e) {  
							        e.printStackTrace();  
							        
							}  
							if(b){
								// The space id comes from the first row of getPicDir. If that
								// result is empty, get(0) throws, the outer catch takes over, and
								// nothing is inserted.
								String spaceid = String.valueOf(CheckUpdateTable.getPicDir(context,uid).get(0).get("spaceid"));
								Map<String,Object> picmap = MediaUtil.getFileMap(context, picFile, mediaId, autoid, state, spaceid);
								// contains compares maps by their entries, so a second identical
								// map for the same file is not added twice.
								if(!upFileList.contains(picmap)){
									upFileList.add(picmap);
								}							
							}
						}
						cursors.get(k).moveToNext();
					}
					cursors.get(k).close();
				}
				Log.e("11upFileList",""+upFileList.size());
				if(upFileList.size() > 0){
					CheckUpdateTable.insertAutoFile(context,upFileList, uid);
					myApp.setInsFileList(upFileList);
					// Both branches add the new count to the old one. For example, a count of 3
					// plus 5 new pictures gives 8.
					if(myApp.getFileCount() == 0){
						myApp.setFileCount(upFileList.size());
					}
					else{
						myApp.setFileCount(myApp.getFileCount()+upFileList.size());
					}
					startUp();
				}			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after an exception, so cursors left open mid-scan are still closed.
				for (Cursor c : cursors) {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
			}	
		}
	}
	/**
	 * Writes the batch to the upload table, then reads back every queued row for this uid into
	 * selFileList. It shows a start notification only when no upload is running, always fires the
	 * upload service action, and finally clears the shared insert list.
	 */
	private void startUp(){		
		CheckUpdateTable.insertUpFile(context, upFileList, uid, "0", myApp.isUpOne(), "1");
		List<Map<String,Object>> selFileList = CheckUpdateTable.getAllTableAndVersion(context, uid, "0");
		myApp.setSelFileList(selFileList);
		if(!myApp.isUpFile()){
			myApp.setFirstUp(true);
		}else{
			myApp.setFirstUp(false);
		}
		// A zero count with rows still queued falls back to the number of queued rows.
		if(myApp.getFileCount() == 0 && selFileList.size() > 0){
			myApp.setFileCount(selFileList.size());
		}
		
		// The notification and the netcon flag are set only when myApp.isUpFile() is false.
		if(!myApp.isUpFile()){
			myApp.setUp(true);
			Intent notifyIntent = new Intent(context, ViewPagerActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
			contentView = new RemoteViews(context.getPackageName(), R.layout.up_content_view);
			notif = new Notification();
			notif.when = 0;
			notif.icon = R.drawable.notif_log;
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			notif.defaults = 1; //默认的声音  
			notif.tickerText = "上传通知";
			contentView.setTextViewText(R.id.lv_file_modify, "开始备份照片");
			notif.contentIntent = pIntent;
			notif.contentView = contentView;
			manager.notify(10020, notif);
			HandlerUtil.netcon = true;
		}
		final Intent sintent = new Intent();
		// The service is started by this implicit action string alone, so the string has to match
		// the action the service declares.
		sintent.setAction("action.UpFileService");
		context.startService(sintent);		
		myApp.getInsFileList().clear();
	}
	

}
