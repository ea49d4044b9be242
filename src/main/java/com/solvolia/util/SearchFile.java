/*
 * Collects video or audio files known to the MediaStore into a list of maps, with up to 1000
 * entries per call. SearchFiles runs its query only when the given File lists children. It picks
 * the video or audio table by fileType and skips paths containing nds, cache or tmp. For each kept
 * row it fills a map with the name, extension, formatted modification time, sizes and upload-state
 * keys. The cursor is closed in a finally block whatever the outcome.
 */
package com.solvolia.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.solvolia.activity.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFile {
	static SimpleDateFormat dateFormat=new SimpleDateFormat(      
	"yyyy-MM-dd HH:mm:ss"   
	); 
	/**
	 * Appends to selFileList and returns nothing; existing entries are kept, and a fileType other
	 * than "med" or "muc" adds nothing.
	 */
	public static void SearchFiles(File file, List<Map<String, Object>> selFileList,String fileType,Context context) {
		int filenumber=1000;//搜索出的文件数量上限
		Cursor cursor = null;
		if (file != null) {
			File[] files = file.listFiles();
			// A null from listFiles, such as for a missing path or one that is not a directory,
			// ends the call without any query.
			if (files != null) {
				try {
					if (fileType.equals("med")) {
						String[] proj = { MediaStore.Video.Media.DATA,// 视频数据文件
								MediaStore.Video.Media._ID, // id
								MediaStore.Video.Media.TITLE,// 视频的标题
								MediaStore.Video.Media.DISPLAY_NAME,// 视频的显示名称
								MediaStore.Video.Media.SIZE,// 视频大小
								};	
						cursor=context.getContentResolver().query(
								MediaStore.Video.Media.getContentUri("external"), proj,
								null, null, null);
						int imageCount = 0;
						while (cursor.moveToNext()) {
							int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							String path=cursor.getString(pathIndex);
							// nds is matched case-sensitively, cache and tmp in any case; a
							// skipped row does not count toward the limit.
							if(path.indexOf("nds")<0 && path.toLowerCase().indexOf("cache")<0 && path.toLowerCase().indexOf("tmp")<0){
							File picFile = new File(path);
							long date=picFile.lastModified();
							 SimpleDateFormat dateFormat=new SimpleDateFormat(      
								        "yyyy-MM-dd HH:mm:ss"   
								        ); 
							java.util.Date date1= new java.util.Date(date);
							Map<String, Object> map = new HashMap<String, Object>();
							// Takes the text after the last dot. With no dot, lastIndexOf gives -1
							// and the whole name is kept, so clip.mp4 gives mp4 and README gives
							// README.
							String mime = picFile.getName().substring(picFile.getName().lastIndexOf(".")+1);
							String id =  cursor.getString(cursor.getColumnIndex("_id"));
							map.put("path", path);
				            map.put("f_name", picFile.getName());
				            map.put("ioc", R.drawable.med);
				            map.put("f_mime", mime);
				            map.put("f_modify", dateFormat.format(date1));
				            // sel_size holds the raw byte count as a Long; view_size holds the
				            // formatted text from StringUtil.
				            map.put("sel_size", picFile.length());
				            map.put("view_size", StringUtil.FormetFileSize(picFile.length()));
				            map.put("progress", 0);
				            map.put("up_state", context.getResources().getString(R.string.wait_up));
				            map.put("up_size", 0);
				            // The map is added before the last three keys are put, but they still
				            // reach the list because the same object is stored.
				            selFileList.add(map);
				            // bitmap holds the row's MediaStore _id string.
				            map.put("bitmap", id);
				            map.put("check", "false");
				            map.put("isprogress", "0");
							imageCount ++;
							// Stops once exactly 1000 rows have been kept; the finally block
							// closes the cursor.
							if(imageCount==filenumber)
							{
								break;
							}
							}
						}

					} else if (fileType.equals("muc")) {
						String[] proj = { MediaStore.Audio.Media.DATA,// 音频数据源
								MediaStore.Audio.Media._ID,// id
								MediaStore.Audio.Media.TITLE, // 标题
								MediaStore.Audio.Media.DISPLAY_NAME,// 名称
								MediaStore.Audio.Media.SIZE, // 大小
								};	
						cursor=context.getContentResolver().query(
								MediaStore.Audio.Media.getContentUri("external"), proj,
								null, null, null);
						int imageCount = 0;
						while (cursor.moveToNext()) {
							// Video.Media.DATA names the same _data column the audio table has, as
							// both come from MediaColumns.
							int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							String path=cursor.getString(pathIndex);
							if(path.indexOf("nds")<0 && path.toLowerCase().indexOf("cache")<0 && path.toLowerCase().indexOf("tmp")<0){
							File picFile = new File(path);
							long date=picFile.lastModified();
							 SimpleDateFormat dateFormat=new SimpleDateFormat(      
								        "yyyy-MM-dd HH:mm:ss"   
								        );
							java.util.Date date1= new java.util.Date(date);
							Map<String, Object> map = new HashMap<String, Object>();
							String mime = picFile.getName().substring(picFile.getName().lastIndexOf(".")+1);
							map.put("path", path);
				            map.put("f_name", picFile.getName());
				            map.put("ioc", R.drawable.muc);
				            map.put("f_mime", mime);
				            map.put("f_modify", dateFormat.format(date1));
				            map.put("sel_size", picFile.length());
				            map.put("view_size", StringUtil.FormetFileSize(picFile.length()));
				            map.put("progress", 0);
				            map.put("up_state", context.getResources().getString(R.string.wait_up));
				            map.put("up_size", 0);
				            map.put("check", "false");
				            map.put("isprogress", "0");
				            selFileList.add(map);
							imageCount ++;
							if(imageCount==filenumber)
							{
								break;
							}
							}
						}
					}		
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				}
			 }
			}
	
	public static void searchFile()
	{
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
	}
	
	
	//判断字符串是否以数组中任一后缀结尾
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
	    for(String aEnd : fileEndings){
	        if(checkItsEnd.endsWith(aEnd))
	            return true;
	    }
	    return false;
	}

}
