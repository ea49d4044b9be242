/*
 * Shows the user's folders in a checkable list and sends their auto-share choices through
 * JaltaDor.setAutoShare. onCreate reads the user id, token and name from the "ndsuserInfo"
 * preferences, then starts DownloadStatesTask. That task fetches the folder maps with
 * ShareFileOprea.open and hands them to listviewload. Row clicks and the select-all button move
 * each folder's f_id between autosharefile (checked) and notauto (unchecked). The confirm button
 * sends both lists, updates the uid+"picupdata" preference and opens ShareActivity. Errors from
 * any thread reach the UI as message 4 on the updateDate handler.
 */
package com.solvolia.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.home.ShareActivity;
import com.solvolia.activity.home.ShareFileOprea;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.DataUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class AutoshareTwoActivity extends AbstractAsyncActivity {
	ListView lv;
	Button cancelButton;
	Button sureButton;
	Button button;
	Button checkAll;
	Context contexts;
	private String fids;
	private String fileId;
	protected int titleIndex;
	private int count = 0;
	private CheckBox box = null;
	private String buffer = new String();
	private String uid, token, username;
	/**
	 * Row data, one map per folder with keys such as f_id, f_name, f_modify, f_owner_name, f_mime
	 * and an optional isAutoShare. It is replaced by listviewload, and a row index here must match
	 * the child index in lv.
	 */
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	/**
	 * Select-all toggle state: 0 means the next press checks every visible row, 1 means it
	 * unchecks them.
	 */
	private int allcheckto = 0;
	int totalHeight = 0;
	private ShareFileOprea fileoprea;
	private boolean flag = false;
	/**
	 * f_ids the user has checked in this session; sent with "1" on confirm.
	 */
	private ArrayList<String> autosharefile = new ArrayList<String>();
	/**
	 * f_ids the user has unchecked in this session; sent with "0" on confirm.
	 */
	private ArrayList<String> notauto = new ArrayList<String>();
	/**
	 * Posts UI work to the main thread: 1 shows the round progress dialog, 2 dismisses it, 3
	 * rebuilds the list from listlib, 4 shows an error toast.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(AutoshareTwoActivity.this,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				listviewload(listlib);
				break;
			case 4:
				ShowDialog.showMessageInToast(contexts, "系统错误", true);
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		setContentView(R.layout.activity_shareauto);
		SysApplication.getInstance().addActivity(this);
		contexts = this;
		fileoprea = new ShareFileOprea(contexts, 1);
		// uid and token are used by the folder fetch and every setAutoShare call. username decides
		// each row's owner label in getView.
		SharedPreferences sp = getSharedPreferences("ndsuserInfo", 0);// 读取缓存文件
		uid = sp.getString("userId", "");
		token = sp.getString("usr_token", "");
		username = sp.getString("name", "");
		button = (Button) findViewById(R.id.lvcertain);// 自动共享
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag = false;
				try {
					// If the list never loaded (offline or fetch failed), confirming just closes
					// the screen without changing anything.
					if (lv == null || lv.getChildCount() == 0) {
						finish();
					} else {
						// Only rows currently attached to lv are inspected, to decide which of the
						// two confirmation dialogs to show.
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv
									.getChildAt(i);// 获得子item的layout
							CheckBox ch = (CheckBox) layout
									.findViewById(R.id.share_up_cb);
							if (ch.isChecked()) {// 如果状态是已选中

								flag = true;
							}
						}
						if (flag == false) {
							final Dialog dlgs = new Dialog(contexts,
									R.style.edit_AlertDialog_style);// 自定义对话框
							dlgs.setContentView(R.layout.exit_nds);
							TextView et = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							et.setText("是否取消所有自动共享文件夹？");
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
									SharedPreferences sp = getSharedPreferences(
											"ndsuserInfo", 0);// 读取缓存文件
									SharedPreferences.Editor mEditor = sp
											.edit();
									// Clearing the date to "" means the next confirm with folders
									// selected stores a fresh date, because that branch writes the
									// date only when the stored value is empty.
									mEditor.putString(uid + "picupdata", "");
									mEditor.commit();
									// toArray fills the pre-sized array. An empty notauto still
									// yields a zero-length array that is passed to the call.
									String[] f_id = new String[notauto.size()];
									f_id = notauto.toArray(f_id);
									JaltaDor sdk = new JaltaDor();
									sdk.setAutoShare(token, uid, "0", f_id);
									Intent mIntent = new Intent();
									Bundle mBundle = new Bundle();
									mIntent.putExtras(mBundle);
									mIntent.setClass(AutoshareTwoActivity.this,
											ShareActivity.class);
									startActivity(mIntent);
									finish();
								}
							});
							cancelButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dlgs.cancel();
										}
									});
						} else {
							final Dialog dlgs = new Dialog(contexts,
									R.style.edit_AlertDialog_style);// 自定义对话框
							dlgs.setContentView(R.layout.exit_nds);
							TextView et = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							et.setText("是否把选定文件夹设置为自动共享文件夹？");
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
									SharedPreferences sp = getSharedPreferences(
											"ndsuserInfo", 0);// 读取缓存文件
									String updata = sp.getString(uid
											+ "picupdata", "");
									// The date is kept from the first confirm onward and is
									// overwritten only after a "cancel all" clears it.
									if ("".equals(updata)) {
										Editor mEditor = sp.edit();
										mEditor.putString(uid + "picupdata",
												DataUtil.getDate());
										mEditor.commit();
									}
									
									String[] f_id = new String[notauto.size()];
									f_id = notauto.toArray(f_id);
									JaltaDor sdk = new JaltaDor();
									// Unchecked folders are sent with "0" before checked ones are
									// sent with "1". A folder cannot sit in both lists, because
									// every toggle removes it from the other list.
									sdk.setAutoShare(token, uid, "0", f_id);
									String[] f_id1 = new String[autosharefile
											.size()];
									f_id1 = autosharefile.toArray(f_id1);
									sdk.setAutoShare(token, uid, "1", f_id1);
									Intent mIntent = new Intent();
									Bundle mBundle = new Bundle();
									mIntent.putExtras(mBundle);
									mIntent.setClass(AutoshareTwoActivity.this,
											ShareActivity.class);
									startActivity(mIntent);
									finish();
								}
							});
							cancelButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dlgs.cancel();
										}
									});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		checkAll = (Button) findViewById(R.id.sel_all_checkes);
		checkAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Walks the visible rows and pairs child i with listlib entry i. If pressed
					// before the list loads, lv is null and the exception is only printed.
					if (allcheckto == 0) {
						checkAll.setBackgroundResource(R.drawable.fx);
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv
									.getChildAt(i);// 获得子item的layout
							CheckBox ch = (CheckBox) layout
									.findViewById(R.id.share_up_cb);
							String f_id = listlib.get(i).get("f_id").toString();
							if (!autosharefile.contains(f_id)) {
								autosharefile.add(f_id);
							}
							if (notauto.contains(f_id)) {
								notauto.remove(f_id);
							}
							ch.setChecked(true);// 将CheckBox的状态设置为已选中
						}
						allcheckto = 1;
					} else {
						checkAll.setBackgroundResource(R.drawable.sc_3);
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv
									.getChildAt(i);// 获得子item的layout
							CheckBox ch = (CheckBox) layout
									.findViewById(R.id.share_up_cb);
							String f_id = listlib.get(i).get("f_id").toString();
							if (!notauto.contains(f_id)) {
								notauto.add(f_id);
							}
							if (autosharefile.contains(f_id)) {
								autosharefile.remove(f_id);
							}
							ch.setChecked(false);// 将CheckBox的状态设置为未选择
						}
						allcheckto = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// When offline only a toast appears and no fetch starts, so lv stays null.
		boolean flag = NetConnection.isNetworkAvailable(this);
		if (flag == false) {
			ShowDialog.showMessageInToast(contexts, "网络异常", true);
		} else {
			new DownloadStatesTask(this).execute();
		}

	}

	/**
	 * Sets lv's height to the sum of all row heights so that every row is laid out at once. The
	 * later code that reads lv.getChildAt(i) depends on this.
	 */
	public void listviewload(List<Map<String, Object>> open) {
		try {
			listlib = open;
			lv = (ListView) findViewById(R.id.lv_listview);
			lv.setOnItemClickListener(new OnItemClick());
			lv.setSelection(0);
			va = new ListViewAdapter(this, open);
			// measure(0, 0) passes an UNSPECIFIED spec, so each row reports its natural height.
			for (int i = 0; i < va.getCount(); i++) {
				// 获得子项视图
				View listItem = va.getView(i, null, lv);
				// 测量子项，如果没有这句，那么位getMeasuredHeight()方法返回的高度总是0
				listItem.measure(0, 0);
				// 累加子项高度
				totalHeight += listItem.getMeasuredHeight();
			}
			// Example: three rows of 80 px with a 2 px divider give 240 + 2 × (3 − 1) = 244 px.
			// The cast to MarginLayoutParams throws if lv's parent uses plain LayoutParams; that
			// exception is caught and becomes message 4.
			ViewGroup.LayoutParams params = lv.getLayoutParams();
			params.height = totalHeight
					+ (lv.getDividerHeight() * (va.getCount() - 1));
			// 设置外边距
			((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
			lv.setLayoutParams(params);
			// This adapter is the one lv displays; va is used only for the height measurement
			// above.
			ListViewAdapter ltv = new ListViewAdapter(this, open);
			lv.setAdapter(ltv);
		} catch (Exception e) {
			e.printStackTrace();
			Message mag = new Message();
			mag.what = 4;
			updateDate.sendMessage(mag);
		}

	}

	/**
	 * Toggles the clicked row's checkbox and moves its f_id into the matching list, so both lists
	 * reflect the last action on that folder.
	 */
	class OnItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			try {
				String f_id = listlib.get(index).get("f_id").toString();
				LinearLayout layout = (LinearLayout) lv.getChildAt(index);// 获得子item的layout
				CheckBox ch = (CheckBox) layout.findViewById(R.id.share_up_cb);
				if (ch.isChecked()) {
					notauto.add(f_id);
					if (autosharefile.contains(f_id)) {
						autosharefile.remove(f_id);
					}
					ch.setChecked(false);
				} else {
					autosharefile.add(f_id);
					if (notauto.contains(f_id)) {
						notauto.remove(f_id);
					}
					ch.setChecked(true);// 将CheckBox的状态设置为已选中
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message mag = new Message();
				mag.what = 4;
				updateDate.sendMessage(mag);
			}
		}

	}

	ListViewAdapter va;

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		List<Map<String, Object>> pkInfos;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> packageInfos) {
			this.layoutInflater = LayoutInflater.from(context);
			this.pkInfos = packageInfos;
		}

		@Override
		public int getCount() {

			return pkInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return pkInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through the ViewHolder tag. Every row gets its name, modify text and
		 * owner label. An owner equal to the signed-in username shows "管理", any other owner shows
		 * "查看".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.sharefolder,
							null);
					viewHolder = new ViewHolder();
					viewHolder.tv_appname = (TextView) convertView
							.findViewById(R.id.share_file_name);
					viewHolder.tv_packagename = (TextView) convertView
							.findViewById(R.id.share_file_modify);
					viewHolder.tv_package = (TextView) convertView
							.findViewById(R.id.share_parketname);
					viewHolder.iv = (ImageView) convertView
							.findViewById(R.id.share_icon);
					viewHolder.upbox = (CheckBox) convertView
							.findViewById(R.id.share_up_cb);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.tv_appname.setText(pkInfos.get(position)
						.get("f_name").toString());
				viewHolder.tv_packagename.setText(pkInfos.get(position)
						.get("f_modify").toString());
				String usernames = pkInfos.get(position).get("f_owner_name")
						.toString();
				// A row map without isAutoShare is treated as "0".
				String isAutoShare = "0";
				if(pkInfos.get(position)
						.get("isAutoShare")==null){
					isAutoShare="0";
				}else{
					isAutoShare = pkInfos.get(position)
							.get("isAutoShare").toString();
				}
				if (usernames.equals(username)) {
					viewHolder.tv_package.setText("             管理");
				} else {
					viewHolder.tv_package.setText("             查看");
				}

				String mime = pkInfos.get(position).get("f_mime").toString();
				int item_id = SystemInfo.getLevel(mime);
				// Only a level of 1 sets an icon or touches the checkbox. A folder already
				// auto-shared gets the wj_x icon and is shown checked.
				switch (item_id) {
				case 1:
					Drawable selimage;
					if(isAutoShare.equals("0")){
						selimage = getResources().getDrawable(
								R.drawable.dir);
						viewHolder.upbox.setTag(position + "");
					}else{
						selimage = getResources().getDrawable(
								R.drawable.wj_x);
						viewHolder.upbox.setChecked(true);
					}
					viewHolder.iv.setImageDrawable(selimage);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		TextView tv_package;
		ImageView iv;
		CheckBox upbox;
	}

	/**
	 * Runs the folder fetch through AbstractRestTask; refresh passes the fetched list to
	 * refreshStates.
	 */
	private class DownloadStatesTask extends
			AbstractRestTask<String, Void, List<State>> {
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected List doInBackground(String... params) {
			List<Map<String, Object>> open = null;
			try {
				// Any failure here leaves open as null and shows an error toast. refreshStates then
				// skips loading, so the list stays empty.
				open = fileoprea.open("1", "-1", "-1", uid, token, contexts);
			} catch (Exception e) {
			}
			if (open == null) {
				updateDate.sendEmptyMessage(4);
			}
			return open;
		}

		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}

		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}

	/**
	 * A null result is ignored, so the list stays empty and the error toast is the only feedback.
	 */
	private void refreshStates(List states) {
		if (states != null) {
			listviewload(states);
		}

	}

	/**
	 * Leaving by back sends nothing to setAutoShare and does not open ShareActivity, so toggles
	 * made here are discarded.
	 */
	@Override
	public void onBackPressed() {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Message mags = new Message();
			mags.what = 4;
			updateDate.sendMessage(mags);
		}
	}

}
