/*
 * Groups every image in the external MediaStore by its parent folder and shows one grid cell per
 * folder. Tapping a cell opens UpImageListActivity for that folder and passes on the extras this
 * screen received. DownloadStatesTask shows the loading view while it fills the static
 * imageFolders list and the path-to-index hashmap, then brings the grid back and reattaches the
 * adapter. The scan starts only when NetConnection reports a network. Leaving by back or the back
 * icon closes the cursor and clears imageFolders.
 */
package com.solvolia.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;
import com.solvolia.util.media.Constant;
import com.solvolia.util.media.ImageUpAdapte;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUpActivity extends AbstractAsyncActivity {
	
	protected static final String TAG = ImageUpActivity.class.getSimpleName();
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static ImageUpActivity imageUpActivity;
	private String token;
	private String uid;
	private String space;
	private String homeSpace;
	private ImageView reback;
	private LayoutInflater mInflater;
	MyApp myApp;
	List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
	private RelativeLayout relativeLayout;
	Context context;
	// 表格
	GridView gridview;
	
	/**
	 * One list shared by reference: the scan fills it, the adapter is given it, and a tapped entry
	 * is handed to UpImageListActivity. It is cleared on create and on leaving.
	 */
	public static ArrayList<Constant.ImageFolderInfo> imageFolders = new ArrayList<Constant.ImageFolderInfo>();
	/**
	 * Maps a folder path to that folder's index in imageFolders, so later images from the same
	 * folder join its entry.
	 */
	HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
	
	ImageUpAdapte adapte;
	
	/**
	 * state, fpid, fpids, fpnames and homeSpace come from the starting intent and go unchanged to
	 * UpImageListActivity.
	 */
	private int state;
	
	Cursor cursor = null;
	
	public ImageLoader imageLoader;
	
	private String fpid;
	
	private String fpids;
	
	private String fpnames;
	
	private static final int CONN_FAIL = 2001;
	private static final int FILE_FAIL = 2002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		imageUpActivity = this;
		MyApp.getInstance().addActivity(this);//添加activity到myapp中
		setContentView(R.layout.activity_image_up);
		SysApplication.getInstance().addActivity(this);
		// 获取用户信息
		SharedPreferences sp = getSharedPreferences("ndsuserInfo",Context.MODE_PRIVATE);
		uid = sp.getString("userId", "");
		space = sp.getString("space", "");
		token = sp.getString("usr_token", "");
		
		state = getIntent().getIntExtra("state", 0);
		homeSpace = getIntent().getStringExtra("homeSpace");
		fpid = getIntent().getStringExtra("fpid");
		fpids = getIntent().getStringExtra("fpids");
		fpnames = getIntent().getStringExtra("fpnames");
		myApp = (MyApp) getApplicationContext();
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reback();
			}
		});
		
		gridview = (GridView) findViewById(R.id.imagefload_gridview);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		
		gridview.setAdapter(adapte);
		
		// Clearing first drops folders left from an earlier visit, since the static list outlives
		// the activity.
		imageFolders.clear();
		// The adapter is built on the now-empty list and attached to the grid in refreshStates
		// once the scan ends.
		adapte = new ImageUpAdapte(this, imageFolders, gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						try {
							Intent intent = new Intent(ImageUpActivity.this, UpImageListActivity.class);
							intent.putExtra("state", state);
							intent.putExtra("fpid", fpid);
							intent.putExtra("fpnames", fpnames);
							intent.putExtra("fpids", fpids);
							intent.putExtra("homeSpace", homeSpace);
							// The chosen folder goes through a static field, not the intent.
							UpImageListActivity.directoryInfo = imageFolders.get(position);
							startActivity(intent);
						} catch (Exception e) {

						}
					}
				});
				
		// Without a network the scan never starts and the grid stays empty.
		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag) {
			new DownloadStatesTask(this).execute();
		} else {
			ShowDialog.showMessageInToast(context, "网络异常", true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		reback();
	}
	
	private void reback() {
		try {
			// Closing here covers leaving before the scan reaches its own close.
			if (cursor != null) {
				cursor.close();
			}
			imageFolders.clear();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while leaving is reported through updateDate as the no-data toast.
			Message msgs = new Message();
			msgs.what = FILE_FAIL;
			updateDate.sendMessage(msgs);
		}
	}
	
	/**
	 * 扫描图片
	 */
	private class DownloadStatesTask extends AbstractRestTasktwo<String, Void, List<Map<String, Object>>>{
		
		private Map<String, String> message;
		
		public DownloadStatesTask(ActivityAsync activity){
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity, String version){
			super(activity);
		}
		
		/**
		 * The loading view stands in for the grid until refresh runs.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			relativeLayout.setVisibility(View.VISIBLE);
			gridview.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected List doInBackground(String... params) {
			try{
				// 定义要获取的列
				String[] columns = { MediaStore.Images.Media.DATA,
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.TITLE,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.SIZE };
				// 获取图片
				cursor = context.getContentResolver()
						.query(MediaStore.Images.Media.getContentUri("external"), 
								columns, null, null, null);
				
				// count is the next free index in imageFolders and the value stored in hashmap for
				// each new folder. Images /a/1.jpg, /b/2.jpg, /a/3.jpg give /a index 0 with two
				// paths and /b index 1.
				int count = 0;
				
				while (cursor.moveToNext()) {
					// 整理路径
					String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// 媒体ID
					int ringtoneID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					// An image's folder is the parent of its DATA path.
					File f = new File(data);
					String folderPath = f.getParent();
					if (hashmap.containsKey(folderPath)) {
						int i = hashmap.get(folderPath);
						imageFolders.get(i).filePathes.add(data);
						imageFolders.get(i).meidIds.add(ringtoneID);
						// filePathes, meidIds and checked grow together, so one index names one
						// image in all three; 0 marks it unchecked.
						imageFolders.get(i).checked.add(0);
					}else {
						hashmap.put(folderPath, count);
						Constant.ImageFolderInfo imageinfo = new Constant.ImageFolderInfo();
						imageinfo.filePathes.add(data);
						imageinfo.meidIds.add(ringtoneID);
						imageinfo.checked.add(0);
						
						File f1 = new File(folderPath);
						String name = f1.getName();
						// The cell title is the folder's last path segment, "Camera" for
						// "/sdcard/DCIM/Camera".
						imageinfo.name = name;
						
						imageFolders.add(count, imageinfo);
						
						count++;
					}
				}
			}catch(Exception e){
				// Any error, including a null cursor from the query, ends the scan; folders
				// gathered so far are still returned.
				Log.e(TAG,e.getMessage(),e);
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// refreshStates does not use this value; the adapter already holds imageFolders
			// itself.
			return imageFolders;
		}

		@Override
		protected void refresh(List<Map<String, Object>> result) {
			refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			gridview.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshStates(List<Map<String, Object>> states) {
		// Reattaching the adapter makes the grid rebuild from the now-filled imageFolders.
		gridview.setAdapter(adapte);
		adapte.notifyDataSetChanged();
	}
	
	/**
	 * Created on the main thread, so its toasts run there whoever sends the message.
	 */
	Handler updateDate = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONN_FAIL:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;
			case FILE_FAIL:
				ShowDialog.showMessageInToast(context, "没有相关数据",true);
				break;
			default:
				break;
			}
		}
	};
}
