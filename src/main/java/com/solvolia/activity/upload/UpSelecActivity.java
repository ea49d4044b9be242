/*
 * Lets the user pick files of one requested type from external storage, tick them in a list, and
 * queue the ticked ones for upload into a chosen remote folder. onCreate reads the target folder
 * and share state from the launching intent, and the user id and space from shared preferences. It
 * then runs DownloadStatesTask, which searches storage off the main thread, sorts the matches and
 * passes at most 500 of them to refreshStates to build the list. Row taps, select-all and cancel
 * keep each row map's "check" flag and selMap in step, and initAdapter redraws the list. Upload
 * writes the ticked maps to the local upload table, starts the upload service, closes this screen
 * and UpActivity, and broadcasts the new count.
 */
package com.solvolia.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.ContentComparator;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.SearchFile;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpSelecActivity extends AbstractAsyncActivity {
	
	/**
	 * Broadcast action sent after a batch is queued; the intent carries "upCount" from MyApp.
	 */
	private static final String PIC_DEL = "com.upfile.picdel";
	/**
	 * Target folder id written into every queued file map; onCreate replaces it with fpid, and the
	 * folder picker result replaces it again, falling back to "1" when no path comes back.
	 */
	private String uploadId = "1";
	/**
	 * Stored per file as "isshare"; when it is 3 the file's spaceid is homeSpace instead of the
	 * space read from preferences.
	 */
	private int state;
	private String fpid;
	private String fpids;
	private ImageView reback;
	
	private String uid;
	private String space;
	private String fpnames;
	private String homeSpace;
	
	/**
	 * Static handle to the live instance; onDestroy clears it only if it still points at this
	 * instance, so a newer instance is not unset.
	 */
	static UpSelecActivity sel;
	Button upload;
	Button checkAll;
	Button unCheck;
	TextView selpath;
	ListView selFileListView;
	ListViewAdapter selFile;
	/**
	 * Shared static drawable that getView overwrites with each row's icon before setting it.
	 */
	public static Drawable image=null;
	private String path;
	private TextView checkcount;
	ScrollView svResult;
	protected static final String TAG = UpSelecActivity.class.getSimpleName();
	private RelativeLayout relativeLayout;
	
	protected Handler mHandler = new Handler();
	/**
	 * Rows read back from the upload table right after insert; handed to MyApp as the selection
	 * list.
	 */
	List<Map<String, Object>> upFileList = new ArrayList<Map<String,Object>>();
	/**
	 * Every search match, sorted; selFileListtwo is what the list shows, and it is a subList view
	 * of this list when there are more than 500 matches.
	 */
	List<Map<String, Object>> selFileList = new ArrayList<Map<String,Object>>();
	List<Map<String, Object>> selFileListtwo = new ArrayList<Map<String,Object>>();
	List<Map<String, Object>> pageList = new ArrayList<Map<String,Object>>();
	int page=0;
	int totalHeight = 0;
	/**
	 * Only used in the text of handler message 4; the upload button checks a literal 500 instead.
	 */
	int filenumber = 500;
	int pageSize = 100;
	/**
	 * Select-all toggle: 0 means the next tap ticks every row, 1 means it clears them.
	 */
	private int allcheckto = 0;
	/**
	 * Selection keyed by row position in selFileListtwo; the values are the same map objects as
	 * the rows, so the upload handler's puts also change the displayed rows.
	 */
	Map<Integer, Map> selMap = new HashMap<Integer, Map>();
	MyApp myApp; 
	File currentParent;
	
	/**
	 * Message codes: 1 shows the round progress dialog, 2 removes it, 3 asks for an SD card, 4
	 * reports the per-batch file limit.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(UpSelecActivity.this, R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(UpSelecActivity.this, "请插入SD卡", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(UpSelecActivity.this, "单次上传文件数量不能大于"+filenumber, true);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_selec);
		
		sel = this;
		
		reback= (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.gc();
				finish();
			}
		});
		
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		
		// state defaults to 0 when the extra is absent, which leads to spaceid coming from the
		// preference space.
		state = getIntent().getIntExtra("state", 0);
		homeSpace = getIntent().getStringExtra("homeSpace");
		fpid = getIntent().getStringExtra("fpid");
		fpids = getIntent().getStringExtra("fpids");
		fpnames = getIntent().getStringExtra("fpnames");
		uploadId = fpid;
		SharedPreferences preferences = UpSelecActivity.this.getSharedPreferences("ndsuserInfo", MODE_PRIVATE); 
		uid = preferences.getString("userId", "");
		space = preferences.getString("space", "");
		// Per-user directory under external storage; getView passes it to ImageLoader.DisplayImage
		// for each thumbnail.
		path = Environment.getExternalStorageDirectory()+"/nds/temp/"+uid + "/";
		
		selFileListView=(ListView) findViewById(R.id.selfile_listView);
		relativeLayout=(RelativeLayout) findViewById(R.id.loading);
		checkcount=(TextView) findViewById(R.id.checkupcout);
		// 4 is View.INVISIBLE; the counter only appears once something is ticked.
		checkcount.setVisibility(4);
		checkAll=(Button) findViewById(R.id.sel_all_check);
		unCheck=(Button) findViewById(R.id.sel_canl);
		upload=(Button) findViewById(R.id.sel_up);
		selpath=(TextView) findViewById(R.id.sel_path);
		selpath.setText(fpnames);
		myApp = (MyApp) getApplicationContext();
		
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Map<String, Object>> selList = new ArrayList<Map<String,Object>>();
				List<String> idlist = new ArrayList<String>();
				// The app-wide insert list is cleared on every tap, including taps with nothing
				// selected.
				myApp.getInsFileList().clear();
				
				if(selMap.size() > 0){
					Set<Integer> keySet = selMap.keySet();
					Iterator<Integer> it = keySet.iterator();
					while(it.hasNext()){
						// Keys are row positions; they are kept as strings in idlist so the rows
						// can be unticked after queuing.
						String key = String.valueOf(it.next());
						idlist.add(key);
						Map<String,Object> map = selMap.get(Integer.valueOf(key));
						map.put("uploadId", uploadId);
						map.put("isshare", state);
						if(state == 3){
							map.put("spaceid", homeSpace);
						} else {
							map.put("spaceid", space);
						}
						selList.add(map);
					}
					
					// A batch of up to 500 is written to the table with status "0" and then the
					// full table for this user is read back.
					if(selList.size() <= 500){
						CheckUpdateTable.insertUpFile(UpSelecActivity.this, selList, uid, "0", myApp.isUpOne(), "0");
						upFileList = CheckUpdateTable.getAllTableAndVersion(UpSelecActivity.this, uid, "0");
						
						// The first-upload flag is set only when MyApp reports no upload in
						// progress.
						if(!myApp.isUpFile()){
							myApp.setFirstUp(true);
						} else {
							myApp.setFirstUp(false);
						}
						myApp.setSelFileList(upFileList);
						
						int fcount = myApp.getFileCount();
						// The running file total grows by the batch size, e.g. 12 already counted
						// plus 30 selected gives 32 + 10 = 42.
						myApp.setFileCount(fcount+selList.size());
						
						Intent sintent = new Intent();
						sintent.setAction("action.UpFileService");
						startService(sintent);
						
						selMap.clear();
						allcheckto = 0;
						// Unticks the queued rows and resets the toggle so the list shows no
						// selection if it is drawn again.
						for(int i=0;i < idlist.size();i++){
							String count = idlist.get(i);
							selFileListtwo.get(Integer.valueOf(count)).put("check", "false");
						}
						
						if (selFileListView != null) {
							initAdapter();
						 }
						 
						UpSelecActivity.this.finish();
						UpActivity.upactivity.finish();
						
						Intent startIntent = new Intent();
						startIntent.putExtra("upCount", myApp.getUpCount());
						startIntent.setAction(PIC_DEL);
						sendBroadcast(startIntent);
					} else {
						ShowDialog.showMessageInToast(UpSelecActivity.this, "单次上传文件数量不能大于"+500, true);
					}
				}else{
					Toast.makeText(UpSelecActivity.this, "请选中要上传的文件", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		selpath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the folder picker with request code 1; onActivityResult reads the chosen
				// folder back.
				Intent bintent = new Intent(UpSelecActivity.this, UpCatalogueActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				bintent.putExtra("state", state);
				bintent.putExtra("fileType", getIntent().getStringExtra("fileType"));
				bintent.putExtra("fpid", fpid);
				bintent.putExtra("fpnames", fpnames);
				bintent.putExtra("fpids", fpids);
				startActivityForResult(bintent, 1);
			}
		});
		
		checkAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selFileListView != null) {
					
					// With 120 rows, the first tap ticks all 120, fills selMap with keys 0 to 119
					// and shows "120"; the next tap clears them all.
					if(allcheckto == 0){
						checkAll.setText("反选");
						for(int index=0;index < selFileListtwo.size();index++){
							LinearLayout childAt = (LinearLayout) selFileListView.getChildAt(index);
							selFileListtwo.get(index).put("check", "true");
							selMap.put(index, selFileListtwo.get(index));
						}
						checkcount.setVisibility(View.VISIBLE);
						checkcount.setText(String.valueOf(selFileListtwo.size()));
						allcheckto = 1;
					} else {
						checkAll.setText("全选");
						for(int index=0;index < selFileListtwo.size();index++){
							selFileListtwo.get(index).put("check", "false");
							selMap.clear();
						}
						checkcount.setVisibility(View.INVISIBLE);
						allcheckto = 0;
					}
					initAdapter();
				}
			}
		});
		
		unCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selFileListView != null) {
					for(int index=0;index < selFileListtwo.size();index++){
							selFileListtwo.get(index).put("check", "false");
					}
					
					// Cancel with nothing selected leaves the screen; otherwise it clears the
					// selection and stays.
					if(selMap.size() < 1){
						UpSelecActivity.this.finish();
					}else{
						selMap.clear();
						allcheckto = 0;
						checkAll.setText("全选");
						checkcount.setVisibility(View.INVISIBLE);
						initAdapter();
					}
		        }
				
			}
		});
		
		// The list is built only when this task finishes, so until then the loading layout is
		// shown instead.
		new DownloadStatesTask(this).execute();
	}
	
	/**
	 * Renders rows from the list it is given; the constructor keeps the reference, so flag changes
	 * in the rows appear after notifyDataSetChanged.
	 */
	class ListViewAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
 		List<Map<String,Object>> selFileInfo;
 	    public ImageLoader imageLoader; 
 	    
		public ListViewAdapter(Context context,
				List<Map<String, Object>> fileList) {
			inflater = LayoutInflater.from(context);
			this.selFileInfo = fileList;
			imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getCount() {
			return selFileInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return selFileInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row and its ViewHolder only when no recycled view is offered; otherwise
			// it reuses the holder stored in the tag.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.sel_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.fileNameText = (TextView) convertView.findViewById(R.id.sel_name);
				viewHolder.dateText = (TextView) convertView.findViewById(R.id.sel_date);
				viewHolder.ico = (ImageView) convertView.findViewById(R.id.sel_icon);
				viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.sel_up_cb);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// "ioc" holds a drawable resource id that is parsed from its string form.
			image = getResources().getDrawable(Integer.valueOf(this.selFileInfo.get(position).get("ioc").toString()));
			String date = String.valueOf(this.selFileInfo.get(position).get("f_modify"));
			String size = String.valueOf(this.selFileInfo.get(position).get("view_size"));
			String mime = String.valueOf(this.selFileInfo.get(position).get("f_mime"));
			
			viewHolder.fileNameText.setText(this.selFileInfo.get(position).get("f_name").toString());
			viewHolder.dateText.setText(date + " "+ size);
			viewHolder.ico.setImageDrawable(image);
			// The flag is stored as a string; Boolean(String) yields true only for "true",
			// ignoring case, so any other value shows as unticked.
			boolean check = new Boolean(this.selFileInfo.get(position).get("check").toString());
			viewHolder.checkbox.setChecked(check);
			
			int level = SystemInfo.getLevel(mime);
			// When a "bitmap" entry exists, ImageLoader replaces the default icon using a level
			// derived from the mime type.
			if(this.selFileInfo.get(position).get("bitmap") != null){
				imageLoader.DisplayImage(String.valueOf(this.selFileInfo.get(position).get("bitmap")), viewHolder.ico, path, level);
			}
			return convertView;
		}
	} 

	static class ViewHolder {
		CheckBox checkbox;
		TextView fileNameText;
		TextView dateText;
		ImageView ico;
	}
	
	/**
	 * Installs the row-tap toggle and sets a fresh adapter over the given list; later redraws go
	 * through initAdapter, which reuses this adapter.
	 */
	private void refreshStates(List<Map<String, Object>> states) {
		
		selFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String bool;
				// A row whose flag is "false" is added to selMap under its position; any other
				// value removes it, so each tap flips the row.
				if(selFileListtwo.get(position).get("check").toString().equals("false")){
					selMap.put(position, selFileListtwo.get(position));
					bool = "true";
				} else {
					bool = "false";
					selMap.remove(Integer.valueOf(position));
				}
				
				checkcount.setVisibility(selMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);
				checkcount.setText(String.valueOf(selMap.size()));
				selFileListtwo.get(position).put("check", bool);
				initAdapter();
			}
		});
		
		this.selFile = new ListViewAdapter(this, states);
		if (selFile != null) {
			selFileListView.setAdapter(selFile);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's request code 1 with result code 1 is handled; other results leave the
		// target folder unchanged.
		if(requestCode==1){
			if(resultCode==1){
				String pid = data.getStringExtra("selFid");
				uploadId = pid;
				fpid = pid;
				String strpath=data.getStringExtra("selPath");
				fpnames = data.getStringExtra("fpnames");
				fpids = data.getStringExtra("f_pids");
				if(strpath!=null)
				{
					selpath.setText(strpath.toString());
				}else{
					// A null path means the home folder, whose id is "1".
					uploadId = "1";
					selpath.setText(R.string.homepath);
				}
			}
		}
	}
	
	private class DownloadStatesTask extends AbstractRestTasktwo<String, Void, List<Map<String, Object>>>{
		
		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity, String otherParam) {
			super(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			relativeLayout.setVisibility(View.VISIBLE);
			selFileListView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			try{
				final File root = Environment.getExternalStorageDirectory();
				String fileType = getIntent().getStringExtra("fileType");
				if(root.exists()&&fileType!=null&&!"".equals(fileType)){
				currentParent = root;
				SearchFile.SearchFiles(currentParent, selFileList, fileType,UpSelecActivity.this);
				ContentComparator comp = new ContentComparator();
				// Sorting happens before the cut, so the 500 shown are the first 500 in
				// ContentComparator order.
				Collections.sort(selFileList,comp);
				// only the first 500 files are listed
				if(selFileList.size() > 500){
					selFileListtwo = selFileList.subList(0, 500);
				} else {
					selFileListtwo = selFileList;
				}
				}
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return selFileListtwo;
		}
		
		@Override
		protected void refresh(List<Map<String, Object>> result) {
			refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			selFileListView.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Creates the adapter over selFileListtwo on first use; later calls only ask the existing
	 * adapter to redraw.
	 */
	public void initAdapter() {
		if (selFile == null) {
			selFile = new ListViewAdapter(this, selFileListtwo);
			selFileListView.setAdapter(selFile);
		} else {
			selFile.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.gc();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		if (sel == this) {
			sel = null;
		}
		super.onDestroy();
	}
	
}
