/*
 * Shows the signed-in user's pending upload rows and keeps them in step with a background upload
 * service. DownloadStatesTask first reads rows with state "0" from CheckUpdateTable. After that,
 * mreceiver turns each com.upfile.* broadcast into a message for mHandler. Most handler cases
 * reload the rows, rebind ListViewAdapter, and update the "正在上传(n)" counter and
 * ViewPagerActivity's badge. Upload position and run flags are shared through MyApp, and progress
 * comes from the static HandlerUtil.progress. onAttach must run before onCreateView, because
 * init() registers the receiver on the context that onAttach stores.
 */
package com.solvolia.activity.upload;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.android.AbstractRestTaskFragment;
import com.solvolia.android.model.State;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The receiver registered in onCreateView is removed in one of two ways: by a handler case that
 * finds the list empty, or by onDestroyView.
 */
public class UplistActivity extends Fragment {
	/** contents上下文对象 */
	private static Context contents;// 上下文对象
	/** 上传列表为空时的背景图片 */
	private static Drawable drawable = null;
	/** 上传文件列表的ListView对象 */
	ListView uplist;
	ImageView finishButton;
	/**
	 * Header text in the form 正在上传(n), where n is the number of rows currently shown.
	 */
	TextView upNum;
	ImageView upfinishButton;
	ProgressBar progressbar;
	/** 文件列表适配器 */
	ListViewAdapter list;
	/** 主页面的线性布局 */
	private LinearLayout layout;
	private RelativeLayout relativeLayout;
	Bitmap bitmap;
	Bitmap fbitmap;
	/** 出错的上传文件名 */
	private String upname = "";
	private int pregross = 0;
	/** 当前上传文件的索引 */
	private int upCount = 0;

	/**
	 * Taken from the "num" extra of PIC_DEL while MyApp.isReceiver() is false; the UPCOUNT case
	 * shows it on the ViewPagerActivity badge.
	 */
	private int upNumCuont = 0;
	private int Height = 0;
	/** 用户id */
	private String uid;

	/** 提示框对象 */
	Dialog dlgs;

	/**
	 * Static; holds the icon that getView picked last from MyApp.bgArrayList.
	 */
	private static Drawable selimage = null;

	/**
	 * Set in onCreate. It holds the upload state shared with the service: isUpFile, isUpOne, the
	 * up and file counters, firstUp and the selected file list.
	 */
	MyApp myApp;
	/** 上传图片的本地缓存路径 */
	private String path;
	private ReplaceFragment resplace;
	/** 广播 接收上传文件的进度通知 */
	private static final String PROGRESS_RATE = "com.upfile.progress";
	/** 广播 接收上传文件的失败通知 */
	private static final String FIlE_FAIL = "com.upfile.fail";
	/** 广播 上传文件成功 */
	private static final String UP_FINISH = "com.upfile.finish";
	/** 广播 使用空间不足 */
	private static final String SPACE_FAIL = "com.upfile.space";
	/** 广播 文件名超出规定长度 */
	private static final String NAME_LONG = "com.upfile.long";
	/** 广播 文件重名 */
	private static final String NAME_EXIST = "com.upfile.exist";
	/** 广播 本地文件某个被删除 */
	private static final String PIC_DEL = "com.upfile.picdel";
	/** 广播 没有权限上传到该文件夹 */
	private static final String NO_AUTHOR = "com.upfile.author";
	/** 广播 含有特殊字符 */
	private static final String NAME_NOMARK = "com.upfile.nomark";
	/** 广播 本地文件不存在 */
	private static final String NO_FILE = "com.upfile.nofile";
	/** 广播 文件大小超出限制 */
	private static final String FILE_MAX = "com.upfile.max";

	/**
	 * Sent when an upload begins; its "upCount" extra is the index of the row now uploading.
	 */
	private static final String START_UP = "com.upfile.start";

	/** 上传进度条更新消息 */
	private static final int UPDATE_PROGRESS = 1025;
	/** 开始上传进度条更新消息 */
	private static final int UPDATE_START = 1024;

	/**
	 * Reloads every row from the table and refreshes the list, counter and badge. It is posted by
	 * the PIC_DEL broadcast, refresh(), the start-all menu, and failed row binds.
	 */
	private static final int UPDATE_REPLACE = 1023;
	/** 上传失败消息 */
	private static final int UPDATE_FAIL = 1027;
	/** 上传成功 */
	private static final int UPLOAD_COMPLETE = 1026;

	/**
	 * Posted for SPACE_FAIL, when the usable space has run out.
	 */
	private static final int UPDATE_SPACE = 1028;

	/** 删除上传 */
	private static final int UPDATE_DEL = 1029;

	/** 文件名太长 */
	private static final int UPDATE_LONG = 1030;

	/** 超过限制 */
	private static final int UPDATE_FLONG = 1031;

	/** 文件重名 */
	private static final int UPDATE_NAME = 1032;

	/** 没有权限上传到该文件夹 */
	private static final int UPDATE_AUTHOR = 1033;

	/** 特殊字符 */
	private static final int UPDATE_NOMARK = 1034;

	/**
	 * Posted when the local file to upload no longer exists.
	 */
	private static final int UP_NOFILE = 1035;

	/**
	 * Updates only the ViewPagerActivity badge from upNumCuont.
	 */
	private static final int UPCOUNT = 1036;

	/**
	 * Both confirmation dialogs share these buttons; each dialog reassigns them before attaching
	 * its listeners.
	 */
	Button sureButton;
	Button cancelButton;

	/** 上传文件上传列表，用来从数据库获取上传文件信息 */
	List<Map<String, Object>> upFileList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> insList = new ArrayList<Map<String, Object>>();
	/**
	 * updelCount is the row whose delete icon was tapped last; UPDATE_DEL removes that row.
	 */
	int finsishCount = 0, updelCount = 0;
	boolean isStart = true;
	/**
	 * Static and assigned outside this class. UPDATE_REPLACE shows it once as a toast and then
	 * clears it; PIC_DEL unregisters the receiver when it equals 使用空间已满.
	 */
	public static String info;
	/**
	 * True while the single-row cancel dialog is open, so a second call to dialog() dismisses that
	 * dialog instead of opening another.
	 */
	boolean isDlg = false;
	List<Map<String, Object>> uploadList = new ArrayList<Map<String, Object>>();

	private String space;

	/**
	 * Reads the user id and space values from the private "ndsuserInfo" preferences. Every table
	 * query and the cache path built in onCreateView depend on uid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast works only if the application class is MyApp.
		myApp = (MyApp) getActivity().getApplicationContext();
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"ndsuserInfo", Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
	}

	public void onDestroy() {
		super.onDestroy();
	};

	/**
	 * Pairs with init() in onCreateView, so each view that is built and then torn down registers
	 * and unregisters once, unless a handler case has already unregistered.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			contents.unregisterReceiver(mreceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered when the list emptied
		}
	}

	/**
	 * Stores the activity in the static contents before onCreateView needs it, and gets the
	 * ImageLoader that applyScrollListener pauses and resumes.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		contents = activity;
		imageLoader = ImageLoader.getInstance(contents);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_uplist, container, false);

		layout = (LinearLayout) view.findViewById(R.id.up_list_layout);
		relativeLayout = (RelativeLayout) view.findViewById(R.id.loading);
		// Marks the list as loading. OnClick ignores its menu while isInsert is true, and
		// mHandler's case 99 clears the flag.
		myApp.setInsert(true);
		// Cleared again when the user confirms cancel-all.
		HandlerUtil.upload = true;
		if (drawable == null)
			drawable = getActivity().getResources().getDrawable(
					R.drawable.img_jup);

		layout.setBackgroundDrawable(drawable);
		uplist = (ListView) view.findViewById(R.id.upfile_list);
		uplist.setVisibility(View.INVISIBLE);

		// upFileList can still hold rows from an earlier view of this same fragment instance, so
		// those rows show before the reload finishes.
		if (null != upFileList && upFileList.size() > 0) {
			uplist.setVisibility(View.VISIBLE);
		}
		// For example, uid "42" gives <external storage>/nds/temp/42/. getView passes this path to
		// ImageLoader.DisplayImage for thumbnails.
		path = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid
				+ "/";
		upNum = (TextView) view.findViewById(R.id.up_num);
		// Registers the receiver before the async load, so broadcasts that arrive during loading
		// still reach mHandler.
		init();
		// 异步加载上传文件列表
		new DownloadStatesTask(this).execute();

		return view;
	}

	/**
	 * Confirming lowers MyApp's file count by one and posts UPDATE_DEL. That case removes the row
	 * at updelCount, which the row's delete icon sets before calling here.
	 */
	protected void dialog() {

		// isDlg is tested first, so dlgs is never read before any dialog exists.
		if (isDlg && dlgs.isShowing()) {
			dlgs.dismiss();
			isDlg = false;
		} else {
			dlgs = new Dialog(contents, R.style.edit_AlertDialog_style);
			dlgs.setContentView(R.layout.exit_nds);
			TextView dialogTextName = (TextView) dlgs
					.findViewById(R.id.edit_dialog_input);
			dialogTextName.setText("确认取消上传吗？");
			sureButton = (Button) dlgs
					.findViewById(R.id.edit_dialog_username_ok);
			cancelButton = (Button) dlgs
					.findViewById(R.id.edit_dialog_username_cancel);
			// 显示确定取消的对话框
			dlgs.show();

			isDlg = true;
			// 设置确定按钮的事件

			sureButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isDlg = false;
					dlgs.cancel();

					// For example, a count of 3 becomes 2 before the row is removed.
					int fileCount = myApp.getFileCount();
					fileCount--;
					myApp.setFileCount(fileCount);
					Message msg = new Message();
					msg.what = UPDATE_DEL;
					mHandler.sendMessage(msg);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isDlg = false;
					dlgs.cancel();
				}
			});
		}
	}

	/**
	 * A null list is treated as empty. The list becomes the app's selected list, and the adapter
	 * gets its own copy, since the upload thread removes finished rows from the app's list.
	 */
	private void showInLayout(List<Map<String, Object>> listfile) {
		if (listfile == null) {
			listfile = new ArrayList<Map<String, Object>>();
		}

		// When an upload is already running as the list reopens, this takes the index from MyApp
		// and posts UPDATE_START, so the active row gets its progress bar back.
		if (myApp.isUpFile()) {
			Message msg = new Message();
			msg.what = UPDATE_START;
			upCount = myApp.getUpCount();
			mHandler.sendMessage(msg);
		}

		list = new ListViewAdapter(getActivity(), new ArrayList<Map<String, Object>>(listfile));
		// 设置列表的点击事件
		uplist.setOnItemClickListener(new OnItemClick());
		// 设置列表数据
		uplist.setAdapter(list);
		applyScrollListener();
		list.notifyDataSetChanged();
		// The original list is shared, not the adapter's copy; UPDATE_PROGRESS later flags rows in
		// it.
		myApp.setSelFileList(listfile);
		// Both branches set the counter; the empty branch shows 正在上传(0) over the empty background.
		if (null != listfile && listfile.size() != 0) {
			uplist.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(R.color.background);
			upNum.setText("正在上传(" + listfile.size() + ")");
		} else {
			uplist.setVisibility(View.INVISIBLE);
			layout.setBackgroundDrawable(drawable);
			upNum.setText("正在上传(" + listfile.size() + ")");
		}
	}

	/**
	 * 注册广播，和设置广播接收器
	 */
	private void init() {
		// Twelve upload actions are registered here, and mreceiver handles each of them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PROGRESS_RATE);
		filter.addAction(FIlE_FAIL);
		filter.addAction(SPACE_FAIL);
		filter.addAction(UP_FINISH);
		filter.addAction(NAME_LONG);
		filter.addAction(NAME_EXIST);
		filter.addAction(FILE_MAX);
		filter.addAction(START_UP);
		filter.addAction(PIC_DEL);
		filter.addAction(NO_AUTHOR);
		filter.addAction(NAME_NOMARK);
		filter.addAction(NO_FILE);
		// The receiver is registered on the stored activity, so it must be unregistered on that
		// same context.
		contents.registerReceiver(mreceiver, filter);
	}

	/**
	 * 设置广播接收器
	 */
	public BroadcastReceiver mreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When isReceiver is true, every action becomes a handler message, with any extras
			// copied into fields first. Otherwise only PIC_DEL is handled, and it updates only the
			// badge count.
			if (myApp.isReceiver()) {
				String action = intent.getAction();
				Message msg = new Message();

				if (action.equals(PROGRESS_RATE)) { // 进度广播
					msg.what = UPDATE_PROGRESS;
					// Progress comes from the static HandlerUtil.progress, not from the intent.
					msg.arg1 = HandlerUtil.progress;
					mHandler.sendMessage(msg);

				} else if (action.equals(START_UP)) { // 开始上传UI更新
					msg.what = UPDATE_START;
					// Set before the message is sent, because UPDATE_START reads upCount to choose
					// the row to flag.
					upCount = intent.getExtras().getInt("upCount");
					mHandler.sendMessage(msg);
				} else if (action.equals(FIlE_FAIL)) { // 文件上传失败
					msg.what = UPDATE_FAIL;
					mHandler.sendMessage(msg);

				} else if (action.equals(UP_FINISH)) { // 文件上传成功

					msg = new Message();
					msg.what = UPLOAD_COMPLETE;
					msg.arg1 = HandlerUtil.progress;
					mHandler.sendMessage(msg);

				} else if (action.equals(SPACE_FAIL)) { // 使用空间不足
					msg.what = UPDATE_SPACE;
					mHandler.sendMessage(msg);

				} else if (action.equals(NAME_LONG)) { // 文件名太长
					msg = new Message();
					msg.what = UPDATE_LONG;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				} else if (action.equals(NAME_EXIST)) { // 文件名重复
					msg = new Message();
					msg.what = UPDATE_NAME;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				} else if (action.equals(FILE_MAX)) { // 文件大小超过限制
					msg = new Message();
					msg.what = UPDATE_FLONG;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				} else if (action.endsWith(PIC_DEL)) { // 本地文件删除
					msg = new Message();
					msg.what = UPDATE_REPLACE;
					// When space has run out, the receiver removes itself, but the reload message
					// is still sent.
					if (info != null
							&& info.equals("使用空间已满")) {
						contents.unregisterReceiver(this);
					}
					mHandler.sendMessage(msg);

				} else if (action.endsWith(NO_AUTHOR)) { // 没有上传权限
					msg = new Message();
					msg.what = UPDATE_AUTHOR;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				} else if (action.endsWith(NAME_NOMARK)) { // 含有特殊字符
					msg = new Message();
					msg.what = UPDATE_NOMARK;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				} else if (action.endsWith(NO_FILE)) { // 本地文件不存在
					msg = new Message();
					msg.what = UP_NOFILE;
					upname = intent.getExtras().getString("upname");
					mHandler.sendMessage(msg);

				}
			} else {
				String action = intent.getAction();
				Message msg = new Message();

				if (action.equals(PIC_DEL)) { // 更新上传数量
					try {
						msg = new Message();
						msg.what = UPCOUNT;
						// Inside try, so a PIC_DEL without extras only prints a stack trace.
						upNumCuont = intent.getExtras().getInt("num");
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * 定义一个handler用于更新UI
	 */
	public Handler mHandler = new Handler() {
		// Created with the no-argument Handler constructor, so it runs on the looper of the thread
		// that builds the fragment. Cases that find zero rows reset MyApp's counters and show the
		// empty background.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An exception in any case, such as an index past the list end, is printed, and the
			// rest of that case is skipped.
			try {
				switch (msg.what) {

				// Clears the loading flag that blocks the OnClick menu and shows the loading
				// layout.
				case 99:
					myApp.setInsert(false);
					relativeLayout.setVisibility(View.VISIBLE);

					break;

				case UPLOAD_COMPLETE: // 上传文件成功
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (upFileList.size() > 0) {
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						list.setPkInfos(upFileList);
						// isUpOne marks a single-row upload started by a tap. Once it completes,
						// the run flags reset so another tap or the start menu can begin a new
						// run.
						if (myApp.isUpOne()) {
							myApp.setUpOne(false);
							myApp.setUpCount(0);
							myApp.setFileCount(0);
							myApp.setFirstUp(true);
							myApp.setUpFile(false);
						}
						applyScrollListener();
						list.notifyDataSetChanged();
					} else {
						myApp.setUpFile(false);
						myApp.setUpOne(false);
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						myApp.setFirstUp(true);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					}

					break;

				// arg1 is HandlerUtil.progress. Values above 100 are ignored. The row at upCount
				// is flagged in the list shared through getSelFileList(); the adapter shows a copy
				// of that list, whose rows are the same maps.
				case UPDATE_PROGRESS: // 更新进度条广播消息
					// For example, arg1 = 40 flags row upCount and redraws it with the bar at 40;
					// 101 changes nothing.
					if (msg.arg1 <= 100) {
						if (uplist.getCount() > 0) {
							myApp.getSelFileList().get(upCount)
									.put("isprogress", "1");
							list.setPkInfos(new ArrayList<Map<String, Object>>(myApp.getSelFileList()));
							list.notifyDataSetChanged();
						}
					}
					break;

				case UPDATE_FAIL: // 上传文件失败

					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					// A failed row is flagged "0", so getView shows its up_state text instead of a
					// bar.
					upFileList.get(upCount).put("isprogress", "0");

					list.setPkInfos(upFileList);

					applyScrollListener();
					list.notifyDataSetChanged();
					// Equality means the index has passed the last row; for example, 3 rows with
					// index 3. The run ends and the receiver is removed.
					if (upFileList.size() == myApp.getUpCount()) {
						myApp.setUpFile(false);
						myApp.setUpCount(0);
						myApp.setFileCount(0);

						myApp.setFirstUp(true);
						contents.unregisterReceiver(mreceiver);
					}

					break;

				case UPDATE_START: // 开始上传
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					// Reloaded rows start unflagged, so only row upCount shows progress; the
					// adapter gets a copy of the list.
					upFileList.get(upCount).put("isprogress", "1");

					list.setPkInfos(new ArrayList<Map<String, Object>>(upFileList));

					applyScrollListener();
					list.notifyDataSetChanged();
					ViewPagerActivity.showUpcount(String.valueOf(upFileList
							.size()));
					break;
				case UPCOUNT:
					ViewPagerActivity.showUpcount(String.valueOf(upNumCuont));
					break;
				case UPDATE_SPACE:
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");
					// The handler's thread waits 800 ms before the row is reset to "0".
					Thread.sleep(800);
					upFileList.get(upCount).put("isprogress", "0");

					list.setPkInfos(upFileList);

					applyScrollListener();
					list.notifyDataSetChanged();
					if (upFileList.size() == myApp.getUpCount()) {
						myApp.setUpFile(false);
						myApp.setUpCount(0);
						myApp.setFileCount(0);

						myApp.setFirstUp(true);
						contents.unregisterReceiver(mreceiver);
					}
					isDlg = false;

					break;
				case UPDATE_DEL: // 删除上传文件
					// 删除数据库上传数据
					String fid = String.valueOf(upFileList.get(updelCount).get(
							"id"));
					// The row id stays published through setDelId while its table row is deleted,
					// then returns to -1.
					myApp.setDelId(Integer.parseInt(fid));
					CheckUpdateTable.deleteData(contents, fid);
					// Deleting a row before the uploading one shifts the index down by one. For
					// example, deleting row 1 while index 3 uploads leaves index 2.
					if (updelCount < myApp.getUpCount()) {
						upCount = myApp.getUpCount() - 1;
						myApp.setUpCount(upCount);
					}
					// 删除界面上传文件
					upFileList.remove(updelCount);
					// 通知视图进行更新
					myApp.setSelFileList(upFileList);
					myApp.setDelId(-1);
					list.setPkInfos(new ArrayList<Map<String, Object>>(upFileList));
					Thread.sleep(500);
					applyScrollListener();
					list.notifyDataSetChanged();
					if (null != upFileList && upFileList.size() > 0) {
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					} else if (upFileList.size() == 0) {
						// The last row was deleted: counters reset, notification 10020 is
						// cancelled, and the receiver is unregistered.
						myApp.setUpFile(false);
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
						NotificationManager notMag = (NotificationManager) contents
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notMag.cancel(10020);
						contents.unregisterReceiver(mreceiver);

					}

					break;
				// The rejected-file cases below share one pattern. Each reloads the rows and shows
				// those that remain, or resets state when none remain, then shows a toast naming
				// upname.
				case UPDATE_LONG: // 更新文件名字太长
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
						contents.unregisterReceiver(mreceiver);
					}

					Toast.makeText(contents, upname + ": 文件名超过规定长度",
							Toast.LENGTH_SHORT).show();
					break;
				// Unlike the other cases, this one shows its toast inside each branch, and the
				// non-empty branch waits 200 ms before redrawing.
				case UPDATE_FLONG: // 更新文件大小超出限制
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						list.setPkInfos(upFileList);
						Thread.sleep(200);
						applyScrollListener();
						list.notifyDataSetChanged();
						Toast.makeText(contents, upname + ": 文件大小超出限制",
								Toast.LENGTH_SHORT).show();
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
						Toast.makeText(contents, upname + ": 文件大小超出限制",
								Toast.LENGTH_SHORT).show();
						contents.unregisterReceiver(mreceiver);
					}

					break;
				case UPDATE_NAME: // 更新文件重名
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
						contents.unregisterReceiver(mreceiver);
					}

					Toast.makeText(contents, upname + ": 文件重名",
							Toast.LENGTH_SHORT).show();
					break;

				// An empty result here does not reset MyApp's counters. The adapter still receives
				// the empty list, so getCount returns 0.
				case UPDATE_REPLACE: // 刷新上传列表
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (upFileList.size() > 0) {
						uplist.setVisibility(View.VISIBLE);
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
					} else {
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
					}
					upNum.setText("正在上传(" + upFileList.size() + ")");
					ViewPagerActivity.showUpcount(String.valueOf(upFileList
							.size()));
					// info is shown once as a toast and then cleared, so a later reload does not
					// repeat it.
					if (info != null && !"".equals(info)) {
						Toast.makeText(contents, info, Toast.LENGTH_SHORT)
								.show();
						info = "";
					}
					break;

				// This case and the next two leave the receiver registered when the list empties,
				// unlike the three cases above.
				case UPDATE_AUTHOR: // 没有权限上传到该文件夹
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						list.setPkInfos(upFileList);
						list.notifyDataSetChanged();
						applyScrollListener();
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
					}

					Toast.makeText(contents, "没有权限上传到该文件夹",
							Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_NOMARK: // 含有特殊字符
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
					}

					Toast.makeText(contents, upname + ": 含有特殊字符",
							Toast.LENGTH_SHORT).show();
					break;
				case UP_NOFILE: // 本地文件不存在
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

					if (null != upFileList && upFileList.size() > 0) {
						list.setPkInfos(upFileList);
						applyScrollListener();
						list.notifyDataSetChanged();
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
					} else if (upFileList.size() == 0) {
						myApp.setUpCount(0);
						myApp.setFileCount(0);
						upNum.setText("正在上传(" + upFileList.size() + ")");
						ViewPagerActivity.showUpcount(String.valueOf(upFileList
								.size()));
						myApp.setUpFile(false);
						uplist.setVisibility(View.INVISIBLE);
						layout.setBackgroundDrawable(drawable);
						myApp.setFirstUp(true);
					}

					Toast.makeText(contents, "本地文件已被删除",
							Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	private String homeSpace;
	/** 上传管理界面 */
	View view;
	/** 获取磁盘图片对象 */
	public ImageLoader imageLoader;

	/**
	 * 上传列表 的缓存变量
	 */
	static class ViewHolder {
		/**
		 * A new holder is filled on every bind from the view's tags. getView fills only the first
		 * five fields.
		 */
		TextView fileNameText;
		ProgressBar progress;
		ImageView ico;
		ImageView finishButton;
		TextView upstate;
		ImageView del;
	}

	/**
	 * 文件列表适配器
	 */
	class ListViewAdapter extends BaseAdapter {

		Context mcontext;
		/** 文件信息集合 */
		List<Map<String, Object>> pkInfos;
		LayoutInflater inflater;
		ImageLoader imageLoader;

		/**
		 * Replaces the rows without notifying, so callers follow up with notifyDataSetChanged.
		 * Some callers pass upFileList itself and others a copy, and getView's catch block checks
		 * which one it has.
		 */
		public void setPkInfos(List<Map<String, Object>> pkInfos) {
			this.pkInfos = pkInfos;
		}

		public ListViewAdapter(Context context,
				List<Map<String, Object>> packageInfos) {

			if (context != null) {
				inflater = LayoutInflater.from(context);
				mcontext = context;
				imageLoader = new ImageLoader(context);
			}
			pkInfos = packageInfos;
		}

		@Override
		public int getCount() {
			return pkInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return pkInfos.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds the name, type icon, state text or progress bar, optional thumbnail and delete
		 * icon. The row at upCount flagged "1" shows the bar at HandlerUtil.progress. Other
		 * flagged rows before it read 暂停, and flagged rows after it show up_state.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder viewHolder;

			try {
				if (convertView == null) {

					convertView = inflater.inflate(R.layout.up_list_item, null);
					viewHolder = new ViewHolder();

					viewHolder.fileNameText = (TextView) convertView
							.findViewById(R.id.up_list_name);
					viewHolder.progress = (ProgressBar) convertView
							.findViewById(R.id.progressBar02);
					viewHolder.ico = (ImageView) convertView
							.findViewById(R.id.up_list_icon);
					viewHolder.finishButton = (ImageView) convertView
							.findViewById(R.id.del_upload_list);
					viewHolder.upstate = (TextView) convertView
							.findViewById(R.id.lv_parketname);
					// The view's own tag holds the position, and each child view is stored under
					// its id tag, so recycled views get their children back without findViewById.
					convertView.setTag(position);
					convertView.setTag(R.id.up_list_name,
							viewHolder.fileNameText);
					convertView.setTag(R.id.progressBar02, viewHolder.progress);
					convertView.setTag(R.id.up_list_icon, viewHolder.ico);
					convertView.setTag(R.id.del_upload_list,
							viewHolder.finishButton);
					convertView.setTag(R.id.lv_parketname, viewHolder.upstate);

				} else {
					convertView.setTag(position);
					viewHolder = new ViewHolder();
					viewHolder.fileNameText = (TextView) convertView
							.getTag(R.id.up_list_name);
					viewHolder.progress = (ProgressBar) convertView
							.getTag(R.id.progressBar02);
					viewHolder.ico = (ImageView) convertView
							.getTag(R.id.up_list_icon);
					viewHolder.finishButton = (ImageView) convertView
							.getTag(R.id.del_upload_list);
					viewHolder.upstate = (TextView) convertView
							.getTag(R.id.lv_parketname);
				}

				viewHolder.fileNameText.setText(pkInfos.get(position)
						.get("f_name").toString());

				String mime = pkInfos.get(position).get("f_mime").toString();
				// Level 1 uses entry 0 of MyApp.bgArrayList; any other level uses the entry at
				// that level.
				int level = SystemInfo.getLevel(mime);

				if (level == 1) {
					selimage = (Drawable) (MyApp.bgArrayList.get(0));
					viewHolder.ico.setImageDrawable(selimage);
				} else {
					selimage = (Drawable) (MyApp.bgArrayList.get(level));
					viewHolder.ico.setImageDrawable(selimage);
				}

				// 进度
				if ("1".equals(pkInfos.get(position).get("isprogress"))) {
					if (position == upCount) {
						Log.e("进度==========", "" + position);
						viewHolder.upstate.setVisibility(View.GONE);
						viewHolder.progress.setVisibility(View.VISIBLE);
						viewHolder.progress.setProgress(HandlerUtil.progress);
						viewHolder.upstate.setText(pkInfos.get(position)
								.get("up_state").toString());
					} else {
						viewHolder.upstate.setVisibility(View.VISIBLE);
						viewHolder.progress.setVisibility(View.GONE);
						if (position < upCount) {
							viewHolder.upstate.setText("暂停");
						} else {
							viewHolder.upstate.setText(pkInfos.get(position)
									.get("up_state").toString());
						}
						viewHolder.progress.setProgress(HandlerUtil.progress);
					}

				} else {
					viewHolder.upstate.setVisibility(View.VISIBLE);
					viewHolder.progress.setVisibility(View.GONE);
					viewHolder.upstate.setText(pkInfos.get(position)
							.get("up_state").toString());
					viewHolder.progress.setProgress(HandlerUtil.progress);
				}

				// When "bitmap" is missing or "0", the row keeps the type icon. Otherwise
				// ImageLoader replaces the icon using that value, the cache path and the level.
				if (pkInfos.get(position).get("bitmap") != null
						&& !"0".equals(String.valueOf(pkInfos.get(position)
								.get("bitmap")))) {

					imageLoader.DisplayImage(
							String.valueOf(pkInfos.get(position).get("bitmap")),
							viewHolder.ico, path, level);
				}

				// The position tag is read back in the click listener, because a recycled view's
				// listener must act on its current row.
				viewHolder.finishButton.setTag(position);
				viewHolder.progress.setTag(position); // 设置progressBar的参数
				// After a redraw, this holds the position of the last row bound.
				myApp.setDelCount(position);

				viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// For example, tapping the icon on row 2 sets updelCount to 2 before the
						// dialog opens.
						int index = Integer.parseInt(v.getTag().toString());
						updelCount = index;
						dialog();

					}
				});
			} catch (Exception e) {
				// Any bind failure, such as a missing key that makes toString() throw, triggers a
				// full reload through UPDATE_REPLACE, unless the rows already come from that reload.
				e.printStackTrace();
				if (pkInfos != upFileList) {
					Message msg = new Message();
					msg.what = UPDATE_REPLACE;
					mHandler.sendMessage(msg);
				}
			}
			return convertView;
		}
	}

	/**
	 * Menu handler for cancel-all and start-all; it does nothing while MyApp.isInsert() is true.
	 */
	class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (!myApp.isInsert()) {

				EditorMenu editorm = new EditorMenu(contents, getActivity());

				View popunwindwow = editorm.getpopunwindwowUp();

				final PopupWindow mPopupWindow = editorm.getmPopupWindows(
						popunwindwow, 1);

				upcal = (TextView) popunwindwow.findViewById(R.id.up_cancle);

				upstart = (TextView) popunwindwow.findViewById(R.id.up_start);
				upcal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Cancel-all asks for confirmation only when rows exist; otherwise it
						// shows a toast and closes the menu.
						if (upFileList.size() > 0) {
							mPopupWindow.dismiss();

							// 创建对话框
							final Dialog dlgs = new Dialog(contents,
									R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView dialogTextName = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							dialogTextName.setText("取消全部上传吗？");
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);

							// 显示确定取消的对话框
							dlgs.show();
							// 设置确定按钮的事件

							sureButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Clears the rows in memory and in the table for state "0",
									// stops HandlerUtil.upload and cancels notification 10020; the
									// receiver stays registered.
									dlgs.cancel();
									myApp.setUpFile(false);
									myApp.setUpCount(0);
									myApp.setFileCount(0);
									myApp.setFirstUp(true);

									uplist.setVisibility(View.INVISIBLE);
									layout.setBackgroundDrawable(drawable);
									upFileList.clear();
									myApp.setSelFileList(upFileList);
									CheckUpdateTable.deleteAllData(contents,
											"0");
									HandlerUtil.upload = false;
									upNum.setText("正在上传(0)");

									NotificationManager notMag = (NotificationManager) contents
											.getSystemService(Context.NOTIFICATION_SERVICE);
									notMag.cancel(10020);

								}
							});
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}
							});
						} else {
							Toast.makeText(contents, "上传列表中没有文件",
									Toast.LENGTH_SHORT).show();
							mPopupWindow.dismiss();
						}
					}
				});

				upstart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Starts only when nothing is uploading and the shared list has rows.
						// Counters reset so the run begins at index 0, then UPDATE_REPLACE reloads
						// the list.
						if (!myApp.isUpFile()
								&& myApp.getSelFileList().size() > 0) {
							myApp.setUpCount(0);
							myApp.setFileCount(0);
							myApp.setUpOne(false);
							myApp.setFirstUp(true);
							myApp.setUpFile(true);
							Intent sintent = new Intent();
							// An implicit intent, matched by the action string
							// "action.UpFileService".
							sintent.setAction("action.UpFileService");
							contents.startService(sintent);
							mPopupWindow.dismiss();
							Message msgs = new Message();
							msgs.what = UPDATE_REPLACE;
							mHandler.sendMessage(msgs);
						} else {
							if (myApp.getSelFileList().size() > 0) {
								Toast.makeText(contents, "文件正在上传",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(contents, "上传列表中没有文件",
										Toast.LENGTH_SHORT).show();
							}
							mPopupWindow.dismiss();
						}
					}
				});
				DisplayMetrics metric = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(metric);
			}

		}

		TextView upcal;
		TextView upstart;
	}

	/**
	 * ListView item点击事件 上传中的每个文件点击事件
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {

		boolean flag = false;

		private int index, FileLength;

		/**
		 * With a network connection and no run in progress, tapping a row uploads only that row.
		 * upOne and a file count of 1 mark a single-file run, and the index is set to the tapped
		 * position. A tap without network shows a toast; a tap during a run does nothing.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				final int position, long id) {

			boolean netflagt = NetConnection
					.isNetworkAvailable(contents);

			if (netflagt) {

				// Reloads the rows if the list was cleared to null before this tap.
				if (upFileList == null)
					upFileList = CheckUpdateTable.getAllTableAndVersion(
							contents, uid, "0");

				Map<String, Object> map = upFileList.get(position);

				if (!myApp.isUpFile() && !myApp.isUpOne()) {

					myApp.setUpOne(true);
					myApp.setFirstUp(true);
					// 当前文件正在上传
					myApp.setFileCount(1);
					// 设置当前上传的文件索引
					myApp.setUpCount(position);

					// Updates the local index too, so getView puts the bar on the tapped row.
					upCount = position;
					myApp.setUpFile(true);

					Intent sintent = new Intent();
					sintent.setAction("action.UpFileService");
					contents.startService(sintent);

				}

			} else {
				ShowDialog.showMessageInToast(contents,
						"网络异常", true);
			}
		}

	}

	/**
	 * 让ListView上下滚动不卡
	 */
	public void applyScrollListener() {

		// Uses the fragment's ImageLoader from onAttach, not the adapter's own instance. Each call
		// replaces the previous listener, so calling it after every rebind is harmless.
		if (uplist != null) {

			uplist.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Loading pauses during touch scroll and fling and resumes at idle.
					if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
						imageLoader.lock();
					} else if (scrollState == SCROLL_STATE_IDLE) {
						imageLoader.unlock();
					} else if (scrollState == SCROLL_STATE_FLING) {
						imageLoader.lock();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	/**
	 * 异步获取上传文件
	 */
	private class DownloadStatesTask extends
			AbstractRestTaskFragment<String, Void, List<State>> {

		private Map<String, String> message;

		/**
		 * The result goes through refresh to refreshStates and then to showInLayout.
		 */
		@Override
		protected void onPostExecute(List<State> result) {
			refresh(result);
		}

		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}

		public DownloadStatesTask(Fragment fragmet) {
			super(fragmet);
		}

		/**
		 * Returns null when the query throws; refreshStates and showInLayout then treat that as an
		 * empty list.
		 */
		@Override
		protected List doInBackground(String... params) {
			List<Map<String, Object>> listm = null;
			try {
				listm = CheckUpdateTable.getAllTableAndVersion(contents,
						uid, "0");
			} catch (Exception e) {
				Log.e("UpListACtivity", e.getMessage(), e);
				isStart = true;
				listm = null;
			}

			return listm;
		}
	};

	/**
	 * 根据异步加载传过来的数据刷新界面
	 * 
	 * @param listfile
	 */
	private void refreshStates(List listfile) {
		// A null result keeps the previous upFileList, but the screen still shows an empty list.
		if (listfile != null) {
			upFileList = listfile;
		}
		showInLayout(listfile);
	}

	/**
	 * Lets other classes request a full reload. Posting through mHandler runs the reload on the
	 * handler's thread.
	 */
	public void refresh() {

		Message msgs = new Message();
		msgs.what = UPDATE_REPLACE;
		mHandler.sendMessage(msgs);
	}

	public interface ReplaceFragment {
		public void replaceFragment(String type, int position);
	}
}
