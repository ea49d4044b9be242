/*
 * Shows one category of the user's files (video, music or documents) and lets the user browse its
 * folders and open its files. onCreate reads the login values from shared preferences, sets the
 * title from state and category, then calls loadHome. loadHome and loadsecond first draw the list
 * cached for the root or for the current folder (only when state is 0), then start
 * DownloadStatesTask or OpenStatesTask to fetch the list from the server and rewrite that cache.
 * Each task's refresh passes the parsed list through refreshStates to listviewload, which rebuilds
 * the adapter. The fields listlib, current, tier and localstate are shared by the click handlers,
 * the loaders and the tasks, and the updateDate handler turns numbered messages into progress or
 * error feedback.
 */
package com.solvolia.activity.file;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.home.FileOprea;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.adapter.FileListAdapter;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.model.State;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.OpenFileAsync;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class FileActivity extends AbstractAsyncActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private String homeSpace;
	/**
	 * Passed to getPicDir when the category root is fetched.
	 */
	private String space;
	SharedPreferences preferences;
	private LinearLayout linearLayout;
	Context contexts;
	private ImageView reback;
	private ListView listView;
	private TextView top_tile;
	private ImageView fileType;
	private ImageView more_oprate;
	private FileListAdapter FileListAdapter;
	@SuppressLint("UseSparseArrays")
	private RelativeLayout relativeLayout;
	private PullToRefreshView pullToRefreshView;
	private FileOprea fileoprea;
	private FileInfo fileInfo;
	private String prentfid = "";
	/**
	 * Id of the folder being shown; "1" marks the category root, and reback, loadinintone and the
	 * long-press check all rely on that value.
	 */
	public String current = "1";
	private String fpnames = "/我的文件";
	private String openfpnames = "/我的文件";
	private String fpids = "0";
	private String openfpids = "0";
	private String currentid = "";
	private List<FileBean> listlib = new ArrayList<FileBean>();
	private String uid;
	protected long autoId = 0;
	private String token;
	private String username;
	private static final String REFRESH_UP = "com.upfile.refresh";
	private static final int UPDATE_REFRESH = 1001;
	static Button sureButton, cancelButton;
	PullToRefreshView mPullToRefreshView;
	Dialog moredlg;
	MyApp myApp;
	public String name, upfid;
	@SuppressWarnings("unused")
	private String isCancel;
	private String category, fname;
	int size;
	private String notifiName, dirpath;
	List<FileBean> fileList = new ArrayList<FileBean>();
	private String fileId;
	private List<String> shareId = new ArrayList<String>();
	private int position = 0;
	private String f_fid = "1";
	/**
	 * Static, so the empty-list background is loaded once and shared by every instance of this
	 * activity.
	 */
	private static Drawable drawable = null;

	// 0 ---- 非共享，1 ---- 创建的共享，2 ---- 参与的共享
	private int state = 0;
	/**
	 * 1 when the cached list had items; when 0, the tasks show the loading overlay in place of the
	 * empty list.
	 */
	private int localstate = 1;

	/**
	 * The system creates activities through this no-argument constructor, in which case state
	 * keeps its default 0.
	 */
	public FileActivity() {
		super();
	}

	public FileActivity(int state) {
		super();
		this.state = state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_fileactivity);
		contexts = this;
		preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space= preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		username = preferences.getString("name", "");
		isCancel = preferences.getString("isCancel", "0");
		// The launching intent must carry category, since it is dereferenced without a null check
		// further down.
		category = getIntent().getStringExtra("category");

		preferences.getString("shareupload", "0");

		myApp = (MyApp) getApplicationContext();
		fileoprea = new FileOprea(contexts);
		fileInfo = new FileInfo(contexts);
		listView = (ListView) findViewById(R.id.lv_apps);
		OnItemClick onclick = new OnItemClick();
		listView.setOnItemClickListener(onclick);
		OnItemLongClick onitemlongclick = new OnItemLongClick();
		listView.setOnItemLongClickListener(onitemlongclick);
		// This adapter is not attached here; the loaders and listviewload attach a fresh one once
		// a list is available.
		FileListAdapter = new FileListAdapter(contexts, listlib, listView,
				myApp, username, uid, shareId, FileActivity.this, state,
				myApp.getImageLoader());
		top_tile = (TextView) findViewById(R.id.top_title);
		fileType = (ImageView) findViewById(R.id.file_type);
		if (state == 0) {
			linearLayout = (LinearLayout) findViewById(R.id.top_botton);
			linearLayout.setOnClickListener(this);
		} else if (state == 1) {
			top_tile.setText("创建共享");
			fileType.setVisibility(View.GONE);
		} else if (state == 2) {
			top_tile.setText("参与共享");
			fileType.setVisibility(View.GONE);

		}

		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(this);
		more_oprate = (ImageView) findViewById(R.id.select_more);
		more_oprate.setOnClickListener(this);
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// The loading overlay starts hidden and the pull-to-refresh list visible; the tasks swap
		// the two only when the cache was empty.
		relativeLayout.setVisibility(View.INVISIBLE);
		pullToRefreshView.setVisibility(View.VISIBLE);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		if (drawable == null)
			drawable = getResources().getDrawable(R.drawable.k_kj);

		if (category.equals("VIDEO")) {
			top_tile.setText("视频");
		} else if (category.equals("MUSIC")) {
			top_tile.setText("音乐");
		} else if (category.equals("DOC")) {
			top_tile.setText("文档");
		}

		// Called only after every view is bound, because the loaders touch listView,
		// relativeLayout and pullToRefreshView.
		loadHome();

	}

	/**
	 * The cached root list is drawn before the network check, so an offline user still sees the
	 * last result next to the toast.
	 */
	public void loadHome() {
		try {
			loadinintone();
			boolean netflagt = NetConnection.isNetworkAvailable(contexts);
			if (netflagt) {
				new DownloadStatesTask(this).execute();
			} else {
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fetch depends on tier, which is set mainly by the tasks' onPreExecute. It therefore reflects
	 * the last task started, not the last one finished.
	 */
	public void refresh() {
		if (tier == 0)
			new DownloadStatesTask(this).execute();
		else {
			new OpenStatesTask(this).execute();
		}

	}

	/**
	 * Same as loadinintone but keyed by current, so after a directory tap it shows that folder's
	 * cached list.
	 */
	private void loadinint() {

		if (state == 0) {
			listlib = fileoprea.openlocalCatege(current, uid, category);
		}
		listView.setBackgroundDrawable(null);
		if (listlib.size() < 1) {
			localstate = 0;
		} else {
			localstate = 1;
		}
		// The adapter is replaced only for a non-empty cache, so an empty cache leaves the
		// previous list on screen until the task finishes.
		if (listlib.size() > 0) {
			listView.setSelection(0);
			FileListAdapter = new FileListAdapter(contexts, listlib, listView,
					myApp, username, uid, shareId, FileActivity.this, state,
					myApp.getImageLoader());
			listView.setAdapter(FileListAdapter);
			FileListAdapter.notifyDataSetChanged();
			// Turns the bracketed parent path into a slash path, e.g. "[我的空间,a,b]" becomes
			// "我的空间/a/b" and then, with state 0, "我的文件/a/b".
			String f_pnames = listlib.get(0).getF_pnames()
					.replace("[", "").replace("]", "").replace(",", "/");
			if (state == 0) {
				f_pnames = f_pnames.replace("我的空间", "我的文件");
			} else if (state == 1) {
				f_pnames = f_pnames.replace("我的空间", "我创建的共享");
			} else if (state == 2) {
				f_pnames = f_pnames.replace("我的空间", "我参与的共享");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		try {
			// The 500 ms delay lets the pull animation show before the header is closed and the
			// list reloaded for the level given by tier.
			mPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullToRefreshView.onHeaderRefreshComplete(new Date()
							.toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
					if (tier == 0)
						loadHome();
					else {
						loadsecond();
					}

				}
			}, 500);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
	}

	/**
	 * A null list only sets the empty background and keeps the old adapter; anything else is drawn
	 * through listviewload.
	 */
	private void refreshStates(List states) {
		if (states == null) {
			listView.setBackgroundDrawable(drawable);
		} else {
			listviewload(states);

		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * tasks' background work are handled on the UI thread: 2 closes the progress dialog, 3 redraws
	 * listlib, 4, 6 and 7 show error toasts.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				listviewload(listlib);
				break;
			case 4:
				ShowDialog.showMessageInToast(contexts, "服务器连接异常", true);
				break;
			
			case 6:
				ShowDialog.showMessageInToast(contexts, "请插入SD卡", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(contexts, "SD卡空间不足", true);
				break;
				

			}
		}
	};

	/**
	 * A new adapter is built on every call, so the list always reflects the passed list object,
	 * which also becomes listlib.
	 */
	public void listviewload(List<FileBean> open) {
		try {

			// A null list throws here before listlib is changed, and the catch leaves the screen
			// as it was.
			if (open.size() < 1) {
				listView.setBackgroundDrawable(drawable);
			} else {
				listView.setBackgroundDrawable(null);
			}

			listlib = open;
			if (listView != null) {
				FileListAdapter = new FileListAdapter(contexts, listlib,
						listView, myApp, username, uid, shareId,
						FileActivity.this, state, myApp.getImageLoader());
				listView.setAdapter(FileListAdapter);
				FileListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Handles a tap: a directory is opened in place, a file already in the temp folder is opened
	 * with a viewer, and any other file is downloaded if the card has room and the network is up.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		private int FileLength;
		private int index;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				NetConnection.isNetworkAvailable(contexts);
				// Details of the tapped item are copied into DonwFile's static fields before any
				// branch, for code elsewhere that reads them.
				DonwFile.mimes = listlib.get(position).getF_mime();
				DonwFile.fileId = listlib.get(position).getF_id();
				DonwFile.name = listlib.get(position).getF_name();
				// Integer.valueOf throws on a size that is not numeric or exceeds
				// Integer.MAX_VALUE. The catch below then closes the dialog and shows the error.
				DonwFile.size = Integer.valueOf(listlib
						.get(position).getF_size());
				DonwFile.ownerName = listlib.get(position)
						.getF_owner_name();
				DonwFile.fpid = listlib.get(position).getF_pid();
				String mime = DonwFile.mimes;
				fileId = listlib.get(position).getF_id();
				name = listlib.get(position).getF_name();
				size = Integer.valueOf(listlib.get(position)
						.getF_size());
				String name = DonwFile.name;
				long filesize = 0;
				filesize = DonwFile.size;
				index = position;
				// The folder's own id becomes current, and loadsecond then shows its cache and
				// starts OpenStatesTask, which sets tier to 1.
				if (mime.equalsIgnoreCase("directory")) {
					f_fid = listlib.get(position).getF_pid();
					setPid(fileId);
					current = fileId;

					loadsecond();
				} else {

					SystemInfo.getLevel(mime);
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Message msg = new Message();
						msg.what = 6;
						updateDate.sendMessage(msg);

					} else {
						// Downloads are kept per user under the card's nds/temp folder, so users
						// sharing a device do not reuse each other's files.
						String dirName = Environment
								.getExternalStorageDirectory()
								+ "/nds/temp/" + uid + "/";
						String dir = dirName;
						File dirFile = new File(dir);
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						// The id's hash keeps same-named files from different folders apart, e.g.
						// hash 12345 and name "a.mp4" give "12345a.mp4"; a negative hash adds a
						// leading minus sign.
						String savePathString = dir
								+ String.valueOf(fileId.hashCode()) + name;
						File file = new File(savePathString);
						if (file.exists()) {
							int dotIndex = name.lastIndexOf(".");
							if (dotIndex < 0) {
								ShowDialog.showMessageInToast(contexts,
										"无法判断文件类型", true);
							} else {
								// The extension keeps its dot and is lowercased, e.g. "Clip.MP4"
								// gives ".mp4", to match the first column of the MIME table.
								String end = name.substring(dotIndex,
										name.length()).toLowerCase();
								String type2 = "";
								String[][] mimes = Tools.MIME_MapTable;// 所有支持的文件类型
								// The loop does not stop early, so the last matching row wins;
								// with no match type2 stays empty.
								for (int i = 0; i < mimes.length; i++) { // 循环所有的文件类型，看是否支持
									if (end.equals(mimes[i][0])) {
										type2 = mimes[i][1];
									}
								}
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									Uri uri = Uri.fromFile(file);
									intent.setDataAndType(uri, type2);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
									ShowDialog.showMessageInToast(contexts,
											"系统没有可以运行该文件的程序", true);
								}

								// Returns so the download branch is not reached after a local
								// open, whether or not a viewer was found.
								return;
							}
						} else {
							File path = Environment.getExternalStorageDirectory();
							StatFs sf = new StatFs(path.getPath());
							long blockSize = sf.getBlockSize();
							long availCount = sf.getAvailableBlocks();
							// Free space is available blocks times block size, e.g. 1000 blocks of
							// 4096 bytes give 4,096,000 bytes; a file of that size or more is
							// refused with message 7.
							long sdsize = availCount * blockSize;
							if (filesize >= sdsize) {
								Message msg = new Message();
								msg.what = 7;
								updateDate.sendMessage(msg);

							} else {
								boolean netflag = NetConnection
										.isNetworkAvailable(contexts);
								if (netflag) {
									String fid = listlib
											.get(index).getF_id();
									String fname = listlib
											.get(index).getF_name();
									FileLength = Integer
											.valueOf(listlib
													.get(index).getF_size());
									// The item is read again through index, which holds the tapped
									// position, and handed to OpenFileAsync together with the
									// login values and mime type.
									new OpenFileAsync(fname, uid, token, fid,
											FileLength, contexts,
											FileActivity.this, mime).execute();

								} else {
									ShowDialog.showMessageInToast(contexts,
											"网络异常", true);
								}

							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

				// Message 2 is sent before 4, so the handler closes any progress dialog before it
				// shows the server error.
				Message msgs = new Message();
				msgs.what = 2;
				updateDate.sendMessage(msgs);
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);

			}

		}

		boolean flag = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the current level when the user comes back from another activity, such as the
		// editor or the image pager.
		refresh();
	}

	class OnItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
			try {
				boolean netflag = NetConnection.isNetworkAvailable(contexts);
				if (netflag) {
					// A long press at the root of a shared view (state 1 or 2 with current "1")
					// does nothing; elsewhere it opens the editor for the current list.
					if (!(current.equals("1") && (state == 1 || state == 2))) {
						toEitorActivity();
					}
				} else {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}

	}

	/**
	 * Sends the selected file to ImagePagerActivity both as extras and through HandlerUtil's
	 * static fields, with request code 30.
	 */
	private void startActivity() {
		Intent intent = new Intent(contexts, ImagePagerActivity.class);
		Bundle date = new Bundle();
		date.putString("fid", fileId);
		date.putString("fname", name);
		date.putString("pname", name);
		date.putInt("state", state);
		HandlerUtil.fid = String.valueOf(fileId);
		HandlerUtil.position = position;
		HandlerUtil.filename = String.valueOf(fname);
		HandlerUtil.size = String.valueOf(size);
		intent.putExtras(date);
		startActivityForResult(intent, 30);
	}

	@Override
	public void onClick(View v) {
		// The popup menu gets the current listlib and the root folder values fpids and fpnames,
		// and drops down under the menu button.
		if (v == more_oprate) {
			EditorMenu moreview = new EditorMenu(contexts, FileActivity.this,
					state);
			moreview.setListlib(listlib);
			View view = moreview.getcagterOtherRootMenu();
			PopupWindow popupWindow = moreview.getcageteWindows(view, 1, "1",
					fpids, fpnames);
			popupWindow.showAsDropDown(more_oprate, 0, 0);
		} else if (v == linearLayout) {

		} else if (v == reback) {
			reback();
		}
	}

	/**
	 * The list goes through a static field before the launch, so the editor works on the same list
	 * object shown here.
	 */
	public void toEitorActivity() {
		FileEditerActivity.listlib = listlib;
		IntentUtil.start_activityto(FileActivity.this,
				FileEditerActivity.class, state);
	}

	/**
	 * Only root and folder are told apart, so back from any folder depth goes straight to the
	 * category root; at the root it closes the activity.
	 */
	public void reback() {
		try {
			if (tier == 1) {
				current = "1";
				tier = 0;
				loadHome();
			} else
				finish();
		} catch (Exception e) {

			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	/**
	 * Reads the cached JSON for a folder id: null or empty content gives an empty list, and a
	 * parse error is replaced by a new FileListBean.
	 */
	public List<FileBean> openlocal(String f_id) {
		List<FileBean> fileList = new ArrayList<FileBean>();
		try {
			new JaltaDor();
			String content = fileInfo.queryImageInfo(f_id, uid);
			if ("".equals(content) || content == null) {
				return new ArrayList<FileBean>();
			} else {
				FileListBean filebean;
				Gson gson = new Gson();
				try {
					filebean = gson.fromJson(content, FileListBean.class);
				} catch (Exception e) {
					filebean = new FileListBean();
					e.printStackTrace();
				}
				if (filebean != null) {
					fileList = filebean.getFiles();
				} else {
					fileList = new ArrayList<FileBean>();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}

	/**
	 * 0 means the category root and 1 means inside a folder. It is written in the tasks'
	 * onPreExecute and when going back to the root.
	 */
	private int tier = 0;

	/**
	 * Draws the cache for current first, then fetches that folder if the network is up.
	 */
	private void loadsecond() {
		loadinint();
		boolean netflagt = NetConnection.isNetworkAvailable(contexts);
		if (netflagt) {
			new OpenStatesTask(this).execute();
		} else {
			ShowDialog.showMessageInToast(contexts, "网络异常", true);
		}
	}

	/**
	 * Reads the cache under the fixed id "1", the same key DownloadStatesTask writes, so this
	 * always shows the category root.
	 */
	private void loadinintone() {
		if (state == 0) {
			listlib = fileoprea.openlocalCatege("1", uid, category);
		}
		listView.setBackgroundDrawable(null);
		if (listlib.size() < 1) {
			localstate = 0;
		} else {
			localstate = 1;
		}
		if (listlib.size() > 0) {
			listView.setSelection(0);
			FileListAdapter = new FileListAdapter(contexts, listlib, listView,
					myApp, username, uid, shareId, FileActivity.this, state,
					myApp.getImageLoader());
			listView.setAdapter(FileListAdapter);
			FileListAdapter.notifyDataSetChanged();
			String f_pnames = listlib.get(0).getF_pnames()
					.replace("[", "").replace("]", "").replace(",", "/");
			if (state == 0) {
				f_pnames = f_pnames.replace("我的空间", "我的文件");
			} else if (state == 1) {
				f_pnames = f_pnames.replace("我的空间", "我创建的共享");
			} else if (state == 2) {
				f_pnames = f_pnames.replace("我的空间", "我参与的共享");
			}
		} else {
			if (name != null) {
			}
		}
	}

	/**
	 * Fetches the category root from the server, parses it with Gson and rewrites the root cache
	 * entry.
	 */
	public class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>> {
		private Map<String, String> message;

		public DownloadStatesTask(FileActivity fragment) {
			super(fragment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set when the task starts, not when it ends, so refresh and pull-to-refresh use the
			// level last requested.
			tier = 0;


			if (localstate == 0) {
				relativeLayout.setVisibility(View.VISIBLE);
				pullToRefreshView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List doInBackground(String... params) {

			List<FileBean> open = new ArrayList<FileBean>();
			try {
				JaltaDor sdk = new JaltaDor();

				String content = sdk
						.getPicDir("-1", "-1", uid, token, space, category);
				if (!("".equals(content)) && content != null) {
					FileListBean filebean;
					Gson gson = new Gson();
					try {
						filebean = gson.fromJson(content, FileListBean.class);
					} catch (Exception e) {
						filebean = new FileListBean();
						e.printStackTrace();
					}
					if (filebean != null) {
						open = filebean.getFiles();
					}

				} else {
					// An empty or null reply is reported as a server error; the cached list
					// already on screen stays as it is.
					Message ms = new Message();
					ms.what = 4;
					updateDate.sendMessage(ms);
				}
				// The cache entry is rewritten only when the server returned content, so a failed
				// fetch keeps the previous result for the next offline open.
				if (!"".equals(content) && content != null) {
					fileInfo.deletecategeInfo("1", uid, category);
					fileInfo.insertcategeInfo("1", category,
							String.valueOf(new Date()), content, uid);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the parsed files, or an empty list when the fetch or parse failed.
			return open;
		}

		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			pullToRefreshView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the contents of one folder, parses it with Gson and rewrites that folder's cache
	 * entry.
	 */
	public class OpenStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>> {
		private Map<String, String> message;

		private String folderId;

		public OpenStatesTask(FileActivity fragment) {
			super(fragment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Marks the screen as inside a folder so that refresh, pull-to-refresh and reback act
			// on this level.
			tier = 1;
			folderId = current;
			if (localstate == 0) {
				relativeLayout.setVisibility(View.VISIBLE);
				pullToRefreshView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List doInBackground(String... params) {

			List<FileBean> open = new ArrayList<FileBean>();
			try {
				JaltaDor sdk = new JaltaDor();

				// current is captured in onPreExecute, so the fetch and its cache entry both use
				// the folder that was current when the task started.
				String content = sdk.getPicFile(folderId, "-1", "-1", uid,
						token,category);
				if (!("".equals(content)) && content != null) {
					FileListBean filebean;
					Gson gson = new Gson();
					try {
						filebean = gson.fromJson(content, FileListBean.class);
					} catch (Exception e) {
						filebean = new FileListBean();
						e.printStackTrace();
					}
					if (filebean != null) {
						open = filebean.getFiles();
					} else {
						open = new ArrayList<FileBean>();
					}
				} else {
					Message ms = new Message();
					ms.what = 4;
					updateDate.sendMessage(ms);
				}
				if (!"".equals(content) && content != null) {
					// Keyed by the captured folderId and category, matching what loadinint reads
					// through current for the same folder.
					fileInfo.deletecategeInfo(folderId, uid,category);
					fileInfo.insertcategeInfo(folderId, category, String.valueOf(new Date()),
							content, uid);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return open;
		}

		@Override
		protected void refresh(List<State> result) {
			// Shares refreshStates with DownloadStatesTask, so both levels draw and hide the
			// overlay the same way.
			refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			pullToRefreshView.setVisibility(View.VISIBLE);
		}
	}
}
