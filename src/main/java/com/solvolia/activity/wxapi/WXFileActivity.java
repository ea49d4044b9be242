/*
 * Lets a signed-in user browse their stored folders and pick one file, which the confirm button
 * hands to WXCtrlUtil for sharing. onCreate reads the user id, token and spaces from the
 * "ndsuserInfo" preferences. onStart builds the views and calls loadHome, which first fills the
 * list from the local store through loadinint, then runs DownloadStatesTask to fetch the same
 * folder from the server and swap it in through listviewload. Tapping a directory pushes its id
 * onto f_pids and reloads, tapping a file copies its fields into the DonwFile statics, and the
 * back image pops f_pids or closes the screen. Failures reach the user as toasts through the
 * updateDate handler.
 */
package com.solvolia.activity.wxapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.home.FileOprea;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.home.MyspaceFragement;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi",
		"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
public class WXFileActivity extends AbstractAsyncActivity implements
		View.OnClickListener {
	
	// Message codes for updateDate; NUMFAIL, SIZEFAIL and LINKNUMFAIL show the text held in info,
	// while the others show fixed text.
	static final int NETFAIL = 8;
	static final int FAIL = 14;
	static final int SIZEFAIL = 10;
	static final int LINKNUMFAIL = 11;
	static final int NUMFAIL = 15;
	// Static, so it holds the extras of the most recently created instance.
	public static Bundle bundle = null;

	private Button cancle;
	private Button sur;
	
	private FileOprea fileoprea;
	MyApp myApp;
	private String username;
	Context contexts;
	private WXAdapter homeListAdapter;
	private ListView listView;
	private ImageView reback;
	// "1" is the root; reback closes the screen once the parsed value is 1 or less, and
	// listviewload drops rows whose F_pid differs from it.
	private String current = "1";// 当前目录
	private String isCancel;
	private String space;
	private String homeSpace;
	private MyspaceFragement.myspaceButton myspace;
	private boolean isOK;
	// Rows on screen, replaced wholesale by loadinint and by listviewload.
	public List<FileBean> listlib = new ArrayList<FileBean>();
	private String selfid = "1";
	private String fpnames = "/我的文件";
	private String openfpnames = "/我的文件"; // 记录没打开之前的一个路径
	// Comma-joined bracketed id path of the shown folder, refreshed from the first row's F_pids or
	// extended with ",[fileId]" when the folder is empty.
	private String fpids = "0";
	private String openfpids = "0";
	// Stack of opened folder ids from the root; onStart seeds it with "1" and the last entry
	// matches current.
	public List<String> f_pids = new ArrayList<String>();
	protected long autoId = 0;
	private int state = 0;
	// 0 when the local store returned no rows for current, otherwise 1.
	private int localstate = 1;
	protected int titleIndex;
	private String f_fid = "1"; // 用来标识目录id

	private static HomeTopActivity homeActivity;
	// Loaded once per process and shown as the list background while the shown folder is empty.
	private static Drawable drawable = null;
	// Names of opened folders, pushed on entering one and popped by reback while two or more
	// remain.
	private ArrayList<String> tile_names = new ArrayList<String>();

	@SuppressLint("UseSparseArrays")
	SharedPreferences preferences;
	
	// fileId and name hold the last tapped row; loadinint and DownloadStatesTask append them to
	// the path when the opened folder has no rows.
	private String fileId;
	public String name;
	String fname;
	int size;
	private FileInfo fileInfo;
	private String dirpath;
	private String token;
	private String uid;
	



	String info = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			contexts = this;
			// Any exception in this block is reported as code 4, the "系统错误" toast.
			bundle = getIntent().getExtras();
			preferences = getSharedPreferences("ndsuserInfo", 0);
			uid = preferences.getString("userId", "");
			homeSpace = preferences.getString("homeSpace", "");
			space = preferences.getString("space", "");
			token = preferences.getString("usr_token", "");
			username = preferences.getString("name", "");
			// A missing user id or token sends the user to LoginActivity with this screen's extras
			// and "share" set to "9", then closes this screen.
			if ("".equals(uid) || "".equals(token)) {
				Intent logIntent = new Intent();
				logIntent.putExtras(getIntent());
				logIntent.putExtra("share", "9");
				logIntent.setClass(this, LoginActivity.class);
				startActivity(logIntent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}

	}

	@Override
	protected void onStart() {
		// Views are built here rather than in onCreate, so every restart re-inflates the layout
		// and reloads the folder; f_pids is seeded only when empty, which keeps the navigation
		// stack across restarts.
		setContentView(R.layout.activity_wx_file);
		sur = (Button) findViewById(R.id.sel_sur);
		sur.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WXCtrlUtil wxctrl = new WXCtrlUtil();
				// Reads the DonwFile fields last written by onItemClick, so the selection made in
				// the list is what gets shared.
				wxctrl.wx(contexts,DonwFile.fileId,DonwFile.name,DonwFile.fthumb,true,uid,token,WXFileActivity.this,DonwFile.size,false);
				finish();
			}
		});

		cancle = (Button) findViewById(R.id.sel_canl);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		myApp = (MyApp) getApplicationContext();
		fileoprea = new FileOprea(contexts);
		fileInfo = new FileInfo(contexts);
		if (f_pids.isEmpty()) {
			f_pids.add("1");
		}
		if (drawable == null) {
			drawable = getResources().getDrawable(R.drawable.k_kj);
		}
		listView = (ListView) findViewById(R.id.lv_apps);
		listView.setOnItemClickListener(new OnItemClick());
		homeListAdapter = new WXAdapter(contexts, listlib, listView, myApp,
				username, uid, homeActivity, state, myApp.getImageLoader());

		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(this);
		loadHome();
		super.onStart();
	}

	// 异步加载文件夹
	private void refreshStates(List states) {
		// Bridges the task's untyped result into listviewload.
		listviewload(states);
	}

	// An empty result shows the empty-folder drawable. A non-empty result is kept only if its
	// first row's F_pid equals current: if the user opens folder "5" and backs out to "1" before
	// that reply arrives, its rows carry "5" and are dropped rather than drawn over the root. An
	// empty reply is always accepted, and exceptions are swallowed.
	public void listviewload(List<FileBean> open) {
		try {
			int filesize = open.size();
			if (filesize < 1) {
				listView.setBackgroundDrawable(drawable);
			} else {
				listView.setBackgroundDrawable(null);
			}
			if (open.size() >= 1) {
				String cont = open.get(0).getF_pid();
				if (!cont.equals(current)) { // 防止加载失败，状态混乱
					return;
				}
			}
			this.listlib = open;
			if (listView != null) {
				homeListAdapter = new WXAdapter(contexts, listlib, listView,
						myApp, username, uid, homeActivity, state,
						myApp.getImageLoader());
				listView.setAdapter(homeListAdapter);
				homeListAdapter.notifyDataSetChanged();
			}
			if (localstate == 0) {

			}
		} catch (Exception e) {
		}
	}

	// Shows cached rows for current at once, before the server reply. With rows, the breadcrumb
	// comes from the first row: "[我的空间,照片]" loses its brackets, commas become slashes and the
	// prefix is renamed, giving "我的文件/照片"; that path is also saved as openfpnames/openfpids, the
	// base DownloadStatesTask builds on.
	private void loadinint() {
		listlib = fileoprea.openlocal(current, uid);
		// Cleared so the empty-folder image stays hidden until the server result decides.
		listView.setBackgroundDrawable(null);
		if (listlib.size() < 1) {
			localstate = 0;
		} else {
			localstate = 1;
		}
		if (listlib.size() > 0) {
			listView.setSelection(0);
			homeListAdapter = new WXAdapter(contexts, listlib, listView, myApp,
					username, uid, homeActivity, state, myApp.getImageLoader());
			listView.setAdapter(homeListAdapter);
			homeListAdapter.notifyDataSetChanged();
			String f_pnames = listlib.get(0).getF_pnames().replace("[", "")
					.replace("]", "").replace(",", "/")
					.replace("我的空间", "我的文件");
			String f_pids = listlib.get(0).getF_pids();
			fpids = f_pids;
			fpnames = f_pnames;
			openfpnames = f_pnames;
			openfpids = f_pids;
		} else {
			// Empty folder: extends the previous path by the tapped folder's name and bracketed
			// id.
			if (name != null) {
				String f_pnames = fpnames + "/" + name;
				fpnames = f_pnames;
				String f_pids = fpids + ",[" + fileId + "]";
				fpids = f_pids;
			}
		}
	}

	public void loadHome() {
		try {
			this.loadinint();
			boolean netflagt = NetConnection.isNetworkAvailable(contexts);
			// Offline, only the local rows remain and a network-error toast is shown.
			if (netflagt) {
				new DownloadStatesTask(this)
						.execute(new String[0]);
			} else {
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == reback) {
			reback();
		}
	}

	/**
	 * 回退事件
	 */
	public void reback() {
		try {
			// 有上一层
			if (Integer.parseInt(current) > 1) {
				// Steps back one level: a stack ["1","5","9"] leaves current "5" and the stack
				// ["1","5"]; a non-numeric current throws and ends in the code 4 toast.
				if (f_pids.size() >= 2) {
					current = f_pids.get(f_pids.size() - 2);
					f_pids.remove(f_pids.size() - 1);
				}
				if (tile_names.size() >= 2) {
					tile_names.remove(tile_names.size() - 1);
				}
				loadinint();
				boolean netflagt = NetConnection.isNetworkAvailable(contexts);
				if (netflagt) {
					new DownloadStatesTask(this)
							.execute(new String[0]);
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}

	}

	// Fetches the current folder from the server off the main thread, and refresh hands the rows
	// to refreshStates.
	public class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>> {

		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (localstate == 0) {

			}
		}

		@Override
		protected List doInBackground(String... params) {
			List<FileBean> open = new ArrayList<FileBean>();
			try {
				// A failure leaves open as the empty list, which listviewload then shows as an
				// empty folder.
				open = fileoprea.open(current, "-1", "-1", uid, token, contexts,
						space, "1", f_fid);
				if (open.size() > 0) {
					String f_pnames = open.get(0).getF_pnames().replace("[", "")
							.replace("]", "").replace(",", "/")
							.replace("我的空间", "我的文件");
					String f_pids = open.get(0).getF_pids();
					fpids = f_pids;
					fpnames = f_pnames;
				} else {
					// Builds on the openfpnames snapshot from loadinint rather than on fpnames, so
					// the tapped name is appended once rather than on every reload.
					if (name != null) {
						fpnames = openfpnames + "/" + name;
						fpids = openfpids + ",[" + fileId + "]";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return open;
		}

		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}
	}

	// Copies the tapped row into the DonwFile statics for the confirm button; a non-numeric F_size
	// throws and ends in the code 4 toast.
	class OnItemClick implements AdapterView.OnItemClickListener {
		private int FileLength;
		private int index;
		boolean flag = false;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				boolean netflagt = NetConnection.isNetworkAvailable(contexts);
				DonwFile.mimes = listlib.get(position).getF_mime();
   			DonwFile.fileId = listlib.get(position).getF_id();
   			DonwFile.name = listlib.get(position).getF_name();
   			DonwFile.size = Integer.valueOf(listlib.get(position).getF_size());
   			DonwFile.ownerName = listlib.get(position).getF_owner_name();
   			DonwFile.fpid = listlib.get(position).getF_pid();
				String	picname;
				// Prefers the row's ThumbnailM_name and falls back to Compressaddr when it is null
				// or empty.
				if(listlib.get(position).getThumbnailM_name()!=null&&!"".equals(listlib.get(position).getThumbnailM_name())){
					picname = listlib.get(position).getThumbnailM_name();
				}else{				
					picname = listlib.get(position).getCompressaddr();
				}
			
      		DonwFile.fthumb = picname;
				String mime = listlib.get(position).getF_mime();
				fileId = listlib.get(position).getF_id();
				name = listlib.get(position).getF_name();
				size = Integer.valueOf(listlib.get(position).getF_size());
				String name = listlib.get(position).getF_name();
				Long size = Long.valueOf(listlib.get(position).getF_size());
				index = position;
				// Entering a folder: f_fid takes the tapped row's parent id, current its own id,
				// both stacks grow, and the folder loads from the local store then the server.
				if (mime.equalsIgnoreCase("directory")) {
						f_fid = listlib.get(position).getF_pid();
						setPid(fileId);
						current = fileId;// 路径指定文件夹id
						tile_names.add(name);
						f_pids.add(fileId);					
						loadinint();
						if (netflagt) {
							new DownloadStatesTask(WXFileActivity.this)
									.execute(new String[0]);
						} else {
							ShowDialog.showMessageInToast(contexts, "网络异常",
									true);
						}
				}else{
				// Files are selected singly: every check is cleared before the tapped row is
				// marked.
				for(int index = 0;index<listlib.size();index++){
					listlib.get(index).setCheck(false);
				}
					listlib.get(position).setCheck(true);
					initAdapter();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 2;
				msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}
		}

	}

	// Maps message codes to toasts; code 5 redraws listlib.
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = "";
			switch (msg.what) {
			case 3:
				ShowDialog.showMessageInToast(contexts, "操作成功", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(contexts, "系统错误", true);
				break;
			case 5:
				listviewload(listlib);
				break;
			case NUMFAIL:
				ShowDialog.showMessageInToast(contexts, info, true);
				break;
			case NETFAIL:
				ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
				break;
			case FAIL:
				str = "失败-服务端异常";
				ShowDialog.showMessageInToast(contexts, str, true);
				break;
			case SIZEFAIL:
				ShowDialog.showMessageInToast(contexts, info, true);
				break;
			case LINKNUMFAIL:
				ShowDialog.showMessageInToast(contexts, info, true);
				break;
			}
		};
	};

	// Reuses the adapter built in onStart or by the last load, so it needs onStart to have run
	// first.
	public void initAdapter() {
		homeListAdapter.setPkInfos(listlib);
		homeListAdapter.notifyDataSetChanged();
	}
	
}
