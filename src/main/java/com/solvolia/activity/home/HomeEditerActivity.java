/*
 * Runs a multi-select edit screen over the static listlib file list and acts on the rows the user
 * picks. A row tap or the select-all icon sets each FileBean's check flag and records its id,
 * name, mime, size, thumbnail address and owner in parallel maps keyed by list position. The move,
 * share and delete icons read those maps. Move joins ids and mimes into comma strings, saves them
 * in the "ndsuserInfo" preferences and opens FileMoveActivity. Share checks email binding and
 * opens ShareListDialog. Delete asks for confirmation, then calls FileOprea or ShareFileOprea
 * depending on the state extra. listlib and ownerMap are static and shared beyond this screen; the
 * exit paths clear the check flags, and some of them also set listlib to null.
 */
package com.solvolia.activity.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.solvolia.activity.familyspace.FamilyActivity;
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

public class HomeEditerActivity extends AbstractAsyncActivity {

	Button sureButton;
	Button cancelButton;
	/**
	 * Static and overwritten by every getView call, so it only ever holds the icon of the row
	 * bound last.
	 */
	private static Drawable selimage = null;
	Context contexts;
	Dialog moredlg;
	/**
	 * Comma-joined values built by the share and delete handlers. The delete confirm button reads
	 * the fids field as it was when its dialog opened, not a fresh copy.
	 */
	private String fids, fnames, fthumbs;
	/**
	 * The adapter wraps this same list instance, so the check flags set by the click handlers are
	 * exactly what each row's checkbox shows on the next notifyDataSetChanged.
	 */
	public static List<FileBean> listlib = new ArrayList<FileBean>();
	ListView lveditor;
	ListViewAdapters vaeditor;
	ImageView movefile, share;
	ImageView checkAll;
	ImageView delete;
	private String current = "1";
	/**
	 * Parent id of the last row selected, either by a tap or by select-all. Move saves it as
	 * "current" and passes it as the "src" extra.
	 */
	private String currents;
	public String name;
	private String uid;
	/**
	 * Maps list position to owner name. It is static, so onCreate clears it; otherwise owners left
	 * over from an earlier instance would trigger the "only your own items" warnings.
	 */
	public static Map ownerMap = new HashMap();
	MyApp myApp;
	private ImageView reback;
	private TextView top_text;
	/** 存放分享文件夹的id */
	private List<String> shareId = new ArrayList<String>();
	@SuppressLint("UseSparseArrays")
	Map<Integer, String> fidmap = new HashMap<Integer, String>();
	Map<Integer, String> mimemap = new HashMap<Integer, String>();
	Map<Integer, Integer> sizemap = new HashMap<Integer, Integer>();
	Map<Integer, String> fnamemap = new HashMap<Integer, String>();
	Map<Integer, String> fthumbmap = new HashMap<Integer, String>();
	/**
	 * Select-all toggle: 0 means the next press selects every row, 1 means it clears them.
	 */
	private int allcheckto = 0;
	Animation animation = null;
	/**
	 * Number shown in the title. A tap adds or subtracts one; select-all sets it to the list size
	 * or to 0.
	 */
	private int checkcount = 0;
	private LinearLayout linearlayout;
	/** 共享需要 */
	SharedPreferences preferences;
	private FileOprea fileoprea;
	/** 共享需要 */
	private ShareFileOprea shareFileoprea;
	static final String url = Constant.NDS_PICURL;
	/** 获取共享容量 **/
	private String space;

	/**
	 * Share clicks do nothing while this is false. The share handler sets it to false just before
	 * it opens ShareListDialog.
	 */
	public static boolean isShare = true;

	/** 声明标志位--从哪里进来 **/
	private int state;
	private String username;
	private String mimes;
	/** 存放群spaces空间容量 **/
	private String homeSpace;
	private String token;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is Context.MODE_PRIVATE; the same file is opened again later to store the ids for
		// a move.
		preferences = getSharedPreferences("ndsuserInfo", 0);
		// The returned value is discarded.
		preferences.getString("shareupload", "0");
		SystemInfo.init(this);
		MyApp.getInstance().addActivity(this);// 向MyApplication中添加activity
		myApp = (MyApp) getApplicationContext();
		SysApplication.getInstance().addActivity(this);
		contexts = this;
		/* 删除 重命名 */
		fileoprea = new FileOprea(contexts);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		username = preferences.getString("name", "");
		Intent intent = getIntent();
		// 0 位自己的文件，1位sd卡，2为共享
		state = intent.getIntExtra("state", 0);
		// 区别是否是共享界面来的
		shareFileoprea = new ShareFileOprea(contexts, state);
		// Must run before any selection, since the move and delete warnings scan all entries of
		// this static map.
		ownerMap.clear();
		setUserid(uid);
		toEditMode();
	}

	/** 以下是编辑模式 **/
	private void toEditMode() {
		try {
			setContentView(R.layout.activity_home_edit);
			top_text = (TextView) findViewById(R.id.top_title);
			reback = (ImageView) findViewById(R.id.reback);
			reback.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unchecks every row before dropping the shared list, so a screen that still
					// holds the same FileBeans does not show stale ticks.
					for (int i = 0; i < listlib.size(); i++) {
						listlib.get(i).setCheck(false);
					}
					listlib = null;
					finish();
				}
			});

			linearlayout = (LinearLayout) findViewById(R.id.editor_bottom);
			animation = AnimationUtils.loadAnimation(contexts,
					R.anim.alpha_tranle);

			linearlayout.startAnimation(animation);

			checkAll = (ImageView) findViewById(R.id.hometo_allcheck);

			/* 移动事件 */
			movefile = (ImageView) findViewById(R.id.hometo_move);
			movefile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the first owner that differs from the logged-in name matters. It opens
					// a confirmation dialog and returns; if every owner matches, the direct move
					// path below runs instead.
					Iterator nameit = ownerMap.entrySet().iterator();
					while (nameit.hasNext()) {
						Entry e = (Entry) nameit.next();
						String owner = e.getValue().toString();
						// 判断是否是自己的文件
						if (!username.equals(owner)) {

							Dialog dlgs = new Dialog(contexts,
									R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView dialogtext = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							dialogtext
									.setText("只能移动所选文件（夹）中属于自己的部分、确定移动吗?");
							dlgs.show();

							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);

							sureButton
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											// This local shadows the fids field. mimes, however,
											// is the field itself, so it is overwritten here.
											String fids = null;
											if (fidmap != null) {
												Iterator<Entry<Integer, String>> it = fidmap
														.entrySet().iterator();
												Iterator<Entry<Integer, String>> mit = mimemap
														.entrySet().iterator();
												while (it.hasNext()) {
													Entry e = it.next();
													Entry m = mit.next();
													// The first entry starts each string and later
													// entries are appended after a comma. Two selected
													// rows with ids A and B give "A,B", and mimes is
													// built the same way.
													if (fids == null) {
														fids = e.getValue()
																.toString();
														mimes = m.getValue()
																.toString();

													} else {
														fids += "," + e.getValue();
														mimes += "," + m.getValue();
													}
												}
											}
											// The empty check also covers a selection that was
											// fully toggled off, because fids then stays null.
											if (fids == null || fids.equals("")) {
												ShowDialog
														.showMessageInToast(
																contexts,
																"请选中要移动的文件",
																true);
											} else {
												boolean flag = NetConnection
														.isNetworkAvailable(HomeEditerActivity.this);
												if (!flag) {
													ShowDialog
															.showMessageInToast(
																	contexts,
																	"网络异常",
																	true);
												} else {
													// 保存要移动的文件ID
													SharedPreferences preferences = getSharedPreferences(
															"ndsuserInfo", 0);
													Editor editor = preferences
															.edit();
													editor.putString("current",
															currents);
													editor.putString("fileId",
															fids);
													editor.putString("mimes",
															mimes);
													// commit writes synchronously, so FileMoveActivity
													// can read "fileId" and "mimes" as soon as it
													// starts.
													editor.commit();
													Intent intent = new Intent(
															HomeEditerActivity.this,
															FileMoveActivity.class);
													intent.putExtra("state",
															state);
													intent.putExtra("src", state == 0 ? null : currents);
													startActivity(intent);
													// finish here already clears the check flags while
													// listlib is non-null. The loop below repeats that
													// before the list reference is dropped.
													finish();
													for (int i = 0; i < listlib
															.size(); i++) {
														listlib.get(i)
																.setCheck(false);
													}
													listlib = null;
												}
											}

										}
									});
							cancelButton
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dlgs.cancel();

										}
									});

							// Leaves the outer click handler so the direct move path below does
							// not also run while the dialog is open.
							return;
						}
					}
					// Same joining as in the dialog path, used when every selected item belongs to
					// the current user.
					String fids = null;
					if (fidmap != null) {
						Iterator<Entry<Integer, String>> it = fidmap
								.entrySet().iterator();
						Iterator<Entry<Integer, String>> mit = mimemap
								.entrySet().iterator();
						while (it.hasNext()) {
							Entry e = it.next();
							Entry m = mit.next();
							if (fids == null) {
								fids = e.getValue().toString();
								mimes = m.getValue().toString();

							} else {
								fids += "," + e.getValue();
								mimes += "," + m.getValue();
							}
						}
					}
					if (fids == null || fids.equals("")) {
						ShowDialog.showMessageInToast(contexts, "请选中要移动的文件", true);
					} else {
						boolean flag = NetConnection
								.isNetworkAvailable(HomeEditerActivity.this);
						if (!flag) {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						} else {
							// 保存要移动的文件ID
							SharedPreferences preferences = getSharedPreferences(
									"ndsuserInfo", 0);
							Editor editor = preferences.edit();
							editor.putString("current", currents);
							editor.putString("fileId", fids);
							editor.putString("mimes", mimes);
							editor.commit();
							Intent intent = new Intent(HomeEditerActivity.this,
									FileMoveActivity.class);
							intent.putExtra("state", state);
							// In a share the picker starts in the items' folder; "1" would list my space.
							intent.putExtra("src", state == 0 ? null : currents);
							startActivity(intent);
							finish();
							for (int i = 0; i < listlib.size(); i++) {
								listlib.get(i).setCheck(false);
							}
							listlib = null;
						}
					}

				}
			});

			/**
			 * 共享事件
			 */
			share = (ImageView) findViewById(R.id.home_shar);
			share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isShare) {
						JaltaDor sdk = new JaltaDor();
						boolean isblMail;
						try {
							// The bind info is fetched with uid and token. A blank "username" in
							// the returned map means no email is bound. Any exception, including a
							// missing key, shows the network toast and stops the share.
							String res = sdk.bindinfo(uid, token);
							Map map = JsonUtil.getMap(res);
							// 根据是否绑定邮箱判断
							String username = map.get("username").toString();
							if ("".equals(username)) {
								isblMail = false;
							} else {
								isblMail = true;
							}
						} catch (Exception e) {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
							return;
						}
						if (isblMail) {
							if (fidmap != null) {
								Iterator<Entry<Integer, String>> it = fidmap
										.entrySet().iterator();
								// Reset first so a value left over from an earlier share or delete
								// cannot satisfy the null check below.
								fids = null;
								while (it.hasNext()) {
									Entry e = it.next();
									if (fids == null) {
										fids = e.getValue().toString();
									} else {
										fids += "," + e.getValue();
									}
								}
							}
							if (fids == null) {
								ShowDialog.showMessageInToast(contexts, "请选中要分享的文件",
										true);
								return;
							}
							// A single selected directory aborts the whole share.
							Iterator<Entry<Integer, String>> it = mimemap
									.entrySet().iterator();
							while (it.hasNext()) {
								Entry e = it.next();
								if (e.getValue().toString()
										.equals("directory")) {
									ShowDialog.showMessageInToast(contexts,
											"不能分享文件夹", true);
									return;
								}
							}
							// 显示的文件的名字
							fnames = null;
							Iterator<Entry<Integer, String>> nameit = fnamemap
									.entrySet().iterator();
							while (nameit.hasNext()) {
								Entry e = nameit.next();
								if (fnames == null) {
									fnames = e.getValue().toString();
								} else {
									fnames += "," + e.getValue();
								}
							}
							Iterator<Entry<Integer, String>> fthumbit = fthumbmap
									.entrySet().iterator();
							fthumbs = null;
							while (fthumbit.hasNext()) {
								Entry e = fthumbit.next();
								if (fthumbs == null) {
									fthumbs = e.getValue().toString();
								} else {
									fthumbs += "," + e.getValue();
								}
							}
							Iterator<Entry<Integer, Integer>> sizeit = sizemap
									.entrySet().iterator();
							// Each pass overwrites size, so only the capped size of the last entry
							// iterated reaches ShareListDialog.
							int size = 0;
							while (sizeit.hasNext()) {
								Entry e = sizeit.next();
								size = Integer.valueOf(e.getValue().toString());
							}
							HandlerUtil.picShare = false;
							// Only the first thumbnail address is kept. For "t1,t2" the dialog
							// receives "t1".
							if (fthumbs.indexOf(",") >= 0) {
								fthumbs = fthumbs.substring(0,
										fthumbs.indexOf(","));
							}
							isShare = false;
							new ShareListDialog(HomeEditerActivity.this,
									HomeEditerActivity.this, fids, uid, token,
									fnames, size, fthumbs);

						} else {
							ShowDialog.showMessageInToast(contexts, "请先绑定邮箱再分享",
									true);
						}
					}
				}
			});
			/**
			 * 删除事件
			 */
			delete = (ImageView) findViewById(R.id.hometo_delete);
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fidmap != null) {
						Iterator<Entry<Integer, String>> it = fidmap
								.entrySet().iterator();
						// Stored in the field because the confirm button's listener, created
						// below, splits this exact string.
						fids = null;
						while (it.hasNext()) {
							Entry e = it.next();
							if (fids == null) {
								fids = e.getValue().toString();
							} else {
								fids += "," + e.getValue();
							}
						}
					}
					if (fids == null) {
						ShowDialog.showMessageInToast(contexts, "请选中要删除的文件", true);
						return;
					}

					String content = "是否要删除选中的内容？";
					// The warning text is used only in state 2, and only when at least one
					// selected item has another owner. Otherwise the plain delete prompt stays.
					Iterator nameit = ownerMap.entrySet().iterator();
					while (nameit.hasNext()) {
						Entry e = (Entry) nameit.next();
						String owner = e.getValue().toString();
						if (!username.equals(owner)) {
							if (state == 2) {// 是共享的空间中进来
								content = "只能删除所选文件（夹）中属于自己的部分、确定删除吗？";
								break;
							}
						}
					}

					Dialog dlgs = new Dialog(contexts,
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
						public void onClick(View arg0) {

							boolean flag = NetConnection
									.isNetworkAvailable(HomeEditerActivity.this);
							if (!flag) {
								ShowDialog.showMessageInToast(contexts, "网络异常",
										true);
							} else {
								// Turns "A,B" into the array {"A","B"} for the rm call.
								String[] target = fids.split(",");
								boolean flagt = false;
								if (state == 0) {
									flagt = fileoprea.rm(token, uid, target,
											name, contexts);
								} else {
									flagt = shareFileoprea.rm(token, uid,
											target, name, contexts);
								}
								// Only a successful rm refreshes the parent list and closes this
								// screen. On failure the dialog stays open.
								if (flagt) {
									// 家族空间
									if (state == 3) {
										FamilyActivity.refresh();
									} else {
										HomeTopActivity.refresh();
									}
									finish();
								}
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
			});

			/**
			 * 全选事件
			 */
			checkAll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Selecting all fills every map for indexes 0 to size-1. With 3 rows the title
					// becomes a count of 3 and allcheckto becomes 1.
					if (allcheckto == 0) {
						checkAll.setImageResource(R.drawable.cancel);
						for (int index = 0; index < listlib.size(); index++) {
							String fid = listlib.get(index).getF_id();
							String name = listlib.get(index).getF_name();
							String mime = listlib.get(index).getF_mime();
							String compressaddr = "";
							if (listlib.get(index).getCompressaddr() != null) {
								compressaddr = listlib.get(index)
										.getCompressaddr();
							}
							// The loop overwrites currents on each row, so the move source ends up
							// as the parent id of the last row.
							current = listlib.get(index).getF_pid();
							currents = listlib.get(index).getF_pid();
							fidmap.put(index, fid);
							fnamemap.put(index, name);
							mimemap.put(index, mime);
							fthumbmap.put(index, compressaddr);
							ownerMap.put(index, listlib.get(index).getF_owner_name());
							// Sizes go through StringUtil.cappedSize, the same conversion a tap
							// uses, so both selection paths store comparable ints.
							sizemap.put(index, StringUtil.cappedSize(listlib.get(index).getF_size()));
							listlib.get(index).setCheck(true);
						}
						checkcount = listlib.size();
						top_text.setText("已选择" + checkcount + "个");
						allcheckto = 1;
					} else {
						// Clearing removes every selection entry for each index.
						checkAll.setImageResource(R.drawable.all);
						for (int index = 0; index < listlib.size(); index++) {
							fidmap.remove(index);
							fnamemap.remove(index);
							mimemap.remove(index);
							ownerMap.remove(index);
							sizemap.remove(index);
							fthumbmap.remove(index);
							listlib.get(index).setCheck(false);
						}

						checkcount = 0;
						top_text.setText("已选择" + checkcount + "个");
						allcheckto = 0;
					}

					// Redraws the rows so every checkbox matches the new flags.
					initAdapter();
				}
			});
			lveditor = (ListView) findViewById(R.id.lv_apps);
			// Offline, neither the adapter nor the item listener is set, so the list stays empty
			// and taps on rows do nothing.
			boolean flag = NetConnection.isNetworkAvailable(HomeEditerActivity.this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			} else {
				lveditor.setOnItemClickListener(new OnItemClicks());
				lveditor.setSelection(0);
				vaeditor = new ListViewAdapters(HomeEditerActivity.this,
						listlib, lveditor);
				lveditor.setAdapter(vaeditor);
			}

		} catch (Exception e) {
			e.printStackTrace();

			Message msgs = new Message();
			msgs.what = 2;
			updateDate.sendMessage(msgs);

			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);

		}

	}

	/**
	 * Toggles one row. A checked row has its entries removed and checkcount decreased; an
	 * unchecked row gets all six map entries and checkcount increased. The list is then redrawn.
	 */
	class OnItemClicks implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				String fid = listlib.get(position).getF_id();
				String name = listlib.get(position).getF_name();
				// Updated on both select and deselect, so after a deselect currents still holds
				// that row's parent id.
				current = listlib.get(position).getF_pid();
				currents = listlib.get(position).getF_pid();
				String mime = listlib.get(position).getF_mime();
				int size = StringUtil.cappedSize(listlib.get(position).getF_size());
				String owner = listlib.get(position).getF_owner_name();
				String compressaddr = "";
				if (listlib.get(position).getCompressaddr() != null) {
					compressaddr = listlib.get(position).getCompressaddr();
				}
				if (!listlib.get(position).isCheck()) {
					ownerMap.put(position, owner);
					checkcount++;
					top_text.setText("已选择" + checkcount + "个");
					fidmap.put(position, fid);
					fnamemap.put(position, name);
					mimemap.put(position, mime);
					sizemap.put(position, size);
					fthumbmap.put(position, compressaddr);
					listlib.get(position).setCheck(true);
				} else {
					ownerMap.remove(position);
					checkcount--;
					top_text.setText("已选择" + checkcount + "个");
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

	/**
	 * Binds each FileBean to a row: name, modified time, size for files, an icon by mime level, a
	 * thumbnail for image files, the check state and an owner label.
	 */
	class ListViewAdapters extends BaseAdapter {
		private LayoutInflater mInflater;
		private ListView mListView;
		List<FileBean> pkInfos;
		public ImageLoader imageLoader;
		private Context mContext;

		@SuppressWarnings("deprecation")
		public ListViewAdapters(Context context, List<FileBean> packageInfos,
				ListView listView) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listView;
			// Thumbnails come from the application's shared ImageLoader, so all rows share one
			// loader.
			this.imageLoader = myApp.getImageLoader();
			this.pkInfos = packageInfos;
		}

		@Override
		public int getCount() {
			System.out.println(pkInfos.size());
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
			try {
				ViewHolders holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.hometolist_item,
							null);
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

					// The plain tag holds the position. Each child view is stored under its own id
					// key so a recycled row can find it again without searching the tree.
					convertView.setTag(position);
					convertView.setTag(R.id.hometosel_name, holder.tv_appname);
					convertView.setTag(R.id.hometosel_date,
							holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname, holder.tv_package);
					convertView.setTag(R.id.hometosel_icon, holder.iv);
					convertView.setTag(R.id.hometosel_up_cb, holder.checkbox);
				} else {
					convertView.setTag(position);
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
				// Cuts the time at its last colon, so "10:15:30" becomes "10:15".
				timedate = timedate.substring(0, timedate.lastIndexOf(":"));
				// The parsed value is unused, but a parent id that is not numeric throws here. The
				// catch below then leaves the row partly bound.
				Long.parseLong(pkInfos.get(position).getF_pid());
				String fname = pkInfos.get(position).getF_name();
				// The level indexes MyApp.bgArrayList. Level 1 always uses the icon at index 0,
				// and for f_type "1" the id is also added to shareId.
				int level = SystemInfo.getLevel(mime);
				// Runs before the new icon is set and before any new thumbnail request is
				// registered through RowThumbnail.hold below.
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

				// ----------------如果是文件夹-------------------//
				if (mime.equals("directory")) {
					holder.tv_packagename.setText(timedate);
				}
				// ----------------不是文件夹-------------------//
				else {
					holder.tv_packagename.setText(timedate
							+ "   "
							+ StringUtil.FormetFileSize((Long.parseLong(size))));
					String compressaddr = pkInfos.get(position)
							.getCompressaddr();
					// A thumbnail is requested only for names ending in one of these image
					// extensions, and only when the mime does not contain "bad".
					if ((fname.toLowerCase().endsWith(".bmp")
							|| fname.toLowerCase().endsWith(".png")
							|| fname.toLowerCase().endsWith(".jpg")
							|| fname.toLowerCase().endsWith(".gif") || fname
								.toLowerCase().endsWith(".jpeg"))
							&& !(mime.indexOf("bad") >= 0)) {
						String picname = compressaddr;
						final ImageListener imageListener = ImageLoader
								.getImageListener(holder.iv, 0, 0);
						// The request URL is Constant.NDS_PICURL followed by the compressed
						// address. The ImageListener shows no image while loading or on error.
						RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, imageListener));
					}

				}
				holder.checkbox.setChecked(pkInfos.get(position).isCheck());

				// 设置共享空间的所属人
				String usernames = pkInfos.get(position).getF_owner_name();
				String f_type = pkInfos.get(position).getF_type();

				// Outside the user's own files, root entries (f_type "2") show manage or view
				// depending on ownership. Other entries show the owner, preferring remark, then
				// nickname, then user name. Empty strings and the literal "null" count as absent.
				if (state != 0) {
					if (f_type.equals("2"))// 是根目录
					{
						if (usernames.equalsIgnoreCase(username)) {
							holder.tv_package.setText(" 管理");
						} else {
							holder.tv_package.setText(" 查看");
						}
					} else {
						if (usernames.equalsIgnoreCase(username)) {
							holder.tv_package.setText(" 自己");
						} else {
							if (pkInfos.get(position).getF_owner_remark() != null
									&& !"".equals(pkInfos.get(position)
											.getF_owner_remark())
									&& !"null".equals(pkInfos.get(position)
											.getF_owner_remark())) {
								holder.tv_package.setText(" "
										+ pkInfos.get(position)
												.getF_owner_remark());
							} else {
								if (pkInfos.get(position)
										.getF_owner_nickname() != null
										&& !"".equals(pkInfos.get(position)
												.getF_owner_nickname())
										&& !"null".equals(pkInfos
												.get(position)
												.getF_owner_nickname())) {
									holder.tv_package.setText(" "
											+ pkInfos.get(position)
													.getF_owner_nickname());
								} else {
									holder.tv_package.setText(" " + usernames);
								}

							}
						}
					}

				}

				/**
				 * 父目录属于共享文件夹时：文件显示所属人，文件夹不显示
				 */
				String pids = pkInfos.get(position).getF_pid();
				// If any share id appears as a substring of the parent id, this overrides the
				// label set above. Files get the owner label, directories get blanks, and only the
				// first match is used.
				for (int i = 0; i < myApp.getShareID().size(); i++) {
					if (pids.indexOf((myApp.getShareID().get(i)).toString()) >= 0) {
						if (!"directory".equals(mime)) {

							if (usernames.equalsIgnoreCase(username)) {
								holder.tv_package.setText("    自己");
							} else {
								if (pkInfos.get(position).getF_owner_remark() != null
										&& !"".equals(pkInfos.get(position)
												.getF_owner_remark())
										&& !"null".equals(pkInfos.get(position)
												.getF_owner_remark())) {
									holder.tv_package.setText("    "
											+ pkInfos.get(position)
													.getF_owner_remark());
								} else {
									if (pkInfos.get(position)
											.getF_owner_nickname() != null
											&& !"".equals(pkInfos.get(position)
													.getF_owner_nickname())
											&& !"null".equals(pkInfos.get(
													position)
													.getF_owner_nickname())) {
										holder.tv_package.setText("    "
												+ pkInfos.get(position)
														.getF_owner_nickname());
									} else {
										holder.tv_package.setText("    "
												+ usernames);
									}
								}

							}

						} else {
							holder.tv_package.setText("      ");
						}
						break;

					}
				}

			} catch (Exception e) {
				// The view is returned even after an exception, so a failing row can show values
				// left over from its previous binding.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	static class ViewHolders {
		public TextView tv_appname,tv_packagename,tv_package;
		public CheckBox checkbox;
		public ImageView iv,sel;
	}
	/**
	 * Creates the adapter on the first call, for example after an offline start; later calls only
	 * refresh the existing rows.
	 */
	public void initAdapter() {
		if (vaeditor == null) {
			vaeditor = new ListViewAdapters(HomeEditerActivity.this, listlib,
					lveditor);
			lveditor.setAdapter(vaeditor);
		} else {
			vaeditor.notifyDataSetChanged();
		}
	}
	/**
	 * Message codes: 1 shows the progress dialog, 2 dismisses it, 4 reports a server error, and 6
	 * and 7 report SD card problems. Other codes are ignored.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(HomeEditerActivity.this,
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

			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		// Back clears the flags and drops the shared list just as reback does, and consumes the
		// key.
		case KeyEvent.KEYCODE_BACK:
			for (int i = 0; i < listlib.size(); i++) {
				listlib.get(i).setCheck(false);
			}
			listlib = null;
			finish();
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	@Override
	public void finish() {
		// Guarded because the back, reback and move paths set listlib to null before or after
		// calling finish.
		if (listlib != null) {
			for (int i = 0; i < listlib.size(); i++) {
				listlib.get(i).setCheck(false);
			}
		}
		super.finish();
	}

}
