/*
 * Lets the user browse a server-side folder tree and pick where to move the files whose
 * comma-separated ids were saved in the "ndsuserInfo" preferences. onCreate reads preferences and
 * intent extras, binds views and listeners, then initialize picks FileOprea or ShareFileOprea by
 * state and starts DownloadStatesTask, which lists currentid through getDa and hands the rows to
 * listviewload. Tapping a row descends into it, pushing a path label and parent id and updating
 * count, dst and selfid; BackStatesTask climbs one level using the current folder's parent id. The
 * move button runs moveStatesTask, which sends the targets to dst through cutpase.
 */
package com.solvolia.activity.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi",
		"NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
public class FileMoveActivity extends AbstractAsyncActivity {

	// Intent extra "state": 0 selects FileOprea, any other value is passed to ShareFileOprea, and
	// 1 or 2 choose the root label shown when backing out of the first level.
	private int state;
	Context contexts;
	private RelativeLayout relativeLayout;
	private ImageView backButton;
	private Button cancle;
	private Button mkdir;
	private String fileId;
	private String mime;
	private String selPath;// 当前选中的文件夹路径
	private FileOpreaInterface fileoprea;
	ListView lv;
	ImageView newfload_sure;
	private boolean isOK;
	EditText filename;
	Button sureButton;
	Button cancelButton;
	TextView slepathview;
	// Id of the folder most recently opened; "-1" parses below 2, so pressing back before any row
	// is tapped closes the screen.
	private String current = "-1";
	// Depth counter, -1 until initialize raises it to 0; it is also the size of dirList and pids,
	// so count - 1 indexes the entry popped on back.
	private int count = -1;
	// Value of the "current" preference, compared with dst so a move into the same folder is
	// refused.
	String src = "";
	// Destination folder id for the move, updated by row taps and by BackStatesTask.
	String dst = "1";
	// Comma-separated ids from the "fileId" preference; split both for the listing request and for
	// the move request.
	String targets = "";
	public List<FileBean> listlib = new ArrayList<FileBean>();
	private List<FileBean> fileInfo = new ArrayList<FileBean>();
	protected int titleIndex;
	ListViewAdapter va;
	// Path labels pushed on each descent and popped on back, restoring the path text one level up.
	private List dirList = new ArrayList();
	// Parent ids pushed alongside dirList so both lists keep the same length as count.
	private List pids = new ArrayList();
	private String currentid = "";// 当前链接中的文件夹ID
	private String selfid = "1"; // 当前选中的文件夹ID

	// Maps message codes to UI work on the main thread: 3 shows success, 4 shows a system error, 5
	// reloads the list from listlib.
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				ShowDialog.showMessageInToast(contexts, "操作成功", true);// 返回数据
				break;
			case 4:
				ShowDialog.showMessageInToast(contexts, "系统错误", true);// 返回数据
				break;
			case 5:
				listviewload(listlib);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is reported as code 4; the activity is not finished here.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_file_move);
			SysApplication.getInstance().addActivity(this);

			getVariable();

			getWidget();

			setonClickListen();

			initialize();

		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	private void initialize() {

		// The chosen operation object is used later only by moveStatesTask, so it must be set
		// before the move button can work.
		if (state == 0) {
			fileoprea = new FileOprea(contexts);
		} else {
			fileoprea = new ShareFileOprea(contexts, state);
		}

		// A missing "src" extra falls back to folder "1", the same id dst starts with.
		if (currentid == null || "".equals(currentid))
			currentid = "1";
		if (currentid.equals("1")) {
			setPid("1");
		} else {
			setPid(currentid);
		}
		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag == false) {
			ShowDialog.showMessageInToast(contexts, "网络异常", true);
		}
		// Raises count from -1 to 0 so the first descent indexes dirList from zero.
		count++;
		new DownloadStatesTask(this).execute();
	}

	// 初始化数据
	private List<FileBean> getDa(String fid) {
		// Returns an empty list when the network is down or the server reply is empty, and
		// whatever the parsed FileListBean holds otherwise; callers treat only null as "no
		// update".
		List<FileBean> fileList = new ArrayList<FileBean>();
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (flag == false) {
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else {
				JaltaDor jaltaDor = new JaltaDor();
				// The moved items' ids are sent with the listing request, as the target argument
				// of cutTo.
				String targets[] = this.targets.split(",");
				String content = jaltaDor.cutTo(userid, token, fid, targets,
						space);
				if (!"".equals(content) && content != null) {
					Gson gson = new Gson();
					FileListBean filebean = null;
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
				} else {
					ShowDialog.showMessageInToast(contexts, "连接服务器失败！", true);
				}
			}
			return fileList;
		} catch (Exception e) {

			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			// A failure here closes the screen after queueing the error toast.
			this.finish();
			return fileList;
		}
	}

	@Override
	public void onBackPressed() {
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (flag == false) {
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else {
				// Example: after one tap count is 1, so back shows dirList[0], removes it and
				// pids[0], and count drops to 0; a second back at count 0 resets the text to the
				// share root label.
				if (Integer.parseInt(current) > 1) {
					if (count == 0) {
						if (state == 1) {
							slepathview.setText("创建共享/");
						} else if (state == 2) {
							slepathview.setText("参与共享/");
						}
					} else {
						slepathview.setText(dirList.get(count - 1).toString());
						dirList.remove(count - 1);
						pids.remove(count - 1);
					}
					count--;
					// The text is updated before the task runs; the task then reloads the list
					// from the parent of current.
					new BackStatesTask(this).execute();
				} else {
					this.finish();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			this.finish();
		}
	}

	public void listviewload(List<FileBean> open) {
		try {
			// Replaces listlib so row taps index the rows now displayed.
			listlib = open;

			// An empty folder shows the k_end background instead of rows.
			if (listlib.size() < 1) {
				lv.setBackgroundResource(R.drawable.k_end);
			} else {
				lv.setBackgroundDrawable(null);
			}
			// Listeners are attached again on every reload, each time to new instances.
			lv.setOnItemClickListener(new OnItemClick());
			lv.setOnItemLongClickListener(new OnItemLongClick());
			lv.setSelection(0);

			va = new ListViewAdapter(this, open);
			lv.setAdapter(va);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}

	}

	class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				boolean flag = NetConnection.isNetworkAvailable(FileMoveActivity.this);
				if (flag == false) {
					ShowDialog.showMessageInToast(contexts, "网络异常！", true);
				} else {
					// The tapped folder becomes current, so a later back climbs from it.
					current = listlib.get(position).getF_id();

					listlib.get(position).getF_mime();
					String fid = listlib.get(position).getF_id();
					String fpid = listlib.get(position).getF_pid();
					String fpname = listlib.get(position).getF_pnames();
					String name = listlib.get(position).getF_name();

					// Example: a parent-name string of "[root],A,B", with root being the leading
					// bracketed label, loses "[root]," and its brackets, and commas become
					// slashes, giving "A/B"; selPath becomes "/A/B/" plus the folder name and
					// "/A/B/" is pushed to dirList.
					if ("[我的空间]".equals(fpname)) {
						fpname = fpname.replace("[我的空间]", "");
					} else {
						fpname = fpname.replace("[我的空间],", "");
					}
					fpname = fpname.replace("[", "");
					fpname = fpname.replace("]", "");
					fpname = fpname.replace(",", "/");
					// Collapses the double slash left where the pieces joined on a comma after the
					// bracket.
					fpname = fpname.replace("//", "/");

					if (!("".equals(fpname))) {

						selPath = "/" + fpname + "/" + name;
						dirList.add("/" + fpname + "/");
					} else {

						selPath = "/" + name;
						dirList.add("/");
					}

					pids.add(fpid);

					slepathview.setText(selPath);
					// The tapped folder is the move destination, the next folder listed, and the
					// id checked against targets.
					dst = fid;
					currentid = fid;
					selfid = fid;
					setPid(fid);
					// Keeps count equal to the number of entries pushed onto dirList and pids
					// above.
					count++;
					new DownloadStatesTask(FileMoveActivity.this).execute();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				FileMoveActivity.this.finish();
			}
		}
	}

	class OnItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Stores the pressed position; returning false lets the press continue to other
			// handlers.
			titleIndex = position;
			return false;
		}
	}

	// Caches the three row views so recycled rows skip findViewById.
	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		ImageView iv;
	}

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater;

		List<FileBean> pkInfos;

		public List<FileBean> getPkInfos() {
			return pkInfos;
		}

		public void setPkInfos(List<FileBean> pkInfos) {
			this.pkInfos = pkInfos;
		}

		// 构造方法
		public ListViewAdapter(Context context, List<FileBean> packageInfos) {
			inflater = LayoutInflater.from(context);
			this.pkInfos = packageInfos;
		}

		// 返回ListView中展示的列表项数
		@Override
		public int getCount() {
			return pkInfos.size();
		}

		// 返回每一条list
		@Override
		public Object getItem(int position) {
			return pkInfos.get(position);
		}

		// 返回每一条list的id
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 对每一条列表数据进行填充
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				// New rows inflate movelist_item and store the holder plus each view under its own
				// id tag; recycled rows read those tags back.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.movelist_item, null);
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView
							.findViewById(R.id.movelv_file_name);
					holder.tv_packagename = (TextView) convertView
							.findViewById(R.id.movelv_file_modify);
					holder.iv = (ImageView) convertView
							.findViewById(R.id.movelv_icon);
					convertView.setTag(holder);
					convertView.setTag(R.id.movelv_file_name,
							holder.tv_appname);
					convertView.setTag(R.id.movelv_file_modify,
							holder.tv_packagename);
					convertView.setTag(R.id.movelv_icon, holder.iv);
				} else {
					holder = (ViewHolder) convertView.getTag();
					holder.tv_appname = (TextView) convertView
							.getTag(R.id.movelv_file_name);
					holder.tv_packagename = (TextView) convertView
							.getTag(R.id.movelv_file_modify);
					holder.iv = (ImageView) convertView
							.getTag(R.id.movelv_icon);
				}

				holder.tv_appname.setText(getPkInfos().get(position)
						.getF_name());
				holder.tv_packagename.setText(getPkInfos().get(position)
						.getF_modify());
				// Every row's icon drawable is set to level 1, whatever the item's type.
				holder.iv.getDrawable().setLevel(1);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				FileMoveActivity.this.finish();
			}

			return convertView;
		}
	}

	// Shows a dialog that creates a folder inside currentid and, on success, puts the new folder
	// at the top of the list.
	private void onclickNewFolad() {
		final List<FileBean> listlib = this.listlib;
		final Dialog dlg = new Dialog(this.contexts, R.style.edit_AlertDialog_style);
		dlg.setContentView(R.layout.makedir);
		TextView tiTextView = (TextView) dlg.findViewById(R.id.dialog_title);
		tiTextView.setText("新建文件夹");

		dlg.show();

		filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
		filename.setHint("请输入名称");

		sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
		cancelButton = (Button) dlg
				.findViewById(R.id.edit_dialog_username_cancel);

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag = NetConnection.isNetworkAvailable(FileMoveActivity.this.contexts);
				if (flag == true) {
					String name = filename.getText().toString().trim();
					// Empty names are rejected before the character check; the listed characters
					// are refused anywhere in the name.
					if (name.equals("") || name == null) {
						ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
						return;
					} else if ((name.indexOf("/") != -1)
							|| (name.indexOf("?") != -1)
							|| (name.indexOf("*") != -1)
							|| (name.indexOf(",") != -1)
							|| (name.indexOf(":") != -1)
							|| (name.indexOf("\\") != -1)
							|| (name.indexOf("\"") != -1)
							|| (name.indexOf("<") != -1)
							|| (name.indexOf(">") != -1)
							|| (name.indexOf("|") != -1)) {
						ShowDialog.showMessageInToast(contexts, "文件名不能为特殊字符", true);
					} else {

						JaltaDor jaltaDor = new JaltaDor();
						// The new folder is created inside the folder currently listed, not in the
						// selected destination.
						String content = jaltaDor.mkdir(token, userid, name,
								currentid, space);

						if ("".equals(content) || content == null) {
							ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
						}

						Map<String, Object> maps = new HashMap<String, Object>();
						maps = JsonUtil.getMap(content);
						if (maps == null) {
							ShowDialog.showMessageInToast(contexts, "系统错误", true);
						} else {
							// Code "0" is success, "2" means the name already exists, "3" and "4"
							// are reported by number, and any other code closes nothing and shows
							// nothing.
							String ecode = maps.get("code").toString();
							if (ecode.equals("0")) {
								dlg.cancel();
								String fid = String.valueOf(maps.get("f_id"));
								// Fetches the new folder's own record by the returned f_id so it
								// can be shown as a row.
								String fileRes = jaltaDor.getFileInfo(
										token, fid);
								try {
									Gson gson = new Gson();
									FileListBean filebean = null;
									try {
										filebean = gson.fromJson(
												fileRes, FileListBean.class);
									} catch (Exception e) {
										filebean = new FileListBean();
										e.printStackTrace();
									}
									if (filebean != null) {
										fileInfo = filebean.getFiles();
									} else {
										fileInfo = new ArrayList<FileBean>();
									}
									// Appends the old rows after the new folder's rows, so the new
									// folder appears first.
									fileInfo.addAll(FileMoveActivity.this.listlib);
									FileMoveActivity.this.listlib = fileInfo;
									if (FileMoveActivity.this.listlib.size() > 0) {
										lv.setBackgroundDrawable(null);
									}
									// The adapter is given the same list now held by listlib,
									// keeping row taps and displayed rows aligned.
									va.setPkInfos(fileInfo);

									va.notifyDataSetChanged();
								} catch (Exception e) {
								}
							} else if (ecode.equals("3")) {
								ShowDialog.showMessageInToast(contexts, "系统错误：错误码3", true);
							} else if (ecode.equals("4")) {
								ShowDialog.showMessageInToast(contexts, "系统错误：错误码4", true);
							} else if (ecode.equals("2")) {
								ShowDialog.showMessageInToast(contexts, "当前文件夹名已经存在", true);
							}
						}
					}
				} else {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				}
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.cancel();
			}
		});
	}

	// Reloads currentid when the activity is brought back with a new intent.
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		new DownloadStatesTask(this).execute();
	}

	private void getVariable() {
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);

		// The context must be set before other steps run, because toasts and the operation objects
		// use it.
		contexts = this;
		state = getIntent().getIntExtra("state", 0);
		setUserid(userid);

		src = preferences.getString("current", "");
		targets = preferences.getString("fileId", "");
		mime = preferences.getString("mimes", "");
		// The "src" extra is the folder listed first; it may be null, which initialize replaces
		// with "1".
		currentid = getIntent().getStringExtra("src");
	}

	private void getWidget() {
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		slepathview = (TextView) findViewById(R.id.movefile_src);
		mkdir = (Button) findViewById(R.id.mk_dir);
		lv = (ListView) findViewById(R.id.movefile);
		cancle = (Button) findViewById(R.id.sel_canl);
		newfload_sure = (ImageView) findViewById(R.id.move_button);
		backButton = (ImageView) findViewById(R.id.reback);
	}

	private void setonClickListen() {
		mkdir.setOnClickListener(this);
		cancle.setOnClickListener(this);
		newfload_sure.setOnClickListener(this);
		backButton.setOnClickListener(this);
		lv.setOnItemClickListener(new OnItemClick());
		lv.setOnItemLongClickListener(new OnItemLongClick());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.reback:
			onBackPressed();
			break;
		case R.id.mk_dir:
			onclickNewFolad();
			break;
		case R.id.move_button:
			try {
				// Refuses the move when the destination equals the folder saved in the "current"
				// preference.
				if (src.equals(dst)) {
					ShowDialog.showMessageInToast(contexts, "当前目录下已有该文件，无需移动", true);
				} else {
					// Example: targets "12,15" with selfid "15" finds a match and stops; a single
					// id is compared directly.
					if (targets.indexOf(",") >= 0) {
						String[] temp = targets.split(",");
						for (int i = 0; i < temp.length; i++) {
							if (temp[i].equals(selfid)) {
								ShowDialog.showMessageInToast(contexts, "此文件夹为原文件目录，操作失败", true);
								return;
							}
						}
					} else {
						if (targets.equals(selfid)) {
							ShowDialog.showMessageInToast(contexts, "此文件夹为原文件目录，操作失败", true);
							return;
						}
					}
					// The network is checked only after both folder checks pass.
					boolean flag = NetConnection.isNetworkAvailable(this);
					if (flag == false) {
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
						return;
					} else {
						new moveStatesTask(this).execute();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				this.finish();
			}

			break;
		case R.id.sel_canl:
			this.finish();
			break;
		}
	}

	/**
	 * 请求服务器任务
	 * 
	 */
	private class moveStatesTask extends
			AbstractRestTask<String, Void, List<State>> {

		private Map<String, String> message;

		public moveStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected List<State> doInBackground(String... params) {
			try {
				String[] target = targets.split(",");
				isOK = fileoprea.cutpase(token, userid, dst, target, contexts,
						space);
			} catch (Exception e) {
				Log.e("e", e.getMessage());
			}
			return null;
		}

		@Override
		protected void refresh(List<State> result) {
			// On success the home screen is refreshed and this screen closes; on failure nothing
			// is shown and the user stays here.
			if (isOK) {
				HomeTopActivity.refresh();
				finish();
			}

		}

		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_moving);
		}
	}

	/**
	 * 请求服务器任务-返回上一级
	 * 
	 */
	private class BackStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>> {

		private Map<String, String> message;

		public BackStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading overlay replaces the list until refresh runs.
			relativeLayout.setVisibility(RelativeLayout.VISIBLE);
			lv.setVisibility(ListView.INVISIBLE);
		}

		@Override
		protected List<State> doInBackground(String... params) {
			// Returns null on any failure, which refresh treats as "keep the current rows".
			List list = null;
			try {
				JaltaDor jaltaDor = new JaltaDor();
				String content = jaltaDor.getFileInfo(token, current);
				Gson gson = new Gson();
				FileListBean filebean = null;
				try {
					filebean = gson.fromJson(content, FileListBean.class);
				} catch (Exception e) {
					filebean = new FileListBean();
					e.printStackTrace();
				}
				List<FileBean> fileList = null;
				if (filebean != null) {
					fileList = filebean.getFiles();
				} else {
					fileList = new ArrayList<FileBean>();
				}

				// The first entry describes the current folder, and its parent id becomes the
				// folder to list and the move destination. An empty result throws here, is
				// swallowed, and returns null, so refresh leaves the list as it was.
				current = fileList.get(0).getF_pid();
				currentid = current;
				dst = current;

				// Lists the parent folder, so it reuses getDa and its network and parse handling.
				list = getDa(currentid);
			} catch (Exception e) {

			}
			return list;
		}

		@Override
		protected void refresh(List result) {
			if (result != null) {
				listviewload(result);
			}
			// The overlay is hidden even when the reload failed, so the old rows show again.
			relativeLayout.setVisibility(RelativeLayout.INVISIBLE);
			lv.setVisibility(ListView.VISIBLE);
		}

	}

	/**
	 * 请求服务器任务-刷新当前目录
	 * 
	 */
	private class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>> {

		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			relativeLayout.setVisibility(RelativeLayout.VISIBLE);
			lv.setVisibility(ListView.INVISIBLE);
		}

		@Override
		protected List<State> doInBackground(String... params) {
			List list = null;
			try {
				// Lists whatever folder currentid holds at run time, so callers set it before
				// execute.
				list = getDa(currentid);
			} catch (Exception e) {
			}
			return list;
		}

		@Override
		protected void refresh(List result) {
			// With a null result the loading overlay stays visible and the list stays hidden.
			if (result != null) {
				listviewload(result);
				relativeLayout.setVisibility(RelativeLayout.INVISIBLE);
				lv.setVisibility(ListView.VISIBLE);
			}
		}

	}
}
