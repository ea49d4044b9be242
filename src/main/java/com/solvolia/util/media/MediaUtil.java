package com.solvolia.util.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvolia.activity.R;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MediaUtil {

	/**
	 * One upload queue entry for file, as CheckUpdateTable.insertUpFile / insertAutoFile read it:
	 * progress zeroed, the waiting label, the media id as "bitmap", isshare = state.
	 */
	public static Map<String, Object> getFileMap(Context context, File file,
			String mediaId, String uploadId, String state, String spaceid) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, Object> map = new HashMap<String, Object>();
		// The "mime" is the extension: "photo.jpg" gives "jpg".
		String mime = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		map.put("path", file.getPath());
		map.put("f_name", file.getName());
		map.put("ioc", R.drawable.pic_load);
		map.put("f_mime", mime);
		map.put("f_modify", df.format(new Date(file.lastModified())));
		map.put("sel_size", file.length());
		map.put("view_size", StringUtil.FormetFileSize(file.length()));
		map.put("uploadId", uploadId);
		map.put("progress", 0);
		map.put("up_state", context.getResources().getString(R.string.wait_up));
		map.put("up_size", 0);
		map.put("bitmap", mediaId);
		map.put("isprogress", "0");
		map.put("check", "false");
		map.put("spaceid", spaceid);
		map.put("isshare", state);
		return map;
	}

	/**
	 * MediaStore _ID of the image at path, 0 if none.
	 */
	public static int getImageThumbnail(Context context, String path) {
		return getMediaId(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
	}

	/**
	 * MediaStore _ID of the video at path, 0 if none.
	 */
	public static int getVideoThumbnail(Context context, String path) {
		return getMediaId(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
	}

	private static int getMediaId(Context context, Uri uri, String path) {
		if (path == null) {
			return 0;
		}
		int id = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
}
