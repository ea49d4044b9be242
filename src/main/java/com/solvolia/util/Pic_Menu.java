/*
 * Builds a picture options menu and runs its two actions: saving the picture and deleting it.
 * Saving checks that external storage is mounted and has more free bytes than HandlerUtil.size,
 * then opens a directory chooser for a result. Deleting asks for confirmation, removes the local
 * cached copy, deletes on the server through FileOprea, and on success returns result code 30 and
 * finishes the activity. itemSelected copies its arguments into fields because the confirm
 * listener reads them later, so each call overwrites the previous one. All user feedback goes
 * through the updateDate handler as numbered message codes.
 */
package com.solvolia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.home.FileOprea;

import java.io.File;

public class Pic_Menu {
	private Context mcontex;
	Button sureButton;
	Button cancelButton;
	private String name;
	private String fileId;
	private String mtoken;
	private String muid;
	private Activity mactivity;
	private FileOprea fileoprea;
	private int mposition;
	/* Shows progress and toast feedback for the menu actions */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 opens the round progress dialog, 2 closes it, and 3, 4, 6 and 7 show toasts;
			// any other code, such as 5, does nothing.
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(mcontex,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(mcontex, "删除成功", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(mcontex, "系统错误", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(mcontex, "请插入SD卡", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(mcontex, "SD卡空间不足", true);
				break;
			}
		}
	};

	public void createMenu(Context context, Menu menu) {
		MenuInflater menuinflater = new MenuInflater(context);
		menuinflater.inflate(R.layout.picmenu, menu);
	}

	public void optionsItemSelected(final Activity activity,
			final Context context, MenuItem item, String fid, String fname,
			String uid, String token, int position) {
		// Reduces the MenuItem to its id so the same switch serves both menu and button callers.
		itemSelected(activity, context, item.getItemId(), fid, fname, uid, token, position);
	}

	/** The action of the menu item itemID; the picture viewer's buttons, which have no menu, call it. */
	public void itemSelected(final Activity activity,
			final Context context, int itemID, String fid, String fname,
			String uid, String token, int position) {
		// Stored in fields because the delete listener runs after this method has returned and
		// reads them then.
		mcontex = context;
		name = fname;
		mtoken = token;
		fileId = fid;
		muid = uid;
		mactivity = activity;
		fileoprea = new FileOprea(mcontex);
		mposition = position;
		switch (itemID) {
		case R.id.down_pic:
			// If storage is not mounted, nothing is measured and only message 6 is sent.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					File path = Environment.getExternalStorageDirectory();
					StatFs sf = new StatFs(path.getPath());
					long blockSize = sf.getBlockSize();
					// Free bytes are available blocks times block size, so 1000 blocks of 4096
					// bytes give 4,096,000; a size of 5,000,000 or exactly 4,096,000 sends message
					// 7, because equality also counts as too little space.
					long avaliableSize = sf.getAvailableBlocks() * blockSize;
					if (Long.valueOf(HandlerUtil.size) >= avaliableSize) {
						Message msg = new Message();
						msg.what = 7;
						updateDate.sendMessage(msg);
					} else {
						try {
							Intent bintent = new Intent(activity,
									DirectoryListViewActivity.class);
							// The chosen directory comes back to this activity's onActivityResult
							// under request code 20.
							activity.startActivityForResult(bintent, 20);
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					updateDate.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 6;
				updateDate.sendMessage(msg);
			}

			break;
		case R.id.del_pic:
			try {
				// Without a network, no dialog opens and only a toast is shown.
				boolean netflag = NetConnection.isNetworkAvailable(context);
				if (netflag == true) {
					final Dialog dlgs = new Dialog(mcontex,
							R.style.edit_AlertDialog_style);
					dlgs.setContentView(R.layout.exit_nds);
					TextView dialogtext = (TextView) dlgs
							.findViewById(R.id.edit_dialog_input);
					dialogtext.setText("是否要删除选中的内容？");
					dlgs.show();
					sureButton = (Button) dlgs
							.findViewById(R.id.edit_dialog_username_ok);
					cancelButton = (Button) dlgs
							.findViewById(R.id.edit_dialog_username_cancel);
					sureButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The local cached copy lives at external storage
							// /nds/temp/<uid>/<name>; it is removed before the server call,
							// whether or not that call succeeds.
							String dirName = Environment
									.getExternalStorageDirectory()
									+ "/nds/temp/" + muid + "/";
							String savePathString = dirName + name;
							File file = new File(savePathString);
							if (file.exists()) {
								file.delete();
							}
							// The server deletion takes the file id and name from HandlerUtil's
							// static fields, not from the fid and fname arguments.
							String[] str = { HandlerUtil.fid };
							Message msg = new Message();
							msg.what = 1;
							updateDate.sendMessage(msg);
							// Both outcomes send message 2 so the progress dialog opened by
							// message 1 is closed.
							if (fileoprea.rm(mtoken, muid, str,HandlerUtil.filename,
									mcontex)) {
								dlgs.cancel();
								Message msgs = new Message();
								msgs.what = 2;
								updateDate.sendMessage(msgs);
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								intent.putExtra("mposition",HandlerUtil.position);
								intent.putExtras(bundle);
								// Result code 30 carries the item position under "mposition", so
								// the calling screen can tell which entry was deleted.
								mactivity.setResult(30, intent);
								mactivity.finish();
							} else {
								Message msgs = new Message();
								msgs.what = 2;
								updateDate.sendMessage(msgs);
							}
						}
					});
					cancelButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dlgs.cancel();
						}
					});
				} else {
					ShowDialog.showMessageInToast(mcontex, "网络异常", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}
			break;
		}
	}

}
