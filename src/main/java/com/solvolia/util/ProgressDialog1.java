package com.solvolia.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Download progress dialog (title, horizontal bar, percent) for DownVersion and Controller.
 */
public class ProgressDialog1 extends ProgressDialog {

	public ProgressDialog1(Context context) {
		super(context);
	}
}
