/*
 * Binds a list of maps to grid cells that show each entry's f_name and an image fetched by a
 * FlordImageLoader. The constructor reads the user id, token and space from the ndsuserInfo
 * preferences once and builds the per-user temp folder path. Later changes to those preferences
 * therefore do not reach an existing adapter. getView first puts a placeholder drawable in the
 * cell, then hands the f_id, the ImageView and that path to the loader.
 */
package com.solvolia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;

import java.util.List;
import java.util.Map;

public class ImageFlordAdapte extends BaseAdapter{

	static final String url = Constant.NDS_PICURL;	
    private LayoutInflater mInflater;
    private Context mContext;
    private GridView mListView;
    private String homeSpace;
	private String space;
	String uid;
	String token;
	/**
	 * Per-user folder under external storage, ending in a slash, passed to the loader on every
	 * bind.
	 */
	String path;
    public List<Map<String, Object>> pkInfos;
    public FlordImageLoader imageLoader;
	
	public ImageFlordAdapte(Context context,List<Map<String, Object>> packageInfos,GridView gridview)
	{
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListView =gridview;
		SharedPreferences preferences = context.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
    	uid= preferences.getString("userId", "");
    	homeSpace=preferences.getString("homeSpace", "");
    	space=preferences.getString("space", "");
    	token=preferences.getString("usr_token", "");
    	path = Environment.getExternalStorageDirectory()+"/nds/temp/"+uid+"/";
		 imageLoader = new FlordImageLoader(context,uid,token,space);
		pkInfos = packageInfos;
		
	}
	
	@Override
	public int getCount() {
		return pkInfos == null? 0 :  pkInfos.size();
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
	
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.imagegird_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.fload_textitem);
		ImageView iv = (ImageView) convertView.findViewById(R.id.fload_imageitem);
		// Each map must hold a non-null f_name; toString on a missing value throws, and nothing
		// here catches it.
		title.setText(pkInfos.get(position).get("f_name").toString());
		// The placeholder is set before the load request, so a reused cell drops the previous
		// item's image before the loader is asked for the new one.
		iv.setImageDrawable((Drawable) MyApp.bgArrayList.get(2));
		// String.valueOf turns a missing f_id into the text "null" rather than throwing.
		imageLoader.DisplayImage(String.valueOf(pkInfos.get(position).get("f_id")), iv, path);
		convertView.setTag(Integer.valueOf(position));
		return convertView;
	}



 }
