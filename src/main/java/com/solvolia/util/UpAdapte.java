/*
 * Feeds a grid with six fixed drawable icons. The constructor builds pkInfos from mImageIds
 * through getList, one map per icon. getCount reports the size of pkInfos, but getView draws by
 * indexing mImageIds directly with the position, so the two must stay the same length.
 */
package com.solvolia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.solvolia.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpAdapte extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	@SuppressWarnings("unused")
	private GridView listView;
	private Integer[] mImageIds = { R.drawable.pic1, R.drawable.med1, R.drawable.muc1, R.drawable.doc1, R.drawable.apk1,
			R.drawable.file1 };
	public List<Map<String, Object>> pkInfos;

	public UpAdapte(Context c, GridView listview) {
		mInflater = LayoutInflater.from(c);
		context = c;
		listView = listview;

		pkInfos = getList();
	}

	@Override
	public int getCount() {
		return pkInfos != null ? pkInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pkInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call, so any recycled convertView passed in is
		// replaced rather than refilled.
		convertView = mInflater.inflate(R.layout.upadapte, null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.up_imageitem);
		// The icon comes from mImageIds, not from the pkInfos map, so position must be below
		// mImageIds.length.
		Drawable selimage = context.getResources().getDrawable(mImageIds[position]);
		iv.setImageDrawable(selimage);
		// Tags the cell with its position, so code holding only the view can recover its index.
		convertView.setTag(position);
		return convertView;
	}

	private List<Map<String, Object>> getList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < mImageIds.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Each map holds the drawable id under the key "ioc"; for example, index 0 maps to
			// R.drawable.pic1.
			map.put("ioc", mImageIds[i]);
			list.add(map);
		}
		return list;
	}
}
