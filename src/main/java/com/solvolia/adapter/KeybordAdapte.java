/*
 * Feeds the number pad's key labels to a grid. getCount and getItem read the stored list directly,
 * and getView fills one grid_item cell per position with that position's string.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolia.activity.R;

import java.util.List;

/**
 * Keys of the number pad on the password screen: one label per cell, in the order of the list.
 */
public class KeybordAdapte extends BaseAdapter {

	private List<String> list;
	private LayoutInflater inflater;

	public KeybordAdapte(List<String> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids stay tied to labels only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView key;
		// A recycled cell is reused as it is, and only a missing one is inflated, unattached,
		// since the grid adds it itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
		}
		key = (TextView) convertView.findViewById(R.id.item_key);
		key.setText(list.get(position));
		return convertView;
	}

}
