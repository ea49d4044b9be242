/*
 * Lets the user walk the device's external storage folder by folder and pick one as a download
 * target. Each move sets fileItem and starts a ScanTask, which scans that folder in the background
 * and swaps the scan result into directoryInfo, the single list that DirectoryListAdapter draws.
 * Back and the back arrow climb to the parent until rootPath is reached. The confirm button either
 * returns the path to the caller or, when nothing is waiting for a result, checks the network and
 * any name clash, then hands the download to a service and closes.
 */
package com.solvolia.activity.downdir;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.entity.DonwFile;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Local folder picker for downloads. Started for a result, it returns result code 10 with the
 * chosen folder in the String extra "path" (ending with "/"). Started without a result, it
 * downloads the file held in DonwFile into the chosen folder itself.
 */
public class DirectoryListViewActivity extends AbstractAsyncActivity {

	/**
	 * Kept so the dialog, toasts and intents built inside listeners can reach this activity.
	 */
	private Context context;
	/**
	 * Top of the browsing; going back from here closes the screen.
	 */
	private String rootPath;
	/**
	 * Folder whose sub-folders are listed.
	 */
	private String fileItem;
	/**
	 * Starts empty with a null directoryName, which is why getCount checks for null before the
	 * first scan ends.
	 */
	private DirectoryInfo directoryInfo = new DirectoryInfo();
	private ListView directoryListView;
	private DirectoryListAdapter directoryListAdapter;
	private TextView currentDirectory;
	private RelativeLayout relativeLayout;
	private ImageView reback;
	private Button confirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory_listview);
		context = this;
		reback = (ImageView) findViewById(R.id.reback);
		currentDirectory = (TextView) findViewById(R.id.dialog_save_path);
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		directoryListView = (ListView) findViewById(R.id.dialog_save_listview);
		confirm = (Button) findViewById(R.id.dialog_save_confirm);
		directoryListAdapter = new DirectoryListAdapter(this);
		directoryListView.setAdapter(directoryListAdapter);
		directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = directoryInfo.directoryName.get(position);
				// Builds the child path from the folder the list was scanned from, so a tap always
				// matches the names on screen.
				list(new File(directoryInfo.currentDirectory, name).getAbsolutePath());
			}
		});
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reback();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose();
			}
		});
		// Browsing starts at the top of external storage and reback never climbs above it.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		list(rootPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reback();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Goes to the parent folder; at the top it closes the screen.
	 */
	private void reback() {
		// Plain string equality. It holds because list always receives absolute paths: rootPath
		// and every path built from a tapped row are absolute.
		if (fileItem.equals(rootPath)) {
			finish();
		} else {
			list(new File(fileItem).getParent());
		}
	}

	private void list(String path) {
		// Must be set before the task starts, since doInBackground reads fileItem rather than a
		// parameter.
		fileItem = path;
		new ScanTask(this).execute();
	}

	/**
	 * The folder now shown is the chosen one.
	 */
	private void choose() {
		// The trailing separator lets download join the folder and file name by plain
		// concatenation. For example, ".../Download" becomes ".../Download/", and "/" stays "/".
		String path = fileItem.endsWith("/") ? fileItem : fileItem + "/";
		// A caller waiting for a result makes this screen a pure picker, and nothing is downloaded
		// here.
		if (getCallingActivity() != null) {
			Intent data = new Intent();
			data.putExtra("path", path);
			setResult(10, data);
			finish();
		} else {
			download(path);
		}
	}

	/**
	 * Downloads DonwFile into path through FileDownloadService, asking first when a file of the
	 * same name is there.
	 */
	private void download(final String path) {
		// HandlerUtil.over is false while another download is running, and only one download is
		// allowed at a time.
		if (!HandlerUtil.over) {
			ShowDialog.showMessageInToast(context, "当前下载任务没有结束，不能进行下一任务", false);
			return;
		}
		if (!NetConnection.isNetworkAvailable(context)) {
			ShowDialog.showMessageInToast(context, "网络异常", true);
			return;
		}
		File f = new File(path + DonwFile.name);
		// When a file with the same name exists, the user must confirm overwriting. Cancel only
		// closes the dialog and leaves the picker open.
		if (f.exists()) {
			final Dialog dlgs = new Dialog(context, R.style.edit_AlertDialog_style);
			dlgs.setContentView(R.layout.exit_nds);
			TextView textView = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
			textView.setText("该文件已存在是否覆盖？");
			dlgs.show();
			Button sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
			Button cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
			sureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgs.cancel();
					startDownload(path);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgs.cancel();
				}
			});
		} else {
			startDownload(path);
		}
	}

	private void startDownload(String path) {
		Intent intent = new Intent();
		intent.setAction("action.FileDownloadService");
		// Setting the package keeps the implicit action from reaching a service in another app.
		intent.setPackage(getPackageName());
		intent.putExtra("dirName", path);
		intent.putExtra("filesize", DonwFile.size);
		intent.putExtra("fileId", DonwFile.fileId);
		intent.putExtra("uid", userid);
		intent.putExtra("token", token);
		intent.putExtra("fileName", DonwFile.name);
		startService(intent);
		ShowDialog.showMessageInToast(context, "开始下载文件", false);
		// The picker closes as soon as the service is started; progress is left to the service.
		finish();
	}

	/**
	 * Lists the visible sub-folders of folder, sorted by name ignoring case, each with the count
	 * of its visible entries as "(n)".
	 */
	private DirectoryInfo scan(String folder) {
		DirectoryInfo info = new DirectoryInfo();
		File current = new File(folder);
		info.currentDirectory = current.getAbsolutePath();
		info.directoryName = new ArrayList<String>();
		info.childDirectoryContain = new ArrayList<String>();
		// The filter keeps only folders and skips hidden ones, whose names start with ".".
		File[] dirs = current.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && !file.getName().startsWith(".");
			}
		});
		// listFiles returns null when the folder can't be read or isn't a directory. The empty
		// info then shows an empty list instead of failing.
		if (dirs == null) {
			return info;
		}
		for (File dir : dirs) {
			info.directoryName.add(dir.getName());
		}
		// Names are sorted before the counts are built, so childDirectoryContain[i] always belongs
		// to directoryName[i]. The adapter reads both lists by the same position.
		Collections.sort(info.directoryName, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});
		for (String name : info.directoryName) {
			String[] children = new File(current, name).list();
			int count = 0;
			if (children != null) {
				for (String child : children) {
					// Hidden entries are left out of the count. For example, "a.txt", ".nomedia"
					// and "b" give "(2)".
					if (!child.startsWith(".")) {
						count++;
					}
				}
			}
			info.childDirectoryContain.add("(" + count + ")");
		}
		return info;
	}

	private class ScanTask extends AbstractRestTasktwo<String, Void, DirectoryInfo> {

		public ScanTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is hidden while a scan runs, so rows from the old folder can't be tapped
			// against the new one.
			relativeLayout.setVisibility(View.VISIBLE);
			directoryListView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected DirectoryInfo doInBackground(String... params) {
			return scan(fileItem);
		}

		@Override
		protected void refresh(DirectoryInfo result) {
			// Replaces the whole DirectoryInfo rather than editing it, then tells the adapter the
			// data changed.
			directoryInfo = result;
			currentDirectory.setText(result.currentDirectory);
			directoryListAdapter.notifyDataSetChanged();
			relativeLayout.setVisibility(View.INVISIBLE);
			directoryListView.setVisibility(View.VISIBLE);
		}
	}

	class DirectoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DirectoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return directoryInfo.directoryName == null ? 0 : directoryInfo.directoryName.size();
		}

		@Override
		public Object getItem(int position) {
			return directoryInfo.directoryName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is none to recycle. A recycled row brings its
			// ViewHolder in its tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.directory_list_items, null);
				holder = new ViewHolder();
				holder.directoryImage = (ImageView) convertView.findViewById(R.id.directory_item_image);
				holder.directoryName = (TextView) convertView.findViewById(R.id.directory_item_name);
				holder.directoryChildAmount = (TextView) convertView.findViewById(R.id.directory_item_childamount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.directoryImage.setImageResource(R.drawable.dir);
			holder.directoryName.setText(directoryInfo.directoryName.get(position));
			holder.directoryChildAmount.setText(directoryInfo.childDirectoryContain.get(position));
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView directoryImage;
		TextView directoryName;
		TextView directoryChildAmount;
	}
}
