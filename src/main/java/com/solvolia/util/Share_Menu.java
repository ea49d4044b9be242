/*
 * Handles the share screen's options menu through static methods, so all state lives in static
 * fields that each call overwrites and that dialog listeners read later. One item opens automatic
 * sharing, first offering to enable picture upload if it is off. Others open search, after
 * resetting the search results held in MyApp, or open settings. Exit asks for confirmation, clears
 * stored browsing state, goes to the home screen and ends the process. Exceptions raised while
 * handling the item are printed and swallowed.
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
import android.widget.EditText;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.search.ShareSearchActivity;
import com.solvolia.activity.setting.AutoshareTwoActivity;
import com.solvolia.activity.setting.SettingActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Share_Menu {
	 static Button sureButton;
	 static Button cancelButton;
	 private static Context contents;
	 static String prentfid;
	 static String uid;
	 static String token;
	 static Activity activ;
	 static EditText filename; 
	public static void createMenu(Context context, Menu menu) {
		MenuInflater menuinflater = new MenuInflater(context);
		menuinflater.inflate(R.layout.share_menu, menu);
	}

	public static void optionsItemSelected(Activity activity,Context context, MenuItem item) 
	{
		try{
			final SharedPreferences preferences=context.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
			contents=context;
			System.out.println("进入监听");	
			// Missing values read as "", and the enable listener later passes uid on unchanged.
			uid=preferences.getString("userId", "");
			token=preferences.getString("usr_token","");
			activ=activity;
			int itemID = item.getItemId();
			switch (itemID) {
			case R.id.menu_mkdir:
				String imageup = preferences.getString("imageup", "");
				// With "imageup" set to "1", the sharing screen opens directly; with "0" or no
				// value stored, the dialog asks first.
				if (!"0".equals(imageup)&&!"".equals(imageup)) {
					Intent intent = new Intent(context,AutoshareTwoActivity.class);
					context.startActivity(intent);
				} else {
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
							SharedPreferences sp = contents.getSharedPreferences("ndsuserInfo",Context.MODE_PRIVATE);
							// Defaults to "0" when no wifi preference is stored, and is passed to
							// upPicup together with "1".
							String wifi = sp.getString("onlywifi", "0");
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("imageup", "1");
							editor.commit();
							Intent intent = new Intent(contents,AutoshareTwoActivity.class);
							contents.startActivity(intent);
							CheckUpdateTable.upPicup(contents,uid,wifi,"1");
						}
					});
					cancelButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dlgs.cancel();
						}
					});
				}
				break;
			case R.id.menu_search:
				System.out.println("搜索");
				// The activity must be a BaseActivity; otherwise the cast throws, and the catch
				// below only prints it.
				BaseActivity aa=(BaseActivity)activ;
				prentfid=aa.getPid();
				MyApp myApp=(MyApp)context.getApplicationContext();
				List<List> alllist = new ArrayList<List>();
				myApp.setSearchalllistt(alllist);
				// Installs an empty result list and a count of -1 so the search screen starts
				// fresh.
				myApp.setSearchcount(-1);
			    Intent intents = new Intent(context, ShareSearchActivity.class);
			    intents.putExtra("prentfid", prentfid);
			    context.startActivity(intents);
				break;
			case R.id.menu_setting:
				System.out.println("设置");
				Intent intent = new Intent(context, SettingActivity.class);
				context.startActivity(intent);
				break;
			case R.id.menu_exit:
				// No prompt text is set, so the layout's own text is shown.
				final Dialog dlgs = new Dialog(context,R.style.edit_AlertDialog_style);
				dlgs.setContentView(R.layout.exit_nds);
				dlgs.show();
				sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
				cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
				 sureButton.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							SharedPreferences preferences = contents.getSharedPreferences("ndsuserInfo",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("current", "");
							// "current" and "mimes" are emptied, and "fileId" is reset to ",".
							editor.putString("fileId", ",");
							editor.putString("mimes", "");
							editor.commit();
							new Com_Menu();
							// Return to the home screen, then end the process
							Intent intent = new Intent("android.intent.action.MAIN");
							intent.addCategory("android.intent.category.HOME");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							contents.startActivity(intent);
							 // Ends the process immediately after the home screen launch is
							 // requested, so nothing after it runs.
							 System.exit(0);
						}
					});
				  cancelButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dlgs.cancel();
						}
					});
				break;
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		  }
	}
