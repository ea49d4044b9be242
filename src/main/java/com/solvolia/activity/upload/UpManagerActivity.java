/*
 * Runs the upload manager screen, with an in-progress tab and a finished tab that swap fragments
 * into one container while the state field records which tab is showing. Tab taps in onClick go
 * through replaceFrgement, and the more button opens a popup whose actions depend on state.
 * In-progress actions change the shared upload flags on the MyApp application object and the
 * upload table through CheckUpdateTable, and can start a service by intent action. The finished
 * tab's action clears its rows and reloads the fragment. The static upmanager reference lets
 * refresh send a broadcast, so onCreate must have run first.
 */
package com.solvolia.activity.upload;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 上传管理界面视图类
 */
public class UpManagerActivity extends AbstractAsyncActivity implements
		OnClickListener {
	private int linearLayout;// 切换界面
	private Context contents;
	/**
	 * Set in onCreate to the most recently created instance, so the static refresh method uses
	 * whichever screen was created last.
	 */
	public static UpManagerActivity upmanager;
	public TextView uping, history;// 上传界面选项
	private ImageView selectmore;// 更多按钮
	static UpFinishActivity fragmentfinish;// 已上传界面
	static UplistActivity fragmentUplist;// 上传中界面
	private static final String PIC_DEL = "com.upfile.picdel";// 广播接受

	List<Map<String, Object>> upFinishList = new ArrayList<Map<String, Object>>();
	ImageView upcal, upstart, upclear;
	MyApp myApp;
	private String uid, homeSpace, space;
	/**
	 * 0 means the in-progress tab is showing and 1 means the finished tab is showing;
	 * replaceFrgement writes it on every switch.
	 */
	private int state;
	Button sureButton, cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_manager);
		contents = this;
		upmanager = this;
		// The container view id that replaceFrgement swaps fragments into.
		linearLayout = R.id.replace_frgement;
		myApp = (MyApp) this.getApplicationContext();// 获取全局类对象
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		uping = (TextView) findViewById(R.id.top_uping);
		history = (TextView) findViewById(R.id.top_history);
		selectmore = (ImageView) findViewById(R.id.select_more);
		uping.setBackgroundColor(getResources().getColor(R.color.ontouch));
		uping.setOnClickListener(this);
		history.setOnClickListener(this);
		selectmore.setOnClickListener(this);
		// Both fragments are created here, but the finished fragment is rebuilt each time its tab
		// is chosen, while this in-progress instance is reused.
		fragmentUplist = new UplistActivity();
		fragmentfinish = new UpFinishActivity();
		// Passing 0 here also sets state, so the in-progress tab is highlighted and recorded as
		// current from the start.
		replaceFrgement(fragmentUplist, "uping", 0);
	}

	/**
	 * The state checks skip a tab tap when that tab is already current, so the fragment is not
	 * replaced again. The more button reads state to choose between the in-progress popup and the
	 * finished popup.
	 */
	@Override
	public void onClick(View v) {
		/*
		 * 上传中、上传历史点击事件  跳转到相应界面
		 */
		if (v == uping && state != 0) {
			uping.setBackgroundColor(contents.getResources().getColor(
					R.color.ontouch));
			history.setBackgroundColor(contents.getResources().getColor(
					R.color.transparent));
			replaceFrgement(fragmentUplist, "uping", 0);
			fragmentUplist.refresh();
			state = 0;
		} else if (v == history && state != 1) {
			uping.setBackgroundColor(contents.getResources().getColor(
					R.color.transparent));
			history.setBackgroundColor(contents.getResources().getColor(
					R.color.ontouch));
			state = 1;
			// A new instance replaces the old one on every switch to history, so the finished tab
			// does not reuse a fragment from an earlier visit.
			fragmentfinish = new UpFinishActivity();
			replaceFrgement(fragmentfinish, "history", 1);
		} else if (v == selectmore) {// 更多按钮popwindow显示
			if (state == 0) {
				final EditorMenu editorm = new EditorMenu(contents, this);
				View popunwindwow = editorm.getpopunwindwowUp();
				final PopupWindow mPopupWindow = editorm.getUpWindows(popunwindwow, 1);
				upcal = (ImageView) popunwindwow.findViewById(R.id.up_cancle);
				upstart = (ImageView) popunwindwow.findViewById(R.id.up_start);
				upcal.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The confirmation dialog appears only when the shared selected-file list
						// has entries; an empty list gives a toast instead.
						if (myApp.getSelFileList().size() > 0) {
							mPopupWindow.dismiss();
							final Dialog dlgs = new Dialog(
									UpManagerActivity.this, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							((TextView) dlgs.findViewById(R.id.edit_dialog_input))
									.setText("取消全部上传吗？");
							// These fields are overwritten by each dialog, so they only
							// refer to the latest one.
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
									// Confirming resets the upload flags and counters, deletes the
									// table rows with the "0" flag, empties the selected list,
									// clears HandlerUtil.upload, removes the notification with id
									// 10020 and redraws the in-progress fragment.
									myApp.setUpFile(false);
									myApp.setUpCount(0);
									myApp.setFileCount(0);
									myApp.setFirstUp(true);
									CheckUpdateTable.deleteAllData(contents, "0");
									myApp.setSelFileList(new ArrayList<Map<String, Object>>());
									HandlerUtil.upload = false;
									NotificationManager notificationManager = (NotificationManager) contents
											.getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.cancel(10020);
									fragmentUplist.refresh();
								}
							});
							cancelButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}
							});
						} else {
							Toast.makeText(UpManagerActivity.this.contents, "上传列表中没有文件",Toast.LENGTH_SHORT).show();
							mPopupWindow.dismiss();
						}
					}
				});
				upstart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The service starts only when no upload is running and files are queued;
						// otherwise the toast tells which of the two conditions failed.
						if (!myApp.isUpFile() && myApp.getSelFileList().size() > 0) {
							myApp.setUpCount(0);
							myApp.setFileCount(0);
							myApp.setUpOne(false);
							myApp.setFirstUp(true);
							// The flags and counters are reset before the service starts, so it
							// begins from a zero count with the first-upload flag set.
							myApp.setUpFile(true);
							Intent sintent = new Intent();
							// The service is started by action string rather than by class, so it
							// must be declared in the manifest with this action.
							sintent.setAction("action.UpFileService");
							contents.startService(sintent);
							mPopupWindow.dismiss();
						} else {
							if(myApp.getSelFileList().size() > 0){
								Toast.makeText(UpManagerActivity.this.contents, "文件正在上传",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(UpManagerActivity.this.contents, "上传列表中没有文件",Toast.LENGTH_SHORT).show();
							}
							mPopupWindow.dismiss();
						}
					}
				});
				// 获取屏幕宽度
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				mPopupWindow.showAsDropDown(selectmore);
			} else {
				final EditorMenu editorm = new EditorMenu(contents, this);
				View popunwindwow = editorm.getpopunwindwowUpFinish();
				final PopupWindow mPopupWindow = editorm.getUpWindows(popunwindwow, 1);
				upclear = (ImageView) popunwindwow.findViewById(R.id.finish_clear);
				upclear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						// Rows are reloaded for this uid with the "1" flag when the clear button
						// is tapped. If none come back, the popup just closes with no message.
						upFinishList = CheckUpdateTable.getAllTableAndVersion(contents, uid, "1");
						if (upFinishList.size() > 0) {
							final Dialog dlgs = new Dialog(UpManagerActivity.this, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							((TextView) dlgs.findViewById(R.id.edit_dialog_input)).setText("确认删除吗？");
							sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
							dlgs.show();
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									dlgs.cancel();
									//删除数据库上传完成的数据
									CheckUpdateTable.deleteAllData(contents, "1");
									// A fresh finished fragment with state 1 replaces the old one
									// so the emptied list is shown.
									replaceFrgement(new UpFinishActivity(), "history", 1);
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
				});
				// 获取屏幕宽度
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				mPopupWindow.showAsDropDown(selectmore);
			}
		}
	}

	/**
	 * 切换界面方法
	 * @param fragment 切换的界面
	 * @param state 上传管理界面的状态
	 */
	public void replaceFrgement(Fragment fragment, String tag, int state) {
		// Keeps state in step with the fragment shown, whatever the caller was doing.
		this.state = state;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(linearLayout, fragment, tag);
		// This commit also works after the activity has saved its state, but the change can then
		// be lost if the activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
			// Back always goes to IntentUtil.exit and consumes the event; every other key gets the
			// default handling.
			case KeyEvent.KEYCODE_BACK:
				IntentUtil.exit(contents);
				flag = true;
				break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}

	/**
	 * Depends on upmanager having been set by onCreate. Receivers registered for PIC_DEL get the
	 * broadcast, which carries no extras.
	 */
	public static void refresh() {
		// 发送广播 通知上传中进行删除操作
		Intent upreplace = new Intent();
		upreplace.setAction(PIC_DEL);
		upmanager.sendBroadcast(upreplace);
	}
}
