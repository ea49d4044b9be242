/*
 * Lets the user choose which device image folders to use. When a network is available, a
 * background task walks every MediaStore image sorted by bucket name and groups the images by
 * parent folder into the static imageFolders list, with hashmap recording each folder's index.
 * While building each folder entry, it preselects folders from the saved upload directories, or
 * DCIM folders when none are saved. Taps on the grid toggle each folder's ischeck flag and update
 * sel_num, addList and removeList. Confirming merges these into dirList, hands the list to MyApp
 * and returns resultCode. The activity clears imageFolders and hashmap whenever it finishes.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;
import com.solvolia.util.media.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.ConfigFile;

public class SelImageDirActivity extends AbstractAsyncActivity {
	Context context;
	MyApp myApp;
	GridView gridview;
	protected static final String TAG = SelImageDirActivity.class
			.getSimpleName();
	/**
	 * Static and shared by the loader task, both adapters and the click handlers; onCreate clears
	 * it before loading, and confirm and back clear it again.
	 */
	public static ArrayList<Constant.ImageFolderInfo> imageFolders = new ArrayList<Constant.ImageFolderInfo>();

	private LayoutInflater mInflater;
	private DirectoryListAdapter adapte;
	public ImageLoader imageLoader;
	private TextView checkcount;
	private Button sur;
	private String uid;
	private String token;
	private String homeSpace;
	private String space;
	/**
	 * Maps a folder path to its index in imageFolders; the index is the running count at
	 * insertion, which equals the list size because folders are only appended.
	 */
	HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
	/**
	 * Folders selected when loading finishes (preselected) and, after confirm, the final
	 * selection.
	 */
	private List<String> dirList = new ArrayList<String>();
	private List<String> PhotodirList = new ArrayList<String>();
	/**
	 * Paths the user tapped off; on confirm they are removed from dirList before addList is added.
	 */
	private List<String> removeList = new ArrayList<String>();
	/**
	 * Paths the user tapped on during this visit.
	 */
	private List<String> addList = new ArrayList<String>();
	/**
	 * Number of folders whose ischeck is 1, counting both preselection and taps; it drives the
	 * counter label.
	 */
	private int sel_num = 0;

	private static final int CONN_FAIL = 2001;
	private static final int FILE_FAIL = 2002;
	private static final int TEXT_NUM = 2003;
	private String photoPath = "";
	private Button unCheck;
	private String isPicUp;
	private ImageView reback;
	private int resultCode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_sel_dir);
		SysApplication.getInstance().addActivity(this);
		// Result code echoed back by setResult on confirm; 15 when the caller passed no "state"
		// extra.
		resultCode = getIntent().getIntExtra("state", 15);
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		isPicUp = preferences.getString("imageup", "");
		myApp = (MyApp) getApplicationContext();
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
		sur = (Button) findViewById(R.id.seldir_button);
		checkcount = (TextView) findViewById(R.id.checkupcout);
		checkcount.setVisibility(View.INVISIBLE);
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelImageDirActivity.this.onBackPressed();
			}
		});
		unCheck = (Button) findViewById(R.id.sel_canl);
		unCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Resets every mark and the selection lists so the user starts over; with no
				// folders loaded it acts like the back button. removeList is kept, but it is
				// harmless because dirList is emptied.
				if (imageFolders.size() > 0) {
					for (int i = 0; i < imageFolders.size(); i++) {
						imageFolders.get(i).ischeck = 0;
					}
					sel_num = 0;
					checkcount.setText("" + sel_num);
					dirList.clear();
					addList.clear();
					hashmap.clear();
					initAdapter();
				} else if (sel_num == 0) {
					SelImageDirActivity.this.onBackPressed();
				}
			}
		});

		gridview = (GridView) findViewById(R.id.imagefload_gridview);
		gridview.setAdapter(adapte);
		imageFolders.clear();
		adapte = new DirectoryListAdapter(this, imageFolders, gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Toggles the tapped folder. Unchecking a preselected folder puts it in
				// removeList, because preselected paths live in dirList rather than addList.
				int check = imageFolders.get(position).ischeck;
				String path = imageFolders.get(position).path;
				if ((check) == 0) {
					if (!addList.contains(path)) {
						addList.add(path);
					}
					sel_num++;
					imageFolders.get(position).ischeck = 1;
					checkcount.setVisibility(View.VISIBLE);
					checkcount.setText("" + sel_num);
				} else {
					if (addList.contains(path)) {
						addList.remove(path);
					}
					if (!removeList.contains(path)) {
						removeList.add(path);
					}
					sel_num--;
					imageFolders.get(position).ischeck = 0;
					if (sel_num > 0) {
						checkcount.setVisibility(View.VISIBLE);
						checkcount.setText("" + sel_num);
					} else {
						checkcount.setVisibility(View.INVISIBLE);
					}
				}
				initAdapter();
			}
		});
		sur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirm needs at least one checked folder; otherwise it only shows a toast.
				if (sel_num == 0) {
					ShowDialog.showMessageInToast(context, "请最少选择一个相册",
							false);
				} else {
					// Removing before adding matters. Example: dirList [A]; the user taps A off
					// (removeList [A]), taps A on again (addList [A]) and taps B on (addList [A,
					// B]). The result is [A, B], not [B].
					dirList.removeAll(removeList);
					dirList.addAll(addList);
					myApp.setPhotoDirList(dirList);
					Log.e("xc", "" + myApp.getPhotoDirList());
					Intent intent = new Intent();
					Log.e("xc1", "" + myApp.getPhotoDirList());
					imageFolders.clear();
					hashmap.clear();
					String path = Environment.getExternalStorageDirectory()
							+ "/";
					// Returns the caller's resultCode with an empty intent; the selection travels
					// through MyApp, not the intent.
					setResult(resultCode, intent);
					SelImageDirActivity.super.finish();
				}
			}
		});
		// Without a network the scan never runs and the grid stays empty.
		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag) {
			new DownloadStatesTask(this).execute();
		} else {
			ShowDialog.showMessageInToast(context, "网络异常", true);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaves without storing any selection. It clears the static list and map so a later visit
	 * rescans from scratch.
	 */
	public void onBackPressed() {
		try {
			imageFolders.clear();
			hashmap.clear();
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = FILE_FAIL;
			updateDate.sendMessage(msgs);
		}
	}

	Cursor cursor = null;
	/**
	 * Runs on the thread that created the activity. The background scan posts TEXT_NUM here so the
	 * counter label is updated on the UI thread.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONN_FAIL:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;
			case FILE_FAIL:
				ShowDialog.showMessageInToast(context, "没有相关数据", true);
				break;
			case TEXT_NUM:
				if (imageFolders.size() > 0) {
					checkcount.setVisibility(View.VISIBLE);
					checkcount.setText("" + sel_num);
				} else {
					checkcount.setVisibility(View.INVISIBLE);
				}
				break;
			}
		};
	};

	/**
	 * Ignores its argument: the adapter already wraps the same imageFolders list the task filled,
	 * so attaching and notifying is enough.
	 */
	private void refreshStates(List<Map<String, Object>> states) {
		gridview.setAdapter(adapte);
		adapte.notifyDataSetChanged();
	}

	/**
	 * Redraws the grid after ischeck flags change, so the background images switch between the
	 * checked and unchecked drawables.
	 */
	public void initAdapter() {
		adapte.notifyDataSetChanged();
	}

	/**
	 * Grid adapter over the folder list. Each cell shows "name(count)", a background chosen by
	 * ischeck, a placeholder from MyApp.bgArrayList, then the thumbnail of the folder's first
	 * image.
	 */
	class DirectoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public ArrayList<Constant.ImageFolderInfo> pkInfos;
		private GridView mListView;
		String path;
		public ImageLoader imageLoader;
		String uid;
		String token;
		String url = ConfigFile.getValue("picurl");
		@SuppressWarnings("deprecation")
		public DirectoryListAdapter(Context context,
				ArrayList<Constant.ImageFolderInfo> imageFolders, GridView listview) {
			// uid is read from the outer activity, which sets it in onCreate before this adapter
			// is built. The thumbnail cache path therefore includes the user id.
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listview;
			uid = SelImageDirActivity.this.uid;
			path = Environment.getExternalStorageDirectory() + "/nds/temp/"
					+ uid + "/";
			imageLoader = new ImageLoader(context);
			// Holds the list itself, so changes the task makes to imageFolders appear after
			// notifyDataSetChanged.
			pkInfos = imageFolders;
		}

		public int getCount() {
			return pkInfos != null ? pkInfos.size() : 0;
		}

		public Object getItem(int position) {
			return pkInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.imagegird_item, null);
			}
			TextView title = (TextView) convertView
					.findViewById(R.id.fload_textitem);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.fload_imageitem);
			title.setText(pkInfos.get(position).name + "("
					+ pkInfos.get(position).filePathes.size() + ")");
			if (1 == pkInfos.get(position).ischeck) {
				iv.setBackgroundResource(R.drawable.imagebk_3);
			} else {
				iv.setBackgroundResource(R.drawable.imagebk_2);
			}
			iv.setImageDrawable((Drawable) MyApp.bgArrayList.get(2));
			int f = 2;
			// A folder entry is only ever created together with its first image, so index 0 always
			// exists.
			String meidIds = String.valueOf(pkInfos.get(position).meidIds.get(0));
			imageLoader.DisplayImage(meidIds, iv, path, f);
			convertView.setTag(position);
			return convertView;
		}

		public final class ViewHolder {
			public ImageView directoryImage;
			public TextView directoryName;
			public TextView directoryChildAmount;
			public CheckBox checkBox;
		}
	}

	/**
	 * Loads the folder list off the UI thread; the base task delivers the result to refresh.
	 */
	private class DownloadStatesTask extends
			AbstractRestTask<String, Void, List<Map<String, Object>>> {
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity, String otherParam) {
			super(activity);
		}

		@Override
		protected List doInBackground(String... params) {
			try {
				cursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
						null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				cursor.moveToFirst();
				int count = 0;
				List<Map<String, Object>> data = null;
				// Saved upload directories for this user; each row's "picdir" decides
				// preselection, and an empty first "uploadid" means nothing was saved.
				data=CheckUpdateTable.getPicDir(context, uid);
				while (cursor.isAfterLast() == false) {
					String imageFile = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					int imageID = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Images.Media._ID));
					File file = new File(imageFile);
					String folderPath = file.getParent();
					// Images stored directly in the storage root are skipped, so the root never
					// becomes a folder entry.
					if (folderPath.equals(Environment.getExternalStorageDirectory()
							.getPath())) {
					} else {
						// A known folder only gains the image, its media id and an unchecked flag;
						// a new folder gets index count.
						if (hashmap.containsKey(folderPath)) {
							int index = hashmap.get(folderPath);
							imageFolders.get(index).filePathes.add(imageFile);
							imageFolders.get(index).meidIds.add(imageID);
							imageFolders.get(index).checked.add(0);
						} else {
							hashmap.put(folderPath, count);
							Constant.ImageFolderInfo imageinfo = new Constant.ImageFolderInfo();
							imageinfo.filePathes.add(imageFile);
							imageinfo.meidIds.add(imageID);
							imageinfo.checked.add(0);
							File file1 = new File(folderPath);
							String name = file1.getName();
							// Without saved upload folders, the camera folders are preselected
							if (data.size()==0||data.get(0).get("uploadid") == null
									|| "".equals(data.get(0).get("uploadid"))) {
								// Substring match, so with root /storage/emulated/0 both
								// /storage/emulated/0/DCIM/Camera and deeper DCIM folders are
								// preselected.
								if (file1.getPath().indexOf(
										Environment.getExternalStorageDirectory().getPath()
												+ "/DCIM") >= 0) {
									imageinfo.ischeck = 1;
									sel_num++;
									dirList.add(file1.getPath());
								}
							} else {
								// Also a substring match, so subfolders of a saved directory are
								// preselected too. The contains check keeps sel_num from counting
								// a path twice when several saved rows match it, e.g. saved
								// /sdcard/Pictures and /sdcard/Pictures/Shots both matching
								// /sdcard/Pictures/Shots.
								for (int i = 0; i < data.size(); i++) {
									if (file1.getPath().indexOf(
											String.valueOf(data.get(i).get(
													"picdir"))) >= 0) {
										if (!dirList.contains(file1.getPath())) {
											imageinfo.ischeck = 1;
											sel_num++;
											dirList.add(file1.getPath());
										}
									}
								}
							}
							imageinfo.path = file1.getPath();
							imageinfo.name = name;
							// Inserting at count appends, which keeps the indexes stored in
							// hashmap valid.
							imageFolders.add(count, imageinfo);
							count++;
						}
					}
					cursor.moveToNext();
				}
				// The counter view cannot be touched from this thread, so its update goes through
				// the handler.
				Message msgs = new Message();
				msgs.what = TEXT_NUM;
				updateDate.sendMessage(msgs);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			Log.e("dirlist", "" + String.valueOf(dirList));
			return imageFolders;

		}

		@Override
		protected void refresh(List<Map<String, Object>> result) {
			refreshStates(result);
		}

		@Override
		protected CharSequence getMessage() {
			return SelImageDirActivity.this.getResources().getString(
					R.string.text_loading);
		}
	}

	/**
	 * Draws cells the same way as DirectoryListAdapter, but over any list of folder entries passed
	 * in.
	 */
	public class ImageUpAdapte extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public List<Constant.ImageFolderInfo> pkInfos;
		private GridView mListView;
		String path;
		public ImageLoader imageLoader;
		String uid;
		String token;

		@SuppressWarnings("deprecation")
		public ImageUpAdapte(Context context, List<Constant.ImageFolderInfo> items,
				GridView listview) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listview;
			path = Environment.getExternalStorageDirectory() + "/nds/temp/"
					+ uid + "/";
			imageLoader = new ImageLoader(context);
			pkInfos = items;
		}

		public int getCount() {
			return pkInfos != null ? pkInfos.size() : 0;
		}

		public Object getItem(int position) {
			return pkInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each item must have at least one media id, because the thumbnail uses the first one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.imagegird_item, null);
			}
			TextView title = (TextView) convertView
					.findViewById(R.id.fload_textitem);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.fload_imageitem);
			title.setText(pkInfos.get(position).name + "("
					+ pkInfos.get(position).filePathes.size() + ")");
			Integer w = 0;
			int wh = w;
			if (1 == pkInfos.get(position).ischeck) {
				iv.setBackgroundResource(R.drawable.imagebk_3);
			} else {
				iv.setBackgroundResource(R.drawable.imagebk_2);
			}
			iv.setImageDrawable((Drawable) MyApp.bgArrayList.get(2));
			int f = 2;
				String meidIds= String.valueOf(pkInfos.get(position).meidIds.get(0));
				imageLoader.DisplayImage(meidIds, iv, path, f);
			
			convertView.setTag(position);

			return convertView;
		}
	}
}
