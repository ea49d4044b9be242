/*
 * Shows a grid of the picture files in one folder, chosen by the "fid" intent extra, for the user
 * saved in shared preferences. On creation it first fills the grid from a locally cached JSON
 * listing. If the network is up, it then runs a background task that fetches the listing from the
 * server, stores it in the app object, replaces the cache, and passes the list back to update the
 * adapter. Pull-to-refresh runs that task again. Tapping a picture checks storage, copies the
 * item's details into static fields of DonwFile and HandlerUtil, and opens ImagePagerActivity with
 * request code 30; a matching result removes that item from the grid.
 */
package com.solvolia.activity.image;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsynacActiviytthree;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.ImageAdapte;
import com.solvolia.util.NetConnection;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint("NewApi")
public class ImagelistActivity extends AbstractAsynacActiviytthree implements PullToRefreshView.OnHeaderRefreshListener {

	protected static final String TAG = ImagelistActivity.class.getSimpleName();
	Context context;
	PullToRefreshView mPullToRefreshView;
	/**
	 * Current rows shown by the grid; loadinint and refreshStates replace it, and item clicks and
	 * onActivityResult index into it by position.
	 */
	List<FileBean> fileList = new ArrayList<FileBean>();
	protected Handler mHandler = new Handler();
	ImageAdapte adapte;
	String fid;
	private String homeSpace;
	private String space;
	private String uid;

	private String token;
	private ProgressDialog mProgressDialog;
	MyApp myApp;
	private ImageView reback;
	private RelativeLayout relativeLayout;
	/**
	 * 1 when the cache gave at least one row, 0 when it gave none; only 0 makes the task show the
	 * full-screen loading layout in place of the grid.
	 */
	private int localstate = 1;

	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	private FileInfo fileInfo;

	// 消息
	Handler updateDate = new Handler() {
		// Codes: 1 shows the round progress dialog, 2 closes it, 3 reports a failed server
		// connection and finishes the activity, 4 asks for an SD card, 5 reports too little SD
		// space, 6 reports bad picture data; other codes are ignored. Posting here lets background
		// code reach the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(
						ImagelistActivity.this, R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(context, "连接服务器失败!", true);
				ImagelistActivity.this.finish();
				break;
			case 4:
				ShowDialog.showMessageInToast(context, "请插入SD卡", true);
				break;
			case 5:
				ShowDialog.showMessageInToast(context, "SD卡空间不足", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(context, "图片数据错误，无法查看",
						true);
				break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = ImagelistActivity.this;
		setContentView(R.layout.activity_imagelist);
		fileInfo = new FileInfo(context);
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
        reback=(ImageView)findViewById(R.id.reback);
        reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ImagelistActivity.this.finish();
				
			}
		});
		myApp = (MyApp) getApplicationContext();
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		relativeLayout.setVisibility(View.INVISIBLE);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_gridviewlist_refresh_view);
		listView = (GridView) findViewById(R.id.imagelist_gridview);
		listView.setBackgroundDrawable(null);
		listView.setSelector(new ColorDrawable(0));// 去掉单击item的背景色
		// Any exception in the setup below is swallowed, leaving the activity open with whatever
		// state was built so far.
		try {
			//获取用户信息
			SharedPreferences preferences = this.getSharedPreferences(
					"ndsuserInfo", MODE_PRIVATE);
			// Missing preferences default to empty strings, which are passed on to the server and
			// cache queries as they are.
			uid = preferences.getString("userId", "");
			homeSpace = preferences.getString("homeSpace", "");
			space = preferences.getString("space", "");
			token = preferences.getString("usr_token", "");
			
			// Copied into static fields of HandlerUtil so other screens read the same credentials.
			HandlerUtil.uid = uid;
			HandlerUtil.token = token;
			fid = getIntent().getStringExtra("fid");
			
			// Must run before the task starts: it creates the adapter that refreshStates writes
			// into and sets localstate, which onPreExecute reads.
			loadinint();

			boolean flag = NetConnection.isNetworkAvailable(this);
			if (flag) {
				new DownloadStatesTask(this).execute();
			} else {
				// Code 2 closes the progress dialog, if one is showing, before the activity
				// finishes.
				Message msg = new Message();
				msg.what = 2;
				updateDate.sendMessage(msg);
				ShowDialog.showMessageInToast(context, "网络异常!", true);

				this.finish();

			}

		} catch (Exception e) {

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// adapte is null only if onCreate failed before loadinint; otherwise the rows are redrawn
		// in case the data changed while the screen was hidden.
		if (adapte != null) {
			adapte.notifyDataSetChanged();
		}
	}

	/**
	 * 更新列表内容。
	 * 
	 * @param problemstatesList
	 *            网络请求返回的列表数据
	 */
	private void refreshStates(final List<FileBean> problemstatesList) {
		// A null list leaves the grid untouched; an empty list swaps in the k_pic background as an
		// empty-state image.
		if (problemstatesList != null) {
			if (problemstatesList.size() < 1) {
				listView.setBackgroundResource(R.drawable.k_pic);
			} else {
				listView.setBackgroundDrawable(null);
			}

			// The same list instance becomes the activity's list, HandlerUtil's shared list and
			// the adapter's data, so a later remove in onActivityResult shows in all three.
			fileList = problemstatesList;
            HandlerUtil.filePathList=problemstatesList;
			adapte.pkInfos = fileList;
			
			adapte.notifyDataSetChanged();

		}
	}

	/**
	 * 
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {


		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag) {
			// The header is closed right away with the current time, before the fetch starts, so
			// it does not wait for the result.
			mPullToRefreshView.onHeaderRefreshComplete(new Date()
					.toLocaleString());
			mPullToRefreshView.onHeaderRefreshComplete();
			
			//联网 请求数据 更新数据
			new DownloadStatesTask(this).execute();

		} else {

			ShowDialog.showMessageInToast(context, "网络异常", true);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 30 is both the request code used when opening ImagePagerActivity and the result code
		// expected back when a picture is removed.
		if (requestCode == 30 && resultCode == 30) {

			try {
				// The position defaults to 0 when the extra is missing; a null intent or an
				// out-of-range index falls into the catch and only shows a toast.
				int i = data.getIntExtra("mposition", 0);
				fileList.remove(i);
				adapte.notifyDataSetChanged();
			} catch (Exception e) {
				ShowDialog.showMessageInToast(context, "系统错误", false);
			}
		}
	}

	// 请求网络
	private class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<FileBean>> {
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity, String otherParam) {// 两个参数的构造
			super(activity);

		}

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An empty cache means there is nothing to show yet, so the grid stays hidden behind
			// the loading layout until refresh runs.
			if (localstate == 0) {
				relativeLayout.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected List<FileBean> doInBackground(String... params) {
			// Starts as the current list, so a failed fetch returns the rows already on screen.
			List<FileBean> result = fileList;
			try {
				String content = "";

				JaltaDor jaltaDor1 = new JaltaDor();
				try {
					// If this throws, content stays empty, so the check below also sends code 3.
					content = jaltaDor1.getPicFile(fid, "-1", "-1", uid,
							token,"PIC");
				} catch (Exception e) {

					Message msg = new Message();
					msg.what = 3;
					updateDate.sendMessage(msg);

				}

				if (!"".equals(content) && content != null) {

					Gson gson = new Gson();              //将json串转化为类
					FileListBean filebean;
					try {
						// A parse failure falls back to an empty FileListBean; a null bean yields
						// an empty list.
						filebean = gson.fromJson(content, FileListBean.class);
					} catch (Exception e) {
						filebean = new FileListBean();   
						e.printStackTrace(); 
					}

					
					if (filebean!=null) {
						result = filebean.getFiles();
					} else {
						result = new ArrayList<FileBean>();
					}

				} else {
					// Code 3 shows the failure toast and finishes the activity.
					Message msg = new Message();
					msg.what = 3;
					updateDate.sendMessage(msg);
				}
				// This runs in both branches; the cache row for this fid and uid is deleted and
				// rewritten only when the server returned content.
				myApp.setPicList(result); // 保存图片信息
				// Example: for folder fid 12 and user 7, the old cache row for (12, 7) is dropped
				// and the raw JSON is stored with the current date, so the next openlocal("12")
				// reads this response.
				if (content != null && !"".equals(content)) {
				// 删除旧的缓存
				fileInfo.deleteImageInfo(fid, uid);
				// 保存新的缓存
				fileInfo.insertImageInfo(fid, String.valueOf(new Date()),
						content, uid);
				}

			} catch (Exception e) {
				// Any other failure is only logged, and the result computed so far is returned.
				Log.e(TAG, e.getMessage(), e);
			}

			// The field is replaced only by refresh, on the UI thread.
			return result;
		}

		/**
		 * Takes the task's result; after updating the adapter it hides the loading layout and
		 * shows the grid, even when the fetch failed.
		 */
		protected void refresh(final List<FileBean> problemstatesList) {

			refreshStates(problemstatesList);
			relativeLayout.setVisibility(View.INVISIBLE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back closes the activity directly, the same as the back arrow.
	 */
	public void onBackPressed() {

		super.finish();

	}
	
	//判断文件大小
	private boolean thinkFileSize(Object obj) {
		// A null size counts as 0; any other value must print as a decimal long, or parseLong
		// throws NumberFormatException to the caller.
		String f_size =String.valueOf(obj==null?"0":obj);
		long size = Long.parseLong(f_size);
		boolean state
 = true;
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long availableBlocks = sf.getAvailableBlocks();
		// Free bytes on external storage are free blocks times block size; for example, 1000
		// blocks of 4096 bytes give 4,096,000 bytes.
		long sdsize = availableBlocks * blockSize;//获取sd卡剩余空间  byte

		// A size of 0 is treated as bad data (code 6). A size at least equal to the free space,
		// say 5,000,000 against 4,096,000, gives code 5. Both return false, which stops the
		// picture from opening.
		if (Long.parseLong("0") == size) {
			Message msg = new Message();
			msg.what = 6;
			updateDate.sendMessage(msg);
			 state
 = false;

		} else if (size >= sdsize) {
			Message msg = new Message();
			msg.what = 5;
			updateDate.sendMessage(msg);
			 state
 = false;
		} 

		return state
;
	}

	// 查询本地
	public List<FileBean> openlocal(String f_id) {
		// This local list hides the field; the caller assigns the returned value itself.
		List<FileBean> fileList = new ArrayList<FileBean>();
		try {
			new JaltaDor();
			// Reads the JSON stored by the task for this folder and user; a missing or empty row
			// yields an empty list.
			String content = fileInfo.queryImageInfo(f_id, uid);
			// 检测数据
			if ("".equals(content) || content == null) {
				return new ArrayList<FileBean>();
			} else {

				Gson gson = new Gson();              //将json串转化为类
				FileListBean filebean;
				try {
					filebean = gson.fromJson(content, FileListBean.class);
				} catch (Exception e) {
					filebean = new FileListBean();   
					e.printStackTrace(); 
				}

				
				if (filebean!=null) {
					fileList = filebean.getFiles();
				} else {
					fileList = new ArrayList<FileBean>();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// On failure, code 1 shows the round progress dialog and the list built so far,
			// usually empty, is returned.
			Message ms = new Message();
			ms.what = 1;
			updateDate.sendMessage(ms);
		}
		return fileList;
	}

	// 查看本地数据，有数据加载，没数据提示
	private void loadinint() {
		fileList = openlocal(fid);
		listView.setBackgroundDrawable(null);
		if (fileList.size() < 1) {
			localstate = 0;
		} else {
			localstate = 1;

		}
		// The adapter holds the same list instance as fileList until refreshStates replaces both.
		adapte = new ImageAdapte(
				ImagelistActivity.this,
				fileList,
				(GridView) listView,
				((MyApp) getApplicationContext()).getImageLoader());

		// 点击刷新数据
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,

			int position, long id) {

				// Opening a picture needs mounted external storage; otherwise code 4 asks for an
				// SD card.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// thinkFileSize shows its own toast when it refuses.
					boolean flag = thinkFileSize(fileList.get(position).getF_size());
					if(flag){
					// The chosen item's details reach the next screen through static fields of
					// DonwFile and HandlerUtil, not intent extras; the intent itself carries no
					// data.
					HandlerUtil.position = position;
					DonwFile.mimes = fileList.get(position).getF_mime();//文件类型
					DonwFile.fileId = fileList.get(position).getF_id();
					DonwFile.name = fileList.get(position).getF_name();
					DonwFile.size = Integer.valueOf(fileList.get(position).getF_size());
					DonwFile.ownerName = fileList.get(position).getF_owner_name();
					// 优先使用缩略图名，否则使用压缩图地址
					DonwFile.fthumb = (fileList.get(position).getThumbnailM_name() != null&&!"".equals(fileList.get(position).getThumbnailM_name())) ? fileList
							.get(position).getThumbnailM_name()
							: fileList.get(position).getCompressaddr();
					String fid = fileList.get(position).getF_id();
					String fname = fileList.get(position).getF_name();
					String pname = fileList.get(position).getF_pnames();
					String size = fileList.get(position).getF_size();
					// Turns a bracketed, comma-separated name list into a path; for example,
					// "[a,b]" becomes "/a/b/".
					String parentPath = "/"
							+ pname.replace("[", "").replace("]", "")
									.replace(",", "/") + "/";
					Intent intent = new Intent(ImagelistActivity.this,
							ImagePagerActivity.class);
					HandlerUtil.fid = fid;
					HandlerUtil.position = position;
					HandlerUtil.filename = fname;
					HandlerUtil.size = size;
					
					// Request code 30 matches the check in onActivityResult.
					startActivityForResult(intent, 30);
				}} else {
					Message msg=new Message();
           		 	msg.what=4;
           		 	updateDate.sendMessage(msg);
				}

			}

		});

		listView.setAdapter(adapte);
		adapte.notifyDataSetChanged();
	}

}
