/*
 * Shows the user's family spaces, fetched from the server, as a checkable list and saves the
 * checked ones as comma-terminated id and name strings under per-user preference keys. onCreate
 * loads the previously saved fm_id and fm_name, then runs DownloadStatesTask; its refresh passes
 * the fetched list to refreshStates, which checks rows whose space_id is in the saved fm_id and
 * then clears fm_id and fm_name so the confirm button rebuilds them from the check flags. The
 * check state lives in each row map under "check" and is shared by the item click listener, the
 * select-all button and ListViewAdapter. Confirming writes the preferences, passes the names to
 * MessageSetActivity.refresh, and finishes.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class SelFamilyActivity extends AbstractAsyncActivity {
	private Context context;
	private SharedPreferences preferences;
	private String uid;
	private String token;

	/**
	 * Rows from the server's "spaces" array; ListViewAdapter is built on this same list object, so
	 * changes to the "check" flags show up after notifyDataSetChanged.
	 */
	List<Map<String, Object>> selfamily = new ArrayList<Map<String, Object>>();;
	private RelativeLayout relativeLayout;
	private ListView list;
	private TextView checkcount;
	private ListViewAdapter adapter;
	private Button checkAll;
	private int allcheckto = 0;// 临时标记使用的是全选按钮还是反选按钮，0全选，1反选
	String fm_id = "";
	String fm_name = "";
	/**
	 * Number of checked rows, shown in checkcount; the item listener recounts it from the flags on
	 * each click.
	 */
	private int selcount = 0;
	Button sel,unCheck;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_family);
		context = this;

		preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);

		uid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		fm_name = preferences.getString("nofamliyname" + uid, "");

		fm_id = preferences.getString("nofamliyid" + uid, "");

		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		list = (ListView) findViewById(R.id.sel_listView);
		checkcount = (TextView) findViewById(R.id.checkupcout);
		checkcount.setVisibility(View.INVISIBLE);
		checkAll = (Button) findViewById(R.id.sel_all_check);
		unCheck=(Button) findViewById(R.id.sel_canl);
		
		unCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelFamilyActivity.this.finish();
			}
		});
		
		sel=(Button) findViewById(R.id.sel_up);
		sel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected in a loaded list, empty strings are stored, which clears the
				// saved family choice.
				if(selcount==0 && !selfamily.isEmpty()){
					fm_id="";
					fm_name="";
				}else{
					// When the list failed to load, fm_id still holds the saved value because
					// refreshStates clears it only for a non-empty list, so the loop does nothing
					// and the old choice is written back unchanged.
					for (int i = 0; i < selfamily.size(); i++) {
						if (selfamily.get(i).get("check") != null
								&& (Boolean) selfamily.get(i).get("check")) {
							// Wrapping in commas avoids partial matches: with fm_id "3,12," the
							// text ",3,12," contains ",12," but not ",2,", so space 2 is still
							// appended.
							if (("," + fm_id).indexOf("," + String.valueOf(selfamily.get(i)
									.get("space_id")) + ",") < 0) {					 
									fm_id = fm_id
											+ selfamily.get(i).get("space_id")
											+ ",";
								 
									fm_name = fm_name
											+ selfamily.get(i).get(
													"space_comment") + ",";
								 
							}
						}
					}
				
				}
			
				Editor editor = preferences.edit();
				editor.putString("nofamliyid" + uid, fm_id);
				editor.putString("nofamliyname" + uid, fm_name);
				editor.commit();
				MessageSetActivity.refresh(fm_name);
				finish();
			}
		});

		checkAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Alternates between checking every row (allcheckto becomes 1) and unchecking
				// every row (back to 0); unchecking also clears fm_id and fm_name.
				if (list != null) {
					if (allcheckto == 0) {
						checkAll.setText("反选");
						for (int i = 0; i < selfamily.size(); i++) {
							selfamily.get(i).put("check", true);
						}
						checkcount.setVisibility(View.VISIBLE);
						selcount = selfamily.size();
						checkcount.setText("" + selcount);
						allcheckto = 1;
					} else {
						checkAll.setText("全选");
						for (int i = 0; i < selfamily.size(); i++) {
							selfamily.get(i).put("check", false);
						}
						 
						 
						fm_id = "";
						fm_name = "";
						checkcount.setVisibility(View.INVISIBLE);
						allcheckto = 0;
						selcount = 0;
					}
					initAdapter();
				}
			}
		});
		DownloadStatesTask task = new DownloadStatesTask(this);
		task.execute();
	}

	private void refreshStates(List<Map<String, Object>> selfamily2) {
		if (selfamily2.size() > 0) {
			if (!(fm_id == null || "".equals(fm_id))) {
				// Drops the trailing comma before splitting, e.g. "5,9," gives ["5","9"]; if that
				// count equals the number of spaces, the button starts in its deselect-all state.
				String[] fms = StringUtil
						.split(fm_id.substring(0, fm_id.length() - 1), ",");
				if (fms.length == selfamily2.size()) {
					checkAll.setText("反选");
					allcheckto = 1;
				}
			}
			for (int i = 0; i < selfamily2.size(); i++) {
				if (fm_id != null
						&& ("," + fm_id).indexOf("," + String.valueOf(selfamily2.get(i).get(
								"space_id")) + ",") >= 0) {
					selfamily2.get(i).put("check", true);
					// selcount is only incremented here and is not reset first, so it relies on
					// starting at 0.
					selcount++;
				} else {
					selfamily2.get(i).put("check", false);
				}
			}

			// Cleared so that confirming rebuilds both strings from the check flags alone,
			// dropping ids that are no longer in the server's list.
			fm_id = "";
			fm_name = "";
		}
		selfamily = selfamily2;
		// Toggles the tapped row and recounts selcount from zero; unchecking any row resets the
		// select-all button. The Boolean cast in the count relies on refreshStates having set
		// "check" on every row.
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {

				boolean checkFlag = false;
				selcount = 0;
				if (selfamily.get(position).get("check") != null) {
					checkFlag = (Boolean) selfamily.get(position).get("check");
				}
				if (checkFlag) {
					checkFlag = false;
					allcheckto = 0;
					checkAll.setText("全选");
				} else {
					checkFlag = true;
				}
				selfamily.get(position).put("check", checkFlag);						
				checkcount.setVisibility(View.VISIBLE);
				for (int i = 0; i < selfamily.size(); i++) {
					if ((Boolean) selfamily.get(i).get("check")) {
						selcount++;
					}
				}
				checkcount.setText("" + selcount);			
				initAdapter();
			}
		});
		// A new adapter is made for each load; later changes go through initAdapter, which only
		// notifies the existing adapter.
		adapter = new ListViewAdapter(this, selfamily);
		if (adapter != null) {
			list.setAdapter(adapter);
		}
	}

	public void initAdapter() {
		if (adapter == null) {
			adapter = new ListViewAdapter(this, selfamily);
			list.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<Map<String, Object>>> {
		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity, String text) {
			super(activity);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The loading panel replaces the list until refresh shows the result.
			relativeLayout.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		};

		@Override
		protected List<Map<String, Object>> doInBackground(String... par) {
			List<Map<String, Object>> alldir = null;
			try {
				JaltaDor nds = new JaltaDor();
				String res = nds.getFamliyList(uid, token, null);
				// An empty or failed response, a code other than "0", or any exception all yield
				// null. refresh then shows an error and an empty list, and fm_id stays untouched.
				if (res != null && !"".equals(res)) {
					Map<String, Object> resmap = JsonUtil.getMap(res);
					// A response without a "code" key throws inside the try and is caught, so it
					// also yields null.
					if (resmap != null
							&& resmap.get("code").toString().equals("0")) {
						alldir = JsonUtil.getList(resmap.get("spaces").toString());
					}					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return alldir;
		}

		@Override
		protected void refresh(List<Map<String, Object>> result) {
			if (result == null) {
				ShowDialog.showMessageInToast(SelFamilyActivity.this, "连接服务器失败", true);
				result = new ArrayList<Map<String, Object>>();
			}
			SelFamilyActivity.this.refreshStates(result);
			relativeLayout.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Adapter for ListView
	 */
	class ListViewAdapter extends BaseAdapter {
		public ImageLoader imageLoader;
		LayoutInflater inflater;
		List<Map<String, Object>> selFileInfo;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> selFileInfo) {
			this.inflater = LayoutInflater.from(context);
			this.selFileInfo = selFileInfo;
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
			ViewHolder holder;
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) SelFamilyActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.sel_family_item, null);
				holder = new ViewHolder();

				holder.fileNameText = (TextView) convertView
						.findViewById(R.id.sel_name);

				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.sel_up_cb);
				convertView.setTag(holder);

				convertView.setTag(R.id.sel_name, holder.fileNameText);

				convertView.setTag(R.id.sel_up_cb, holder.checkbox);

			} else {
				holder = new ViewHolder();

				holder.fileNameText = (TextView) convertView
						.getTag(R.id.sel_name);

				holder.checkbox = (CheckBox) convertView
						.getTag(R.id.sel_up_cb);

			}
			// Every row must have "space_comment", otherwise toString throws; a row without
			// "check" is shown unchecked.
			holder.fileNameText.setText(selFileInfo.get(position)
					.get("space_comment").toString());

			if (selFileInfo.get(position).get("check") != null) {
				boolean v = (Boolean) selFileInfo.get(position).get("check");
				holder.checkbox.setChecked(v);
			} else {
				holder.checkbox.setChecked(false);
			}

			return convertView;
		}

	}

	/**
	 * The adapter fills only fileNameText and checkbox.
	 */
	static class ViewHolder {
		ImageView ico;
		TextView fileNameText;
		TextView dateText;
		CheckBox checkbox;
	}
}
