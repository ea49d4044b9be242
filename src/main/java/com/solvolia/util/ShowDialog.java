/*
 * Static helpers for the app's dialogs and toasts: a quit confirmation, a simple alert, one shared
 * spinner progress dialog, and toasts that work from any thread. State lives in static fields, so
 * only one progress dialog is tracked at a time, and closeProgressDialog needs an earlier
 * showProgressDialog. The quit dialog's confirm button clears stored selection values, moves to
 * the home screen and ends the process.
 */
package com.solvolia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solvolia.activity.R;

/*
 * 这个类是用于显示对话框
 */
public class ShowDialog {

	private static ProgressDialog mProgressDialog;
	static Button sureButton;
	static Button cancelButton;
    /**
     * Overwritten by each showQuitDialog call; the confirm listener reads it at click time, so it
     * uses the context of the latest call.
     */
    private static Context my_context;
	
	/*
	 * 退出程序的提示信息中看
	 * */
	public static void showQuitDialog(final Context context)
	{

		my_context= context;
		final Dialog dlgs = new Dialog(context,R.style.edit_AlertDialog_style);
		/* 将自定义布局文件设置给dialog */
		dlgs.setContentView(R.layout.exit_nds);
		// The buttons are looked up after show(), from the layout set on the dialog.
		dlgs.show();
		
		sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
		cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
		sureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	
				  SharedPreferences preferences=my_context.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
					
					//获取Editor对象
				    SharedPreferences.Editor editor =preferences.edit();
					
					//设置参数并提交
				    editor.putString("current", "");
					// fileId is reset to a single comma, while current and mimes are emptied.
					editor.putString("fileId", ",");
					editor.putString("mimes", "");
					editor.commit();
				HandlerUtil.sharePic = false;
				new Com_Menu();
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The NEW_TASK flag lets the home screen start from any context, including one
				// that is not an activity; System.exit then ends the process.
				my_context.startActivity(i);
				System.exit(0);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlgs.cancel();
			}
		});
		
	}
	
	/*
	 * 显示提示对话框
	 * */
	public static void showDialog(Context context, String title, String message){
		// An empty title gets the default. The dialog is not cancelable, so only its button closes
		// it.
		if(StringUtil.isEmpty(title)){
			title = "提示";
		}
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(R.drawable.icon)
		.setMessage(message)
		.setPositiveButton("确定", null)
		.setCancelable(false)
		.show();
		
	}
	

	/*
	 * 显示进度变化类的提示框
	 * */
	public static void showProgressDialog(Context context,String title,String msg,int resourceIcon,boolean isCancle){
		// Each call replaces the static reference, so a dialog shown earlier can no longer be
		// closed through closeProgressDialog.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//圆形动画
		mProgressDialog.setIcon(resourceIcon);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
		mProgressDialog.setCancelable(isCancle);
	}
	
	/*
	 * 关闭进度变化类提示框
	 * */
	public static void closeProgressDialog(){
		// Throws if showProgressDialog was never called, since the field is still null.
		mProgressDialog.dismiss();
	}
	
	/*
	 * 以Toast提示短的信息
	 * */
	public static void showMessageInToast(final Context context,final String message,final boolean isLong){
		// A null context is ignored, so no toast is shown. A thread without a looper, such as a
		// task's background work, cannot show one: the toast is posted to the main thread.
		if(context !=null && Looper.myLooper() == null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// On the main thread Looper.myLooper() is set, so this call takes the second
					// branch and shows the toast.
					showMessageInToast(context, message, isLong);
				}
			});
		}else if(context !=null){
			Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 *  取消监听
	 * */
	static class AlertUnQuitListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dismisses the dialog whichever button was pressed.
			dialog.dismiss();
		}
	}
}
