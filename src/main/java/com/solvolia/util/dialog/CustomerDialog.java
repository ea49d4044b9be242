/*
 * An AlertDialog whose body is a single black 24sp TextView built in code. onCreate sets that view
 * before calling super.onCreate, so the alert lays it out as content.
 */
package com.solvolia.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class CustomerDialog extends AlertDialog{
	private Context context;
	
	
	public CustomerDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TextView tipTextView = new TextView(context);
		tipTextView.setText("这是一个自定义对话框");
		tipTextView.setTextSize(24f);
		tipTextView.setTextColor(Color.BLACK);
		setView(tipTextView);
		super.onCreate(savedInstanceState);
	}

}
