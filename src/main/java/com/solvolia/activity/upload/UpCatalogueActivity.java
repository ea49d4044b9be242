/*
 * Lets the user browse folders on the server and pick one as the upload destination, then returns
 * the choice to the calling activity. onCreate reads the space type, starting folder id and path
 * strings from the intent and starts DownloadStatesTask. That task's background step, getDa,
 * fetches the folder's children and keeps only directories; its refresh step passes them to
 * refreshStates, which fills the list through ListViewAdapter. Tapping a row, pressing back and
 * creating a folder all change the shared currentid, dst, fpids and fpnames fields, so these must
 * stay in step. Failures post code 4 to the updateDate handler.
 */
package com.solvolia.activity.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi","NewApi"})
public class UpCatalogueActivity extends AbstractAsyncActivity {
	// Id of the folder to move to; onItemClick sets it to the tapped folder and onBackPressed sets
	// it to the parent folder.
	private String current = "-1";
	private final int ICON_LIST_DIALOG = 1;
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	private ImageView backButton;
	// Static, so the empty-list background is loaded from resources once and then reused by every
	// later instance of this activity.
	private static Drawable drawable = null;
	EditText filename;
	private Button cancle;
	ImageView sbutton;
	private RelativeLayout relativeLayout;
	private TextView tv;
	private String currentid = "";
	private String token;
	private String uid;
	private String space;
	private String mime;
	private String mimes;
	private String fileId;
	private String homeSpace;
	// 空间类型：0 我的文件，1 我创建的共享，2 我参与的共享，3 家庭空间
	private int state;
	// 源页面路径id集合
	private String fpids;
	// Ids of the opened folders from the root down, as bracketed ids joined by commas, for example
	// "[1],[5],[9]"; onBackPressed removes the last entry.
	List dirListInfo = new ArrayList();
	private String fpnames;
	// Folder id that the confirm button returns; "1" stands for the root, and onCreate replaces it
	// with the "fpid" extra, which may be null.
	String dst = "1";
	Context contexts;
	Button sureButton, cancelButton;
	private Button mkdir;
	TextView textTitle;
	ListView lv;
	List lists = null;
	private String fpid;
	List<Map<String, Object>> fileDirList;
	protected int titleIndex;
	private String pid;
	private String selFid;
	private String selPath = "我的空间/";
	ListViewAdapter va;
	protected Handler mHandler = new Handler();
	protected static final String TAG = UpCatalogueActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_move);
		SysApplication.getInstance().addActivity(this);
		SysApplication.getInstance().addActivity(this);
		// The thread policy only logs disk and network use on the main thread. The mkdir dialog
		// still makes its server calls on the UI thread under this policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		// penaltyDeath kills the process when a leaked SQLite object is detected, not just logs
		// it.
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build();
		StrictMode.setVmPolicy(vmPolicy);

		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Activity.MODE_PRIVATE);

		TextView slepathview = (TextView) findViewById(R.id.movefile_src);

		this.state = getIntent().getIntExtra("state", 0);

		this.fpids = getIntent().getStringExtra("fpids");
		// 如果是空的话，转成root用户的路径
		if (this.fpids == null || "0".equals(this.fpids)) {
			this.fpids = "[1]";
		}

		this.fpnames = getIntent().getStringExtra("fpnames");
		if (this.fpnames == null) {
			this.fpnames = "我的空间/";
		}
		this.selPath = this.fpnames;
		slepathview.setText(selPath);
		this.relativeLayout = (RelativeLayout) findViewById(R.id.loading);

		mkdir = (Button) findViewById(R.id.mk_dir);
		mkdir.setOnClickListener(new DirOnclick());
		sbutton = (ImageView) findViewById(R.id.move_button);
		sbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();

				// In the two share spaces (state 1 and 2) the root, or no folder at all, cannot be
				// an upload target. In "my files" (0) and the home space (3) it can.
				if (state != 0 && state != 3 && (dst == null || dst.equals("1"))) {
					ShowDialog.showMessageInToast(UpCatalogueActivity.this,
							"不能在根目录下上传", true);
				} else {

					// Returns result code 1. The chosen id goes out under both "selFid" and
					// "fpid", and the path string under both "selPath" and "fpnames".
					selFid = dst;
					intent.putExtra("selFid", selFid);
					intent.putExtra("selPath", fpnames);
					intent.putExtra("fpid", selFid);
					intent.putExtra("f_pids", fpids);
					intent.putExtra("fpnames", fpnames);
					setResult(1, intent);
					finish();
				}

			}
		});
		backButton = (ImageView) findViewById(R.id.reback);

		// 返回
		backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				onBackPressed();
			}

		});

		cancle = (Button) findViewById(R.id.sel_canl);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		dst = this.getIntent().getStringExtra("fpid");
		contexts = UpCatalogueActivity.this;
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");

		token = preferences.getString("usr_token", "");
		// 获取当前用户的id
		setUserid(uid);
		mime = preferences.getString("mimes", "");
		// 最外层目录
		currentid = this.getIntent().getStringExtra("fpid");

		// With no "fpid" extra the list opens at the root id "1"; either way setPid receives the
		// same value as currentid.
		if (currentid == null || "".equals(currentid)) {
			currentid = "1";// 传参为空
		}
		if (currentid.equals("1")) {
			// 我的空间
			this.setPid("1");
		} else {
			// 传过来的id
			this.setPid(currentid);
		}
		if (drawable == null) {
			// 获取背景图片
			drawable = (Drawable) getResources().getDrawable(R.drawable.k_end);
		}
		textTitle = (TextView) findViewById(R.id.movefile_in);
		textTitle.setText("请选择上传文件的位置");

		// A failure while starting the first load posts code 4 (the "connection failed" toast) and
		// closes the activity.
		try {
			// 网络连接
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				Toast.makeText(UpCatalogueActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			} else {

				new DownloadStatesTask(UpCatalogueActivity.this).execute();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			Message message = new Message();
			message.what = 4;
			updateDate.sendMessage(message);
			finish();
		}
	}

	// 网络连接
	public class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<Map<String, Object>>> {
		private String mfid = "1";
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync act) {
			// 调用父类的构造函数
			super(act);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<Map<String, Object>> doInBackground(String... arg0) {
			// Runs off the UI thread, so getDa's network calls do not block the UI; it loads
			// whatever folder currentid names when the task runs.
			return getDa(currentid);
		}

		@Override
		protected void refresh(List<Map<String, Object>> result) {
			// Shows the loading overlay; refreshStates hides it again once the adapter is set, so
			// it stays visible only if filling the list throws.
			relativeLayout.setVisibility(View.VISIBLE);
			refreshStates(result);
		}
	}

	// Swaps the list content for the newly loaded folders. A new adapter and new listeners are
	// made on every load, and both the adapter and listlib point at the same list object.
	private void refreshStates(List<Map<String, Object>> states) {

		try {
			listlib = states;
			int filesize = listlib.size();

			lv = (ListView) findViewById(R.id.movefile);
			// An empty folder shows the cached placeholder drawable as the list background.
			if (filesize < 1) {
				lv.setBackgroundDrawable(drawable);
			} else {
				lv.setBackgroundDrawable(null);
			}

			lv.setOnItemClickListener(new OnItemClick());
			lv.setOnItemLongClickListener(new OnItemLongClick());

			lv.setSelection(0);

			va = new ListViewAdapter(this, states);

			lv.setAdapter(va);
			this.relativeLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
			Message message = new Message();
			message.what = 4;
			updateDate.sendMessage(message);

		}
	}

	// 获取指定目录下的子文件夹列表
	private List<Map<String, Object>> getDa(String fid) {
		List<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();
		try {
			String open = "";
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				// 网络不连接
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else {
				JaltaDor jaltaDor = new JaltaDor();
				if (state == 0) {
					// 我的文件
					open = (jaltaDor.open(fid, "-1", "-1", uid, token, space,
							"1", "0"));

				} else if (state == 1) {
					// 我创建的
					open = (jaltaDor.openShare(token, uid, fid, "-1", "-1", "O"));
				} else if (state == 2) {
					// 我参与的
					open = (jaltaDor.openShare(token, uid, fid, "-1", "-1", "M"));
				} else if (state == 3) {
					// 家庭空间
					open = (jaltaDor.open(fid, "-1", "-1", uid, token,
							homeSpace, "1", "0"));
				}

				// A null or empty response shows a toast and returns the still-empty list, so the
				// screen shows an empty folder.
				if (("").equals(open) || open == null) {
					ShowDialog
							.showMessageInToast(contexts, "连接服务器失败！", true);
					return dirList;
				}
				Map resMap = JsonUtil.getMap(open);

				if (resMap == null) {
					// 返回数据解析失败
					ShowDialog.showMessageInToast(contexts, "网络异常，请重新登录",
							true);
					return dirList;
				}

				// Code "2" means the server has no data for this folder; the list is started again
				// empty.
				if (resMap.get("code").toString().equals("2")) {
					// 当前返回数据为空
					dirList = new ArrayList<Map<String, Object>>();

				}

				List<Map<String, Object>> fileList = JsonUtil.getList(resMap.get("files").toString());

				// Only rows whose f_mime is "directory" are kept. String.valueOf turns a missing
				// key into "null", so such rows are dropped.
				for (int i = 0; i < fileList.size(); i++) {
					// 过滤掉不是文件夹的数据
					if (!String.valueOf(fileList.get(i).get("f_mime"))
							.equals("directory")) {
						continue;
					}
					Map<String, Object> m = fileList.get(i);
					dirList.add(m);
				}

				listlib = dirList;
				System.gc();
			}
		} catch (Exception e) {
			// Any parse or network error posts code 4 and closes the activity; the caller then
			// gets back an empty list.
			e.printStackTrace();
			Message message = new Message();
			message.what = 4;
			updateDate.sendMessage(message);
			finish();

		}
		return dirList;
	}

	// Goes up one folder by trimming both the id trail and the name trail. At the top level it
	// finishes instead, so no result is returned.
	public void onBackPressed() {
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else {

				// 根目录
				if (fpids == null || "0".equals(fpids)) {
					finish();
				} else {
					// 上级目录
					if (fpids.indexOf(",") >= 0) {
						// Worked example: fpids "[1],[5],[9]" loses its brackets and splits into
						// 1, 5 and 9. current becomes "5", and fpids is cut at its last comma to
						// "[1],[5]".
						String[] pids = fpids.replace("[", "").replace("]", "")
								.split(",");
						current = pids[pids.length - 2];
						fpids = fpids.substring(0, fpids.lastIndexOf(","));

					} else {

						this.finish();
					}
					currentid = current;
					dst = current;
					// The name trail is cut at its last slash, so "/我的文件/a/b" becomes "/我的文件/a".
					if (fpnames.indexOf("/") >= 0) {
						fpnames = fpnames.substring(0, fpnames.lastIndexOf("/"));
					}
					if (state == 3) {
						fpnames = fpnames.replace("我的空间", "家庭空间");
					}
					TextView slepathview = (TextView) findViewById(R.id.movefile_src);
					slepathview.setText(fpnames);
					// 重新请求服务器 并刷新listview 状态 继续进行操作
					new DownloadStatesTask(UpCatalogueActivity.this).execute();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 2;
			updateDate.sendMessage(msgs);

			Message message = new Message();
			message.what = 4;
			updateDate.sendMessage(message);
			finish();

		}
	}

	// Handles status codes posted from this class: 1 shows the round progress dialog, 2 removes
	// it, 3 shows a centred success toast, and 4 shows the connection-failed toast.
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(
						UpCatalogueActivity.this, R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:

				// 创建Toast并显示
				Toast toast1 = Toast.makeText(getApplicationContext(), "操作成功",
						Toast.LENGTH_LONG);
				// 设置Toast显示的位置
				toast1.setGravity(Gravity.CENTER, 0, 0);
				// 显示Toast
				toast1.show();
				break;

			case 4:

				// 创建Toast并显示
				Toast
						.makeText(getApplicationContext(), "连接服务器失败",
								Toast.LENGTH_LONG).show();

				break;
			default:
				break;

			}
		};
	};

	// 新建文件夹
	class DirOnclick implements OnClickListener {

		/**
		 * Opens the new-folder dialog. Confirming checks the network, checks the name and calls
		 * mkdir on the UI thread in the current folder, then inserts the new folder at the top of
		 * the list.
		 */
		public void onClick(View v) {

			final List list = listlib;

			final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
			dlg.setContentView(R.layout.makedir);
			((TextView) dlg.findViewById(R.id.dialog_title)).setText("新建文件夹");
			dlg.show();
			filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
			filename.setHint("请输入名称");
			sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
			cancelButton = (Button) dlg
					.findViewById(R.id.edit_dialog_username_cancel);
			sureButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean flag = NetConnection.isNetworkAvailable(contexts);
					if (!flag) {
						String content = "网络异常";
						ShowDialog.showMessageInToast(contexts, content, true);
					} else {

						String content = filename.getText().toString().trim();
						if (content.equals("") || content == null) {
							String contents = "文件名不能为空";
							ShowDialog.showMessageInToast(contexts, contents,
									true);
						} else {
							// Names that contain any of / ? * , : \ " < > | are refused before any
							// server call.
							if (content.indexOf("/") == -1
									&& content.indexOf("?") == -1
									&& content.indexOf("*") == -1
									&& content.indexOf(",") == -1
									&& content.indexOf(":") == -1
									&& content.indexOf("\\") == -1
									&& content.indexOf("\"") == -1
									&& content.indexOf("<") == -1
									&& content.indexOf(">") == -1
									&& content.indexOf("|") == -1) {

								String body = null;
								JaltaDor jaltaDor = new JaltaDor();
								// The home space (state 3) creates the folder under homeSpace;
								// every other state uses the personal space value.
								if (state == 3) {
									body = (jaltaDor.mkdir(token, uid, content,
											currentid, homeSpace));
								} else {
									body = (jaltaDor.mkdir(token, uid, content,
											currentid, space));
								}

								if (("").equals(body) || body == null) {
									ShowDialog.showMessageInToast(contexts,
											"连接服务器失败", true);

								}
								Map<String, Object> map = new HashMap<String, Object>();
								Map resMap = JsonUtil.getMap(body);
								if (resMap == null) {
									String cont = "系统错误";
									ShowDialog.showMessageInToast(contexts,
											cont, true);
								} else {
									// Code 0 means created, 2 means the name already exists, and 3
									// or 4 are reported as numbered system errors. Any other code
									// shows no message and leaves the dialog open.
									String ecode = resMap.get("code").toString();
									if (ecode.equals("0")) {
										dlg.cancel();

										// The mkdir reply gives only the new id, so a second call,
										// getFileInfo, fetches the full row (name, modify time,
										// mime) that the list needs.
										String fid = String.valueOf(resMap
												.get("f_id"));
										String fileRes = jaltaDor.getFileInfo(
												token, fid);

										try {
											Map fielMap = JsonUtil.getMap(fileRes);
											List<Map<String, Object>> fileInfo = new ArrayList<Map<String, Object>>();
											String filecode = fielMap
													.get("code").toString();
											if (("0").equals(filecode)) {

												String files = fielMap.get(
														"files").toString();
												fileInfo = JsonUtil
														.getList(files);

											}
											// Puts the new folder rows first, then the old rows.
											// One new folder in a list of three gives four rows,
											// with the new one at the top.
											fileInfo.addAll(listlib);
											listlib = fileInfo;
											if (listlib.size() > 0) {
												lv.setBackgroundDrawable(null);
											}
											// The adapter and listlib are given the same list
											// here, as in refreshStates. getView and onItemClick
											// read rows from the adapter's list.
											va.setPkInfos(fileInfo);
											va.notifyDataSetChanged();
										} catch (Exception e) {
											// 获取新文件夹信息失败时不刷新列表
											e.printStackTrace();
											ShowDialog.showMessageInToast(contexts, "系统错误", true);
										}

									} else if (ecode.equals("3")) {

										// 3 错误码3错误
										String contents = "系统错误：错误码3";
										ShowDialog.showMessageInToast(contexts,
												contents, true);
									} else if (ecode.equals("4")) {

										// 4 错误码4错误
										String contents = "系统错误：错误码4";
										ShowDialog.showMessageInToast(contexts,
												contents, true);
									} else if (ecode.equals("2")) {

										// 2 文件夹名已存在
										String contents = "当前文件夹名已经存在";
										ShowDialog.showMessageInToast(contexts,
												contents, true);
									}
								}
							} else {

								// 文件名不能为特殊字符
								String contents = "文件名不能为特殊字符";
								ShowDialog.showMessageInToast(contexts,
										contents, true);
							}
						}
					}
				}

			});
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dlg.cancel();

				}

			});

		}
	}

	// 长按监听
	class OnItemLongClick implements OnItemLongClickListener {

		/**
		 * Only stores the pressed position. Returning false leaves the long press unhandled.
		 */
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
			titleIndex = position;
			return false;
		}
	}

	// 列表
	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		/**
		 * The rows shown in the list; setPkInfos replaces this list, and the caller must then call
		 * notifyDataSetChanged.
		 */
		List<Map<String, Object>> pkInfos;

		public List<Map<String, Object>> getPkInfos() {
			return pkInfos;
		}

		public void setPkInfos(List<Map<String, Object>> pkInfos) {
			this.pkInfos = pkInfos;
		}

		public ListViewAdapter(Context context,
				List<Map<String, Object>> packageInfos) {
			this.inflater = LayoutInflater.from(context);

			this.pkInfos = packageInfos;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			try {

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.movelist_item, null);
					viewHolder = new ViewHolder();
					viewHolder.tv_appname = (TextView) convertView
							.findViewById(R.id.movelv_file_name);
					viewHolder.tv_packagename = (TextView) convertView
							.findViewById(R.id.movelv_file_modify);

					viewHolder.iv = (ImageView) convertView
							.findViewById(R.id.movelv_icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// toString fails when a row has no f_name or f_modify; that exception lands in the
				// catch below.
				viewHolder.tv_appname.setText(pkInfos.get(position)
							.get("f_name").toString());
				viewHolder.tv_packagename.setText(pkInfos.get(position)
							.get("f_modify").toString());

				// The icon level is read from pkInfos at the adapter position.
				String mime = String.valueOf(pkInfos.get(position).get(
						"f_mime"));

				int level = SystemInfo.getLevel(mime);

				viewHolder.iv.getDrawable().setLevel(level);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 4;
				updateDate.sendMessage(message);
				finish();
			}
			return convertView;
		}

	}

	// listview
	static class ViewHolder {
		ImageView iv;
		TextView tv_appname;
		TextView tv_packagename;
	}

	// Opens the tapped folder. It rebuilds the displayed path and the id trail from the row,
	// points dst and currentid at the folder, then reloads the list.
	class OnItemClick implements OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {

			try {
				boolean fla = NetConnection.isNetworkAvailable(UpCatalogueActivity.this);
				if (!fla) {
					Toast.makeText(UpCatalogueActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				} else {

					// position comes from the adapter, so the row is read from the list the
					// adapter shows.
					Map<String, Object> pathData = va.getPkInfos().get(position);
					current = String
							.valueOf(pathData.get("f_id"));
					String fid = String.valueOf(pathData
							.get("f_id"));
					String fpname = String.valueOf(pathData
							.get("f_pnames"));
					String name = String.valueOf(pathData
							.get("f_name"));
					fpids = String.valueOf(pathData.get("f_pids"));

					// Worked example: f_pnames "[我的空间,docs]" becomes "我的空间/docs". With state 0
					// that becomes "我的文件/docs", and for a folder named "x" selPath is
					// "/我的文件/docs/x".
					fpname = fpname.replace("[", "").replace("]", "").replace(
							",", "/");

					if (state == 0) {
						fpname = fpname.replace("我的空间", "我的文件");
					} else if (state == 1) {
						fpname = fpname.replace("我的空间", "我创建的共享");
					} else if (state == 2) {
						fpname = fpname.replace("我的空间", "我参与的共享");
					} else if (state == 3) {
						fpname = fpname.replace("我的空间", "家庭空间");
					}
					selPath = "/" + fpname + "/" + name;
					fpnames = selPath;
					// The tapped id is added to the row's own parent trail, so f_pids "[1],[5]"
					// with fid 9 gives "[1],[5],[9]". That is the form onBackPressed splits.
					fpids = fpids + ",[" + fid + "]";

					TextView slepathview = (TextView) findViewById(R.id.movefile_src);
					slepathview.setText(selPath);
					dst = fid;
					currentid = fid;
					setPid(fid);
					try {
						new DownloadStatesTask(UpCatalogueActivity.this).execute();
					} catch (Exception e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 4;
						updateDate.sendMessage(message);
						finish();
					}
				}
			} catch (Exception e) {
				// On failure this posts 2 and then 4, so any progress dialog is removed before the
				// failure toast, and the activity closes.
				e.printStackTrace();
				Message msgs = new Message();
				msgs.what = 2;
				updateDate.sendMessage(msgs);
				Message message = new Message();
				message.what = 4;
				updateDate.sendMessage(message);
				finish();
			}

		}
	}

}
