/*
 * Hosts two tabs: the upload queue in UplistActivity, which receives the caller's fileType extra,
 * and the finished uploads in UpFinishActivity. Neither tab has indicator text. Each tab is drawn
 * by a background image, and the change listener swaps both images so the selected tab looks
 * distinct.
 */
package com.solvolia.activity.upload;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.util.SysApplication;

public class UploadActivity extends TabActivity {
	
	private TabWidget tabWidget;
	private TabHost tabHost;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upload);
		
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		Intent intent = new Intent(this, UplistActivity.class);
		intent.putExtra("fileType", getIntent().getStringExtra("fileType"));
		
		tabHost = this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("uplist").setIndicator("").setContent(intent));
		tabHost.addTab(tabHost.newTabSpec("upfinish").setIndicator("").setContent(new Intent(this, UpFinishActivity.class)));
		tabHost.setCurrentTab(0);
		
		tabWidget = tabHost.getTabWidget();
		View v = tabWidget.getChildAt(0);
        // Both tabs' bottom padding is trimmed. If the default is P, tab 0 gets P-10, and tab 1
        // copies tab 0's already reduced value minus 10, giving P-20.
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()-10);  
        v.setBackgroundResource(R.drawable.sc3_1);
        View v2 = tabWidget.getChildAt(1);
        v2.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()-10);  
        v2.setBackgroundResource(R.drawable.sc4_2);
        
        // Tab 1's padding is recomputed from tab 0 on each change, and tab 0's padding is not
        // touched here, so it stays at P-20 rather than shrinking further.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
            	if(tabId.equals("uplist")){
	            	View v = tabWidget.getChildAt(0);   
	                v.setBackgroundResource(R.drawable.sc3_1);
	                View v2 = tabWidget.getChildAt(1);
	                v2.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()-10);  
	                v2.setBackgroundResource(R.drawable.sc4_2);
            	}else{
            		View v = tabWidget.getChildAt(0);   
	                v.setBackgroundResource(R.drawable.sc3_2);
	                View v2 = tabWidget.getChildAt(1);
	                v2.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()-10);  
	                v2.setBackgroundResource(R.drawable.sc4_1);
            	}
             }
        });
	}

	/**
	 * Leaving this screen plays the my_alpha and activity_downout animations instead of the
	 * default transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.gc();
		finish();
		overridePendingTransition(R.anim.my_alpha,R.anim.activity_downout);
	}
	
}
