/*
 * Lets the user browse external storage, tick files and queue them for upload to a chosen remote
 * folder. A background task scans one directory into the shared static directoryInfos list, then
 * creatListView binds that list to a new adapter and wires row taps: a directory tap sets fileItem
 * and rescans it, and back navigation scans fatherDirectory instead. Ticked files are held in
 * selMap keyed by list position, so every rescan clears the selection to keep keys matching rows.
 * The upload button stamps each selected map with the target folder id and share state, stores
 * them through CheckUpdateTable, updates MyApp's counters, starts the upload service, broadcasts
 * the count and closes this screen and UpActivity.
 */
package com.solvolia.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpDirectoryListViewActivity extends AbstractAsyncActivity {
	/**
	 * space is the storage space read from preferences; file maps use it unless state is 3, in
	 * which case homeSpace from the intent is used.
	 */
	private String space;
	private String uid;
	private String targetFile = null;
	private int state;
	private Context context;
	/**
	 * defaultPath becomes "/storage/" only when the storage root is "/storage/sdcard0"; reback
	 * tests for that value to pick its stop condition.
	 */
	private static String defaultPath;
	private String fatherDirectory;
	/**
	 * Shared with both scan tasks: doInBackground replaces it with a fresh scan, and the check
	 * flags set on its entries are what the adapter draws.
	 */
	public static ArrayList<DirectoryInfo.DirectoryInfos> directoryInfos = new ArrayList<DirectoryInfo.DirectoryInfos>(); 
	/**
	 *  List of files details.
	 */
	private ListView directoryListView;
	
	/**
	 * Shows how set up your directory list vew.
	 */
	private DirectoryListAdapter directoryListAdapter;
	
	/**
	 * Shows the current directory your goes.
	 */
	private TextView currentDirectory;
	
	/**
	 * loading circular dialog,while u searching.
	 */
	private RelativeLayout relativeLayout; 
	
	/**
	 * Finds files and orders.
	 */
	private FileScan fileScaner ;
	
	private String fpid;
	private String fpids;
	private String fpnames;
	private String homeSpace;
	private TextView checkcount;
	
	/**
	 * Remote folder id written into every queued file map; it follows fpid and falls back to "1"
	 * when the folder picker returns no name.
	 */
	private String uploadId = "1";
	private ImageView reback;
	private Button sel_all_check;//全选
	/**
	 * 0 means the next press of sel_all_check selects every file, 1 means it clears the selection.
	 */
	private int allcheckto = 0;//标记全选还是反选
	/**
	 * Path of the directory currently listed; the scan task reads it and reback takes its parent.
	 */
	String fileItem = "/mnt/sdcard";
	/**
	 * Per-user cache directory handed to ImageLoader for thumbnails.
	 */
	private String path;
	private final static String PIC_DEL = "com.upfile.picdel";
	MyApp myApp;
	/**
	 * Full pending-upload table read back after insertion and handed to MyApp.
	 */
	List<Map<String, Object>> upFileList = new ArrayList<Map<String,Object>>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Reads the share state and target folder from the intent and the user id and space from
    	// preferences, then starts the first scan of the storage root.
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.up_listview);
    	context = this;
    	checkcount = (TextView) this.findViewById(R.id.checkupcout);
    	checkcount.setVisibility(View.INVISIBLE);
    	reback = (ImageView) this.findViewById(R.id.reback);
    	reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reback();
			}
		});
    	sel_all_check = (Button) this.findViewById(R.id.sel_all_check);
    	directoryListView = (ListView) findViewById(R.id.dialog_save_listview);
    	relativeLayout = (RelativeLayout) findViewById(R.id.loading);
    	currentDirectory = (TextView) findViewById(R.id.dialog_save_path); 
    	Intent intent = getIntent();
    	state = intent.getIntExtra("state", 0);
    	homeSpace = intent.getStringExtra("homeSpace");
    	fpid = intent.getStringExtra("fpid");
    	fpids = intent.getStringExtra("fpids");
    	fpnames = intent.getStringExtra("fpnames");
    	// The upload target starts as the folder passed in and changes only through
    	// onActivityResult.
    	uploadId = fpid;
    	
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		space = preferences.getString("space", "");
		path = Environment.getExternalStorageDirectory()+"/nds/temp/"+uid+"/";
		fileScaner = new FileScan() ;
		myApp = (MyApp) this.getApplicationContext();
		
		/**
		 * Sets the default path to your initial directory list.
		 * Here make sure you have this permitions.
		 * <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
		 */
		defaultPath = Environment.getExternalStorageDirectory()+"";
		fatherDirectory = Environment.getExternalStorageDirectory()+"";
		fileItem = Environment.getExternalStorageDirectory()+"";
		// On devices whose root is "/storage/sdcard0" browsing starts one level up at "/storage",
		// so other volumes under it can be reached.
		if(fileItem.equalsIgnoreCase("/storage/sdcard0")){
			defaultPath = "/storage/";
			fileItem = "/storage";
		}
				
    	// First listing; it scans fileItem, which must be set above before this task runs.
    	DownloadStatesTask downloadStatesTask = new DownloadStatesTask(this);
		downloadStatesTask.execute();
		
		// sel_all_check toggles between selecting every file in the current listing and clearing
		// the selection.
		sel_all_check.setOnClickListener(directoryReturnListener);
		selpath = (TextView) this.findViewById(R.id.sel_path);
		selpath.setText(fpnames);
		selpath.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the remote folder picker; its answer arrives in onActivityResult with
				// request code 1.
				Intent bintent = new Intent(UpDirectoryListViewActivity.this, UpCatalogueActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				bintent.putExtra("state", state);
				bintent.putExtra("fpid", fpid);
				bintent.putExtra("fpnames", fpnames);
				bintent.putExtra("fpids", fpids);
				startActivityForResult(bintent, 1);
			}
		});
		unCheck = (Button) this.findViewById(R.id.sel_canl);
		upload = (Button) this.findViewById(R.id.sel_up);
		upload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turns each selected map into an upload record tagged with the target folder and
				// share state, then queues them all at once.
				List<Map<String, Object>> selList = new ArrayList<Map<String,Object>>();
				List<String> idlist = new ArrayList<String>();
				// With nothing selected a toast asks the user to pick files and nothing is queued.
				if(selMap.size()>0){
					Set<Integer> keySet = selMap.keySet();
					Iterator<Integer> it = keySet.iterator();
					while(it.hasNext()){
						// The Integer key is turned into a String and back, so the lookup uses the
						// same position key.
						String key = String.valueOf(it.next());
						idlist.add(key);
						Map<String, Object> map = selMap.get(Integer.valueOf(key));
						map.put("uploadId", uploadId);
						map.put("isshare", state);
						selList.add(map);
					}
					// The cap is inclusive: 500 files are queued, 501 show a toast and nothing is
					// stored or cleared.
					if(selList.size()<=500){//限制单次上传文件数量不能大于500
						CheckUpdateTable.insertUpFile(UpDirectoryListViewActivity.this, selList,uid,"0",myApp.isUpOne(),"0");
						upFileList = CheckUpdateTable.getAllTableAndVersion(UpDirectoryListViewActivity.this, uid,"0");
						// firstUp is set to true only when MyApp reports no upload running, so the
						// service can tell a fresh start from an addition.
						if(!myApp.isUpFile()){
							myApp.setFirstUp(true);
						}else{
							myApp.setFirstUp(false);
						}
						myApp.setSelFileList(upFileList);
						int fcount = myApp.getFileCount();
						// The running total grows by the batch size; for example 3 already counted
						// plus 4 selected gives 7.
						myApp.setFileCount(fcount+selList.size());
						Intent sintent = new Intent();
						// The service is started by action string and receives the share state.
						sintent.setAction("action.UpFileService");					 
						sintent.putExtra("state", state);
						startService(sintent);	
						// Selection is cleared before leaving so no stale position keys survive.
						selMap.clear();
						
						Intent startIntent = new Intent(); 
						startIntent.putExtra("upCount", myApp.getUpCount());
						startIntent.setAction(PIC_DEL);
						UpDirectoryListViewActivity.this.sendBroadcast(startIntent);
						
						// Closes both this screen and the UpActivity instance held in its static
						// field, returning past the upload menu.
						UpDirectoryListViewActivity.this.finish();
						UpActivity.upactivity.finish();
					}else{
						ShowDialog.showMessageInToast(UpDirectoryListViewActivity.this, "单次上传文件数量不能大于500", true);
					}
				}else{
					Toast.makeText(UpDirectoryListViewActivity.this, "请选中要上传的文件", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Clears every check flag; with nothing selected the button acts as cancel and closes the
		// screen, otherwise it only resets the selection and badge.
		unCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(directoryListView != null){
						for (int i = 0; i < directoryInfos.size(); i++) {
							directoryInfos.get(i).check = "false";
						}
						if(selMap.size() < 1){
							finish();
						}else{
							selMap.clear();
							sel_all_check.setText("全选");
							allcheckto = 0;
							checkcount.setVisibility(View.INVISIBLE);
							initAdapter();		
						}
					}
				}
		});
		
    }
    
    @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the back key is handled here; it walks up one directory instead of closing the
    	// screen at once.
    	if(keyCode != KeyEvent.KEYCODE_BACK){
    		return super.onKeyDown(keyCode, event);
    	}
    	reback();
    	return true;
    }

	/**
	 * Moves one level up by scanning the parent of fileItem, or closes the screen at the top.
	 * Example with root "/storage/sdcard0": from "/storage/sdcard0/DCIM" the parent
	 * "/storage/sdcard0" is scanned; at "/storage" the screen finishes.
	 */
	private void reback() {
		try {
			File file = new File(fileItem);
			// fatherDirectory must be set before the task starts because DownloadStatesTasks scans
			// it.
			fatherDirectory = file.getParent();
			if(defaultPath.equalsIgnoreCase("/storage/")){
				if(!fileItem.equalsIgnoreCase("/storage")){
					DownloadStatesTasks downloadStatesTasks = new DownloadStatesTasks(this);
					downloadStatesTasks.execute();
					selMap.clear();
					checkcount.setVisibility(View.INVISIBLE);
					sel_all_check.setText("全选");
					allcheckto = 0;
				}else{
					finish();
				}
			}else{
				// With a root such as "/mnt/sdcard" the top is the root itself: there the screen
				// finishes, and from "/mnt/sdcard/DCIM" the parent "/mnt/sdcard" is scanned.
				if(fileItem.equals(Environment.getExternalStorageDirectory()+"")||defaultPath.equalsIgnoreCase("/storage/")){
					finish();
				}else{
					DownloadStatesTasks downloadStatesTasks = new DownloadStatesTasks(this);
					downloadStatesTasks.execute();
					selMap.clear();
					checkcount.setVisibility(View.INVISIBLE);
					sel_all_check.setText("全选");
					allcheckto = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Select-all adds only rows whose isDirect is "no"; each gets a file map from MediaUtil keyed
	 * by its row position, so the badge shows the number of files, not rows.
	 */
	private View.OnClickListener directoryReturnListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(allcheckto == 0){//全选
				sel_all_check.setText("反选");
				for (int i = 0; i < directoryInfos.size(); i++) {
					String filePath = directoryInfos.get(i).currentDirectory;
					LinearLayout linearLayout = (LinearLayout) directoryListView.getChildAt(i);
					if(directoryInfos.get(i).isDirect.equals("no")){
						File file = new File(filePath);
						String meid = directoryInfos.get(i).meidId.toString();
						String sp = "";
						// State 3 uploads into homeSpace from the intent; every other state uses
						// the user's own space.
						if(state!=3){
							sp = space;
						}else{
							sp = homeSpace;
						}
						Map<String,Object> fileMap = MediaUtil.getFileMap(context, file, meid, uploadId, String.valueOf(state), sp);
						selMap.put(Integer.valueOf(i), fileMap);
						directoryInfos.get(i).check = "true";
					}
				}
				checkcount.setVisibility(View.VISIBLE);
				checkcount.setText(String.valueOf(selMap.size()));
				allcheckto = 1;
			}else{
				// Clears every flag and the whole selection, then restores the select-all label.
				sel_all_check.setText("全选");
				for (int i = 0; i < directoryInfos.size(); i++) {
					directoryInfos.get(i).check = "false";
					selMap.clear();
				}
				checkcount.setVisibility(View.INVISIBLE);
				allcheckto = 0;
			}
			initAdapter();		
		}
	};
	Button unCheck;
	Button upload;
	TextView selpath;
	/**
	 * Selected files by row position in the current listing, each mapped to the upload record
	 * built by MediaUtil.getFileMap.
	 */
	Map<Integer, Map> selMap = new HashMap<Integer, Map>();
	
	/**
	 * A new adapter is built for every scan, and the item listener reads the list passed in, so
	 * taps always index the listing on screen.
	 */
	public void creatListView(final ArrayList<DirectoryInfo.DirectoryInfos> directoryInfos){
		directoryListAdapter = new DirectoryListAdapter(this, directoryInfos);
		directoryListView.setAdapter(directoryListAdapter);
		directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// fileItem is updated only on taps on directories, and reback() takes its parent
				// from this value.
				String tappedItem = directoryInfos.get(position).currentDirectory;
				File file = new File(tappedItem);
				// Files toggle selection; directories navigate. A path that is neither does
				// nothing.
				if(file.isFile()){
					String b = "";
					// An unticked file gets a fresh record in selMap; a ticked one is removed by
					// its position, and its check flag is flipped to match.
					if(directoryInfos.get(position).check.toString().equals("false")){
						b = "true";
						File singFile = new File(tappedItem);
						String meid = directoryInfos.get(position).meidId.toString();
						String sp = "";
						if(state!=3){
							sp = space;
						}else{
							sp = homeSpace;
						}
						Map<String,Object> fileMap = MediaUtil.getFileMap(context, singFile, meid, uploadId, String.valueOf(state), sp);
						selMap.put(Integer.valueOf(position), fileMap);
					}else{
						b = "false";
						selMap.remove(Integer.valueOf(position));
					}
					// The badge is hidden again when the last file is unticked.
					checkcount.setVisibility(selMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);
					checkcount.setText(String.valueOf(selMap.size()));
					directoryInfos.get(position).check = b;
					initAdapter();		
				}else if(file.isDirectory()){
					// Entering a directory resets the selection, because the positions in selMap
					// would point at rows of the new listing.
					fileItem = tappedItem;
					DownloadStatesTask downloadStatesTask = new DownloadStatesTask(UpDirectoryListViewActivity.this);
					downloadStatesTask.execute();
					selMap.clear();
					sel_all_check.setText("全选");
					allcheckto = 0;
					checkcount.setVisibility(View.INVISIBLE);
				}
			}
		});
		currentDirectory.setText(fileItem);
	}

	/**
	 * Result from the folder picker: resultCode 1 carries the chosen folder id, its id chain and
	 * display path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1){
			if (resultCode == 1) {
					String pid = data.getStringExtra("selFid");
					uploadId = pid;
					fpid = pid;
					fpids = data.getStringExtra("f_pids");
						fpnames = data.getStringExtra("selPath");
						// Without a path name the target falls back to folder id "1" and the home
						// label.
						if(fpnames!=null){
							selpath.setText(fpnames.toString());
						}else{
							uploadId = "1";
							selpath.setText(R.string.homepath);
						}
			}
		}	
	}
    
    /**
     * Scans fileItem, showing the loading layout over the list until the result is bound.
     */
    private class DownloadStatesTask extends AbstractRestTasktwo<String,Void,List<Map<String,Object>>> {
        
        public DownloadStatesTask(ActivityAsync activity) {
            super(activity);
        }
         
        public DownloadStatesTask(ActivityAsync activity,String text) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            relativeLayout.setVisibility(View.VISIBLE);
            directoryListView.setVisibility(View.INVISIBLE);
        }
        
        @Override
        protected List<Map<String,Object>> doInBackground(String... params) {
        	// Only the shared directoryInfos is filled; the returned value is null and unused by
        	// refresh.
        	directoryInfos = fileScaner.getFileDirectory(fileItem,context);
        	return null;
        }
        
		@Override
		protected void refresh(List<Map<String,Object>> result) {		
			creatListView(directoryInfos);
			relativeLayout.setVisibility(View.INVISIBLE);
			directoryListView.setVisibility(View.VISIBLE);
		}
       }
    
    /**
     * Scans fatherDirectory for back navigation; unlike DownloadStatesTask it derives the new
     * current path from the scan.
     */
    private class DownloadStatesTasks extends AbstractRestTasktwo<String,Void,List<Map<String,Object>>> {
        private Map<String,String> message;
		
        public DownloadStatesTasks(ActivityAsync activity) {
            super(activity);
        }
         
        public DownloadStatesTasks(ActivityAsync activity,String text) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            relativeLayout.setVisibility(View.VISIBLE);
            directoryListView.setVisibility(View.INVISIBLE);
        }
        
        @Override
        protected List<Map<String,Object>> doInBackground(String... params) {
        	directoryInfos = fileScaner.getFileDirectory(fatherDirectory,context);
        	return null;
        }
        
		@Override
		protected void refresh(List<Map<String,Object>> result) {		
			// The first scanned entry's fatherDirectory becomes both the listed path and the next
			// parent, keeping reback one level up from what is shown.
			fileItem = directoryInfos.get(0).fatherDirectory;
			fatherDirectory = directoryInfos.get(0).fatherDirectory;
			creatListView(directoryInfos);
			relativeLayout.setVisibility(View.INVISIBLE);
			directoryListView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Draws one row per scanned entry: directories get a folder icon and no checkbox, files get a
     * type icon, a checkbox mirroring their check flag and, for some types, a thumbnail.
     */
    class DirectoryListAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	private ArrayList<DirectoryInfo.DirectoryInfos> directoryInfos;
    	public ImageLoader imageLoader;

    	public DirectoryListAdapter(Context context,ArrayList<DirectoryInfo.DirectoryInfos> adapterListItem){
    		mInflater = LayoutInflater.from(context);
    		directoryInfos = adapterListItem;
    		imageLoader=new ImageLoader(context);
    	}
		@Override
		public int getCount() {
			return directoryInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Child views are cached as view tags keyed by their own ids, so a recycled row skips
			// the findViewById lookups except for the child count.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.up_list_items, null);
				holder.directoryImage = (ImageView) convertView.findViewById(R.id.directory_item_image);
				holder.directoryName = (TextView) convertView.findViewById(R.id.directory_item_name);
				holder.directoryChildAmount=(TextView) convertView.findViewById(R.id.directory_item_childamount);	
				holder.checkBox=(CheckBox)convertView.findViewById(R.id.sel_up_cb);
				convertView.setTag(position);
				convertView.setTag(R.id.directory_item_image, holder.directoryImage);
				convertView.setTag(R.id.directory_item_name, holder.directoryName);
				convertView.setTag(R.id.directory_item_childamount, holder.directoryChildAmount);
				convertView.setTag(R.id.sel_up_cb, holder.checkBox);
			} else {
				convertView.setTag(position);
				holder = new ViewHolder();
				holder.directoryImage = (ImageView) convertView.getTag(R.id.directory_item_image);
				holder.directoryName = (TextView) convertView.getTag(R.id.directory_item_name);
				holder.directoryChildAmount = (TextView) convertView.findViewById(R.id.directory_item_childamount);
				holder.checkBox=(CheckBox)convertView.getTag(R.id.sel_up_cb);
			}
		  // isDirect and check are compared as the strings "yes" and "false", matching the values
		  // set by the listeners above.
		  if(directoryInfos.get(position).isDirect.equals("yes")){
			  holder.checkBox.setVisibility(View.GONE);
			  holder.directoryImage.setImageResource(R.drawable.dir);
		  }else{
			  holder.checkBox.setVisibility(View.VISIBLE);
			  if(directoryInfos.get(position).check.equals("false")){
				  holder.checkBox.setChecked(false);
			  }else{
				  holder.checkBox.setChecked(true);
			  }
			  
			  // The extension is the text after the last dot: "photo.jpg" gives "jpg"; a name
			  // without a dot gives -1, so substring(0) returns the whole name.
			  int postion = directoryInfos.get(position).directoryName.lastIndexOf(".");
			  String mime = directoryInfos.get(position).directoryName.substring(postion+1);
			  // The level picks the icon from MyApp.bgArrayList by index, so it must be a valid
			  // index into that list.
			  int level = SystemInfo.getLevel(mime);
			  Drawable selimage = (Drawable) MyApp.bgArrayList.get(level);
			  holder.directoryImage.setImageDrawable(selimage);
			  String meidIds = directoryInfos.get(position).meidId;
			  // Levels 2 and 6 replace the icon with a thumbnail loaded by meidId into the user's
			  // cache path.
			  if(level==2||level==6){//设置图片
				  
				  imageLoader.DisplayImage(meidIds, holder.directoryImage, path, level);
			  }
		  }
			  holder.directoryName.setText(directoryInfos.get(position).directoryName);	
			  holder.directoryChildAmount.setText(directoryInfos.get(position).childDirectoryContain);
			  return convertView;
			}
			public final class ViewHolder{
				public ImageView directoryImage;
				public TextView directoryName;
				public TextView directoryChildAmount;
				public CheckBox checkBox;
			}
    }
    
    /**
     * Updates view
     * obviosly after changing dataset.
     */
    public void initAdapter(){
    	// Only redraws the existing adapter; it must run after creatListView has built one, and
    	// after the check flags or selMap have changed.
    	directoryListAdapter.notifyDataSetChanged();
    }
}
