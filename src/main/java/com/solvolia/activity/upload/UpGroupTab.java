/*
 * Hosts UpSelecActivity inside this activity group and passes back presses to it. On each resume
 * it starts or reuses that child under one fixed id and shows the child's window as its own
 * content.
 */
package com.solvolia.activity.upload;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solvolia.util.SysApplication;

/**
 * Hosts UpSelecActivity as an embedded child. group points to the latest created instance until
 * it is destroyed.
 */
public class UpGroupTab extends ActivityGroup{
	public static ActivityGroup group; 
  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Registers this activity with SysApplication's shared instance.
        SysApplication.getInstance().addActivity(this);
        group = this; 
    }  

    @Override
  	public void onBackPressed() {
  		// Uses the static group, not this, so the press goes to the newest group's current child.
  		group.getLocalActivityManager().getCurrentActivity().onBackPressed();
  	}
      
    @Override  
    protected void onResume() {  
        super.onResume();  
        // CLEAR_TOP with the same id lets a repeat resume reuse the existing child entry.
        Intent intent = new Intent(this,UpSelecActivity.class)  
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);          
        Window w = group.getLocalActivityManager().startActivity(  
                "UpSelecActivity", intent);  
        View view = w.getDecorView();  
        group.setContentView(view);  
    }  

    @Override
    protected void onDestroy() {
        // Clears the static only if no newer instance has replaced it.
        if (group == this) {
            group = null;
        }
        super.onDestroy();
    }
}
