/*
 * Pages through the server-side share folders. Each opened folder id is pushed onto f_pids and its
 * name onto f_names, and an OpenTask fetches that folder's entries into files, which
 * ListViewAdapter draws. Tapping a folder row opens it. Back pops one level and reloads, or closes
 * the screen at the first folder. The user id and token read from the "ndsuserInfo" preferences
 * are passed to every fetch.
 */
package com.solvolia.activity.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Share_Menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 共享空间: browses the share folders, starting at the String extra "prentfid" (root "1" when
 * absent). The folder shown is kept with setPid, so Share_Menu's search runs inside it.
 */
public class ShareActivity extends BaseActivity {

	/**
	 * Both the hosting context and the context passed to ShareFileOprea and toasts.
	 */
	private Context contexts;
	private String uid;
	private String token;
	/**
	 * Created shares ("O"), as AutoshareTwoActivity and ShareSearchActivity list them.
	 */
	private ShareFileOprea fileoprea;
	/**
	 * Ids of the opened folders, the shown one last; back steps to the one before it.
	 */
	private List<String> f_pids = new ArrayList<String>();
	/**
	 * Names shown in the path bar. This list can be one shorter than f_pids, because opening the
	 * root adds no name.
	 */
	private List<String> f_names = new ArrayList<String>();
	/**
	 * Entries of the folder shown, replaced whole after each fetch. Each map needs f_id, f_name
	 * and f_mime, and may have f_modify and f_owner_name.
	 */
	private List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private ListViewAdapter adapter;
	private TextView path;
	private RelativeLayout loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_folder);
		contexts = this;
		fileoprea = new ShareFileOprea(contexts, 1);
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
		// A missing preference gives "", and the fetch is still attempted with it.
		uid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		setUserid(uid);
		String prentfid = getIntent().getStringExtra("prentfid");
		// An empty extra counts as absent, so both fall back to the root folder "1".
		if (prentfid == null || "".equals(prentfid)) {
			prentfid = "1";
		}
		path = (TextView) findViewById(R.id.path);
		loading = (RelativeLayout) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.lvfiles);
		adapter = new ListViewAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> file = files.get(position);
				// Only folder rows react to a tap. A missing f_mime becomes the text "null" and is
				// treated as a file.
				if ("directory".equalsIgnoreCase(String.valueOf(file.get("f_mime")))) {
					open(String.valueOf(file.get("f_id")), String.valueOf(file.get("f_name")));
				}
			}
		});
		ImageView reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reback();
			}
		});
		// The name of a start folder below the root is not passed in, so it shows as "...".
		open(prentfid, "1".equals(prentfid) ? null : "...");
	}

	/**
	 * Opens folder fid; name is added to the shown path when not null.
	 */
	private void open(String fid, String name) {
		f_pids.add(fid);
		if (name != null) {
			f_names.add(name);
		}
		// The pid is updated before the fetch, so a menu search started while loading already
		// targets the new folder.
		setPid(fid);
		new OpenTask().execute(fid);
	}

	private void reback() {
		// Example: starting at the root, f_pids [1, a] and f_names [A] become [1] and []. Starting
		// at folder x with one level opened, [x, b] and ["...", B] become [x] and ["..."]. The
		// isEmpty check covers the root case, where the names run out first.
		if (f_pids.size() > 1) {
			f_pids.remove(f_pids.size() - 1);
			if (!f_names.isEmpty()) {
				f_names.remove(f_names.size() - 1);
			}
			String fid = f_pids.get(f_pids.size() - 1);
			setPid(fid);
			new OpenTask().execute(fid);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reback();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Share_Menu.createMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All menu handling goes to Share_Menu. Returning true marks the item handled whatever
		// Share_Menu did.
		Share_Menu.optionsItemSelected(this, contexts, item);
		return true;
	}

	private void showPath() {
		// Example: the sharepath string followed by "..." and "B" shows as that string plus
		// ".../B/".
		StringBuilder sb = new StringBuilder(getResources().getString(R.string.sharepath));
		for (String name : f_names) {
			sb.append(name).append("/");
		}
		path.setText(sb.toString());
	}

	/**
	 * Lists one share folder; null when the server gives nothing usable.
	 */
	private class OpenTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		@Override
		protected void onPreExecute() {
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			try {
				// The two "-1" arguments are passed to ShareFileOprea.open as they stand. Any
				// exception becomes null, which onPostExecute reports.
				return fileoprea.open(params[0], "-1", "-1", uid, token, contexts);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			loading.setVisibility(View.INVISIBLE);
			// The path is redrawn only when the load ends, so it changes together with the list.
			showPath();
			if (result == null) {
				ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
				// On failure an empty list replaces the old entries, so rows from the previous
				// folder can't be tapped.
				result = new ArrayList<Map<String, Object>>();
			}
			files = result;
			adapter.notifyDataSetChanged();
		}
	}

	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public ListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.lv_icon);
				holder.name = (TextView) convertView.findViewById(R.id.lv_file_name);
				holder.modify = (TextView) convertView.findViewById(R.id.lv_file_modify);
				holder.owner = (TextView) convertView.findViewById(R.id.lv_parketname);
				// Hides the selection box from the shared row layout, since this list offers no
				// selection.
				convertView.findViewById(R.id.lv_sel).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> file = files.get(position);
			String mime = String.valueOf(file.get("f_mime"));
			if ("directory".equalsIgnoreCase(mime)) {
				holder.icon.setImageResource(R.drawable.dir);
			} else {
				// Non-folder icons come from MyApp.bgArrayList at the index SystemInfo.getLevel
				// returns for the mime text.
				holder.icon.setImageDrawable((Drawable) MyApp.bgArrayList.get(SystemInfo.getLevel(mime)));
			}
			holder.name.setText(String.valueOf(file.get("f_name")));
			// A missing value is shown as blank instead of the text "null" that String.valueOf
			// would give.
			holder.modify.setText(file.get("f_modify") == null ? "" : String.valueOf(file.get("f_modify")));
			holder.owner.setText(file.get("f_owner_name") == null ? "" : String.valueOf(file.get("f_owner_name")));
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView modify;
		TextView owner;
	}
}
