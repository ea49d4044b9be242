/*
 * Lets a signed-in user pick a destination folder on the remote storage for files shared into the
 * app, then queues those files for upload. onCreate sends users without a stored token to
 * LoginActivity. Otherwise it starts a background thread that turns the incoming share intent into
 * upload-row maps (setUpFile, getFileMap) and stores them in the MyApp queue, while
 * DownloadStatesTask fetches the folders under currentid through getDa and shows them via
 * refreshStates. Tapping a folder, pressing back and creating a folder all change the shared
 * navigation fields current, currentid, dst, count and dirList before the next listing. The
 * confirm button waits for the collecting thread, stamps each queued row with dst, writes the rows
 * to CheckUpdateTable and starts the upload service.
 */
package com.solvolia.activity.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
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
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class ShareUploadActivity extends AbstractAsyncActivity {
	protected static final String TAG = ShareUploadActivity.class
			.getSimpleName();
	protected Handler mHandler = new Handler();
	private static Drawable drawable = null;
	private MyApp myApp;
	private String uid;
	private String token;
	private String homeSpace;
	private String space;
	private String fileId;
	Context contexts;
	ListViewAdapter va;
	List<Map<String, Object>> fileDirList;
	ListView lv;
	private String mime;
	private TextView tv;
	protected int titleIndex;
	Button sbutton;
	TextView textTitle;
	EditText filename;
	Handler updateDate;
	private ImageView mkdir;
	Button sureButton;
	Button cancelButton;
	static final int image = 2;
	static final int media = 6;
	static final int nofile = 10;
	static final int text = 9;
	private final int ICON_LIST_DIALOG = 1;
	private String selFid;
	private String selPath;
	private static final String PIC_DEL = "com.upfile.picdel";
	private String uploadId;
	/**
	 * Stack of parent-path labels, one pushed per tapped item in OnItemClick; onBackPressed reads
	 * and pops the entry at count - 1 to restore the path label.
	 */
	private List dirList = new ArrayList();
	private List pids;
	List dirListInfo;
	/**
	 * Depth counter paired with dirList: starts at -1, becomes 0 with the first listing in
	 * onCreate (when online), rises by one per folder opened and falls by one per back step.
	 */
	private int count = -1;
	/**
	 * Id of the remote folder the shared files will be uploaded into; "1" until a folder is tapped
	 * or back navigation changes it.
	 */
	String dst = "1";
	/**
	 * Id of the folder being viewed. Its starting value "-1" parses to a number not above 1, so
	 * back from the first screen leaves instead of navigating.
	 */
	private String current = "-1";
	private boolean isSet = true;
	private String currentid = "";
	private List lists;
	private String pid;
	/**
	 * Entries of the folder currently listed; getDa and refreshStates replace it and DirOnclick
	 * prepends newly made folders to it.
	 */
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	/**
	 * Upload rows built by setUpFile on the collecting thread and handed to MyApp as its queue.
	 */
	private List<Map<String, Object>> selList = new ArrayList<Map<String, Object>>();
	private Thread collectThread;
	private String mimes;
	
	public ShareUploadActivity() {
		pids = new ArrayList();
		uploadId = "1";
		dirListInfo = new ArrayList();
		selPath = "我的空间/";
		// The Handler is created while the activity is constructed, so it binds to that thread's
		// looper. This lets setUpFile, which runs on its own thread, show toasts by sending
		// message codes: 3 success, 4 connection failure, text (9) for text-only shares and nofile
		// (10) for a missing or refused file; any other code is ignored. Duration 1 is
		// Toast.LENGTH_LONG and 0 is Toast.LENGTH_SHORT.
		updateDate = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					Toast toast = Toast.makeText(getApplicationContext(), "操作成功", 1);
					toast.show();
					break;
				case 4:
					Toast.makeText(getApplicationContext(), "连接服务器失败", 1).show();
					break;
				case text:
					Toast.makeText(ShareUploadActivity.this, "不能分享文本，请保存到本地后上传。", 0).show();
					break;
				case nofile:
					Toast.makeText(ShareUploadActivity.this, "无法找到", 0).show();
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_upsel);
		SysApplication.getInstance().addActivity(this);
		SysApplication.getInstance().addActivity(this);
		// The thread policy only logs disk and network access on this thread, so the blocking
		// network calls made from click handlers are reported but still run; the VM policy ends
		// the process when a leaked SQLite object is detected.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                .penaltyDeath().build());
		// Session values saved at login; an empty usr_token is what routes the user to login
		// below.
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Without a token, the share's action, type and extras go to login with "share" set to "1",
		// and this screen closes.
		if ("".equals(token)) {
			Intent intent1 = new Intent();
			intent1.putExtra("share", "1");
			intent1.setType(type);
			intent1.setAction(action);
			intent1.putExtras(intent);
			intent1.setClass(ShareUploadActivity.this, LoginActivity.class);
			ShareUploadActivity.this.startActivity(intent1);
			ShareUploadActivity.this.finish();
		}else{
			myApp = (MyApp)getApplicationContext();
			// Files are collected only when the app-wide queue is empty, so recreating this screen
			// does not queue the same share twice. setUpFile fills the queue later on its own
			// thread, which confirm waits for.
			if(myApp.getInsFileList().size() == 0){
				collectThread = new Thread(){
					@Override
					public void run() {
						setUpFile();
					}
				};
				collectThread.start();
			}
			TextView slepathview = (TextView) findViewById(R.id.movefile_src);
			slepathview.setText(selPath);
			mkdir = (ImageView) findViewById(R.id.mk_dir);
			mkdir.setOnClickListener(new DirOnclick());
			sbutton = (Button) findViewById(R.id.move_button);
			sbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// join blocks the UI thread until setUpFile has stored its rows, so the queue
					// read next is complete; when the queue was already filled, collectThread is
					// null and no wait happens.
					if (collectThread != null) {
						try {
							collectThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					List<Map<String, Object>> insFileList = new ArrayList<Map<String, Object>>();
					insFileList = myApp.getInsFileList();
					// Each queued row gets the chosen folder id, so a user who never taps a folder
					// uploads into "1".
					for(int i=0;i<insFileList.size();i++){
						insFileList.get(i).put("uploadId", dst);
					}
					CheckUpdateTable.insertUpFile(ShareUploadActivity.this, insFileList, uid, "0", myApp.isUpOne(),"1");
					myApp.getInsFileList().clear();
					// firstUp is set to the opposite of isUpFile; the flag is read outside this
					// file, so its effect on the service is not shown here.
					if(!myApp.isUpFile()){
						myApp.setFirstUp(true);
					}else{
						myApp.setFirstUp(false);
					}
					// Starts the upload service by its action string after the rows are in the
					// table; clearing the app queue first keeps the next share from re-sending
					// these rows.
					Intent intent = new Intent();
					intent.putExtra("state", "0");
					intent.setAction("action.UpFileService");
					intent.putExtra("state", 0);
					startService(intent);

					// Broadcasts PIC_DEL with the app's current upload count to any receiver
					// registered for it.
					Intent intent1 = new Intent();
					intent1.putExtra("upCount", myApp.getUpCount());
					intent1.setAction(PIC_DEL);
					sendBroadcast(intent1);

					finish();
				}
			});
			contexts = this;
			setUserid(uid);
			mime = preferences.getString("mimes", "");
			// The caller may pass a starting folder in the "prentfid" extra; a missing or empty
			// value falls back to "1", and both branches below pass the same id to setPid.
			currentid = getIntent().getStringExtra("prentfid");
			if (currentid == null || "".equals(currentid)) {
				currentid = "1";
			}
			if (currentid.equals("1")) {
				setPid("1");

			} else {
				setPid(currentid);
			}
			// The empty-list background is loaded once and kept in a static field, so later
			// instances of this screen reuse it.
			if (drawable == null) {
				drawable = getResources().getDrawable(R.drawable.k_end);
			}
			textTitle = (TextView) findViewById(R.id.movefile_in);
			try {
				boolean flag = NetConnection.isNetworkAvailable(this);
				if (!flag) {
					Toast.makeText(ShareUploadActivity.this, "网络异常", 0).show();
				} else {
					// Moves count from -1 to 0 for the first listing, so back navigation from the
					// first opened folder indexes dirList correctly.
					count++;
					new DownloadStatesTask(this).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				ShareUploadActivity.this.finish();
			}
		}
	}

	public class DownloadStatesTask extends
	AbstractRestTask<String, Void, List<Map<String, Object>>> {
		private Map<String, String> message;
		private String mfid = "1";

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		/**
		 * Runs getDa for whatever currentid holds when the task starts, so callers must set
		 * currentid before calling execute.
		 */
		@Override
		protected List<Map<String, Object>> doInBackground(String... param) {
			return getDa(currentid);
		}

		@Override
		protected void refresh(List<Map<String, Object>> result) {
			refreshStates(result);
		}

		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}

	private void refreshStates(List<Map<String, Object>> states) {
		try {
			listlib = states;
			int filesize = listlib.size();
			lv = (ListView) findViewById(R.id.movefile);
			// An empty listing shows the cached drawable as the list background; a non-empty one
			// clears it.
			if (filesize < 1) {

				lv.setBackgroundDrawable(drawable);
			} else {

				lv.setBackgroundDrawable(null);
			}
			lv.setOnItemClickListener(new OnItemClick());
			lv.setOnItemLongClickListener(new OnItemLongClick());
			lv.setSelection(0);
			// A new adapter is built on every refresh instead of updating the old one, so va
			// always points at the list now on screen.
			va = new ListViewAdapter(this, states);
			lv.setAdapter(va);
		}



	catch (Exception e) {
		e.printStackTrace();
		Message msg = new Message();
		msg.what = 4;
		updateDate.sendMessage(msg);
	}
	}

	// Loads the folders directly under the given folder id.
	private List<Map<String, Object>> getDa(String fid) {
		List<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();
		dirList = new ArrayList<Map<String, Object>>();
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else {
				JaltaDor jaltaDor = new JaltaDor();
				// Asks for the contents of fid using this session's uid, token and space; the
				// remaining arguments are fixed.
				String content = jaltaDor.open(fid, "-1", "-1", uid, token, space, "1", "0");
				if ("".equals(content) || content == null) {
					ShowDialog.showMessageInToast(contexts, "连接服务器失败！", true);
				} else {

					Map resMap = JsonUtil.getMap(content);
					List<Map<String, Object>> fileList = null;
					if (resMap == null) {
						ShowDialog.showMessageInToast(contexts, "网络异常，请重新登录",
								true);
					} else {
						// A code of "2" resets the result to an empty list; the "files" entry is
						// still read afterwards.
						if(resMap.get("code").toString().equals("2")){
							dirList = new ArrayList<Map<String, Object>>();
						}
						fileList = JsonUtil.getList(resMap.get("files")
								.toString());
						// Only entries whose f_mime is exactly "directory" are kept, since only
						// folders can be upload targets.
						for (int i = 0; i < fileList.size(); i++) {
							String fmime = String.valueOf(fileList.get(i).get("f_mime"));
							if(fmime.equals("directory")){
								dirList.add(fileList.get(i));

							}
						}
						listlib = dirList;
						System.gc();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			ShareUploadActivity.this.finish();
		}
		// The result is an empty list when offline, when the reply is empty or unparsable, or
		// after an exception; in the last case the screen is also closed.
		return dirList;
	}

	// Goes up one folder, or leaves the screen when already at the top.
	@Override
	public void onBackPressed() {
		try {
			boolean flag = NetConnection.isNetworkAvailable(this);
			if (!flag) {
				ShowDialog.showMessageInToast(contexts, "网络异常！", true);
			} else if (Integer.parseInt(current) > 1) {
				TextView slepathview = (TextView) findViewById(R.id.movefile_src);
				if (count == 0) {
					slepathview.setText("我的空间/");
				} else {
					slepathview.setText(dirList.get(count - 1).toString());
					dirList.remove(count - 1);
				}
				count--;
				JaltaDor jaltaDor = new JaltaDor();
				// The parent id comes from the server: the f_pid of the first entry in
				// getFileInfo's reply for the current folder. It becomes the new current,
				// currentid and dst before the list is reloaded.
				current = String.valueOf(JsonUtil.getList(JsonUtil.getMap(jaltaDor.getFileInfo(token, current))
						.get("files").toString()).get(0).get("f_pid"));
				currentid = current;
				dst = current;
				new DownloadStatesTask(this).execute();
			} else {
				// Leaving from the top stores "shareupload" = "1" in the session preferences
				// before finishing.
				SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("shareupload", "1");
				editor.commit();
				finish();
			}
		} catch (Exception e) {
			// A non-numeric current, a failed lookup or an empty reply all end here; the code 2
			// message has no case in the handler, so only the connection-failure toast appears.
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

	class OnItemLongClick implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Records the pressed row and returns false, so the long press is not consumed.
			titleIndex = position;
			return false;
		}

	}

	/**
	 * Binds folder maps to rows: f_name, f_modify and an icon whose drawable level follows the
	 * entry's f_mime.
	 */
	class ListViewAdapter extends BaseAdapter {
		List<Map<String, Object>> pkInfos;
		LayoutInflater inflater;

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
			try{
			ViewHolder holder;
			// Rows are inflated only when no recycled view is given; recycled rows reuse the
			// ViewHolder in their tag instead of searching the view tree again.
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
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_appname.setText(pkInfos.get(position).get("f_name")
					.toString());
			holder.tv_packagename.setText(pkInfos.get(position).get("f_modify")
					.toString());

			String mime = String.valueOf(pkInfos.get(position).get("f_mime"));
			// SystemInfo.getLevel maps the mime to a level, and setLevel makes the icon drawable
			// show the matching state.
			int level = SystemInfo.getLevel(mime);
			holder.iv.getDrawable().setLevel(level);
		}catch(Exception e){
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
			ShareUploadActivity.this.finish();
		}
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView iv;
		TextView tv_appname;
		TextView tv_packagename;
	}

	class OnItemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			try{
				boolean flag = NetConnection.isNetworkAvailable(ShareUploadActivity.this);
				if (!flag) {
					Toast.makeText(ShareUploadActivity.this, "网络异常", 0).show();
				} else {
					// Any tapped entry becomes the upload target (dst, currentid, pid) and updates
					// the path label, but only a directory triggers a new listing and raises
					// count.
					Map map = (Map) va.getItem(position);
					current = String.valueOf(map.get("f_id"));
					String mime = String.valueOf(map.get("f_mime"));
					String fid = String.valueOf(map.get("f_id"));
					String fpid = String.valueOf(map.get("f_pid"));
					String fpname = String.valueOf(map.get("f_pnames"));
					String name = String.valueOf(map.get("f_name"));
					// f_pnames arrives as a bracketed list; for example "[docs,work]" with name
					// "x" gives selPath "/docs/work/x" and pushes "/docs/work/" onto dirList.
					fpname = fpname.replace("[", "");
					fpname = fpname.replace("]", "");
					fpname = fpname.replace(",", "/");
					selPath = "/" + fpname + "/" + name;
					dirList.add("/" + fpname + "/");
					pids.add(fpid);
					TextView slepathview = (TextView) findViewById(R.id.movefile_src);
					slepathview.setText(selPath);
					dst = fid;
					currentid = fid;
					setPid(fid);
					if (mime.equalsIgnoreCase("directory")) {
						try {
							count++;
							new DownloadStatesTask(ShareUploadActivity.this).execute();
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
							ShareUploadActivity.this.finish();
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
				ShareUploadActivity.this.finish();
			}
		}
	}

	/**
	 * Runs on collectThread. An ACTION_SEND with an image type takes its single stream; an
	 * ACTION_SEND with any other type needs a stream or ends with a text toast. Any other action,
	 * including ACTION_SEND with no type, reads a list of streams. Each accepted file becomes one
	 * getFileMap row with a media id for its thumbnail, or "0" when none is found.
	 */
	public void setUpFile(){
		Intent shareIntent = getIntent();
		
        final String action = shareIntent.getAction();
        final String type = shareIntent.getType();
        System.out.println("type========"+type);
        if (Intent.ACTION_SEND.equals(action) && type != null) {
        	if (type.indexOf("image/") >= 0) {


        		Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        		if (uri == null) {
        			Message msg = new Message();
        			msg.what = nofile;
        			updateDate.sendMessage(msg);
        			finish();
        			return;
        		}
        		int ringtoneID = 0 ;
        		File selFile ;
        		// For a content URI the real path comes from the DATA column; the whole external
        		// images table is then scanned for a row with that path, and its _ID becomes the
        		// media id. If no row matches, the id stays 0.
        		if(uri.toString().indexOf("file://")<0){
        			String[] proj = { MediaStore.Images.Media.DATA };
        			Cursor  actualimagecursor = managedQuery(uri, proj,null,null,null);
        			int  actual_image_column_index  =  actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
        			actualimagecursor.moveToFirst();
        			String  img_path  =  actualimagecursor.getString(actual_image_column_index);
        			selFile = new File(img_path);
        			Uri uri2   =   Uri.parse("content://media/external/images/media");   
    
        			Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    
        			cursor.moveToFirst();
    
        			while (!cursor.isAfterLast()) {
        				String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        				if(img_path.equals(data)){
        					ringtoneID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        					break;
        				}else{
        					cursor.moveToNext();
        				}
        			}
        		}else{
        			ringtoneID = MediaUtil.getImageThumbnail(this, uri.getPath());

                        selFile = new File(uri.getPath());
        		}

        			if (isAppPrivateFile(selFile)) {
        				Message msg = new Message();
        				msg.what = nofile;
        				updateDate.sendMessage(msg);
        				finish();
        				return;
        			}
        			Map map = getFileMap(selFile,String.valueOf(ringtoneID));

        			selList.add(map);

        	}else {
        		Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        		if(uri == null){
        			// Both branches send the same text message and finish, so any single share
        			// without a stream is refused.
        			if("text/plain".equals(type)){
        				Message msg = new Message();
        				msg.what = text;
        				updateDate.sendMessage(msg);
        				finish();
        				return;
        			}else{
        				Message msg = new Message();
        				msg.what = text;
        				updateDate.sendMessage(msg);
        				finish();
        				return;
        			}
                }else{
			        	int ringtoneID = 0 ;
			        	
			        	// The extension is the text after the last dot of the URI path, for
			        	// example "/sdcard/clip.mp4" gives "mp4"; a path with no dot yields the
			        	// whole path.
			        	String extsion = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1, uri.getPath().length());
                                int level = SystemInfo.getLevel(extsion);
	      		        File file ;
	      		        file = new File(uri.getPath());
	      		        if (isAppPrivateFile(file)) {
	      		        	Message msg = new Message();
	      		        	msg.what = nofile;
	      		        	updateDate.sendMessage(msg);
	      		        	finish();
	      		        	return;
	      		        }
	      		        // Level 6 (the media constant) asks MediaUtil for a video thumbnail id;
	      		        // other levels keep 0.
	      		        if(6 == level){
	      		          ringtoneID = MediaUtil.getVideoThumbnail(this, uri.getPath());
	      		        }
	      		        Map map = getFileMap(file,String.valueOf(ringtoneID));
	      		        selList.add(map);

        		}
        	}
        } else {
        	// In the multi-file branch a refused private file only skips that entry with a toast,
        	// while the other files are still queued; level 2 asks for an image thumbnail and
        	// level 6 for a video one.
        	ArrayList<Uri> imageUris = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        	for(int i=0;i<imageUris.size();i++){
        		Uri imageUri = imageUris.get(i);
        		if (isAppPrivateFile(new File(imageUri.getPath()))) {
        			Message msg = new Message();
        			msg.what = nofile;
        			updateDate.sendMessage(msg);
        			continue;
        		}
        		int ringtoneID = 0 ;

        		int level = SystemInfo.getLevel(imageUri.getPath().substring(imageUri.getPath().lastIndexOf(".")+1, imageUri.getPath().length()));
               if(6 == level){
                 ringtoneID = MediaUtil.getVideoThumbnail(this, imageUri.getPath());
               }else if (2 == level) {
                 ringtoneID = MediaUtil.getImageThumbnail(this, imageUri.getPath());
               }
               
        			File file = new File(imageUris.get(i).getPath());
        			Map map = getFileMap(file,String.valueOf(ringtoneID));

        			selList.add(map);

        	}
        }
        // The queue is filled only after every entry is handled, which is why the confirm button
        // joins this thread before reading it.
        myApp.setInsFileList(selList);
	}
	
	/**
	 * Refuses any file inside this app's own data directory. Both paths are made canonical first,
	 * so ".." parts and links are resolved before comparing. The appended separator stops a
	 * sibling such as ".../appx" from matching ".../app". If a path cannot be resolved, the file
	 * is treated as private.
	 */
	private boolean isAppPrivateFile(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Builds one upload row in the shape the upload table and queue expect: progress and uploaded
	 * size 0, the wait_up status text, unchecked, not shared, and the session's space id.
	 */
	private Map getFileMap(File picFile,String mediaId) {
		long modify=picFile.lastModified();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = new Date(modify);
		Map<String, Object> map = new HashMap<String, Object>();
		// f_mime here holds the file name's extension as written, for example "photo.JPG" gives
		// "JPG"; a name with no dot gives the whole name.
		String mime=picFile.getName().substring(picFile.getName().lastIndexOf(".")+1);
		map.put("path", picFile.getPath());
		map.put("f_name", picFile.getName());
		map.put("ioc", R.drawable.pic_load);
		map.put("f_mime",mime);
		map.put("f_modify", df.format(d1));
		map.put("sel_size", picFile.length());
		map.put("view_size", StringUtil.FormetFileSize(picFile.length()));
		map.put("progress", 0);
		map.put("up_state",getResources().getString(R.string.wait_up));
		map.put("up_size", 0);
		// The "bitmap" key carries the MediaStore id found for the thumbnail as a string, "0" when
		// none was found.
		map.put("bitmap", mediaId);
		map.put("isprogress","0");
		map.put("check", "false");
		map.put("spaceid", space);
		map.put("isshare", "0");
		return map;
	}

	/**
	 * Shows a dialog for a new folder name. On confirm it checks the name, creates the folder
	 * under currentid on the server and adds the new entry to the top of the list without
	 * reloading.
	 */
	class DirOnclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			List list = listlib;
			final Dialog dlg = new Dialog(ShareUploadActivity.this.contexts,
					R.style.edit_AlertDialog_style);
			dlg.setContentView(R.layout.makedir);
			TextView title = (TextView) dlg.findViewById(R.id.dialog_title);
			title.setText("新建文件夹");
			dlg.show();
			filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
			filename.setHint("请输入名称");
			sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
			cancelButton = (Button) dlg
					.findViewById(R.id.edit_dialog_username_cancel);

			sureButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView) {
					boolean flag = NetConnection
							.isNetworkAvailable(ShareUploadActivity.this.contexts);
					if (!flag) {
						ShowDialog.showMessageInToast(
								ShareUploadActivity.this.contexts, "网络异常",
								true);
					} else {
						String name = filename.getText().toString().trim();
						if (!name.equals("") && name != null) {

							// Names containing / ? * , : \ " < > or | are refused before any
							// request is sent.
							if ((name.indexOf("/") == -1) && (name.indexOf("?") == -1)
									&& (name.indexOf("*") == -1)
									&& (name.indexOf(",") == -1)
									&& (name.indexOf(":") == -1)
									&& (name.indexOf("\\") == -1)
									&& (name.indexOf("\"") == -1)
									&& (name.indexOf("<") == -1)
									&& (name.indexOf(">") == -1)
									&& (name.indexOf("|") == -1)) {

								JaltaDor jaltaDor = new JaltaDor();
								String content = jaltaDor.mkdir(token, uid, name,
										currentid, space);
								if ("".equals(content) || content == null) {
									ShowDialog.showMessageInToast(
											ShareUploadActivity.this.contexts,
											"连接服务器失败", true);
								}
								Map resMap = new HashMap();
								resMap = JsonUtil.getMap(content);
								if (resMap == null) {
									ShowDialog.showMessageInToast(
											ShareUploadActivity.this.contexts,
											"系统错误", true);
								} else {
									String ecode = resMap.get("code").toString();
									// Code "0" means created. The new folder's details are fetched
									// by the returned f_id and prepended to listlib, so it appears
									// first; if that fetch does not return "0", the list is kept
									// as it was.
									if (ecode.equals("0")) {
										dlg.cancel();
										String fid = String.valueOf(resMap
												.get("f_id"));
										String fileRes = jaltaDor.getFileInfo(
												token, fid);
										try {
											Map fielMap = JsonUtil
													.getMap(fileRes);
											List<Map<String, Object>> fileInfo = new ArrayList<Map<String, Object>>();
											String filecode = fielMap.get(
													"code").toString();
											if ("0".equals(filecode)) {
												String files = fielMap.get(
														"files").toString();
												fileInfo = JsonUtil.getList(files);
											}
											fileInfo.addAll(listlib);
											listlib = fileInfo;

											if (listlib.size() > 0) {
												lv.setBackgroundDrawable(null);
											}
											va.setPkInfos(fileInfo);
											va.notifyDataSetChanged();
										} catch (Exception e) {
											e.printStackTrace();
											ShowDialog.showMessageInToast(
													ShareUploadActivity.this.contexts,
													"系统错误", true);
										}
									} else {
										// Codes 2, 3 and 4 each get their own toast; any other
										// code closes nothing and shows nothing.
										if (ecode.equals("3")) {
											ShowDialog.showMessageInToast(
													ShareUploadActivity.this.contexts,
													"系统错误：错误码3", true);
										} else if (ecode.equals("4")) {
											ShowDialog.showMessageInToast(
													ShareUploadActivity.this.contexts,
													"系统错误：错误码4", true);
										} else if (ecode.equals("2")) {
											ShowDialog.showMessageInToast(
													ShareUploadActivity.this.contexts,
													"当前文件夹名已经存在", true);
										}

									}

								}
							} else {
								ShowDialog.showMessageInToast(
										ShareUploadActivity.this.contexts,
										"文件名不能为特殊字符", true);
							}
						} else {
							ShowDialog.showMessageInToast(
									ShareUploadActivity.this.contexts, "文件名不能为空",
									true);
						}
					}
				}

			});
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.cancel();
				}
			});

		}

	}
	
}
