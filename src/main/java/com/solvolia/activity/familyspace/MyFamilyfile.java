/*
 * Shows one folder of a family file space in a pull-to-refresh list and lets the user move through
 * it and open its files. Each visit first shows the locally cached listing from FamilyFileOprea,
 * then DownloadStatesTask fetches the same folder through JaltaDor in the background, parses the
 * JSON with Gson and swaps the entries into the adapter. The field current holds the folder being
 * shown, and f_pids is a stack of visited folder ids whose bottom is "1". Tapping a directory
 * pushes onto that stack and reback pops it. Tapping a file opens it in the image pager, from a
 * cached copy on external storage, or by downloading it. A REFRESH_UP broadcast reaches the
 * updateDate handler and reloads the list when its folder is the one on screen.
 */
package com.solvolia.activity.familyspace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.MyBaseFragment;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.adapter.FamilyfileListAdapter;
import com.solvolia.android.AbstractRestTaskFragment;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.OpenFileAsync;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint("ValidFragment")
public class MyFamilyfile extends MyBaseFragment implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener {
	/**
	 * Action registered in init and unregistered in onDestroy; its intent carries the target
	 * folder id in the "upfid" extra.
	 */
	private static final String REFRESH_UP = "com.upfile.refresh";
	/**
	 * Handler code for the broadcast, kept apart from the small codes 2, 3, 4, 6 and 7 that
	 * updateDate also handles.
	 */
	private static final int UPDATE_REFRESH = 1001;
	static Button cancelButton;
	static Button sureButton;
	private String prentfid = "";
	/**
	 * Id of the folder on screen, with "1" as the root: reback stops there and the back button is
	 * hidden only at "1". DownloadStatesTask always asks for this id.
	 */
	public String current = "1";
	/**
	 * Display path and id path; loadinint overwrites both from the first cached entry, or extends
	 * them with the opened item when the cache is empty.
	 */
	public String fpnames = "/家庭空间/";
	public String fpids = "0";
	private String currentid = "";

	private FamilyfileListAdapter homeListAdapter;
	/**
	 * Backing list of the adapter. listviewload clears and refills it in place, while loadinint
	 * replaces it with the cached list.
	 */
	public List<FileBean> listlib = new ArrayList<FileBean>();
	private String uid;
	private String homeSpace;
	private String space;
	private String token;
	
	private String isCancel;
    Dialog moredlg;
	protected long autoId = 0;
	List<FileBean> fileList = new ArrayList<FileBean>();

	ListView lv;
	MyApp myApp;
	Context contexts;
	public String name;

	private String username;
	private String fileId;
	int size;
	private ImageView fileType;

	private RelativeLayout relativeLayout;
	private PullToRefreshView pullToRefreshView;
	private List<String> shareId = new ArrayList<String>();
	private int position = 0;
	/**
	 * Set to 0 when the cached listing is empty; DownloadStatesTask then shows the loading layout
	 * in place of the list until its result arrives.
	 */
	private int localstate = 1;
	private String f_fid = "1";
	private String openfpnames = "/家庭空间";
	private String openfpids = "0";
	@SuppressLint("UseSparseArrays")
	SharedPreferences preferences;
	private FamilyFileOprea fileoprea;
	private String dirpath;
	String fname;
	private int state=3;
	/**
	 * Static and cast to FamilyActivity in onAttach, so this fragment only works inside that
	 * activity and every instance shares the last attached one.
	 */
	private static FamilyActivity homeActivity;
	/**
	 * Stack of visited folder ids. onCreate seeds it with the root "1", and refresh(String) resets
	 * it to that single entry.
	 */
	public List<String> f_pids=new ArrayList<String>();
	/**
	 * Empty-folder background, loaded once in onCreate and shared by all instances because it is
	 * static.
	 */
	private static Drawable drawable = null;
	private String notifiName;
	@SuppressLint("ValidFragment")
	public MyFamilyfile(Context context) {
		contexts=context;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		homeActivity = (FamilyActivity) activity;
		contexts = activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Session values are read once from the "ndsuserInfo" preferences; missing keys become
		// empty strings, and isCancel defaults to "0".
		preferences=getActivity().getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space","");
		token = preferences.getString("usr_token", "");
		username = preferences.getString("name", "");
		isCancel = preferences.getString("isCancel", "0");
		preferences.getString("shareupload", "0");

		myApp = (MyApp) getActivity().getApplicationContext();
		fileoprea=new FamilyFileOprea(contexts);
		// Registers the refresh receiver. onDestroy unregisters it on the same context, so the two
		// calls must stay paired.
		init();
		// The root id is pushed after the stack is created, so reback can never pop below "1".
		f_pids.add("1");
		if(drawable==null){
			drawable = getResources().getDrawable(R.drawable.k_kj);
		}
		

	}

	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_UP);
		contexts.registerReceiver(mreceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.myfamily_file, container,false);
			lv = (ListView) view.findViewById(R.id.lv_apps);
			fileType = (ImageView) view.findViewById(R.id.file_type);
			relativeLayout=(RelativeLayout) view.findViewById(R.id.loading);
			pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
			// Starts with the list visible and the loading layout hidden; DownloadStatesTask swaps
			// them only when localstate is 0.
			relativeLayout.setVisibility(View.INVISIBLE);
			pullToRefreshView.setVisibility(View.VISIBLE);
			// Refers to the same view as pullToRefreshView; this reference receives the header
			// refresh callbacks.
			mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
			mPullToRefreshView.setOnHeaderRefreshListener(this);

			
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
		}
		return view;
	}

	/**
	 * Runs on every onStart. It shows the cached folder at once, then fetches a fresh listing if
	 * the network is up; offline, only the cached entries and a toast remain.
	 */
	public void loadHome() {
		try {
			if(!current.equals("1")){
				homeActivity.showReback(true);
			}
			loadinint();
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean netflagt = NetConnection.isNetworkAvailable(getActivity());
		if (netflagt) {
			new DownloadStatesTask(this).execute();

		} else {
			ShowDialog.showMessageInToast(contexts, "网络异常", true);
		}
	}

	/**
	 * Setting localstate to 1 keeps the loading overlay hidden during this reload.
	 */
	public void refresh(){
		localstate = 1;
		new DownloadStatesTask(this).execute();
	}

	/**
	 * Switches to another space and jumps to its root. The current list stays on screen until the
	 * fetched listing replaces it.
	 */
	public void refresh(String spaceId){
		homeSpace=spaceId;
		current ="1";
		f_pids.clear();
		f_pids.add("1");
		new DownloadStatesTask(this).execute();
	}

	// Shows the locally cached listing of the current folder and updates the path breadcrumbs
	private void loadinint() {
		try {
			// An empty cache sets localstate to 0, so the next DownloadStatesTask covers the list
			// with the loading layout.
			listlib = fileoprea.openFamliylocal(current, uid,homeSpace);
			lv.setBackgroundDrawable(null);
			if (listlib.size() < 1) {
				localstate = 0;
			}else{
				localstate = 1;
			}
			if(listlib.size()>0){
				homeListAdapter = new FamilyfileListAdapter(getActivity(),listlib, lv, myApp, username, uid,shareId,
						homeActivity, myApp.getImageLoader());
				lv.setOnItemClickListener(new OnItemClick());
				lv.setOnItemLongClickListener(new OnItemLongClick());
				lv.setSelection(0);
				lv.setAdapter(homeListAdapter);
				// Builds the breadcrumb from the bracketed name list. For example, "[我的空间,docs]"
				// loses its brackets, has its comma turned into "/" and its first name swapped,
				// giving "家庭空间/docs".
				String f_pnames=listlib.get(0).getF_pnames().replace("[","").replace("]","").replace(",","/").replace("我的空间","家庭空间");
				String f_pids=listlib.get(0).getF_pids();
				fpids=f_pids;
				fpnames=f_pnames;
				openfpnames=f_pnames;
				openfpids=f_pids;
			}else{
				// With no cached entries, the breadcrumbs are extended from the last tapped item.
				// For fileId "42" and fpids "0", fpids becomes "0,[42]", and only names without a
				// dot are added to fpnames.
				if(name!=null){
					if(name.indexOf(".") >= 0){
						fpnames=fpnames;
						fpids=fpids+",[" + fileId + "]";
					}else{
						fpnames=fpnames+"/"+name;
						fpids=fpids+",[" + fileId + "]";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		contexts.unregisterReceiver(mreceiver);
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
		// Every return to the foreground reloads the folder through loadHome.
		loadHome();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Stores the folder id in upfid and posts a message, so the actual reload decision runs in
	 * updateDate.
	 */
	public BroadcastReceiver mreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Message msg = new Message();
			if (action.equals(REFRESH_UP)) {
				upfid = intent.getExtras().getString("upfid");
				msg.what = UPDATE_REFRESH;
				updateDate.sendMessage(msg);
				
			}
		}
	};

	/**
	 * Handles messages on the looper of the thread that built the fragment. Code 2 closes the
	 * progress dialog, 3 redraws listlib, 4, 6 and 7 show error toasts, and UPDATE_REFRESH reloads
	 * the folder.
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
			case UPDATE_REFRESH:
				// Reloads only when the broadcast concerns the folder on screen; uploads to other
				// folders are ignored here.
				if(upfid !=null && current !=null){
					if (upfid.equals(current)) { 
						refreshUp();
					}
				}
				
				break;
			default:
				break;
			}
		}
	};
	/**
	 * A null result leaves the list unchanged.
	 */
	private void refreshStates(List<FileBean> states) {
		if (states != null) {
			listviewload(states);
		}
	}

	PullToRefreshView mPullToRefreshView;
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		super.onHeaderRefresh(view);
		try {
			mPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullToRefreshView.onHeaderRefreshComplete(new Date().toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
					boolean flag = NetConnection.isNetworkAvailable(getActivity());
					if (!flag) {
						ShowDialog.showMessageInToast(contexts,"网络异常", true);
					}else{
						new DownloadStatesTask(MyFamilyfile.this).execute();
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
	 * Fetches the listing of current in the background. reqFid is captured when the task is built,
	 * so a result for a folder the user has since left is dropped in refresh.
	 */
	public class DownloadStatesTask extends AbstractRestTaskFragment<String, Void, List<FileBean>> {
		private Map<String, String> message;

		/**
		 * The field initializer runs in the constructor, so it records the folder that was current
		 * when the task was created.
		 */
		private final String reqFid = current;

		public DownloadStatesTask(Fragment activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(localstate==0){
				relativeLayout.setVisibility(View.VISIBLE);
				pullToRefreshView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List<FileBean> doInBackground(String... params) {
			JaltaDor jaltaDor=new JaltaDor();
	        // Sends the session values and the current folder id in one synchronous call on the
	        // worker thread; the reply is expected to be JSON for FileListBean.
	        String json=jaltaDor.open(current,"-1","-1",uid,token,homeSpace, "1", "0");
	        Gson gson = new Gson ();
			FileListBean filebean;
			try{
		    	  // Malformed JSON becomes an empty FileListBean. Gson returns null for empty
		    	  // input, and the null branch below turns that into an empty list.
		    	  filebean=gson.fromJson(json, FileListBean.class);
		      } catch (Exception e) {
			    	  filebean=new FileListBean();
					e.printStackTrace();
				}
			List<FileBean> fileList;
			if(filebean!=null){
				fileList=filebean.getFiles();
			}else{
				fileList=new ArrayList<FileBean>();
			}
			
			System.gc();
			return fileList;
		}

		@Override
		protected void refresh(List<FileBean> result) {
			// Compares the folder requested with the one now on screen and applies the result only
			// if they match.
			if (reqFid.equals(current)) {
				refreshStates(result);
			}
			// Undoes the overlay shown in onPreExecute when the cache was empty.
			if(localstate==0){
				relativeLayout.setVisibility(View.INVISIBLE);
				pullToRefreshView.setVisibility(View.VISIBLE);
			}
		}
	}

	@SuppressWarnings("unused")
	public void listviewload(List<FileBean> open) {
		try {
			int filesize = open.size();
			// Ignore results that belong to a folder other than the one currently shown
			if(open.size() >= 1){
				String cont = open.get(0).getF_pid();
				if(!cont.equals(current)){
					return ;
				}
			}
			// An empty folder shows the shared empty-folder drawable as the list background.
			if (filesize < 1) {
				lv.setBackgroundDrawable(drawable);
			} else {
				lv.setBackgroundDrawable(null);
			}
			if (open != null) {
				// Refills listlib in place, so the editor and Picview see the same list instance
				// that the adapter uses.
				listlib.clear();
				listlib.addAll(open);
			}
				homeListAdapter = new FamilyfileListAdapter(getActivity(),listlib, lv, myApp, username, uid,shareId,
						homeActivity, myApp.getImageLoader());
				lv.setAdapter(homeListAdapter);
				lv.setOnItemClickListener(new OnItemClick());
				lv.setOnItemLongClickListener(new OnItemLongClick());
				homeListAdapter.notifyDataSetChanged();

		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
       
	}

	public void toEitorActivity() {
		if(listlib!=null){
			// Passes the whole listing to the editor through a static field, so the editor works
			// on this fragment's live list.
			FamilyEditerActivity.listlib=listlib;
			IntentUtil.start_activityto( getActivity(), FamilyEditerActivity.class, state);
		}
	}
	
	public String upfid;
	/**
	 * Reloads only if the folder named in the last broadcast is still on screen.
	 */
	public void refreshUp() {
		if (upfid.equals(current)) {
			new DownloadStatesTask(this).execute();
		}
	}

	/**
	 * Goes up one level. With f_pids ["1","12","30"] and current "30", current becomes "12" and
	 * the stack becomes ["1","12"]. A non-numeric current fails parseInt and ends in the
	 * server-error toast, code 4.
	 */
	public void reback() {
		try {
			if(Integer.parseInt(current) > 1){
				if(f_pids.size()>=2){
				current=f_pids.get(f_pids.size()-2);
				f_pids.remove(f_pids.size()-1);
				}
				loadinint();
				boolean netflagt = NetConnection.isNetworkAvailable(getActivity());
				if (netflagt) {
					new DownloadStatesTask(this).execute();
				} 
				if(current.equals("1")){
					homeActivity.showReback(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	/**
	 * Creates a folder inside current with a blocking call on the caller's thread. Code "0"
	 * refreshes the list and returns true. Codes 2, 3, 4 and 11 toast and return false. Any other
	 * code returns true without a refresh.
	 */
	public boolean newFord(String name){
		boolean created=true;
		
        JaltaDor jaltaDor1=new JaltaDor();
        String content=jaltaDor1.mkdir(token, uid, name, current, homeSpace);
        // An empty reply only shows a toast; parsing continues below and yields false if no map
        // comes back.
        if("".equals(content)||content==null){
        	ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
        }
        Map<String,Object> resMap=new HashMap<String, Object>();
        resMap=JsonUtil.getMap(content);
        if(resMap==null){
        	ShowDialog.showMessageInToast(contexts, "系统错误", true);
        	created=false;
        }else{
		Object res=resMap.get("code");
			String ecode=res.toString();
			if(ecode.equals("0")){
				new DownloadStatesTask(MyFamilyfile.this).execute();
			}else if(ecode.equals("3")){
				ShowDialog.showMessageInToast(contexts, "系统错误：错误码3", true);
				created=false;
			}else if(ecode.equals("4")){
				ShowDialog.showMessageInToast(contexts, "系统错误：错误码4", true);
				created=false;
			}else if(ecode.equals("2")){
				ShowDialog.showMessageInToast(contexts, "当前文件夹名已经存在", true);
				created=false;
			}else if(ecode.equals("11")){
				ShowDialog.showMessageInToast(contexts, "没有权限、只能在自己的文件夹下创建", true);
				created=false;
			}}
		return created;
	}

	/**
	 * Every long press opens the editor with the whole listing, whichever row was pressed.
	 */
	class OnItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, final View arg1,final int position, final long id) {
			try {
				boolean netflag = NetConnection.isNetworkAvailable(getActivity());
				if (netflag) {
						toEitorActivity();							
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
	};

	/**
	 * Copies the tapped entry into the static DonwFile fields and into this fragment's fileId,
	 * name and size, which Picview and the downloader read later.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		private int FileLength;
		private int index;
		boolean flag = false;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try {
				boolean netflagt = NetConnection
						.isNetworkAvailable(getActivity());
				DonwFile.mimes = listlib.get(position).getF_mime();
				DonwFile.fileId = listlib.get(position).getF_id();
				DonwFile.name = listlib.get(position).getF_name();
				DonwFile.size =Integer.valueOf(listlib.get(position).getF_size());
				DonwFile.ownerName = listlib.get(position).getF_owner_name();
				DonwFile.fpid=listlib.get(position).getF_pid();
				final String mime = listlib.get(position).getF_mime();
				fileId = listlib.get(position).getF_id();
				MyFamilyfile.this.name = listlib.get(position).getF_name();
				size = Integer.valueOf(listlib.get(position).getF_size());
				final String name = listlib.get(position).getF_name();
				long filesize = Long.valueOf(listlib.get(position).getF_size());
				index = position;
				// Opens a directory by pushing its id onto f_pids, making it current, showing the
				// cache and then fetching it.
				if (mime.equalsIgnoreCase("directory")) {
					f_fid = listlib.get(position).getF_pid();
					setPid (fileId);
					current = fileId;
					f_pids.add(fileId);
					if(!current.equals("1")){
						homeActivity.showReback(true);
					}
					loadinint();
					if (netflagt) {
						new DownloadStatesTask(MyFamilyfile.this).execute();
					} else {
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}
				} else {
					// Entries of level 2 go to the image pager; all other files need external
					// storage.
					int level = SystemInfo.getLevel(mime);
						if (level == 2) {
							fname=name;
							String picname = null;
							// Uses the medium thumbnail when it is present and non-empty, and the
							// compressed address otherwise.
							if(listlib.get(position).getThumbnailM_name() != null && !"".equals(listlib.get(position).getThumbnailM_name())){
								picname = listlib.get(position).getThumbnailM_name();
							}else{
								picname = listlib.get(position).getCompressaddr();
							}
							DonwFile.fthumb = picname;
							new Picview(MyFamilyfile.this).execute();
						} else {
							boolean stateSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
							if(stateSD){
							// Downloads are cached per user under nds/temp/<uid>/ on external
							// storage, and the folder is created on first use.
							String dirName =  Environment.getExternalStorageDirectory()+"/nds/temp/" + uid+"/";
							String dir = dirName;
							File dirFile = new File(dir);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}
							// Files already downloaded are cached under the fid hash plus the file name
							final String savePathString=dir + fileId.hashCode() + name;
							File file = new File(savePathString);
							// Opens the cached copy only if its canonical path lies inside the
							// cache folder, so a name such as "../x" cannot point elsewhere.
							if(file.exists() && isInsideDir(dirFile, file)){
								int i = name.lastIndexOf(".");
								if(i < 0){
									ShowDialog.showMessageInToast(contexts, "无法判断文件类型", true);
								}else{
									// Takes the extension with its dot in lower case, for example
									// ".pdf", and looks it up in the table. The last matching row
									// wins, and no match leaves the type empty.
									String end = name.substring(i, name.length()).toLowerCase();
									String type = "";
									String[][] mime_MapTable = Tools.MIME_MapTable;
									for (int j = 0; j < mime_MapTable.length; j++) {
										if (end.equals(mime_MapTable[j][0]))
											type = mime_MapTable[j][1];
									}
									try {
										Intent intent = new Intent();
										intent.setAction(android.content.Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), type);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										ShowDialog.showMessageInToast(contexts, "系统没有可以运行该文件的程序",true);
									}
								}
								
							}else{
								File path = Environment.getExternalStorageDirectory();
	                              StatFs sf = new StatFs(path.getPath());
	                              long blockSize = sf.getBlockSize();
	                              long availCount = sf.getAvailableBlocks();
	                              // Free space is available blocks times block size. For example,
	                              // 1000 blocks of 4096 bytes give 4,096,000 bytes, and a file of
	                              // that size or larger posts code 7.
	                              long sdsize=availCount*blockSize;
	                          if (filesize>=sdsize){
	                        	  Message msg = new Message();
		                          msg.what = 7;
		                          updateDate.sendMessage(msg);
	                          }else{
							boolean netflag = NetConnection
									.isNetworkAvailable(contexts);
							if (netflag) {

								final String fid = listlib.get(index).getF_id();
								final String fname = listlib.get(index)
										.getF_name();
								FileLength = Integer.valueOf(listlib.get(index)
										.getF_size());

								// Downloads and opens the file in the background with the same
								// session values and MIME type.
								new OpenFileAsync(fname,uid,token,fid,FileLength,contexts,getActivity(),mime).execute();

							} else {
								ShowDialog.showMessageInToast(contexts,
										"网络异常", true);
							}
						  }
								}}
							else {
								// With no mounted external storage, code 6 asks for a card.
								Message msg = new Message();
								msg.what = 6;
								updateDate.sendMessage(msg);
							}
				}
			} } catch (Exception e) {
				// Code 2 closes any progress dialog before code 4 reports the error; both go to
				// the same handler in that order.
				e.printStackTrace();
				Message msgs = new Message();
				msgs.what = 2;
				updateDate.sendMessage(msgs);
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}

		}

	 
	}

	/**
	 * Collects every level-2 entry of listlib in the background, stores them in the app as the
	 * picture list, and records the tapped file's index there. If no entry matches, position keeps
	 * its earlier value, which starts at 0.
	 */
	private class Picview extends AbstractRestTaskFragment<String, Void, List<FileBean>> {

		public Picview(Fragment activity) {
			super(activity);
		}

		@Override
		protected List<FileBean> doInBackground(String... params) {
			List<FileBean> result = new ArrayList<FileBean>();
			try {
				for (int i = 0; i < listlib.size(); i++) {
					String mime = listlib.get(i).getF_mime();
					int level = SystemInfo.getLevel(mime);
					if (level == 2) {
						result.add(listlib.get(i));
					}
				}
			} catch (Exception e) {

			}
			try {
				myApp.setPicList(result);
				for (int i = 0; i < result.size(); i++) {
					if (result.get(i).getF_id().equals(fileId)) {
						position = i;
						break;
					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void refresh(List<FileBean> result) {
			// Starts the image pager with request code 30, passing the tapped file through both
			// the extras and the static HandlerUtil fields.
			Intent intent = new Intent(contexts, ImagePagerActivity.class);
			Bundle date = new Bundle();
			date.putString("fid", fileId);
			date.putString("fname", name);
			date.putString("pname", name);
			HandlerUtil.fid=String.valueOf(fileId);
		    HandlerUtil.position=position;
		    HandlerUtil.filename=String.valueOf(fname);
		    HandlerUtil.size=String.valueOf(size);
			intent.putExtras(date);
			startActivityForResult(intent, 30);
		}

	}

	/**
	 * The trailing separator keeps a sibling folder from matching by prefix; for example,
	 * /x/temp/55/f does not count as inside /x/temp/5. Canonical paths also resolve ".." and
	 * links.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * A nested interface with the single callback onMyspace.
	 */
	public interface myspaceButton {
		public void onMyspace();
	}
}
