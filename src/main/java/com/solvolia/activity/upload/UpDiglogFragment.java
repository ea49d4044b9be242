/*
 * Offers the same four upload choices as a title-less dialog built from the activity_up layout,
 * and starts the matching picker from the host activity. onAttach stores the host activity, which
 * onClick, upselect and the handler use to launch screens and show toasts, so clicks rely on the
 * fragment being attached. Unlike UpActivity, the intents started here carry no folder context;
 * only the video and audio choice adds a fileType extra.
 */
package com.solvolia.activity.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.ShowDialog;

/**
 * 功能说明：上传类型选择对话框
 */
public class UpDiglogFragment extends DialogFragment implements View.OnClickListener{

	private  Context context;///上下文
	Activity baseActivity;
	private LinearLayout upmuc;///上传音频
	private LinearLayout upmed;///上传视频
	private LinearLayout uppic;///上传图片
	private LinearLayout upfile;///上传文档
	 MyApp myApp;
	public UpDiglogFragment() {
		super();
	}

	/**
	 * A context given here is used to build the dialog; onAttach falls back to the host activity
	 * only when this stays null.
	 */
	public UpDiglogFragment(Context context) {
		super();
		this.context = context;
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		baseActivity=activity;
		if (context == null) {
			context = activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public  Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(context);  
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dialog.setContentView(R.layout.activity_up);  
        dialog.show();
        //扫描sd卡
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
        uppic=(LinearLayout)dialog.findViewById(R.id.up_uppic);
		 upmed=(LinearLayout)dialog.findViewById(R.id.up_upmed);
		 upmuc=(LinearLayout)dialog.findViewById(R.id.up_upmuc);
		 upfile=(LinearLayout)dialog.findViewById(R.id.up_upfile);
        uppic.setOnClickListener(this);
        upmed.setOnClickListener(this);
        upmuc.setOnClickListener(this);
        upfile.setOnClickListener(this);
        return dialog;
	}
	

	public void  onClick(View b)
	{
		// Storage is checked before any choice is handled; if it is not mounted, the dialog stays
		// open and message 3 shows a toast.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if(b==uppic)
			{
				Intent intent = new Intent();
				intent.setClass(baseActivity, ImageUpActivity.class);
		    	baseActivity.startActivity(intent);
			}else 
			if(b==upmed)
			{
				upselect("med");
			}else 
			if(b==upmuc)
			{
				upselect("muc");
			}else 
			if(b==upfile)
			{
				Intent intent = new Intent();
				intent.setClass(baseActivity, UpDirectoryListViewActivity.class);
		    	baseActivity.startActivity(intent);
			}
			// Dismisses after every click made while storage is mounted, including one that
			// matched none of the four views.
			dismiss();
		}else
		{
			Message msg=new Message();
			msg.what=3;
			updateDate.sendMessage(msg);
		}
	}
	
	/**
	 * Has no storage check of its own because onClick checks before calling it.
	 */
	private void upselect(String virt) {
		Intent intent = new Intent();
		intent.putExtra("fileType", virt);
		intent.setClass(baseActivity, UpSelecActivity.class);
		baseActivity.startActivity(intent);
	}
	
	/**
	 * Same message codes as in UpActivity, but the progress dialog and toast are shown on the host
	 * activity.
	 */
	Handler updateDate = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(baseActivity,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(baseActivity, "请插入SD卡",
						true);
			default:
				break;
			}
		}
	};



	
}
