/*
 * Shows a multi-select list over the shared static FileBean list and runs move, share and delete
 * on the chosen rows. Tapping a row or the select-all button flips the item's check flag, counts
 * it in the title, and puts or removes its id, name, mime type, capped size and thumbnail path in
 * five maps keyed by list position. Each action button joins those map values into comma-separated
 * strings and hands them on. Move goes through shared preferences to the copy screen, share goes
 * to a share dialog after an account-binding check, and delete goes to FamilyFileOprea after a
 * confirm dialog. Calling finish clears the check flags on the shared list whenever it is still
 * set.
 */
package com.solvolia.activity.familyspace;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.home.ShareFileOprea;
import com.solvolia.activity.share.ShareListDialog;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.entity.FileBean;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.Constant;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jaltaDor.com.nds.JaltaDor;

/**
 * 执行所有选中文件的编辑操作，包括删除、复制、分享等
 * 
 */
public class FamilyEditerActivity extends AbstractAsyncActivity {
 	ListView lveditor;
	ImageView delete; 
	ListViewAdapters vaeditor;
	private FamilyFileOprea fileoprea;
	private ShareFileOprea shareFileoprea;
	/**
	 * mimes holds the comma-joined mime types built by the move button and written to preferences
	 * alongside the ids.
	 */
	private String space, mimes, mySpace;
 	/**
 	 * current and currents take the parent id of the most recently toggled row, or of the last row
 	 * after select-all; currents is the value the move button stores.
 	 */
 	private String uid, current = "1", currents, username, token,
			homeSpace;
	Context contexts;
	/**
	 * Comma-joined selection strings; fids is shared by the delete button and its confirm
	 * listener, which splits it back into an id array.
	 */
	private String fids, fnames, fthumbs;
	Dialog moredlg;
	/**
	 * checkcount is the number shown in the title. state comes from the launching intent; it picks
	 * which list delete refreshes and whether owner labels are drawn.
	 */
	private int checkcount = 0, state;
	/**
	 * 0 means the select-all button selects everything on its next tap; 1 means it clears
	 * everything.
	 */
	private int allcheckto = 0;
	MyApp myApp;
	private static Drawable selimage = null;
	/**
	 * Shared list that this screen edits; its items carry the check flag. The back paths set it to
	 * null after clearing flags, so finish must check for null first.
	 */
	public static List<FileBean> listlib = new ArrayList<FileBean>();
 	ImageView checkAll;
	Animation animation = null;
	ImageView share, movefile;
	Button sureButton, cancelButton;
	/**
	 * Prefix joined with each row's compressed address to fetch its thumbnail.
	 */
	static final String url = Constant.NDS_PICURL;
	/**
	 * Cleared right before the share dialog opens; while it is false, the share button does
	 * nothing.
	 */
	public static boolean isShare = true; // 用于控制第二次分享问题
	SharedPreferences preferences;
	private ImageView reback;
	public String name;
	private TextView top_text;
	/**
	 * Gets the id of each type "1" row at icon level 1 every time that row is drawn, so the same
	 * id can appear more than once.
	 */
	private List<String> shareId = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All account values below come from this private preferences file; missing keys become
		// empty strings.
		preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
		preferences.getString("shareupload", "0");
		SystemInfo.init(this);
		MyApp.getInstance().addActivity(FamilyEditerActivity.this);
		myApp = (MyApp) getApplicationContext();
		SysApplication.getInstance().addActivity(FamilyEditerActivity.this);
		contexts = this;
		fileoprea = new FamilyFileOprea(contexts);
		shareFileoprea = new ShareFileOprea(contexts, state);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		mySpace = preferences.getString("myspace", "");
		token = preferences.getString("usr_token", "");
		username = preferences.getString("name", "");
		state = getIntent().getIntExtra("state", 0);
		setUserid(uid);
		// Builds the whole screen. It must run after uid, token and username are read, because the
		// button listeners and the adapter use them.
		toEditMode();
	}
	/**
	 * 编辑窗口
	 */
	private void toEditMode() {
		// Any failure while building the screen is caught below and turned into a dismissed
		// progress dialog plus a server-error toast.
		try {
			setContentView(R.layout.activity_famliyeditor);
			for (int i = 0; i < listlib.size(); i++) { // 首先执行取消选择动作
				listlib.get(i).setCheck(false);
			}

			top_text = (TextView) findViewById(R.id.top_title);
			reback = (ImageView) findViewById(R.id.reback);
			reback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < listlib.size(); i++) {
						listlib.get(i).setCheck(false);
					}
					// Because the shared list is set to null before finish, the finish override
					// skips its own clearing loop.
					listlib = null;
					FamilyEditerActivity.this.finish();

				}
			});
			linearlayout = (LinearLayout) findViewById(R.id.editor_bottom);
			animation = AnimationUtils.loadAnimation(contexts,
					R.anim.alpha_tranle);
			linearlayout.startAnimation(animation);
			checkAll = (ImageView) findViewById(R.id.hometo_allcheck);
			movefile = (ImageView) findViewById(R.id.hometo_move);
			movefile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This local fids shadows the field. Ids and mimes are joined in map order;
					// for example, entries 0:"a" and 2:"c" give "a,c".
					String fids = null;
					if (fidmap != null) {
						Iterator<Entry<Integer, String>> it = fidmap.entrySet()
								.iterator();
						// Walks mimemap in step with fidmap so each id pairs with its own mime.
						// This relies on both maps holding the same keys, which they do because
						// every put and remove touches all five maps together.
						Iterator<Entry<Integer, String>> mit = mimemap.entrySet()
								.iterator();
						while (it.hasNext()) {
							Entry<Integer, String> e = it.next();
							Entry<Integer, String> m = mit.next();
							if (fids == null) {
								fids = e.getValue().toString();
								mimes = m.getValue().toString();
							} else {
								fids = fids + "," + e.getValue();
								mimes = mimes + "," + m.getValue();
							}
						}
					}
					if (fids == null || fids.equals("")) {
						ShowDialog.showMessageInToast(contexts, "请选中要复制的文件",
								true);
					} else {
						boolean flag = NetConnection
								.isNetworkAvailable(FamilyEditerActivity.this);
						if (!flag) { // 网络异常
							ShowDialog.showMessageInToast(contexts, "网络异常",
									true);
						} else {
							SharedPreferences preferences = FamilyEditerActivity.this
									.getSharedPreferences("ndsuserInfo",
											MODE_PRIVATE);
							// The copy screen receives the selection through these preference
							// keys. commit writes them synchronously before the next activity
							// starts.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("current", currents);
							editor.putString("fileId", fids);
							editor.putString("mimes", mimes);
							editor.commit();
							Intent intent = new Intent(
									FamilyEditerActivity.this,
									FilecopyActivity.class);
							intent.putExtra("state", state);
							startActivity(intent);
							// finish has already cleared the flags while listlib was still set;
							// this loop repeats that before the list is dropped.
							FamilyEditerActivity.this.finish();
							for (int i = 0; i < listlib.size(); i++) {
								// 取消选中
								listlib.get(i).setCheck(false);
							}
							listlib = null;
						}
					}
				}
			});

			// 文件分享
			share = (ImageView) findViewById(R.id.home_shar);
			share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isShare) {
						// Asks the SDK for the account's bind info. An empty username in the JSON
						// reply means no mailbox is bound, so sharing is refused. Any exception,
						// including a missing key, is reported as a network error.
						JaltaDor sdk = new JaltaDor(); // 首先判断是否有邮箱
						boolean isblMail = true;
						try {
							String res = sdk.bindinfo(uid, token);
							Map<?, ?> maps = JsonUtil.getMap(res);
							String username = maps.get("username").toString();
							if ("".equals(username)) {
								isblMail = false;
							} else {
								isblMail = true;
							}
						} catch (Exception e) {
							ShowDialog.showMessageInToast(contexts, "网络异常",
									true);
							 
							return;
						}
						if (isblMail) {
							if (fidmap != null) {
								Iterator<Entry<Integer, String>> it = fidmap
										.entrySet().iterator();
								if (!it.hasNext()) {
									fids = null;
								}
								// The field is reset so an earlier selection cannot carry into
								// this share. With an empty map it stays null and the select
								// prompt is shown.
								fids = null;
								while (it.hasNext()) {
									Entry<Integer, String> e = it.next();
									if (fids == null) {
										fids = e.getValue().toString();
									} else {
										fids = fids + "," + e.getValue();
									}
								}
							}
							if (fids != null) {
								boolean isdir = false;
								// One selected directory is enough to block the whole share.
								Iterator<Entry<Integer, String>> it = mimemap
										.entrySet().iterator();
								while (it.hasNext()) {
									Entry<Integer, String> e = it.next();
									if (e.getValue().toString()
											.equals("directory")) {
										isdir = true;
										break;
									}
								}
								if (isdir) {
									ShowDialog.showMessageInToast(contexts,
											"不能分享文件夹", true);
									return;
								}
								Iterator<Entry<Integer, String>> nameit = fnamemap
										.entrySet().iterator();
								if (!nameit.hasNext()) {
									fnames = null;

								}
								fnames = null;
								while (nameit.hasNext()) {
									Entry<Integer, String> e = nameit.next();
									if (fnames == null) {
										fnames = e.getValue().toString();
									} else {
										fnames = fnames + "," + e.getValue();
									}
								}
								Iterator<Entry<Integer, String>> fthumbit = fthumbmap
										.entrySet().iterator();
								fthumbs = null;
								while (fthumbit.hasNext()) {
									Entry<Integer, String> e = fthumbit.next();
									if (fthumbs == null) {
										fthumbs = e.getValue().toString();
									} else {
										fthumbs = fthumbs + "," + e.getValue();
									}
								}
								// Only one size reaches the dialog: the loop overwrites it each
								// time, leaving the value of the last entry in iteration order.
								int size = 0;
								Iterator<Entry<Integer, Integer>> sizeit = sizemap
										.entrySet().iterator();
								while (sizeit.hasNext()) {
									Entry<Integer, Integer> e = sizeit.next();
									size = Integer.valueOf(e.getValue()
											.toString());
								}
								HandlerUtil.picShare = false;
								// Only the first thumbnail is passed on, so "p1,p2" becomes "p1";
								// an empty first path gives an empty string.
								if (fthumbs.indexOf(",") >= 0) {
									fthumbs = fthumbs.substring(0,
											fthumbs.indexOf(","));
								}
								isShare = false;
								new ShareListDialog(FamilyEditerActivity.this,FamilyEditerActivity.this,fids, uid,
										token, fnames, size, fthumbs);
							} else {
								ShowDialog.showMessageInToast(contexts,
										"请选中要分享的文件", true);
							}
						} else {
							ShowDialog.showMessageInToast(contexts,
									"请先绑定邮箱再分享", true);
						}
					}
				}
			});
			delete = (ImageView) findViewById(R.id.hometo_delete);
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						// Same join as the share button: fids is reset and rebuilt from fidmap, so
						// the confirm listener below sees the current selection.
						if (fidmap != null) {
							Iterator<Entry<Integer, String>> it = fidmap.entrySet()
									.iterator();
							if (!it.hasNext()) {
								fids = null;
							}
							fids = null;
							while (it.hasNext()) {
								Entry<Integer, String> e = it.next();
								if (fids == null) {
									fids = e.getValue().toString();
								} else {
									fids = fids + "," + e.getValue();
								}
							}
						}
						if (fids == null) {
							ShowDialog.showMessageInToast(contexts, "请选中要删除的文件", true);
						} else {
							String content = "是否要删除选中的内容？";
							final Dialog dlgs = new Dialog(contexts,
									R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView dialogtext = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							dialogtext.setText(content);
							dlgs.show();
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean flag = NetConnection
											.isNetworkAvailable(FamilyEditerActivity.this);
									if (!flag) { // 网络异常
										ShowDialog.showMessageInToast(contexts,
												"网络异常", true);
									} else {
										// The joined ids are split back into an array. Only when
										// rm returns true is the underlying list refreshed and
										// this screen closed; once the network check passes, the
										// dialog is dismissed either way.
										String[] target = fids.split(",");
										if (fileoprea.rm(token, uid, target,
												name, contexts)) {
											if (state == 3) {
												FamilyActivity.refresh();
											} else {
												HomeTopActivity.refresh();
											}
 											FamilyEditerActivity.this.finish();
										} 
										dlgs.cancel();
									}
								}
							});
							cancelButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}
							});
						}
					 
				}
			});

			checkAll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Select-all puts every position into the five maps, overwriting entries left
					// by single taps. Because clearing removes positions 0 to size-1, toggling
					// twice leaves the maps empty.
					if (allcheckto == 0) {
						checkAll.setImageResource(R.drawable.cancel);
						for (int i = 0; i < listlib.size(); i++) { // 选中并显示按钮
							String fid = listlib.get(i).getF_id();
							String name = listlib.get(i).getF_name();
							String mime = listlib.get(i).getF_mime();
							String compressaddr = "";
							if (listlib.get(i).getCompressaddr() != null) {

								compressaddr = listlib.get(i).getCompressaddr();
							}
							// After the loop, current and currents hold the parent id of the last
							// row.
							current = listlib.get(i).getF_pid(); 
							currents = listlib.get(i).getF_pid(); 
							fidmap.put(i, fid);
							fnamemap.put(i, name);
							mimemap.put(i, mime);
							// The size is stored as an int through StringUtil.cappedSize, the same
							// way single taps store it.
							sizemap.put(i, StringUtil.cappedSize(listlib.get(i).getF_size()));
							fthumbmap.put(i, compressaddr);
							listlib.get(i).setCheck(true);
						}
						// checkcount is set to the full list size rather than counted up.
						checkcount = listlib.size(); 
						top_text.setText("已选择" + checkcount+"个"); 
						allcheckto = 1;
					} else {
						checkAll.setImageResource(R.drawable.all);
						for (int i = 0; i < listlib.size(); i++) { // 取消选中

							fidmap.remove(i);
							fnamemap.remove(i);
							mimemap.remove(i);
							sizemap.remove(i);
							fthumbmap.remove(i);
							listlib.get(i).setCheck(false);
						}
						checkcount = 0; 
						top_text.setText("已选择" + checkcount+"个"); 
						allcheckto = 0;
					}
					// Redraws the rows so their check boxes follow the new flags; does nothing if
					// the list was never built.
					initAdapter();
				}
			});
			// Without a network connection the ListView is never looked up, so lveditor stays null
			// and initAdapter returns early on every later toggle.
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) { // 网络异常
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			} else {
				lveditor = (ListView) findViewById(R.id.lv_apps);
				lveditor.setOnItemClickListener(new OnItemClicks());
				lveditor.setSelection(0);
				vaeditor = new ListViewAdapters(this, listlib, lveditor);
				 
				lveditor.setAdapter(vaeditor);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Code 2 dismisses any progress dialog before code 4 shows the server-error toast.
			Message msgs = new Message();
			msgs.what = 2;
			updateDate.sendMessage(msgs);
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg); 
		}
	}

	/** 进度框和提示消息的处理 */
	Handler updateDate = new Handler() {
		// Code 1 shows the round progress dialog and code 2 dismisses it; codes 4, 6 and 7 show
		// toasts. Other codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(FamilyEditerActivity.this,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog(); 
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

	/** 供外部调用 显示适配器 */
	public void initAdapter() {
		// Reuses the adapter when one exists. The adapter holds the same list object as listlib,
		// so notifyDataSetChanged is enough to show the new check flags.
		if (lveditor == null) {
			return;
		}
		if (vaeditor == null) {
			vaeditor = new ListViewAdapters(this, listlib, lveditor);
			lveditor.setAdapter(vaeditor);
		} else {
			vaeditor.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕获系统取消按钮事件
		boolean flag = true;
		switch (keyCode) {
		// Back behaves like the back arrow: it clears the flags, drops the shared list and
		// consumes the key by returning true.
		case KeyEvent.KEYCODE_BACK:
			for (int i = 0; i < listlib.size(); i++) {
				listlib.get(i).setCheck(false);
			}
			listlib = null;
			FamilyEditerActivity.this.finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public void finish() {
		// The null check is needed because the back paths set listlib to null before calling
		// finish.
		if (listlib != null) {
			for (int i = 0; i < listlib.size(); i++) {
				listlib.get(i).setCheck(false);
			}
		}
		super.finish();
	}

	/** 显示项单击事件 */
	class OnItemClicks implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				// position serves both as the index into listlib and as the map key, because the
				// adapter is built on that same list.
				String fid = listlib.get(position).getF_id(); // 文件编号
				String name = listlib.get(position).getF_name(); // 文件名
				current = listlib.get(position).getF_pid();
				currents = listlib.get(position).getF_pid();
				String mime = listlib.get(position).getF_mime();
				// getF_size must parse as a long, or the click falls into the catch and shows the
				// server toast.
				int size = StringUtil.cappedSize(listlib.get(position).getF_size());
				String usernames = listlib.get(position).getF_owner_name();
				String compressaddr = "";
				if (listlib.get(position).getCompressaddr() != null) {

					compressaddr = listlib.get(position).getCompressaddr();
				}
				// An unchecked row is added to every map and counted; a checked row is removed and
				// uncounted. For example, tapping rows 0 and 2 and then row 0 again leaves only
				// key 2 and a title count of 1.
				if (!listlib.get(position).isCheck()) { // 选中并显示按钮
				 
					checkcount++; 
					top_text.setText("已选择" + checkcount+"个");
					fidmap.put(position, fid);
					fnamemap.put(position, name);
					mimemap.put(position, mime);
					sizemap.put(position, size);
					fthumbmap.put(position, compressaddr);
					listlib.get(position).setCheck(true);
				} else {
				 
					checkcount--; 
					top_text.setText("已选择" + checkcount+"个");
					fidmap.remove(position);
					fnamemap.remove(position);
					mimemap.remove(position);
					sizemap.remove(position);
					fthumbmap.remove(position);
					listlib.get(position).setCheck(false);
				}
				initAdapter();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg); 
			}
		}
	}

	/** 显示项 */
  	static class ViewHolders {
		/**
		 * References to one row's views. getView rebuilds a holder on every call from the view's
		 * keyed tags rather than storing the holder itself.
		 */
		CheckBox checkbox;
		ImageView iv;
		ImageView sel;
		TextView tv_appname, tv_packagename, tv_package;
	}

	/** 显示适配器 */

	class ListViewAdapters extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public ImageLoader imageLoader;
		private ListView mListView;
		List<FileBean> pkInfos;

		public ListViewAdapters(Context context, List<FileBean> packageInfos,
				ListView listView) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listView;
			pkInfos = packageInfos;
			// Uses the app-wide Volley ImageLoader held by MyApp.
			imageLoader = myApp.getImageLoader(); 
		}

		@Override
		public int getCount() {
			System.out.println(this.pkInfos.size());
			return this.pkInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return this.pkInfos.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolders holder;
				// A new row stores its child views as keyed tags, and a recycled row reads them
				// back. The plain tag is overwritten with the current position each time.
				if (convertView == null) {
					convertView = mInflater
							.inflate(R.layout.hometolist_item, null);
					holder = new ViewHolders();
					holder.tv_appname = (TextView) convertView
							.findViewById(R.id.hometosel_name);
					holder.tv_packagename = (TextView) convertView
							.findViewById(R.id.hometosel_date);
					holder.tv_package = (TextView) convertView
							.findViewById(R.id.lv_parketname);

					holder.iv = (ImageView) convertView
							.findViewById(R.id.hometosel_icon);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.hometosel_up_cb);

					convertView.setTag(Integer.valueOf(position));
					convertView.setTag(R.id.hometosel_name,
							holder.tv_appname);
					convertView.setTag(R.id.hometosel_date,
							holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname, holder.tv_package);
					convertView.setTag(R.id.hometosel_icon, holder.iv);
					convertView.setTag(R.id.hometosel_up_cb, holder.checkbox);
				} else {
					convertView.setTag(Integer.valueOf(position));
					holder = new ViewHolders();
					holder.tv_appname = (TextView) convertView
							.getTag(R.id.hometosel_name);
					holder.tv_packagename = (TextView) convertView
							.getTag(R.id.hometosel_date);
					holder.tv_package = (TextView) convertView
							.findViewById(R.id.lv_parketname);

					holder.iv = (ImageView) convertView
							.getTag(R.id.hometosel_icon);
					holder.checkbox = (CheckBox) convertView
							.getTag(R.id.hometosel_up_cb);
				}
				holder.tv_appname.setText(pkInfos.get(position).getF_name());
				String mime = pkInfos.get(position).getF_mime();
				String size = pkInfos.get(position).getF_size();
				String timedate = pkInfos.get(position).getF_modify();
				// Drops everything from the last colon, so "10:05:33" becomes "10:05". A value
				// with no colon makes substring throw, and the catch at the end leaves the row
				// partly filled.
				timedate = timedate.substring(0, timedate.lastIndexOf(":"));
				long current = Long.parseLong(pkInfos.get(position).getF_pid());
				String fname = pkInfos.get(position).getF_name();

				// The level indexes MyApp.bgArrayList to pick the icon; level 1 uses entry 0.
				int level = SystemInfo.getLevel(mime);  	
				// Cancels any thumbnail request still bound to this recycled ImageView, so a late
				// response for an earlier row cannot replace the icon.
				RowThumbnail.cancel(holder.iv);
				if (level == 1) {
					if (!pkInfos.get(position).getF_type().equals("1")) {
						selimage = (Drawable) MyApp.bgArrayList.get(0);

					} else {
						shareId.add(pkInfos.get(position).getF_id());
						selimage = (Drawable) MyApp.bgArrayList.get(0);
					}
					holder.iv.setImageDrawable(selimage);
				} else {
					selimage = (Drawable) MyApp.bgArrayList.get(level);
					holder.iv.setImageDrawable(selimage);
				}
			 
 				if (mime.equals("directory")) {
					holder.tv_packagename.setText(timedate);
				} else {
					holder.tv_packagename.setText(timedate
							+ "   "
							+ StringUtil.FormetFileSize(Long.parseLong(size)));
					String comppath = pkInfos.get(position).getCompressaddr();

					// Only names with an image extension whose mime lacks the substring "bad" get
					// a network thumbnail from url plus the compressed address. The listener uses
					// 0 for both the default and error images, so the type icon stays until a
					// bitmap arrives.
					if (fname.toLowerCase().endsWith(".bmp")
							|| (fname.toLowerCase().endsWith(".png")
									|| fname.toLowerCase().endsWith(".jpg") || ((fname
									.toLowerCase().endsWith(".gif")) || fname
									.toLowerCase().endsWith(".jpeg")))) {
						if (pkInfos.get(position).getF_mime().indexOf("bad") < 0) { // 是图片类型
						 
							String picname = pkInfos.get(position)
									.getCompressaddr();
								
							ImageListener imageListener = ImageLoader
									.getImageListener(holder.iv,
											0, 0);
							RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, imageListener));
					

							 
						}
					}
				}
				// The check box only mirrors the item's flag and has no listener; row taps go
				// through OnItemClicks.
				holder.checkbox.setChecked(pkInfos.get(position).isCheck());

				String usernames = pkInfos.get(position).getF_owner_name();
				String f_type = pkInfos.get(position).getF_type();

				// Owner labels are drawn only when state is non-zero. Type "2" rows show manage or
				// view, depending on whether the current user owns them. Other rows show self,
				// else the owner's remark, then nickname, then user name, skipping values that are
				// null, empty or the text "null".
				if (state != 0) {
					if (f_type.equals("2")) {
						if (usernames.equalsIgnoreCase(username)) {

							holder.tv_package.setText(" 管理");
						} else {

							holder.tv_package.setText(" 查看");
						}
					} else if (usernames.equalsIgnoreCase(username)) {
 						holder.tv_package.setText(" 自己");
					} else {
						if (pkInfos.get(position).getF_owner_remark() != null
								&& !"".equals(pkInfos.get(position)
										.getF_owner_remark())
								&& !"null".equals(pkInfos.get(position)
										.getF_owner_remark())) {
							holder.tv_package.setText(" "
									+ pkInfos.get(position).getF_owner_remark());
						} else {
							if (pkInfos.get(position).getF_owner_nickname() != null
									&& !"".equals(pkInfos.get(position)
											.getF_owner_nickname())
									&& !"null".equals(pkInfos.get(position)
											.getF_owner_nickname())) {
								holder.tv_package
										.setText(" "
												+ pkInfos.get(position)
														.getF_owner_nickname());
							} else {
								holder.tv_package.setText(" " + usernames);

							}
						}
					}
				} 

				// Overrides the label when the row's pids string contains any share id known to
				// MyApp. The same fallback order is used with wider padding, and directories get a
				// blank. The first matching id ends the loop.
				String pids = pkInfos.get(position).getF_pids(); 
				for (int i = 0; i < FamilyEditerActivity.this.myApp.getShareID().size(); i++) {
					if (pids.indexOf(myApp.getShareID().get(i).toString()) >= 0) {

						if (!("directory".equals(mime))) {
 							if (usernames.equalsIgnoreCase(username)) {
 								holder.tv_package.setText("    自己");
								break;
							} else {

								if (pkInfos.get(position).getF_owner_remark() != null
										&& !"".equals(pkInfos.get(position)
												.getF_owner_remark())
										&& !"null"
												.equals(pkInfos.get(position)
														.getF_owner_remark())) {
									holder.tv_package.setText("    "
											+ pkInfos.get(position)
													.getF_owner_remark());
									break;
								} else {
									if (pkInfos.get(position)
											.getF_owner_nickname() != null
											&& !"".equals(pkInfos.get(position)
													.getF_owner_nickname())
											&& !"null"
													.equals(pkInfos.get(
															position)
															.getF_owner_nickname())) {
										holder.tv_package
												.setText("    "
														+ pkInfos
																.get(position)
																.getF_owner_nickname());
										break;
									} else {
										holder.tv_package.setText("    "
												+ usernames);
										break;

									}
								}
							}
						} else {
 
							holder.tv_package.setText("      ");
							break;
						}
					}
				}
			} catch (Exception e) {
				// A failure leaves the row filled as far as it got, and the row is still returned.
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Selection maps keyed by list position; every toggle puts or removes all five together.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, String> fidmap = new HashMap<Integer, String>();
	Map<Integer, String> mimemap = new HashMap<Integer, String>();
	Map<Integer, Integer> sizemap = new HashMap<Integer, Integer>();
	Map<Integer, String> fnamemap = new HashMap<Integer, String>();
	Map<Integer, String> fthumbmap = new HashMap<Integer, String>();
	private LinearLayout linearlayout;

}
