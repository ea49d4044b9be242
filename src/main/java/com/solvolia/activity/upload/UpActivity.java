/*
 * Shows four upload choices (image, video, audio, document) and, once external storage is
 * confirmed mounted, opens the matching picker screen with the current folder context passed
 * along. onCreate copies that context (state, homeSpace, fpid, fpids, fpnames) from the launching
 * intent into fields, and each click path copies the fields into a new intent. When storage is not
 * mounted, a message with what=3 goes to the updateDate handler, which shows a toast asking for an
 * SD card.
 */
package com.solvolia.activity.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;
import com.solvolia.util.Up_Menu;

import java.util.List;
import java.util.Map;

/**
 * 功能说明：文件上传选择页面
 */
public class UpActivity extends AbstractAsyncActivity {

	private Context context; //上下文
	private String fpid; //父目录
	private String fpids; //父目录链
	private String fpnames; //父目录名链
	/**
	 * Read from a string extra, so the launcher must send "state" as a numeric string; it is
	 * passed on to the next screen as an int extra.
	 */
	private int state; //判断当前节点是公司还是个人 0:公司;1个人
	private String homeSpace; //判断是否我的空间【1:我的文件;0团队文件】
	MyApp myApp; //全局变量
	private ImageView reback; //返回按钮
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static  UpActivity upactivity; //当前界面的activity
	private ImageView uploadButton;
	private LinearLayout upmuc;///上传音频
	private LinearLayout upmed;///上传视频
	private LinearLayout uppic;///上传图片
	private LinearLayout upfile;///上传文档
    /**
     * Only reached through the getter and setter below; nothing in this class fills it.
     */
    protected List<Map<String, Object>> selFileList;
	Up_Menu upmenu;

	public List<Map<String, Object>> getSelFileList() {
		return selFileList;
	}

	public void setSelFileList(List<Map<String, Object>> selFileList) {
		this.selFileList = selFileList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up);
		context = this;
		upactivity = this;
		// Registered with two application-level activity lists, SysApplication and MyApp.
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		myApp=(MyApp)getApplicationContext();
		// Integer.valueOf throws NumberFormatException if the extra is absent or not a number, so
		// the screen fails to open.
		state = Integer.valueOf(getIntent().getStringExtra("state"));
		homeSpace = getIntent().getStringExtra("homeSpace");
		fpid = getIntent().getStringExtra("fpid");
		fpids = getIntent().getStringExtra("fpids");
		fpnames = getIntent().getStringExtra("fpnames");
		uppic=(LinearLayout) findViewById(R.id.up_uppic);
		upmed=(LinearLayout) findViewById(R.id.up_upmed);
		upmuc=(LinearLayout) findViewById(R.id.up_upmuc);
		upfile=(LinearLayout) findViewById(R.id.up_upfile);
			reback= (ImageView) findViewById(R.id.reback);
			reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		uppic.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				upimage();
			}
		});
		upmed.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				// "med" marks video and "muc" marks audio; both go to the same UpSelecActivity,
				// which tells them apart by the fileType extra.
				upselect("med");
			}
		});
		
		upmuc.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				upselect("muc");
			}
		});
		
		upfile.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				upfile();
			}
		});

	}
	
	 /**
	  * Starts ImageUpActivity only when the storage state equals MEDIA_MOUNTED; any other state,
	  * such as removed or read-only, sends message 3 instead.
	  */
	 private void upimage()
    {
    	   //判断内存卡是否可用   	
    	  	if(Environment.getExternalStorageState()
    	  			.equals(Environment.MEDIA_MOUNTED)){	
				Intent intent = new Intent();
				intent.putExtra("state", state); //判断是公司还是个人
				intent.putExtra("fpid", fpid); //当前节点的父节点
				intent.putExtra("fpnames", fpnames); //父节点链
				intent.putExtra("fpids", fpids); //父节点ID链
				intent.putExtra("homeSpace", homeSpace); //判断是否我的空间【1:我的文件;0:团队文件】
				intent.setClass(this, ImageUpActivity.class);
		    	startActivity(intent);
			 
		}else {
			// The toast is posted through the handler rather than shown directly, so it runs from
			// the main thread's message queue.
			Message msg=new Message();
			msg.what=3;
			updateDate.sendMessage(msg);
		}
    }

	 /**
	  * 功能说明：文件
	  * 说明：判断内存卡是否可用
	  */
	private void upfile() {
		// 判断内存卡是否可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			Intent intent = new Intent();
			intent.putExtra("state", state); //判断是公司还是个人
			intent.putExtra("fpid", fpid); //当前节点的父节点
			intent.putExtra("fpnames", fpnames); //父节点链
			intent.putExtra("fpids", fpids); //父节点ID链
			intent.putExtra("homeSpace", homeSpace); //判断是否我的空间【1:我的文件;0:团队文件】
			// Opens the directory browser used to pick documents, with the same folder extras as
			// the image path.
			intent.setClass(this, UpDirectoryListViewActivity.class);
			startActivity(intent);

		} else {
			Message msg = new Message();
			msg.what = 3;
			updateDate.sendMessage(msg);
		}
	}
	

	 /**
	  * 功能说明：视频或音频文件
	  * 说明：判断内存卡是否可用
	  * 参数：@param virt 视频或音频标识
	  */
	private void upselect(String virt) {
		// 判断内存卡是否可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			Intent intent = new Intent();
			intent.putExtra("state", state); //判断是公司还是个人
			intent.putExtra("fpid", fpid); //当前节点的父节点
			intent.putExtra("fpnames", fpnames); //父节点链
			intent.putExtra("fpids", fpids); //父节点ID链
			// This extra is the only difference from the image and document intents.
			intent.putExtra("fileType", virt); //视频或音频标识
			intent.putExtra("homeSpace", homeSpace); //判断是否我的空间【1:我的文件;0:团队文件】
			intent.setClass(this, UpSelecActivity.class);
			startActivity(intent);

		} else {
			Message msg = new Message();
			msg.what = 3;
			updateDate.sendMessage(msg);
		}
	}
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity;
	 * messages 1 and 2 open and close a round progress dialog, and 3 shows the SD card toast.
	 */
	Handler updateDate = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(UpActivity.this,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(UpActivity.this, "请插入SD卡",
						true);
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back only finishes this screen, the same as the reback button.
		super.finish();
	}
}
