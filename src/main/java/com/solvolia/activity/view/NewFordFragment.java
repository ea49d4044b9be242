/*
 * Dialog that asks for a new folder name and hands a valid one, together with the state value
 * given at construction, to the host activity. The host is captured as newFordFragments in
 * onAttach. State survives recreation through the saved bundle, while the context falls back to
 * the activity. Confirming checks network availability, then emptiness, then forbidden characters,
 * and only when all three pass does it hide the keyboard and call the host.
 */
package com.solvolia.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

public class NewFordFragment extends DialogFragment implements View.OnClickListener {

	private EditText filename;
	private newFordFragments newFordFragment;
	private Context context;
	private int state;
	
	public NewFordFragment() {
	}

	/**
	 * Values set here are lost when the framework re-creates the fragment with the no-argument
	 * constructor; only state is restored, in onCreate.
	 */
	public NewFordFragment(Context context,int state){
		this.context=context;
		this.state=state;
	}
	public interface newFordFragments {
		public void newFordFragments(String filename,int state);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement newFordFragments, or this cast throws
		// ClassCastException.
		newFordFragment = (newFordFragments) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("state");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read back in onCreate.
		outState.putInt("state", state);

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built on the context passed to the constructor, or on the hosting
		// activity when the fragment is re-created by the framework.
		if (context == null) {
			context = getActivity();
		}
		final Dialog dlg = new Dialog(context, R.style.edit_AlertDialog_style);
		dlg.setContentView(R.layout.makedir);
		TextView dialogtitle =(TextView) dlg.findViewById(R.id.dialog_title);
		dialogtitle.setText("新建文件夹");
		//获取对话框当前的参数值
		final Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 1.0f;    //设置本身透明度
		lp.dimAmount = 0.5f;      //设置黑暗度
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setWindowAnimations(R.style.edit_AlertDialog_style);
		dlg.show();



		filename=(EditText) dlg.findViewById(R.id.edit_dialog_input);
		filename.setHint("请输入名称");
		Button sureButton= (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
		Button cancelButton=(Button) dlg.findViewById(R.id.edit_dialog_username_cancel);
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean	flag=NetConnection.isNetworkAvailable(context);
				if(flag){
					String name=filename.getText().toString().trim();
					// The name is trimmed first, so input of only spaces counts as empty.
					if(!name.equals("") && name!=null){
						
						// Any of / ? * , : \ " < > | is rejected; for example "a:b" gets the
						// special-character toast and the host is not called.
						if(name.indexOf("/")!=-1|| name.indexOf("?")!=-1|| name.indexOf("*")!=-1|| name.indexOf(",")!=-1|| name.indexOf(":")!=-1
						||name.indexOf("\\")!=-1|| name.indexOf("\"")!=-1|| name.indexOf("<")!=-1|| name.indexOf(">")!=-1|| name.indexOf("|")!=-1){
							ShowDialog.showMessageInToast(context, "文件名不能为特殊字符", true);
						}else{
							InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							// This listener does not dismiss the dialog, so it stays shown after
							// the callback returns.
							newFordFragment.newFordFragments(name,state);
						}
					}else{
						ShowDialog.showMessageInToast(context, "文件名不能为空", true);
					}

				}else{
					ShowDialog.showMessageInToast(context, "网络异常", true);
				}

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
			   imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// cancel rather than dismiss, so any cancel listener on the dialog runs before it
				// closes.
				dlg.cancel();
			}
		});
		
		
		return dlg;
	}


	@Override
	public void onClick(View v) {


	}


}
