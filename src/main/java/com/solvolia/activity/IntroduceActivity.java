/*
 * Shows the introduction layout and closes it on a tap: the same click listener is attached to
 * three images and two layouts, and a click on any of them finishes the activity.
 */
package com.solvolia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class IntroduceActivity extends BaseActivity implements View.OnClickListener{

	private ImageView viewone;
	private ImageView viewtwo;
	private ImageView viewthree;
	private RelativeLayout one;
	private RelativeLayout two;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come before the findViewById calls, which return null for views not
		// yet inflated.
		setContentView(R.layout.activity_introduce);
		viewone = (ImageView)findViewById(R.id.familyspace);
		viewtwo = (ImageView)findViewById(R.id.onclicktwo);
		viewthree = (ImageView)findViewById(R.id.onclickthree);
		one = (RelativeLayout)findViewById(R.id.all);
		two = (RelativeLayout)findViewById(R.id.top_relative);
		viewone.setOnClickListener(this);
		viewtwo.setOnClickListener(this);
		viewthree.setOnClickListener(this);
		one.setOnClickListener(this);
		two.setOnClickListener(this);

	}

	// 点击任意区域关闭介绍页
	@Override
	public void onClick(View v) {
		v.getId();
		finish();
	}

	
}
