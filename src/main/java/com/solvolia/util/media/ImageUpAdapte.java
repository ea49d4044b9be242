/*
 * Binds the scanned image folders in pkInfos to grid cells that show the folder name, its file
 * count and a thumbnail. The constructor reads the user id from the "ndsuserInfo" preferences and
 * builds a per-user directory under external storage. getView passes that directory to ImageLoader
 * together with the folder's first media id. Each cell is first given a placeholder drawable from
 * MyApp.bgArrayList before the loader is called.
 */
package com.solvolia.util.media;

import android.content.Context;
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
import com.solvolia.util.ImageLoader;

import java.util.List;

import jaltaDor.com.nds.ConfigFile;

/**
 * 图片分类数据
 *
 */
public class ImageUpAdapte extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private GridView listView;
	public ImageLoader imageLoader;
	String path;
	String uid;
	static final String url = ConfigFile.getValue("picurl");
	public List<Constant.ImageFolderInfo> pkInfos;
	String token ;

	public ImageUpAdapte(Context c, List<Constant.ImageFolderInfo> pkInfos, GridView listview) {
		mInflater = LayoutInflater.from(c);
		context = c;
		listView = listview;
		uid = c.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE).getString("userId", "");
		// A uid of "42" gives "<external storage>/nds/temp/42/"; with no stored id the segment is
		// empty.
		path = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/";
		imageLoader = new ImageLoader(context);
		
		this.pkInfos = pkInfos;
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
		// A recycled cell is reused when given, and its title, image and tag are all rewritten
		// below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.imagegird_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.fload_textitem);
		ImageView iv = (ImageView) convertView.findViewById(R.id.fload_imageitem);
		// The title is the name plus the file-path count; for example, "Camera(12)" for a folder
		// with 12 paths.
		title.setText(pkInfos.get(position).name+"("+ pkInfos.get(position).filePathes.size()+")");
		iv.setImageDrawable((Drawable) MyApp.bgArrayList.get(2));
		// Each folder must hold at least one media id, or get(0) throws.
		String meidIds=String.valueOf(pkInfos.get(position).meidIds.get(0));
		int level=2;
		imageLoader.DisplayImage(meidIds, iv,path,level);
		// Tags the cell with its position, so code holding only the view can find which folder it
		// shows.
		convertView.setTag(position);
		return convertView;
	}
}
