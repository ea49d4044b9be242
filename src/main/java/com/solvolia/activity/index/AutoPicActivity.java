/*
 * Shows the automatic photo backup prompt and records the user's choice. Both buttons read the
 * same toggle, ischeck, to derive the "onlywifi" flag. Each writes that flag and the backup flags
 * into the "ndsuserInfo" preferences, registers the DCIM folders through CheckUpdateTable, calls
 * SettingActivity's refreshPic and finishes. Only the confirm button also starts the backup
 * service. The wifi toggle mirrors its state into SettingActivity's static wifi_image, and Back is
 * swallowed, so the user has to leave through one of the two buttons.
 */
package com.solvolia.activity.index;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.IntroduceActivity;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.setting.SettingActivity;
import com.solvolia.activity.upload.DirectoryInfo;
import com.solvolia.activity.upload.FileScan;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.SysApplication;
import com.solvolia.util.media.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 简介：自动备份
 * 
 */
public class AutoPicActivity extends AbstractAsyncActivity
{
    protected static final String TAG = AutoPicActivity.class.getSimpleName();
    /**
     * Static, so these lists live for the whole process and are shared by every instance; no code
     * in this class fills or reads them.
     */
    public static ArrayList<Constant.ImageFolderInfo> imageFolders = new ArrayList<Constant.ImageFolderInfo>(); // 图片文件夹列表
    public static ArrayList<DirectoryInfo.DirectoryInfos> directoryInfos = new ArrayList<DirectoryInfo.DirectoryInfos>();
    private ImageView close;
    private TextView wifiChekc;
    private Button sur;
    private String uid;
    private String homeSpace;
    private String space;
    private String token;
    /**
     * The default "0" is replaced in onCreate by the stored "firstintrod" value, which is "" when
     * the key was never written; both "0" and "" count as not yet introduced.
     */
    private String FirstIntrodis = "0";
    /**
     * Starts true; the click handlers map true to onlywifi "0" and false to "1".
     */
    private boolean ischeck = true;
    private MyApp myApp;

    private Context context;
    private FileScan fileScaner;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MyApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_auto_photo);
	    SysApplication.getInstance().addActivity(this);
        // Mode 0 is Context.MODE_PRIVATE. Every read and write in this class uses this same file,
        // and some keys are prefixed with the uid read here, so an empty uid yields keys like
        // "defultPic".
        SharedPreferences localSharedPreferences = getSharedPreferences("ndsuserInfo", 0);
        uid = localSharedPreferences.getString("userId", "");
	    homeSpace=localSharedPreferences.getString("homeSpace", "");
	    space=localSharedPreferences.getString("space", "");
	    token=localSharedPreferences.getString("usr_token", "");
    	myApp=(MyApp) getApplicationContext();     
        FirstIntrodis = localSharedPreferences.getString("firstintrod", "");
        
    	close=(ImageView) findViewById(R.id.pic_close);
    	close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This first call always passes "0","0"; the call below repeats it with the flag
				// derived from ischeck.
				CheckUpdateTable.upPicup(AutoPicActivity.this, uid, "0","0");
				
				String isonlywifi="0";//只有在wifi下备份照片
				if (!ischeck) {
					isonlywifi="1";
				} 
				
				SharedPreferences preferences=getSharedPreferences("ndsuserInfo", 0);
				
				CheckUpdateTable.upPicup(AutoPicActivity.this, uid, isonlywifi,"0");
				List<String> paths1=new ArrayList<String>();
				// These five DCIM paths match the confirm handler's list, so dismissing and
				// confirming register the same folders. The target name is "/手机照片/" plus phone_dir
				// plus Build.MODEL; for example, a model "Pixel 7" gives a name ending in "Pixel
				// 7".
				paths1.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM");
				paths1.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera");
		    	paths1.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/100ANDRO");
		    	paths1.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/100MEDIA");
		    	paths1.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/142MEDIA");
		    	CheckUpdateTable.insertPhotoPath(context,uid, "", "/手机照片/"+getResources().getString(R.string.phone_dir)+Build.MODEL, paths1, "0", null);
		    
		    	SharedPreferences.Editor editor=preferences.edit();
				editor.putString("onlywifi", isonlywifi);
		    	editor.putString("imageup", "0");
		    	editor.putString("isCancel","0");
		    	
		    	// Prefixed with uid, so each user keeps separate flags; dismissing sets all three
		    	// to "0", while confirming sets them to "1".
		    	editor.putString(uid+"defultPic", "0");
		    	editor.putString(uid+"isvideoup", "0");
		    	editor.putString(uid+"ispicup", "0");
		    	// The introduction opens only while the stored flag is "0" or empty; "1" is saved
		    	// in the same commit.
		    	if (FirstIntrodis.equals("0")||FirstIntrodis.equals("")) {
					IntentUtil.start_activity(AutoPicActivity.this,
							IntroduceActivity.class);
					editor.putString("firstintrod", "1");

				}
				// commit writes synchronously, so the flags are stored before refreshPic and
				// finish run.
				editor.commit();
				
				// Needs SettingActivity.settingActivity to hold a live instance, and runs after
				// the commit so anything reading these preferences sees the new values.
				SettingActivity.settingActivity.refreshPic();
				finish();
				
			}
		});
    	
    	wifiChekc = (TextView) findViewById(R.id.wifi_check);
    	wifiChekc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Each click flips ischeck and swaps the icon: true to false shows wifi_check1 and
				// sets SettingActivity's wifi image to off, while false to true shows wifi_check
				// and on.
				if (ischeck) {
					
					Drawable checkBoxLeft1 = getResources()
							.getDrawable(R.drawable.wifi_check1);
					// setCompoundDrawables draws using the drawable's bounds, so they must be set
					// first or the icon has zero size.
					checkBoxLeft1.setBounds(0, 0,
							checkBoxLeft1.getMinimumWidth(),
							checkBoxLeft1.getMinimumHeight());
					wifiChekc.setCompoundDrawables(checkBoxLeft1, null, null, null);
					SettingActivity.wifi_image.setImageResource(R.drawable.off);
					ischeck = false;
					
				} else {
					
					Drawable checkBoxLeft1 = getResources()
							.getDrawable(R.drawable.wifi_check);
					checkBoxLeft1.setBounds(0, 0,
							checkBoxLeft1.getMinimumWidth(),
							checkBoxLeft1.getMinimumHeight());
					wifiChekc.setCompoundDrawables(checkBoxLeft1, null, null, null);
					ischeck = true;
					SettingActivity.wifi_image.setImageResource(R.drawable.on);
					
				}
			 
			}
		});
    	
    	sur=(Button) findViewById(R.id.auto_sur);
    	sur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same mapping as in the close handler: ischeck true gives "0", false gives "1".
				String isonlywifi="0";//只有在wifi下备份照片
				if (!ischeck) {
					isonlywifi="1";
				} 
				
				SharedPreferences preferences=getSharedPreferences("ndsuserInfo", 0);
				SharedPreferences.Editor editor=preferences.edit();
				editor.putString("onlywifi", isonlywifi);
		    	editor.putString("imageup", "1");
		    	editor.putString("isCancel", "0");
		    	editor.putString(uid+"defultPic", "1");
		    	editor.putString(uid+"isvideoup", "1");
		    	editor.putString(uid+"ispicup", "1");
		    	if (FirstIntrodis.equals("0")||FirstIntrodis.equals("")) {
					IntentUtil.start_activity(AutoPicActivity.this,
					IntroduceActivity.class);
					editor.putString("firstintrod", "1");
		
			    }
				// Unlike the close handler, this one commits the preferences before upPicup and
				// insertPhotoPath run.
				editor.commit();
				
				CheckUpdateTable.upPicup(AutoPicActivity.this, uid, isonlywifi,"1");
				List<String> paths=new ArrayList<String>();
				paths.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM");
			    paths.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera");
			    paths.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/100ANDRO");
			    paths.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/100MEDIA");
			    paths.add(Environment.getExternalStorageDirectory().getPath() + "/DCIM/142MEDIA"); 
			    CheckUpdateTable.insertPhotoPath(context,uid, "","/手机照片/"+getResources().getString(R.string.phone_dir)+Build.MODEL, paths, "0", null);
			    SettingActivity.settingActivity.refreshPic();
			    // This intent names only an action, so the service must declare
			    // "action.AutoUpPicService" for startService to reach it; it starts after imageup
			    // "1" is stored.
			    Intent intent=new Intent("action.AutoUpPicService"); 
            	startService(intent);
			    finish();
		   }
	   });
	}

    /**
     * Empty override: Back does nothing, so the screen closes only through the close or confirm
     * button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return super.onOptionsItemSelected(item);
    }

  /**
   * Its handleMessage is empty, so any message sent here is dropped; the handler binds to the
   * looper of the thread that creates the activity.
   */
  Handler updateDate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          
        }
    };

}
