package com.solvolia.activity.index;

import android.view.View;

import com.solvolia.adapter.MyPagerAdapter;

import java.util.List;

/**
 * Pages of the guide: the full-screen guide pictures, in list order.
 */
public class GuidePagerAdapter extends MyPagerAdapter {

	public GuidePagerAdapter(List<View> views) {
		super(views);
	}

}
