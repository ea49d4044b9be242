/*
 * Shows a grid of the user's picture folders, first from a JSON listing cached in the local
 * FileInfo database under folder id "1", then from the server. loadinint builds the adapter from
 * the cache and sets localstate, which decides whether DownloadStatesTask shows the full loading
 * layout. The task fetches the listing through JaltaDor.getPicDir and writes the raw JSON back to
 * the cache. It then passes the parsed list through refresh to refreshStates. Pull-down refresh
 * reruns the task, and tapping a cell opens ImagelistActivity with that folder's f_id. Background
 * failures reach the UI as messages to updateDate, which shows toasts.
 */
package com.solvolia.activity.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.DataUtil;
import com.solvolia.util.FlordImageLoader;
import com.solvolia.util.ImageFlordAdapte;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

import org.apache.http.message.BasicNameValuePair;

public class ImageflordActivity extends AbstractAsyncActivity implements PullToRefreshView.OnHeaderRefreshListener {
	protected static final String TAG = ImageflordActivity.class.getSimpleName();
	Context context;
	/** 返回 */
	private ImageView reback;
	/**
	 * Message codes handled by updateDate.
	 */
	private final static int CONN_FAIL = 2001;
	private final static int FILE_FAIL = 2002;
	private String uid;
	private String token;
	private String homeSpace;
	private String space;
	
	MyApp myApp;
	/**
	 * Data currently behind the grid, also returned unchanged by the task when the fetch yields
	 * nothing better.
	 */
	List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
	GridView gridview;
	ImageFlordAdapte adapte;
	PullToRefreshView mPullToRefreshView;
	protected Handler mHandler = new Handler();
	private RelativeLayout relativeLayout;
	private FileInfo fileInfo;
	/**
	 * Key of the cached folder listing in the local database.
	 */
	private String fid = "1";
	private int localstate = 1; // 本地数据为空时为0
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The activity is registered with both MyApp and SysApplication.
		MyApp.getInstance().addActivity(this);

		setContentView(R.layout.activity_imageflord);
		SysApplication.getInstance().addActivity(this);
		fileInfo = new FileInfo(context);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_gridview_refresh_view);
		gridview = (GridView) findViewById(R.id.imagefload_gridview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// A transparent selector removes the grid's press highlight.
		gridview.setSelector(new ColorDrawable(0));
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		relativeLayout.setVisibility(View.INVISIBLE);
		SharedPreferences saved = getSharedPreferences("ndsuserInfo", 0);
		uid = saved.getString("userId", "");
		homeSpace = saved.getString("homeSpace", "");
		space = saved.getString("space", "");
		token = saved.getString("usr_token", "");
		myApp = (MyApp) getApplicationContext();
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Must run before the task starts so that adapte exists and localstate is set for
		// onPreExecute.
		loadinint();

		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag) {
			// Clearing the thumbnail memory cache makes the refetched grid reload its images.
			if (FlordImageLoader.memoryCache != null)// 清除内存中的缓存
				FlordImageLoader.memoryCache.clear();
			new DownloadStatesTask(this).execute();
		} else {
			ShowDialog.showMessageInToast(context, "网络异常", true);
		}
	}

	/**
	 * Created with the activity on the main thread, so messages sent from the background task show
	 * their toasts on the UI thread; any other what value, such as the 1 sent by openlocal, shows
	 * nothing.
	 */
	Handler updateDate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
				case CONN_FAIL:
					ShowDialog.showMessageInToast(context, "连接服务器失败", true);
					break;
				case FILE_FAIL:
					ShowDialog.showMessageInToast(context, "没有相关数据", true);
					break;
				}
        }
	};
	
	// 异步任务数据显示
	private class DownloadStatesTask extends AbstractRestTasktwo<String, Void, List<Map<String, Object>>> {

		public DownloadStatesTask(ActivityAsync activity, String otherParam) {
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The full loading layout replaces the grid only when the cache was empty; otherwise
			// the cached grid stays visible during the fetch.
			if (localstate == 0) {
				relativeLayout.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... paramasType) {
			// Defaults to the list on screen, so a failed or partial fetch leaves the grid
			// unchanged.
			List<Map<String, Object>> result = fileList;
			try {
				String content="";
				JaltaDor	jaltaDor1 =new JaltaDor();
	        	try{
	        		// A thrown exception reports CONN_FAIL and leaves content as "", which skips
	        		// parsing and caching.
	        		content = jaltaDor1.getPicDir("-1", "-1", uid, token, space,"PIC");
	        	}catch (Exception e) {
	        		Message msg = new Message();
					msg.what = CONN_FAIL;
					updateDate.sendMessage(msg);
				}
				if (!"".equals(content) && content != null) {
					Map<String, Object> resMap = JsonUtil.getMap(content);
					// A reply without a "files" key is also reported as CONN_FAIL, and the
					// previous list is kept.
					if(resMap.containsKey("files")){
						 result = JsonUtil.getList(resMap.get("files").toString());
					}else{
						Message msg = new Message();
						msg.what = CONN_FAIL;
						updateDate.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = CONN_FAIL;
					updateDate.sendMessage(msg);
				}
				// The cached row is replaced only when the server returned content, so a failed
				// request keeps the previous listing.
				if (!"".equals(content) && content != null) {
					// Delete then insert keeps at most one cached row for this fid and uid.
					fileInfo.deleteImageInfo(fid,uid); // 删除本地一条json
					fileInfo.insertImageInfo(fid, DataUtil.getFileName(), content,uid);
				}
				
			} catch (Exception e) {
				// A parse failure after a successful fetch is logged, and result holds whatever
				// was assigned before it.
				Log.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		/**
		 * Passes the list to refreshStates and then swaps the loading layout back for the grid.
		 */
		protected void refresh(List<Map<String, Object>> result) {
			refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null list is ignored; an empty list shows the k_pic background in place of the grid
	 * content.
	 */
	private void refreshStates(List<Map<String, Object>> states) {
		if (states != null) {
			if (states.size() < 1) {
				gridview.setBackgroundResource(R.drawable.k_pic);
			} else {
				gridview.setBackgroundDrawable(null);
			}
			fileList = states;
			// The adapter's list field is replaced directly, so notifyDataSetChanged is required
			// for the grid to redraw.
			adapte.pkInfos = fileList;
			adapte.notifyDataSetChanged();
		}
	}

	/** 下拉刷新 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (flag) {
				if (FlordImageLoader.memoryCache != null) {// 清除内存中的缓存
					FlordImageLoader.memoryCache.clear();
				}
				// The header is marked complete before the task starts, so the pull indicator
				// closes without waiting for the data.
				mPullToRefreshView.onHeaderRefreshComplete(new Date().toLocaleString());
				mPullToRefreshView.onHeaderRefreshComplete();
				new DownloadStatesTask(this).execute();
			} else {
				ShowDialog.showMessageInToast(context, "网络异常", true);
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * 从本地查询数据处理
	 */
	public List<Map<String, Object>> openlocal(String f_id) {

		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		try {
			new JaltaDor();
			String content = fileInfo.queryImageInfo(f_id,uid);
			if ("".equals(content) || content == null) {
				return new ArrayList<Map<String, Object>>();
			} else {
				Map<String, Object> resMap =JsonUtil.getMap(content);
				if (resMap == null) {
					return new ArrayList<Map<String, Object>>();
				}
				// A missing "code" key throws; the exception is caught and the empty list created
				// above is returned.
				if (resMap.get("code").toString().equals("0")) {
					fileList = JsonUtil.getList(resMap.get("files")
							.toString());
				} else {
					fileList = new ArrayList<Map<String, Object>>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			updateDate.sendMessage(ms);
		}
		return fileList;
	}

	private void loadinint() {
		 
		// The local variable in openlocal shadows this field, so only this assignment changes the
		// grid's data.
		fileList = openlocal(fid);
		gridview.setBackgroundDrawable(null);
		// An empty cache sets localstate to 0, which makes the first fetch show the loading
		// layout.
		if (fileList.size() < 1) {
			localstate = 0;
		}else{
			localstate = 1;
		}
		adapte = new ImageFlordAdapte(this, fileList, gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				boolean flag = NetConnection.isNetworkAvailable(ImageflordActivity.this);
				if (flag) {
					try {
						// Reads the outer fileList at click time, so it follows the list installed
						// by refreshStates; a missing f_id becomes the string "null".
						String fid = String.valueOf(fileList.get(position).get("f_id"));
						IntentUtil.start_activity(ImageflordActivity.this, ImagelistActivity.class, new BasicNameValuePair("fid", fid));
						
					} catch (Exception e) {
					}
				} else {
					ShowDialog.showMessageInToast(context, "网络异常!", true);
				}
			}
		});
		gridview.setAdapter(adapte);
		adapte.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Calls finish directly instead of the default back handling.
		super.finish();
		
	}
}
