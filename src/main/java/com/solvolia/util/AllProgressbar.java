package com.solvolia.util;

import android.app.Dialog;
import android.content.Context;

import com.solvolia.activity.R;

/**
 * One shared round progress dialog. Call both methods on the UI thread (callers post through
 * Handlers).
 */
public class AllProgressbar {
	private static Dialog mDialog;

	/**
	 * 显示进度框，内容为给定布局；已显示的进度框先关闭
	 */
	public static void showRoundProcessDialog(Context context, int layout) {
		cutRoundProcessDialog();
		Dialog dialog = new Dialog(context, R.style.edit_AlertDialog_style);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		mDialog = dialog;
		dialog.show();
	}

	/**
	 * 关闭进度框；没有显示时什么也不做
	 */
	public static void cutRoundProcessDialog() {
		Dialog dialog = mDialog;
		mDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The owning activity's window is already gone.
				e.printStackTrace();
			}
		}
	}
}
