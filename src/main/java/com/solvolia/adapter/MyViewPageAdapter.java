/*
 * Pages Fragments held in the package-visible arraylist; addFragment adds nothing and only calls
 * notifyDataSetChanged, so callers fill arraylist first.
 */
package com.solvolia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyViewPageAdapter extends FragmentPagerAdapter{
	

	ArrayList<Fragment> arraylist=new ArrayList<Fragment>();
	
	public MyViewPageAdapter(FragmentActivity activity) {
		 super(activity.getSupportFragmentManager());
		
	}

	@Override
	public Fragment getItem(int i) {

		return arraylist.get(i);
	}

	@Override
	public int getCount() {
		return arraylist.size();
	}
	public void addFragment(){
		this.notifyDataSetChanged();
	}

}
