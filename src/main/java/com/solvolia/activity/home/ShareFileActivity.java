/*
 * Lets the user browse the folders of the shared space and pick one as the destination for moving
 * files chosen earlier. The source folder, the comma-separated ids of the chosen files and their
 * mime type are read from the "ndsuserInfo" preferences in onCreate. Listings are loaded by
 * DownloadStatesTask, which runs getDa off the UI thread and hands the directory-only list to
 * listviewload. Tapping a folder sets dst and currentid and loads it, and back climbs to the
 * parent through the updateDate handler. The confirm button runs moveStatesTask, which pastes the
 * files into dst and reopens ShareActivity on the source folder. Fields such as current,
 * currentid, dst and count are shared between UI callbacks and background work.
 */
package com.solvolia.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * 移动文件管理类
 */
@SuppressLint("NewApi")
public class ShareFileActivity extends AbstractAsyncActivity {

	Context contexts;
	ListView lv;
	ListViewAdapter va;
	private String uid;
	private String token;
	/**
	 * Id of the folder last tapped or climbed to; "-1" until a tap, so back before any tap
	 * finishes the activity because onBackPressed only climbs when it parses above 1.
	 */
	private String current = "-1";
	protected int titleIndex;
	private final int ICON_LIST_DIALOG = 1;
	/**
	 * Depth counter: it starts at -1 and onCreate raises it to 0 before the first load, so 0 means
	 * the top of the browsed tree and each folder tap adds one.
	 */
	private int count = -1;
	Button move_sure;
	/**
	 * Folder the files come from, read from preferences; choosing it again as the destination is
	 * refused, and ShareActivity reopens on it after a move.
	 */
	String src = "";
	/**
	 * Chosen destination id; it starts as "1", so confirming before tapping any folder hits the
	 * root check and is refused.
	 */
	String dst = "1";
	/**
	 * Comma-separated ids of the files being moved, such as "42,"; moveStatesTask splits it, and
	 * getDa compares a folder's "id," against it.
	 */
	String targets = "";
	ShareFileOprea fileoprea;
	private String selPath;
	private List<List> alllist = new ArrayList<List>();
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> fileInfo = new ArrayList<Map<String, Object>>();
	/**
	 * Path labels pushed on each tap and popped on back, indexed by count - 1; getDa declares a
	 * local list of the same name, so its filtering never touches this one.
	 */
	private List dirList = new ArrayList();
	private ImageView mkdir;
	EditText filename;
	private String fileId;
	private String mime;
	private String mimes;
	/**
	 * Folder whose contents getDa lists; it comes from the "prentfid" extra and falls back to "1"
	 * when that is missing or empty.
	 */
	private String currentid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_file_move);
			SysApplication.getInstance().addActivity(this);
			// The thread policy logs disk and network access on the main thread, while the VM
			// policy kills the process on leaked SQLite objects.
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build();
			StrictMode.setThreadPolicy(threadPolicy);
			StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build();
			StrictMode.setVmPolicy(vmPolicy);
			SharedPreferences preferences = getSharedPreferences("ndsuserInfo",Activity.MODE_PRIVATE);
			contexts = this;
			fileoprea = new ShareFileOprea(contexts, 1);
			uid = preferences.getString("userId", "");
			token = preferences.getString("usr_token", "");
			setUserid(uid);
			src = preferences.getString("current", "");
			targets = preferences.getString("fileId", "");
			mime = preferences.getString("mimes", "");
			currentid = this.getIntent().getStringExtra("prentfid");
			TextView slepathview = (TextView) findViewById(R.id.movefile_src);
			slepathview.setText(R.string.sharepath);
			mkdir = (ImageView) findViewById(R.id.mk_dir);
			mkdir.setVisibility(View.GONE);
			if (currentid == null || "".equals(currentid)) {
				currentid = "1";
			}
			if (currentid.equals("1")) {
				setPid("1");
			} else {
				setPid(currentid);
			}
			try {
				boolean flag = NetConnection.isNetworkAvailable(this);
				if (!flag) {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				}
				// Raises count from -1 to 0 for the first listing, before the task that loads
				// currentid starts.
				count++;
				new DownloadStatesTask(this).execute();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				this.finish();
				return;
			}
			move_sure = (Button) findViewById(R.id.move_button);
			move_sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Checks run in order: same folder as the source, then the root "1", and
						// only then the network check and the move task.
						if (src.equals(dst)) {
							ShowDialog.showMessageInToast(contexts,
									"此文件夹为原文件目录，操作失败", true);
						} else if (dst.equals("1")) {
							ShowDialog.showMessageInToast(contexts,
									"不能移动到根目录，操作失败", true);
						} else {
							boolean flag = NetConnection.isNetworkAvailable(ShareFileActivity.this);
							if (!flag) {
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							} else {
								new moveStatesTask(ShareFileActivity.this).execute();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 4;
						updateDate.sendMessage(msg);
						finish();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 2;
			updateDate.sendMessage(msg);
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	/**
	 * Calls openShare for folder fid and keeps only entries whose f_mime is "directory". An empty
	 * or null reply, or one that JsonUtil cannot parse, gives an empty list after a toast. When
	 * the files being moved are themselves directories, the folder whose id plus a comma equals
	 * targets is left out. For example, with targets "42,", folder 42 is skipped. Any exception
	 * sends message 4 and finishes the activity. It runs on the DownloadStatesTask background
	 * thread and on the back-navigation thread.
	 */
	private List<Map<String, Object>> getDa(String fid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			} else {
				JaltaDor jaltaDor = new JaltaDor();
				String resultString = jaltaDor.openShare(token, uid, fid, "-1","-1", "O");
				list = new ArrayList<Map<String, Object>>();
				if ("".equals(resultString) || resultString == null) {
					ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
					return list;
				} else {
					Map<String, Object> resMap = JsonUtil.getMap(resultString);
					if (resMap == null) {
						ShowDialog.showMessageInToast(contexts, "系统异常，请重新登录",true);
						return list;
					} else {
						if (resMap.get("code").toString().equals("2")) {
							dirList = new ArrayList<Map<String, Object>>();
						} else {
							dirList = new ArrayList<Map<String, Object>>();
						}
						List<Map<String, Object>> fileList = JsonUtil.getList(resMap.get("files").toString());
						for (int i = 0; i < fileList.size(); i++) {
							if (String.valueOf(fileList.get(i).get("f_mime")).equals("directory")) {
								if (mime.equals("directory")) {
									if (!(fileList.get(i).get("f_id").toString() + ",").equals(targets)) {
										dirList.add(fileList.get(i));
									}
								} else {
									dirList.add(fileList.get(i));
								}
							}
						}
						// listlib is set only by listviewload on the UI thread, so it matches what
						// is on screen, because click positions index into it.
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			this.finish();
		}
		return dirList;
	}

	@Override
	public void onBackPressed() {
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			} else {
				// Climbing only happens while current parses above 1; at the initial "-1" or at
				// root "1" the activity closes instead, and a non-numeric value lands in the
				// NumberFormatException branch.
				if (Integer.parseInt(current) > 1) {
					Message msg = new Message();
					msg.what = 1;
					updateDate.sendMessage(msg);
					TextView slepathview = (TextView) findViewById(R.id.movefile_src);
					// Example: after one tap count is 1 and dirList holds one label at index 0,
					// which back removes and shows before count drops to 0; at count 0 the root
					// label is shown instead.
					if (count == 0) {
						slepathview.setText("我的空间/");
					} else {
						slepathview.setText(dirList.remove(count - 1).toString());
					}
					count--;
					// The parent lookup and the listing are network calls, so they run on their
					// own thread and reach the UI only through updateDate messages, starting with
					// message 1, which showed the progress dialog.
					new Thread() {
						@Override
						public void run() {
							try {
								JaltaDor jaltaDor = new JaltaDor();
								String fileresult = jaltaDor.getFileInfo(token,current);
								Map<String, Object> resMap = JsonUtil.getMap(fileresult);
								List<Map<String, Object>> fileList = JsonUtil.getList(resMap.get("files").toString());
								// A folder flagged f_isshare "1" sits at the top of the shared
								// space, so its parent is taken as root "1" rather than its f_pid.
								if (String.valueOf(fileList.get(0).get("f_isshare")).equals("1")) {
									current = "1";
								} else {
									current = String.valueOf(fileList.get(0).get("f_pid"));
								}
								// Parent id becomes both the destination and the folder to list,
								// so confirming right after climbing targets that parent.
								setPid(current);
								dst = current;
								currentid = current;
								List<Map<String, Object>> open = getDa(current);
								Message ms = new Message();
								// Message 5 loads the list carried in obj, and then message 2
								// closes the progress dialog.
								ms.what = 5;
								ms.obj = open;
								updateDate.sendMessage(ms);
								Message msg = new Message();
								msg.what = 2;
								updateDate.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 2;
								updateDate.sendMessage(msg);
							}
						}
					}.start();
				} else {
					finish();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 2;
			updateDate.sendMessage(msgs);
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			finish();
		}
	}

	/**
	 * Message codes: 1 shows progress, 2 hides it, 3 toasts success, 4 toasts an error and 5
	 * loads the list carried in msg.obj.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(ShareFileActivity.this,R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(ShareFileActivity.this.contexts,"操作成功", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(ShareFileActivity.this.contexts,"系统错误", true);
				break;
			case 5:
				listviewload((List<Map<String, Object>>) msg.obj);
				break;
			}
		}
	};

	/**
	 * Stores the list in listlib so that click positions can be mapped back to entries, then
	 * builds a new adapter and reattaches both listeners on each load.
	 */
	public void listviewload(List<Map<String, Object>> open) {
		try {
			listlib = open;
			lv = (ListView) findViewById(R.id.movefile);
			va = new ListViewAdapter(this, open);
			lv.setOnItemClickListener(new OnItemClick());
			lv.setOnItemLongClickListener(new OnItemLongClick());
			lv.setSelection(0);
			lv.setAdapter(va);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
	}

	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		ImageView iv;
	}

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> pkInfos;

		public List<Map<String, Object>> getPkInfos() {
			return pkInfos;
		}

		public void setPkInfos(List<Map<String, Object>> pkInfos) {
			this.pkInfos = pkInfos;
		}

		public ListViewAdapter(Context context,List<Map<String, Object>> packageInfos) {
			inflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.movelist_item, null);
				holder = new ViewHolder();
				holder.tv_appname = (TextView) convertView.findViewById(R.id.movelv_file_name);
				holder.tv_packagename = (TextView) convertView.findViewById(R.id.movelv_file_modify);
				holder.iv = (ImageView) convertView.findViewById(R.id.movelv_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both f_name and f_modify must be present in each entry, since toString is called on
			// them directly.
			holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
			holder.tv_packagename.setText(pkInfos.get(position).get("f_modify").toString());
			// 根据类型设置icon
			String mime = String.valueOf(pkInfos.get(position).get("f_mime"));
			// SystemInfo.getLevel turns the mime type into a level, which is set on the icon's
			// current drawable rather than swapping drawables.
			int level = SystemInfo.getLevel(mime);
			Drawable draw = holder.iv.getDrawable();
			draw.setLevel(level);
			return convertView;
		}
	}

	class OnItemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			try {
				boolean flag = NetConnection.isNetworkAvailable(ShareFileActivity.this);
				if (!flag) {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else {
					// position indexes listlib, the list last passed to listviewload, so it lines
					// up with the rows on screen.
					Map<String, Object> map = listlib.get(position);
					current = String.valueOf(map.get("f_id"));
					String mime = String.valueOf(map.get("f_mime"));
					String fid = String.valueOf(map.get("f_id"));
					String fpname = String.valueOf(map.get("f_pnames"));
					// A missing f_pnames becomes the string "null" through String.valueOf and is
					// replaced by a shared-space root label.
					if (fpname.equals("null")) {
						fpname = "[共享空间]";
					}
					if (fpname.contains("我的空间")) {
						fpname = fpname.replace("我的空间", "共享空间");
					}
					String name = String.valueOf(map.get("f_name"));
					// Example: f_pnames "[我的空间,docs]" is first relabelled to the shared space,
					// then stripped to "共享空间/docs", giving selPath "/共享空间/docs/<name>".
					fpname = fpname.replace("[", "").replace("]", "").replace(",", "/");
					selPath = "/" + fpname + "/" + name;
					dirList.add("/" + fpname + "/");
					TextView slepathview = (TextView) findViewById(R.id.movefile_src);
					slepathview.setText(selPath);
					// Any tapped entry becomes the destination, but only a directory raises count
					// and loads its contents.
					dst = fid;
					currentid = fid;
					setPid(fid);
					if (mime.equalsIgnoreCase("directory")) {
						try {
							++count;
							new DownloadStatesTask(ShareFileActivity.this).execute();
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
							finish();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msgs = new Message();
				msgs.what = 2;
				updateDate.sendMessage(msgs);
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				finish();
			}
		}
	}

	class OnItemLongClick implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long id) {
			// Only records the position; returning false reports the long press as not consumed.
			titleIndex = position;
			return false;
		}
	}

	private class DownloadStatesTask extends AbstractRestTask<String, Void, List<State>> {

		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}
		@Override
		protected List<State> doInBackground(String... params) {
			List<State> list = null;
			try {
				list = (List) getDa(currentid);
			} catch (Exception e) {
			}
			return list;
		}
		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}
		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}

	/**
	 * A null result, which DownloadStatesTask produces when getDa throws, leaves the current list
	 * on screen.
	 */
	private void refreshStates(List states) {
		if (states != null) {
			listviewload(states);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads whatever currentid already holds and does not read the new intent's extras.
		new DownloadStatesTask(this).execute();
	}

	private class moveStatesTask extends AbstractRestTask<String, Void, List<State>> {

		private Map<String, String> message;

		public moveStatesTask(ActivityAsync activity) {
			super(activity);
		}
		@Override
		protected List<State> doInBackground(String... params) {
			try {
				// String.split drops trailing empty strings, so "42,7," yields ["42", "7"].
				String[] target = targets.split(",");
				// Failures from cutpase are swallowed, so refresh still reopens ShareActivity
				// whether or not the paste worked.
				fileoprea.cutpase(token, uid,dst, target, contexts, space);
			} catch (Exception e) {
			}
			return null;
		}
		@Override
		protected void refresh(List<State> result) {
			// Goes back to the source folder through the "prentfid" extra, the same key onCreate
			// reads, and closes this picker.
			Intent intent = new Intent(ShareFileActivity.this, ShareActivity.class);
			intent.putExtra("prentfid", src);
			startActivity(intent);
			finish();
		}
		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}

}
