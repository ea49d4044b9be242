/*
 * Lets the user pick rows from a file list and then move, share or delete the picked files. Rows
 * come from the static listlib, and each tap or select-all copies a row's id, name, mime, size and
 * thumbnail into maps keyed by list position. The move, share and delete handlers read those maps
 * and join the values into comma-separated strings. Session values such as uid, token and username
 * come from the "ndsuserInfo" preferences in onCreate, before any handler can run. Leaving through
 * back, the back arrow or a successful move clears every check flag and sets listlib to null.
 */
package com.solvolia.activity.file;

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
import com.solvolia.activity.home.FileMoveActivity;
import com.solvolia.activity.home.FileOprea;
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
 * 文件编辑状态
 */
public class FileEditerActivity extends AbstractAsyncActivity {
	/**
	 * Both buttons are looked up again from whichever confirmation dialog was shown last, so they
	 * always belong to the newest dialog.
	 */
	Button sureButton;
	Button cancelButton;
	/**
	 * One drawable is shared by every row; getView assigns it just before each use, so it holds no
	 * state between rows.
	 */
	private static Drawable selimage = null;
	/**
	 * Static row list shared with other code; the adapter keeps the same reference, and leaving
	 * this screen sets it to null after clearing every check flag.
	 */
	public static List<FileBean> listlib = new ArrayList<FileBean>();
	/**
	 * Values are owner names compared against the logged-in username to choose the warning text;
	 * entries here are only removed by list position, never added.
	 */
	public static Map ownerMap = new HashMap<String,String>();
	/**
	 * Prefix for thumbnail requests; the row's compressaddr is appended to it.
	 */
	static final String url = Constant.NDS_PICURL;
	private LinearLayout linearlayout;
	ListView lveditor;
	ImageView checkAll;
	ImageView movefile;
	ImageView share;
	ImageView delete;
	Dialog moredlg;
	ListViewAdapters vaeditor;
	SharedPreferences preferences;
	/**
	 * Starts as "1" and is replaced by the parent id of each row selected afterwards.
	 */
	private String current = "1";
	/**
	 * Parent id of the last row selected; it is saved as "current" before a move.
	 */
	private String currents ;
	private String homeSpace;
	private String uid;
	public String name;
	private String space;
	private String token;
	/**
	 * Taken from the intent extra, 0 when absent; 0 sends deletes to FileOprea and any other value
	 * to ShareFileOprea, and 2 also changes the delete warning.
	 */
	private int state ;
	private String username;
	private List<String> shareId = new ArrayList<String>();
	private TextView top_text;
	private ImageView reback;
	MyApp myApp;
	Context contexts;
	/**
	 * The five maps below are always put and removed together with the same position key, so they
	 * share one key set; the move code depends on this when it walks fidmap and mimemap in step.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, String> fidmap = new HashMap<Integer, String>();
	Map<Integer, String> mimemap = new HashMap<Integer, String>();
	Map<Integer, Integer> sizemap = new HashMap<Integer, Integer>();
	Map<Integer, String> fnamemap = new HashMap<Integer, String>(); 
	Map<Integer, String> fthumbmap = new HashMap<Integer, String>(); 
	/**
	 * Select-all toggle: 0 means the next tap selects every row, 1 means it clears them.
	 */
	private int allcheckto = 0;
	private String mimes;
	private String fids;
	private String fnames;
	private String fthumbs;
	private FileOprea fileoprea;
	private ShareFileOprea shareFileoprea;
	Animation animation = null;
	/**
	 * Number of selected rows shown in the title as "已选择N个"; taps and select-all keep it in line
	 * with the map entries.
	 */
	private int checkcount = 0;
	/**
	 * Message codes: 1 shows the progress dialog, 2 hides it, 4 shows a server error toast, 6 and
	 * 7 show SD card toasts, and any other code is ignored.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(FileEditerActivity.this, R.layout.proressbar);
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
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Session fields are loaded before toEditMode because the click handlers built there read
		// uid, token, username and state.
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		preferences.getString("shareupload", "0");
		SystemInfo.init(this);
		MyApp.getInstance().addActivity(this);
		myApp= (MyApp) getApplicationContext();
		SysApplication.getInstance().addActivity(this);
		contexts = this;
		fileoprea = new FileOprea(contexts);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		username = preferences.getString("name", "");
		state = getIntent().getIntExtra("state", 0);
		// The share file helper receives the same state so its delete can act on the matching file
		// space.
		shareFileoprea = new ShareFileOprea(contexts,state);
		setUserid(uid);
		this.toEditMode();
	}


	/**
	 * 编辑
	 * ENTER 点击进去编辑模式 
	 */
	private void toEditMode() {
		// If any setup step throws, the catch hides the progress dialog and then shows the server
		// error toast through the handler, in that order.
		try {

			setContentView(R.layout.activity_home_edit);
			top_text = (TextView) findViewById(R.id.top_title);
			reback = (ImageView) findViewById(R.id.reback);
			reback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flags are reset on the shared beans before the static reference is dropped.
					for (int i = 0; i < listlib.size(); i++) {
						listlib.get(i).setCheck(false);
					}
					listlib = null;
					finish();
				}
			});
			linearlayout = (LinearLayout) findViewById(R.id.editor_bottom);
			// Fades in the bottom action bar when edit mode opens.
			animation = AnimationUtils.loadAnimation(contexts, R.anim.alpha_tranle);
			linearlayout.startAnimation(animation);
			checkAll = (ImageView) findViewById(R.id.hometo_allcheck);
			movefile = (ImageView) findViewById(R.id.hometo_move);
			movefile.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If any owner differs from the username, a confirmation dialog warns that
					// only the user's own items move, and the move starts only after the user
					// confirms.
					Iterator nameit = ownerMap.entrySet().iterator();
					while (nameit.hasNext()) {
						Map.Entry e = (Map.Entry) nameit.next();
						String owner = e.getValue().toString();
						if(!username.equals(owner)){
							final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView dialogtext=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
							//设置内容
							dialogtext.setText("只能移动所选文件（夹）中属于自己的部分、确定移动吗?");
							dlgs.show();
							sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Ids and mimes are joined in step; for example, positions 0
									// and 2 holding ids "a" and "b" with mimes "directory" and
									// "text" give "a,b" and "directory,text".
									String fids = null;
									if (fidmap != null) {
										Iterator<Entry<Integer, String>> it = fidmap.entrySet().iterator();
										Iterator<Entry<Integer, String>> mit = mimemap.entrySet().iterator();
										while (it.hasNext()) {
											Entry e = it.next();
											Entry m = mit.next();
											if (fids == null) {
												 fids = e.getValue().toString();
												 mimes = m.getValue().toString();
											} else {
												fids = fids + "," + e.getValue();
												mimes = mimes+","+m.getValue();
											}
										}
									}
									//保存到文件
									if(fids==null||fids.equals("")){
										ShowDialog.showMessageInToast(contexts, "请选中要移动的文件", true);
									}else{
										boolean flag = NetConnection.isNetworkAvailable(FileEditerActivity.this);
										if (!flag) {
											ShowDialog.showMessageInToast(contexts, "网络异常", true);
										} else{
											// The selection is handed over through preferences,
											// and only state goes in the intent; commit writes
											// synchronously, so the values are stored before the
											// next screen starts.
											SharedPreferences preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putString("current",currents);
											// 存入fileid 到文件中
											editor.putString("fileId",fids);
											editor.putString("mimes", mimes);
											editor.commit();
											Intent intent = new Intent(FileEditerActivity.this, FileMoveActivity.class);
											intent.putExtra("state",state);
											startActivity(intent);
											finish();
											// The activity finishes first, and the flags are then
											// cleared on the shared list in the same click.
											for (int i = 0; i < listlib.size(); i++) {
												listlib.get(i).setCheck(false);
											}
											listlib = null;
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
							// Returns after the first foreign owner so only one dialog opens and
							// the direct move below does not run.
							return;
						}
					}
					// Reached only when every owner matches the username, so the move starts
					// without a dialog.
					String fids = null;
					if (fidmap != null) {
						Iterator<Entry<Integer, String>> it = fidmap.entrySet().iterator();
						Iterator<Entry<Integer, String>> mit = mimemap.entrySet().iterator();
						while (it.hasNext()) {
							Entry e = it.next();
							Entry m = mit.next();
							if (fids == null) {
								 fids = e.getValue().toString();
								 mimes = m.getValue().toString();
							} else {
								fids = fids + "," + e.getValue();
								mimes = mimes+","+m.getValue();
							}
						}
					}
					//保存到文件
					if(fids==null||fids.equals("")){
						ShowDialog.showMessageInToast(contexts, "请选中要移动的文件", true);
					}else{
						boolean flag = NetConnection.isNetworkAvailable(FileEditerActivity.this);
						if (!flag) {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						} else{
							SharedPreferences preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("current",currents);
							// 存入fileid 到文件中
							editor.putString("fileId",fids);
							editor.putString("mimes", mimes);
							editor.commit();
							Intent intent = new Intent(FileEditerActivity.this, FileMoveActivity.class);
							intent.putExtra("state",state);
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
			share = (ImageView) findViewById(R.id.home_shar);
			share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Account binding is checked on the calling thread; an empty username in the
					// JSON reply blocks sharing, and any exception, including a missing key, shows
					// the network toast and stops.
					JaltaDor sdk = new JaltaDor();
					 boolean isblMail = true;
					 try {
						String res = sdk.bindinfo(uid, token);
						Map mapinfo = JsonUtil.getMap(res);		
						String username = mapinfo.get("username").toString();
						isblMail = !"".equals(username);
					} catch (Exception e) {
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
						return;
					}
					 if(isblMail){
							if (fidmap != null) {
								Iterator<Entry<Integer, String>> it = fidmap.entrySet().iterator();
								if(it.hasNext() == false) {
									fids = null;
								}
								// Reset so ids left over from an earlier action cannot leak into
								// this share.
								fids = null;
								while (it.hasNext()) {
									Entry e = it.next();
									if (fids == null) {
										fids = e.getValue().toString();
									} else {
										fids = fids + "," + e.getValue();
									}
								}
							}
							if(fids != null){
								// One folder anywhere in the selection cancels the whole share.
								Iterator<Entry<Integer, String>> it = mimemap.entrySet().iterator();
								while (it.hasNext()) {
									Entry e = it.next();
									if(e.getValue().toString().equals("directory")){
										 ShowDialog.showMessageInToast(contexts,"不能分享文件夹", true);
										 return;
									}
								}
								Iterator<Entry<Integer, String>> nameit = fnamemap.entrySet().iterator();
								if(nameit.hasNext() == false) {
									fnames = null;
								}
								fnames = null;
								while (nameit.hasNext()) {
									Entry e = nameit.next();
									if (fnames == null) {
										fnames = e.getValue().toString();
									} else {
										fnames = fnames + "," + e.getValue();
									}
								}
								Iterator<Entry<Integer, String>> fthumbit = fthumbmap.entrySet().iterator();
								fthumbs = null;
								while (fthumbit.hasNext()) {
									Entry e = fthumbit.next();
									if (fthumbs == null) {
										fthumbs = e.getValue().toString();
									} else {
										fthumbs = fthumbs + "," + e.getValue();
									}
								}	
								Iterator<Entry<Integer, Integer>> sizeit = sizemap.entrySet().iterator();
								// After the loop, size holds the value of the last entry visited,
								// not a total.
								int size = 0;
								while (sizeit.hasNext()) {
									Entry e = sizeit.next();
									size = Integer.valueOf(e.getValue().toString());
								}							
								HandlerUtil.picShare = false;
								// Keeps only the first thumbnail; "t1,t2" becomes "t1". fthumbs is
								// not null here because fthumbmap has the same keys as the
								// non-empty fidmap.
								if(fthumbs.indexOf(",")>=0){
									fthumbs = fthumbs.substring(0,fthumbs.indexOf(","));
								}
								// The share dialog gets the joined ids and names, the size and the
								// single thumbnail.
								new ShareListDialog(FileEditerActivity.this,FileEditerActivity.this,fids,uid,token,fnames,size,fthumbs);
							} else {
								ShowDialog.showMessageInToast(contexts, "请选中要分享的文件", true);
							}
				}else{
					 ShowDialog.showMessageInToast(contexts,"请先绑定邮箱再分享", true);
				}
				}
			});
			delete = (ImageView) findViewById(R.id.hometo_delete);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (fidmap != null) {
						Iterator<Entry<Integer, String>> it = fidmap.entrySet().iterator();
						if(it.hasNext() == false) {
							fids = null;
						}
						// Rebuilt on each tap so the delete acts on the current selection only.
						fids = null;
						while (it.hasNext()) {
							Entry e = it.next();
							if (fids == null) {
								fids = e.getValue().toString();
							} else {
								fids = fids + "," + e.getValue();
							}
						}
					}
					if(fids!=null){
						String content = "是否要删除选中的内容？";
						// The stricter warning is used only in state 2 when some owner differs;
						// otherwise the plain question is shown.
						Iterator nameit = ownerMap.entrySet().iterator();
						while (nameit.hasNext()) {
							Map.Entry e = (Map.Entry) nameit.next();
							String owner = e.getValue().toString();
							if(!username.equals(owner)){
								if(state==2){
									content = "只能删除所选文件（夹）中属于自己的部分、确定删除吗？";
									break;
								}
							}
						}
						final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
						dlgs.setContentView(R.layout.exit_nds);
						TextView dialogtext=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
						dialogtext.setText(content);
						dlgs.show();
						sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
						cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
						sureButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean flag = NetConnection.isNetworkAvailable(FileEditerActivity.this);
								if (!flag) {
									ShowDialog.showMessageInToast(contexts, "网络异常",true);
								}else {
									// Splits the joined ids back into an array, so "a,b" becomes
									// {"a","b"}; the screen finishes only when the chosen helper
									// returns true.
									String[] target = fids.split(",");
									boolean flagt=true;
									if(state == 0){
										flagt = fileoprea
												.rm(token, uid, target,name,contexts);
									}else{
										flagt = shareFileoprea
												.rm(token, uid, target,name,contexts);
									}
									if(flagt){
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
					}else{
						ShowDialog.showMessageInToast(contexts, "请选中要删除的文件", true);
					}
				}
			});
			checkAll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Selecting all fills every map for indexes 0 to size-1, and the count becomes
					// the list size.
					if (allcheckto == 0) {
						checkAll.setImageResource(R.drawable.cancel);
						for (int index = 0; index < listlib.size(); index++) {
							String fid = listlib.get(index).getF_id();
							String name = listlib.get(index).getF_name();
							String mime = listlib.get(index).getF_mime();
							String compressaddr = "";
							if (listlib.get(index).getCompressaddr() != null) {
								compressaddr = listlib.get(index).getCompressaddr();
							}
							current = listlib.get(index).getF_pid();
							currents = listlib.get(index).getF_pid();
							fidmap.put(index, fid);
							fnamemap.put(index, name);
							mimemap.put(index, mime);
							sizemap.put(index, StringUtil.cappedSize(listlib.get(index).getF_size()));
							fthumbmap.put(index, compressaddr);
							listlib.get(index).setCheck(true);
						}
						checkcount = listlib.size();
						top_text.setText("已选择" + checkcount + "个");
						allcheckto = 1;
					} else {
						checkAll.setImageResource(R.drawable.all);
						// Clearing removes the same index keys from every map, including ownerMap,
						// and resets the count to 0.
						for (int index = 0; index < listlib.size(); index++) {
							fidmap.remove(index);
							fnamemap.remove(index);
							mimemap.remove(index);
							sizemap.remove(index);
							ownerMap.remove(index);
							fthumbmap.remove(index);
							listlib.get(index).setCheck(false);
						}
						checkcount = 0;
						top_text.setText("已选择" + checkcount + "个");
						allcheckto = 0;
					}
					// Redraws the rows so the checkboxes match the new flags.
					initAdapter();
				}
			});
			// Without a network the list view is never set up, so lveditor stays null and
			// initAdapter returns without doing anything.
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常",true);
			}else{
				lveditor = (ListView) findViewById(R.id.lv_apps);
				lveditor.setOnItemClickListener(new OnItemClicks());
				lveditor.setSelection(0);
				vaeditor = new ListViewAdapters(this, listlib,lveditor);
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
	 * 初始化适配器
	 */
	public void initAdapter() {
		// Returns before the list view exists; after that it builds the adapter once and later
		// only tells it the data changed.
		if (lveditor == null) {
			return;
		}
		if (vaeditor == null) {
			vaeditor = new ListViewAdapters(FileEditerActivity.this, listlib,lveditor);
			lveditor.setAdapter(vaeditor);
		} else {
			vaeditor.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:   //如果点了返回键
			// The back key leaves the same way as the back arrow and consumes the event; any other
			// key goes to the default handling.
			for (int i = 0; i < listlib.size(); i++) {
				listlib.get(i).setCheck(false);
			}
			listlib = null;
			finish();
			flag = true;
			break;
		default:
			flag =  super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Toggles one row. Tapping unchecked row 3 adds key 3 to each map and raises the count by one;
	 * tapping it again removes key 3 from each map and lowers the count by one.
	 */
	class OnItemClicks implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				String fid = listlib.get(position).getF_id();
				String name = listlib.get(position).getF_name();
				current = listlib.get(position).getF_pid();
				currents = listlib.get(position).getF_pid();
				String mime = listlib.get(position).getF_mime();
				int size = StringUtil.cappedSize(listlib.get(position).getF_size());
				String compressaddr = "";
				if(listlib.get(position).getCompressaddr() != null){
					compressaddr = listlib.get(position).getCompressaddr();
				}
				// The bean's check flag decides which way the toggle goes, so the maps follow the
				// flag and not the tap count.
				if (!listlib.get(position).isCheck()) {
					checkcount += 1;
					top_text.setText("已选择" + checkcount + "个");
					fidmap.put(position, fid);
					fnamemap.put(position, name);
					mimemap.put(position, mime);
					sizemap.put(position, size);
					fthumbmap.put(position, compressaddr);
					listlib.get(position).setCheck(true);
				} else {
					ownerMap.remove(position);
					checkcount -= 1;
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
				// Any failure while reading the row shows the server error toast.
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}
		}
	}

	/**
	 * Holds a row's child views; getView also stores them as keyed view tags so recycled rows can
	 * get them back.
	 */
	static class ViewHolders {
		CheckBox checkbox;
		TextView tv_package;
		TextView tv_packagename;
		TextView tv_appname;
		ImageView iv;
		ImageView sel;
	}

	/**
	 * Renders rows from the list reference it is given; the item id is the position, which matches
	 * the map keys.
	 */
	class ListViewAdapters extends BaseAdapter {
		List<FileBean> pkInfos;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;
		private Context mContext;
		private ListView mListView;
		public ListViewAdapters(Context context,
				List<FileBean> packageInfos, ListView listView) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listView;
			imageLoader = myApp.getImageLoader();
			pkInfos = packageInfos;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated and its child views are saved as keyed tags; a recycled row
			// gets them back from those tags. The position tag is updated in both cases, and any
			// exception is printed while the view is returned anyway.
			try {
				ViewHolders holder;
				if(convertView == null){
				convertView = mInflater.inflate(R.layout.hometolist_item,null);
				holder=new ViewHolders();
				holder.tv_appname = (TextView) convertView.findViewById(R.id.hometosel_name);
				holder.tv_packagename = (TextView) convertView.findViewById(R.id.hometosel_date);
				holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
				holder.iv = (ImageView) convertView.findViewById(R.id.hometosel_icon);
				holder.checkbox=(CheckBox) convertView.findViewById(R.id.hometosel_up_cb);
				convertView.setTag(position);
				convertView.setTag(R.id.hometosel_name, holder.tv_appname);
				convertView.setTag(R.id.hometosel_date, holder.tv_packagename);
				convertView.setTag(R.id.lv_parketname, holder.tv_package);
				convertView.setTag(R.id.hometosel_icon, holder.iv);
				convertView.setTag(R.id.hometosel_up_cb, holder.checkbox);
				} else {
					convertView.setTag(position);
					holder = new ViewHolders();
					holder.tv_appname = (TextView) convertView.getTag(R.id.hometosel_name);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.hometosel_date);
					holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.getTag(R.id.hometosel_icon);
					holder.checkbox= (CheckBox) convertView.getTag(R.id.hometosel_up_cb);
				}
				holder.tv_appname.setText(pkInfos.get(position).getF_name());
				String mime = pkInfos.get(position).getF_mime();
				String size = pkInfos.get(position).getF_size();
				String timedate = pkInfos.get(position).getF_modify();
				// Cuts the modify time at its last colon, so "12:30:45" becomes "12:30".
				timedate = timedate.substring(0,timedate.lastIndexOf(":"));
				Long.parseLong(pkInfos.get(position).getF_pid());
				pkInfos.get(position).getF_name();
				// The level picks the icon from MyApp.bgArrayList; level 1 uses index 0, and rows
				// of type "1" also add their id to shareId.
				int level = SystemInfo.getLevel(mime);
				// Cancels any thumbnail request still tied to a recycled image view, so an old
				// image cannot land on the new row.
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
				if(mime.equals("directory")){ 
					holder.tv_packagename.setText(timedate);
				}else{
					// Files show their formatted size after the time, so the size string must
					// parse as a long; folders show only the time.
					holder.tv_packagename.setText(timedate+"   "+StringUtil.FormetFileSize(Long.parseLong(size)));
					String picname = "";
					String compressaddr = pkInfos.get(position).getCompressaddr();
					String fname = pkInfos.get(position).getF_name();
					// Thumbnails load only for bmp, png, jpg, gif and jpeg names whose mime does
					// not contain "bad"; the request is held against the image view so it can be
					// cancelled later.
					if ((fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") || fname.toLowerCase().endsWith(".jpg")|| fname.toLowerCase().endsWith(".gif") || fname.toLowerCase().endsWith(".jpeg"))&&mime.indexOf("bad")<0) {
						picname = compressaddr;
						ImageListener imageListener = ImageLoader.getImageListener(holder.iv,0,0);
						RowThumbnail.hold(holder.iv, imageLoader.get(url+picname, imageListener));		
					}
				}
			    // The checkbox reflects the bean's flag on every bind, so recycled rows never show
			    // a stale check.
			    holder.checkbox.setChecked(pkInfos.get(position).isCheck());

			}catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
