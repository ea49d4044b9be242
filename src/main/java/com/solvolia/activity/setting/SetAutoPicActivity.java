/*
 * Lets a user switch automatic photo and video upload on or off and choose which of the two types
 * are uploaded. onCreate reads the saved state from the "ndsuserInfo" preferences and from
 * CheckUpdateTable, copies the table's wifi and picup values back into preferences, then attaches
 * click listeners. Those listeners keep the master switch, the two type checkboxes, the
 * preferences, the table row and SettingActivity's status label in step. The fields imgeFlag (0
 * on, 1 off) and picup ("1" or "0") carry the master state between the listeners. Leaving through
 * the back arrow or the back key starts the upload service when picup is "1", and turning uploads
 * off stops it.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.Constant;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.SysApplication;

import java.util.List;
import java.util.Map;

/**
 * 设置自动上传照片
 * 
 */
public class SetAutoPicActivity extends AbstractAsyncActivity {

	private ImageView backButton;
	private ImageView auto_pic;
	private TableRow setting_pic;

	static Button sureButton;
	static Button cancelButton;
	String wifis;
	String picup;
	private String defult;
	/**
	 * Master switch state as the next click will see it: 0 means uploads are on, so a click turns
	 * them off; 1 means off, so a click turns them on.
	 */
	private int imgeFlag = 0;
	String imageup = "";
	private SharedPreferences preferencest;
	private String uid, ispicup,isvideoup,homeSpace,space;
	private TableRow selDir;
	private Context contexts;
	private TextView save_dir;
	private LinearLayout typeSel;
	private CheckBox pCheck, vCheck;
	protected Handler mHandler = new Handler();
	Thread thread;
	private ScrollView scrollview;
	private TableRow picCheck,videoCheck;
	
	final static String url = Constant.NDS_UPDATE;
	final static String src = Constant.NDS_SRC;
	final static String urls = Constant.NDS_PICURL;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contexts=this;
		setContentView(R.layout.activity_auto_pic);
		
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		preferencest = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		
		uid = preferencest.getString("userId", "");
		homeSpace = preferencest.getString("homeSpace", "");
		space=preferencest.getString("space", "");
		// Type flags are keyed per user by prefixing the user id, so each account keeps its own
		// photo and video choices; a missing key counts as "0".
		ispicup = preferencest.getString(uid+"ispicup", "0");
		isvideoup=preferencest.getString(uid+"isvideoup", "0");
		
		// Reads this user's rows from the local table; only the first row supplies the wifi and
		// picup columns.
		List<Map<String, Object>> list=CheckUpdateTable.getLogUser(contexts, uid);
		
		preferencest = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		Editor editor = preferencest.edit();
		String picups = "";
		// 初始化 wifi下上传
		if(list.size()>0){
			wifis=list.get(0).get("wifi").toString();
			picups=list.get(0).get("picup").toString();
			
		}else{
			// With no row for this user, one is inserted from the current values and picups stays
			// empty.
			CheckUpdateTable.insertUserData(contexts, uid, wifis, picups);
		}
		
		// Copies the table values into preferences as imageup and onlywifi; the master switch
		// listener later reads onlywifi from here and writes it back to the table.
		editor.putString("imageup", picups);
		editor.putString("onlywifi", wifis);
		picup = picups;
		editor.commit();
	
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		 imageup = preferences.getString("imageup", "");
		 uid = preferences.getString("userId", "");
		 homeSpace = preferences.getString("homeSpace", "");
		 space=preferences.getString("space", "");
		 auto_pic = (ImageView) findViewById(R.id.setting_autoimage_image);
		 setting_pic = (TableRow) findViewById(R.id.setting_autoimage);
		 typeSel = (LinearLayout) findViewById(R.id.type_sel);
		 save_dir = (TextView) findViewById(R.id.save_dir);
		 // Shows the saved upload folder if the table has one, otherwise a default path ending in
		 // the phone_dir string followed by Build.MODEL.
		 List<Map<String, Object>> pathList = CheckUpdateTable.getPicDir(contexts, uid);
		 if(pathList.size()>0){
			 save_dir.setText(String.valueOf(pathList.get(0).get("pnames")));
		 }else{
			 save_dir.setText("/我的文件/手机照片/"+contexts.getResources().getString(R.string.phone_dir)+Build.MODEL);
		 }
		 pCheck = (CheckBox) findViewById(R.id.pic_check);
		 picCheck=(TableRow) findViewById(R.id.piccheck);
         // Tapping the whole row toggles the photo box and saves the matching per-user flag.
         picCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor editor=preferencest.edit();
				if(pCheck.isChecked()){
					pCheck.setChecked(false);
					editor.putString(uid+"ispicup", "0");
				}else{
					pCheck.setChecked(true);
					editor.putString(uid+"ispicup", "1");
				}
				// Once both types are unchecked, uploads are turned off entirely: the master icon,
				// the type list, the table row, SettingActivity's label, HandlerUtil.picup and the
				// service are all updated. imgeFlag becomes 1, so the next master click turns
				// uploads back on.
				if(!pCheck.isChecked()&&!vCheck.isChecked()){
            		auto_pic.setImageResource(R.drawable.off);
        			typeSel.setVisibility(View.GONE);
        			editor.putString("imageup", "0");
        			imageup="0";
        			picup = "0"; imgeFlag = 1;
        			CheckUpdateTable.upPicup(contexts, uid, wifis, imageup);
        			SettingActivity.pic_atuo.setText("关闭");
        			selDir.setEnabled(false);
        			HandlerUtil.picup=false;
        			Intent serviceLauncher = new Intent("action.AutoUpPicService");
					stopService(serviceLauncher);
            	}
				// Committed after both branches so the type flag and any imageup change are saved
				// together.
				editor.commit();
			}
		});
		 videoCheck=(TableRow) findViewById(R.id.videocheck);
		 // Same handling as the photo row, for the video box and its flag.
		 videoCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					SharedPreferences.Editor editor=preferencest.edit();
					if(vCheck.isChecked()){
						vCheck.setChecked(false);
						editor.putString(uid+"isvideoup", "0");
					}else{
						vCheck.setChecked(true);
						editor.putString(uid+"isvideoup", "1");
					}
					if(!pCheck.isChecked()&&!vCheck.isChecked()){
	            		auto_pic.setImageResource(R.drawable.off);
	        			typeSel.setVisibility(View.GONE);
	        			editor.putString("imageup", "0");
	        			SettingActivity.pic_atuo.setText("关闭");
	        			imageup="0";
	        			picup = "0"; imgeFlag = 1;
	        			CheckUpdateTable.upPicup(contexts, uid, wifis, imageup);
	        			
	        			HandlerUtil.picup=false;
	        			selDir.setEnabled(false);
	        			Intent serviceLauncher = new Intent("action.AutoUpPicService");
						stopService(serviceLauncher);
	            	}
					editor.commit();
				}
			});
		 // vCheck is assigned after the listeners are attached; the listeners only read it when
		 // clicked, which happens after onCreate has returned.
		 vCheck= (CheckBox) findViewById(R.id.video_check);
		 // Checkbox states come from the flags read at the start of onCreate, before the reset
		 // below.
		 if(ispicup.equals("1")){
			 pCheck.setChecked(true);
		 }else{
			 pCheck.setChecked(false);
		 }
		 if(isvideoup.equals("1")){
			 vCheck.setChecked(true);
		 }else{
			 vCheck.setChecked(false);
		 }
		 selDir = (TableRow) findViewById(R.id.sel_dir);
		// imageup "1" means uploads are on, so the folder row becomes selectable and the type list
		// is shown; any other value, including the empty default, is treated as off.
		if (imageup.equals("1")) {
			imgeFlag = 0;
			selDir.setEnabled(true);
			auto_pic.setImageResource(R.drawable.on);
			typeSel.setVisibility(View.VISIBLE);
		} else {
			imgeFlag = 1;
			selDir.setEnabled(false);
			auto_pic.setImageResource(R.drawable.off);
			typeSel.setVisibility(View.GONE);
			// When off, both per-user type flags are reset to "0" in preferences.
			editor = preferences.edit();
			editor.putString(uid+"isvideoup","0");
			editor.putString(uid+"ispicup", "0");
			editor.commit();
		}
		setting_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads onlywifi at click time so it can be written back to the table unchanged
				// alongside the new picup.
				SharedPreferences sharedPreferences = getSharedPreferences("ndsuserInfo",	Context.MODE_PRIVATE);
				String wifi=sharedPreferences.getString("onlywifi", "");
				// imgeFlag 0: switching off clears both type flags and stops the upload service.
				if (imgeFlag == 0) {
					picup = "0";
					auto_pic.setImageResource(R.drawable.off);
					imgeFlag = 1;
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("imageup", picup);
					editor.putString(uid+"isvideoup", "0");
					editor.putString(uid+"ispicup", "0");
					editor.commit();
					SettingActivity.pic_atuo.setText("关闭");
					typeSel.setVisibility(View.GONE);
					selDir.setEnabled(false);
					HandlerUtil.picup=false;
					Intent serviceLauncher = new Intent("action.AutoUpPicService");
					stopService(serviceLauncher);
				} else {
					// Switching on checks both types and sets both flags to "1", so turning
					// uploads on starts with photos and video selected.
					picup = "1";
					HandlerUtil.picup=true;
					auto_pic.setImageResource(R.drawable.on);
					SettingActivity.pic_atuo.setText("开启");
					typeSel.setVisibility(View.VISIBLE);
					selDir.setEnabled(true);
					imgeFlag = 0;
					pCheck.setChecked(true);
					vCheck.setChecked(true);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("imageup", picup);
					editor.putString(uid+"isvideoup", "1");
					editor.putString(uid+"ispicup", "1");
					editor.commit();
				}
				// Runs after either branch, so the table's picup matches the switch just set.
				CheckUpdateTable.upPicup(SetAutoPicActivity.this, uid, wifi,picup);
			}
		});
		 // Opening the folder picker finishes this screen, so the service start in the back
		 // handlers does not run on this path.
		 selDir.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					IntentUtil.start_activity(SetAutoPicActivity.this,
					SelDirActivity.class);
					finish();
				}
			});
		 backButton = (ImageView) findViewById(R.id.reback);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The service is started here and in onBackPressed, not when the switch is
					// turned on, so a new setting takes effect when the user leaves.
					if("1".equals(picup)){
						Intent serviceLauncher = new Intent("action.AutoUpPicService");
						startService(serviceLauncher);
						}
					finish();
				}
			});
	}
	@Override
	public void onBackPressed() {
		// Result code 21 is handed to the caller before finishing.
		setResult(21);
			if("1".equals(picup)){
				Intent serviceLauncher = new Intent("action.AutoUpPicService");
				startService(serviceLauncher);
				}
			finish();
	}
}
