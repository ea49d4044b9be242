/*
 * Lets the user pick which folders are shared automatically and sends that choice through
 * JaltaDor.setAutoShare. onCreate reads the user id, token and name from the "ndsuserInfo"
 * preferences and wires the confirm and select-all buttons. If a network is available it starts
 * DownloadStatesTask, whose result reaches listviewload through refreshStates. Item clicks and
 * select-all keep two id lists in step, moving an id out of one list whenever it is added to the
 * other. The updateDate handler serves the task, list building, item clicks and back press for
 * progress, rebuild and error-toast messages.
 */
package com.solvolia.activity.setting;

import android.app.Dialog;
import android.content.Context;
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

public class AutoShareSettingActivity extends AbstractAsyncActivity {
	Button button;
	Button checkAll;
	ListView lv;
	ListViewAdapter va;
	Context contexts;
	Button sureButton;
	Button cancelButton;
	protected int titleIndex;
	private int count = 0;
	private CheckBox box = null;
	int totalHeight = 0;
	private String token,uid,fileId,fids,username;
	private String buffer=new String();
	private ShareFileOprea fileoprea;
	/**
	 * Rows returned by ShareFileOprea.open, read by the keys "f_id", "f_name", "f_modify",
	 * "f_owner_name", "f_mime" and the optional "isAutoShare"; entry i is paired with child view i
	 * of lv.
	 */
	private  List<Map<String,Object>> listlib=new ArrayList<Map<String,Object>>();
	/**
	 * 0 means the next select-all press checks every visible row and 1 means it unchecks them; it
	 * starts at 0 even when getView has already checked some rows.
	 */
	private int allcheckto=0;
	private boolean flag=false;
	/**
	 * Ids sent with "1" on confirm; only clicks and select-all fill it, so folders the user never
	 * touches are in neither list.
	 */
	private ArrayList<String> autosharefile=new ArrayList<String>();
	/**
	 * Ids sent with "0" on confirm; an id is never meant to sit here and in autosharefile at once.
	 */
	private ArrayList<String> notauto=new ArrayList<String>();
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shareauto);
		SysApplication.getInstance().addActivity(this);
		contexts = this;
		fileoprea=new ShareFileOprea(contexts, 1);
		// Mode 0 is MODE_PRIVATE; uid read here also prefixes the "picupdata" key used on confirm.
		SharedPreferences preferences =getSharedPreferences("ndsuserInfo", 0);
		uid=preferences.getString("userId", "");
		token=preferences.getString("usr_token", "");
		username=preferences.getString("name", "");
		button = (Button) findViewById(R.id.lvcertain);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag=false;
				try {
					// When the list was never built (no network or a failed load) or shows no
					// rows, confirming just closes the screen and sends nothing.
					if (lv == null || lv.getChildCount() == 0) {
						finish();
					} else {

						// getChildCount covers only row views currently attached to lv, so flag
						// becomes true if any visible box is checked.
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv
									.getChildAt(i);
							CheckBox temp = (CheckBox) layout
									.findViewById(R.id.share_up_cb);
							if(temp.isChecked()){
								flag=true;
							}
						}
						// With no box checked the dialog asks whether to cancel all auto-shared
						// folders.
						if(!flag){
							final Dialog  dlgs=new Dialog(contexts, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView text=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
							text.setText("是否取消所有自动共享文件夹？");
							sureButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();

							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();

									SharedPreferences prefs=getSharedPreferences("ndsuserInfo", 0);
									Editor editor=prefs.edit();
									// Blanking this user's "picupdata" value lets the other
									// confirm branch store a fresh date next time.
									editor.putString(uid+"picupdata", "");
									editor.commit();

									// toArray fills the presized array and returns it, so fidst1
									// holds every id in notauto, sent with "0".
									String[] fidst=new String[notauto.size()];
									String[]  fidst1=notauto.toArray(fidst);

									JaltaDor nds=new JaltaDor();
									nds.setAutoShare(token, uid, "0",fidst1);
									finish();
								}
							});

							cancelButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}
							});
						}else{

							// With at least one box checked the dialog asks whether to make the
							// selected folders auto-shared.
							final Dialog  dlgs=new Dialog(contexts, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView text=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
							text.setText("是否把选定文件夹设置为自动共享文件夹？");
							sureButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();

							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();

									SharedPreferences prefs=getSharedPreferences("ndsuserInfo", 0);
									String pictime=prefs.getString(uid+"picupdata", "");            
									// The date is written only while the stored value is empty, so
									// an existing timestamp survives later confirmations.
									if("".equals(pictime)){
										Editor editor=prefs.edit();
										editor.putString(uid+"picupdata", DataUtil.getDate());
										editor.commit();
									}
									String[] fidst=new String[notauto.size()];
									String[]  fidst1=notauto.toArray(fidst);

									JaltaDor nds=new JaltaDor();
									// notauto goes out with "0" before autosharefile goes out with
									// "1", both with the same token and uid, and both calls finish
									// before the screen closes.
									nds.setAutoShare(token, uid, "0",fidst1);


									String[] fidst2=new String[autosharefile.size()];
									fidst2=autosharefile.toArray(fidst2);

									nds.setAutoShare(token, uid, "1",fidst2);	
									finish();
								}
							});

							cancelButton.setOnClickListener(new OnClickListener() {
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

		checkAll=(Button)findViewById(R.id.sel_all_checkes);
		checkAll.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					try {
					// Select-all flips every visible row and moves its id between the lists; the
					// contains checks stop duplicates, and ArrayList.remove(Object) drops the
					// first match.
					if(allcheckto==0){
						checkAll.setBackgroundResource(R.drawable.fx);
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv.getChildAt(i);
							CheckBox temp = (CheckBox)layout.findViewById(R.id.share_up_cb);
							// The id for child i comes from listlib at index i, so the pairing
							// holds while the first visible row is entry 0.
							String fid = listlib.get(i).get("f_id").toString();
							if(!autosharefile.contains(fid)){
								autosharefile.add(fid);
							}
							if(notauto.contains(fid)){
								notauto.remove(fid); 
							}
							temp.setChecked(true);
						}
						allcheckto=1;
					}else{
						checkAll.setBackgroundResource(R.drawable.sc_3);
						for (int i = 0; i < lv.getChildCount(); i++) {
							LinearLayout layout = (LinearLayout) lv.getChildAt(i);
							CheckBox temp = (CheckBox)layout.findViewById(R.id.share_up_cb);
							String fid = listlib.get(i).get("f_id").toString();
							if(!notauto.contains(fid)){
								notauto.add(fid);
							}
							if(autosharefile.contains(fid)){
								autosharefile.remove(fid);
							}
							temp.setChecked(false);
						}
						allcheckto=0;

					}
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
				}
			});


		// Without a network only the "网络异常" (network error) toast appears and the list is never
		// loaded.
		boolean flag=NetConnection.isNetworkAvailable(this);
		if(!flag){
			ShowDialog.showMessageInToast(contexts,"网络异常", true);
		}else{
			new DownloadStatesTask(this).execute();
		}
	}

	

	/**
	 * Builds the adapter and sets lv's height to the sum of all row heights plus dividers, so
	 * every row is laid out at once; for example, three 80 px rows with a 2 px divider give 240 +
	 * 2 × 2 = 244.
	 */
	public void listviewload(List<Map<String, Object>> open) {
		try {
		listlib=open;
		lv = (ListView) findViewById(R.id.lv_listview);
		lv.setOnItemClickListener(new OnItemClick());
		lv.setSelection(0);

		va = new ListViewAdapter(this, open);
		/** 计算listview item的高度 **/
		for (int i = 0; i < va.getCount(); i++) {
			View listItem = va.getView(i, null, lv);
			// measure(0, 0) passes UNSPECIFIED specs, letting each row report its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = totalHeight
				+ (lv.getDividerHeight() * (va.getCount() - 1));
		((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		lv.setLayoutParams(params);
		// A second adapter over the same list is installed; the first one served only for
		// measuring.
		lv.setAdapter(new ListViewAdapter(this, open));

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure posts what=4, which shows the "系统错误" (system error) toast.
			Message msg = new Message();
			msg.what=4;
			updateDate.sendMessage(msg);
		}
	}



	private void refreshStates(List states) {

		// A null result is skipped, leaving the list empty after a failed download.
		if (states != null) {
			listviewload(states);
		}

	}

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> pkInfos;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> packageInfos) {
			inflater = LayoutInflater.from(context);
			pkInfos = packageInfos;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sharefolder, null);
				holder = new ViewHolder();

				holder.tv_appname = (TextView) convertView
						.findViewById(R.id.share_file_name);
				holder.tv_packagename = (TextView) convertView
						.findViewById(R.id.share_file_modify);
				holder.tv_package = (TextView) convertView
						.findViewById(R.id.share_parketname);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.share_icon);
				holder.upbox = (CheckBox) convertView
						.findViewById(R.id.share_up_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_appname.setText(pkInfos.get(position).get("f_name")
					.toString());
			holder.tv_packagename.setText(pkInfos.get(position).get("f_modify")
					.toString());
			final String usernames=pkInfos.get(position).get("f_owner_name")
					.toString();
			String isAutoShare="0";
			// A missing "isAutoShare" entry is treated as "0", not auto-shared.
			if(pkInfos.get(position).get("isAutoShare")==null){
				isAutoShare="0";
			}else{
				isAutoShare=pkInfos.get(position).get("isAutoShare")
						.toString();
			}

			// Rows whose owner name matches the logged-in name read "管理" (manage), others "查看"
			// (view); the leading spaces pad the text.
			if(usernames.equals(username)){
				holder.tv_package.setText("             管理");
			}else{
				holder.tv_package.setText("             查看");
			}

			String mime = pkInfos.get(position).get("f_mime").toString();
			int level = SystemInfo.getLevel(mime);
			// Only entries whose mime maps to level 1 get an icon and box state; other rows keep
			// whatever the inflated or recycled view held.
			if (level == 1) {
				Drawable selimage;
				if(isAutoShare.equals("0")){
					selimage = getResources().getDrawable(R.drawable.dir);
					holder.upbox.setTag(position+ "");

				}else{
					// An auto-shared folder shows the wj_x icon and starts checked, but its id is
					// not added to autosharefile here; the lists change only through clicks.
					selimage = getResources().getDrawable(R.drawable.wj_x);
					holder.upbox.setChecked(true);
				}
				holder.iv.setImageDrawable(selimage);
			}

			} catch (Exception e) {
				e.printStackTrace();
				}
			return convertView;
		}
	}

	/**
	 * Holds a row's four text and image views plus its box so a recycled row can be refilled
	 * without lookups.
	 */
	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		TextView tv_package;
		ImageView iv;
		CheckBox upbox;
	}


	/**
	 * 点击列表项时切换该文件夹的自动共享选中状态
	 */

	class OnItemClick implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
			try {
			String fid=listlib.get(position).get("f_id").toString();
			// The clicked position is also used as a child index of lv to find the row's box.
			LinearLayout layout = (LinearLayout) lv.getChildAt(position);
			CheckBox temp = (CheckBox)layout.findViewById(R.id.share_up_cb);
			// A checked row moves its id to notauto and unchecks; an unchecked row moves it to
			// autosharefile and checks.
			if(temp.isChecked()){
				notauto.add(fid); 
				if(autosharefile.contains(fid)){
					autosharefile.remove(fid);
				}
				temp.setChecked(false);
			}else{
				autosharefile.add(fid); 
				if(notauto.contains(fid)){
					notauto.remove(fid);
				}
				temp.setChecked(true);
			}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
			}
		}
	}






	/**
	 * Back closes the screen without sending either list.
	 */
	public void onBackPressed() {
		try {
		finish();
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what=4;
			updateDate.sendMessage(msgs);
		}
	}

	private class DownloadStatesTask extends
	AbstractRestTask<String, Void, List<State>> {

		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		protected List doInBackground(String... params) {
			List<Map<String, Object>> list= null;
			try {
				// Any failure shows an error toast and null is returned, so refreshStates leaves
				// the list unbuilt.
				list = fileoprea.open("1", "-1", "-1", uid, token,
						contexts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (list == null) {
				// Posting what=4 through updateDate makes the toast run on the main thread even
				// though this method runs in the background.
				updateDate.sendEmptyMessage(4);
			}
			return list;
		}

		/**
		 * Receives the downloaded rows and passes them to refreshStates, which ignores null.
		 */
		protected void refresh(List<State> result) {
			refreshStates(result);
		}

		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}

	/**
	 * Created with the no-argument constructor during field setup, this Handler is bound to the
	 * looper of the thread that builds the activity, so handleMessage runs there. Case 1 shows the
	 * progress dialog, case 2 hides it, case 3 rebuilds the list from listlib and case 4 shows the
	 * error toast.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(AutoShareSettingActivity.this, R.layout.proressbar);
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
		}
	};
}
