/*
 * Inflates the upmenu resource into a given menu. optionsItemSelected has an empty body, so
 * selecting an item does nothing here.
 */
package com.solvolia.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.solvolia.activity.R;

/**
 * 
 * 标题栏菜单
 */
public class Up_Menu {

	public void createMenu(Context context, Menu menu) {
		MenuInflater menuIF = new MenuInflater(context);
		menuIF.inflate(R.layout.upmenu, menu);
	}

	public void optionsItemSelected(Context payContext) {
	}
}
