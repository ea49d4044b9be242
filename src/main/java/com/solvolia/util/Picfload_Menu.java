/*
 * Inflates the image folder menu and, for any item selected, shows a dialog that switches
 * automatic picture upload on or off. Enabling starts the service named by the action
 * "action.AutoUpPicService", stores "imageup" as "1" in the "ndsuserInfo" preferences, and records
 * it through CheckUpdateTable.upPicup with a null wifi value. Disabling also clears
 * HandlerUtil.picup, stops that service, and stores "0". The selected item is never examined.
 */
package com.solvolia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.sqliteHelper.CheckUpdateTable;

public class Picfload_Menu {
	Button sureButton;
	Button cancelButton;
	long autoId;
	Context mcontext;
	String muid;
	SharedPreferences sharedPreferences;
	boolean[] selected = { true, false };

	public void createMenu(Context context, Menu menu) {
		MenuInflater menuinflater = new MenuInflater(context);
		menuinflater.inflate(R.layout.imageflodmenu, menu);
	}

	public void optionsItemSelected(Activity activity,
			final Context context, MenuItem item, String uid) {
		// Kept in fields because the button listeners run after this method returns.
		mcontext = context;
		muid = uid;
		sharedPreferences = context.getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		final Dialog dlgs = new Dialog(context, R.style.edit_AlertDialog_style);
		dlgs.setContentView(R.layout.exit_nds);
		TextView dialogtext = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
		dialogtext.setText("是否开启图片自动上传？");
		sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
		cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
		sureButton.setText("开启");
		cancelButton.setText("关闭");
		dlgs.show();
		sureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlgs.cancel();
				Intent serviceLauncher = new Intent(
						"action.AutoUpPicService");
				mcontext.startService(serviceLauncher);
				String picup = "1";
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("imageup", picup);
				// commit writes synchronously, so the preference is saved before the database
				// record is updated.
				editor.commit();
				CheckUpdateTable.upPicup(mcontext, muid, null, picup);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlgs.cancel();
				// The static flag is cleared before the service is stopped.
				HandlerUtil.picup = false;
				Intent serviceLauncher = new Intent(
						"action.AutoUpPicService");
				mcontext.stopService(serviceLauncher);
				String picup = "0";
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("imageup", picup);
				editor.commit();
				CheckUpdateTable.upPicup(mcontext, muid, null, picup);
			}
		});
	}

	/**
	 * selected[0] becomes true only when "onlywifi" is "0", and selected[1] only when "imageup" is
	 * "0"; missing keys read as "", so both become false.
	 */
	@SuppressWarnings("unused")
	private void setSelected(boolean[] selected,
			SharedPreferences sharedPreferences) {

		String wifi;
		String imageup;
		wifi = sharedPreferences.getString("onlywifi", "");
		imageup = sharedPreferences.getString("imageup", "");
		if (wifi.equals("0")) {
			selected[0] = true;
		} else {
			selected[0] = false;
		}
		if (imageup.equals("0")) {
			selected[1] = true;
		} else {
			selected[1] = false;
		}
	}
}
