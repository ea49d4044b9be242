/*
 * Shows a swipeable series of full-screen guide images with a three-dot page indicator, plus
 * buttons that lead to login and registration. onCreate builds one stretched ImageView per
 * resource id in Constant.ids and hands them to GuidePagerAdapter for the ViewPager. A page
 * listener then moves the highlighted dot and records curPos. The instance is published through
 * the static activity field, and Back opens a quit dialog instead of closing.
 */
package com.solvolia.activity.index;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.solvolia.activity.R;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.activity.reg.RegActivity;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.util.Constant;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 */
public class GuideActivity extends AbstractAsyncActivity {

	private ViewPager pager;
	private Context context;
	/**
	 * The page count follows Constant.ids, while the dot indicator handles only three positions.
	 */
	private int[] ids = Constant.ids;
	private List<View> guides = new ArrayList<View>();
	private ImageView curDot1;
	private ImageView curDot2;
	private ImageView curDot3;
	private int curPos = 0;
	boolean home = false;
	private static final int TO_THE_END = 0; // 滑动到引导页尾部
	private static final int LEAVE_FROM_END = 1; // 从引导页尾部消失
	private static final int LEAVE_TO_HOME = 2; // 离开引导界面
	private int offset;
	private Button login;
	private Button reg;

	/**
	 * Assigned in onCreate so other classes can reach the running instance; it keeps pointing at
	 * that instance until another onCreate replaces it.
	 */
	public static GuideActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_guide);
		context = this;
		activity = this;
		// One ImageView per id, using MATCH_PARENT and FIT_XY, so each image fills the whole page
		// even when its aspect ratio differs.
		for (int i = 0; i < ids.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(ids[i]);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			guides.add(iv);
		}

		curDot1 = (ImageView) findViewById(R.id.cur_dot1);
		curDot2 = (ImageView) findViewById(R.id.cur_dot2);
		curDot3 = (ImageView) findViewById(R.id.cur_dot3);

		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 得到当前版本的版本号
				Tools.getAppVersionCode(GuideActivity.this);

				// The version code result is not stored, and this editor is committed with no
				// edits. LoginActivity then starts without finishing this activity, so Back from
				// login returns here.
				SharedPreferences preferences = getSharedPreferences(
						"ndsuserInfo", 0);
				SharedPreferences.Editor editor = preferences.edit();

				editor.commit();

				Intent intent = new Intent(GuideActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});

		reg = (Button) findViewById(R.id.reg);
		reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 得到当前版本的版本号
				Tools.getAppVersionCode(GuideActivity.this);

				SharedPreferences preferences = getSharedPreferences(
						"ndsuserInfo", 0);
				SharedPreferences.Editor editor = preferences.edit();

				editor.commit();

				// Follows the same steps as the login button, but ends in RegActivity.
				Intent intent = new Intent(GuideActivity.this, RegActivity.class);
				startActivity(intent);
			}
		});

		GuidePagerAdapter adapter = new GuidePagerAdapter(guides);
		pager = (ViewPager) findViewById(R.id.contentPager);
		pager.setAdapter(adapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// dot2_w marks the current page and dot1_w the others. Positions above 2 leave the
				// dots as they were but still update curPos.
				if (position == 0) {
					curDot1.setImageResource(R.drawable.dot2_w);
					curDot2.setImageResource(R.drawable.dot1_w);
					curDot3.setImageResource(R.drawable.dot1_w);
				} else if (position == 1) {
					curDot1.setImageResource(R.drawable.dot1_w);
					curDot2.setImageResource(R.drawable.dot2_w);
					curDot3.setImageResource(R.drawable.dot1_w);
				} else if (position == 2) {
					curDot1.setImageResource(R.drawable.dot1_w);
					curDot2.setImageResource(R.drawable.dot1_w);
					curDot3.setImageResource(R.drawable.dot2_w);
				}
				curPos = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * This is separate from the pager listener above. home becomes true only at the last index of
	 * ids: with three ids, position 2 sets it and 0 or 1 clear it, while any larger position
	 * leaves it unchanged.
	 */
	public void onPageSelected(int position) {
		if (position < ids.length - 1)
			home = false;
		else if (position == ids.length - 1)
			home = true;
	}

	@Override
	public void onBackPressed() {
		// Back shows the quit dialog instead of finishing the activity.
		ShowDialog.showQuitDialog(context);
	}
}
