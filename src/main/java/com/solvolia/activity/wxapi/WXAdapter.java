/*
 * List adapter that renders FileBean rows with a name, size and modification time, a type icon, an
 * optional remote thumbnail, a selection radio button for files, and a marker when a local copy
 * exists. getView inflates or reuses a row, rebuilds a ViewHolder from view tags, and passes it to
 * homeAdapter. homeAdapter reads the bean at that position and fills every child. The list is the
 * pkInfos field, which setPkInfos replaces, and the latest constructed instance is also kept in a
 * static field.
 */
package com.solvolia.activity.wxapi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.List;

public class WXAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Each new instance overwrites this, so it refers to the most recently constructed adapter.
	 */
	private static WXAdapter homeListAdapter;
	private static Drawable drawable = null;
	private static Drawable selimage = null;
	private String username;
	MyApp myApp;
	private String uid;
	static final String url =Constant.NDS_PICURL;
	private ListView mListView;
	public ImageLoader imageLoader;
	private HomeTopActivity homeActivity;	
	private int state;
	String currents;
	// 存放文件的列表
	public List<FileBean> pkInfos;

	public WXAdapter(Context context, List<FileBean> packageInfos,
			ListView listView, MyApp myapp, String username, String uid, HomeTopActivity homeActivity,int state,ImageLoader imageLoader) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListView = listView;
		pkInfos = packageInfos;
		myApp = myapp;
		this.username = username;
		this.uid = uid;
		this.imageLoader=imageLoader;
		this.homeActivity=homeActivity;
		this.state=state;
		homeListAdapter=this;
	}

	public List<FileBean> getPkInfos() {
		return pkInfos;
	}

	public void setPkInfos(List<FileBean> pkInfos) {
		this.pkInfos = pkInfos;
	}

	@Override
	public int getCount() {
		return pkInfos.size();
	}

	@Override
	public Object getItem(int arg0) {
		return pkInfos.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is printed and swallowed, so a bad bean leaves its row
		// partly filled instead of stopping the list.
		try {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.wx_item, null);

				holder = new ViewHolder();

				holder.tv_appname = (TextView) convertView
						.findViewById(R.id.lv_file_name);
				holder.tv_packagename = (TextView) convertView
						.findViewById(R.id.lv_file_modify);
				holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);

				holder.tv_package = (TextView) convertView
						.findViewById(R.id.lv_parketname);
				holder.sel = (RadioButton) convertView
						.findViewById(R.id.lv_sel);
				holder.lv_frame=(ImageView) convertView.findViewById(R.id.list_imageitemshow);

				// The plain tag holds the row position and is rewritten on every bind; the child
				// views go under keyed tags so a reused row can find them again.
				convertView.setTag(Integer.valueOf(position));

				convertView.setTag(R.id.lv_file_name, holder.tv_appname);

				convertView.setTag(R.id.lv_file_modify,
						holder.tv_packagename);

				convertView.setTag(R.id.lv_parketname,
						holder.tv_package);

				convertView.setTag(R.id.lv_icon, holder.iv);
				convertView.setTag(R.id.lv_sel, holder.sel);
				convertView.setTag(R.id.list_imageitemshow, holder.lv_frame);

			} else {
				convertView.setTag(Integer.valueOf(position));
				
				 // A new holder is built on each reuse from the keyed tags, except tv_package,
				 // which is looked up again by id.
				 holder=new ViewHolder();
				 holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
				 holder.tv_packagename = (TextView)convertView.getTag(R.id.lv_file_modify);
				 holder.tv_package = (TextView) convertView
							.findViewById(R.id.lv_parketname);
				 holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
				 holder.sel = (RadioButton) convertView.getTag(R.id.lv_sel);
				 holder.lv_frame=(ImageView) convertView.getTag(R.id.list_imageitemshow);


			}
			homeAdapter(convertView, position, holder);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
	private void  homeAdapter(final View convertView, final int position, ViewHolder holder){
		{
			holder.tv_appname.setText(pkInfos.get(position).getF_name());
			String type = pkInfos.get(position).getF_mime();
			// A missing size counts as "0", so Long.parseLong below still gets a number for files.
			String size =pkInfos.get(position).getF_size()==null ? "0":pkInfos.get(position).getF_size();
			String level = pkInfos.get(position).getF_owner_name();
			// A non-numeric parent id throws NumberFormatException here, which getView catches
			// before the later fields are set.
			long fid_tpid=Long.parseLong(pkInfos.get(position).getF_pid());
			String name=pkInfos.get(position).getF_name();
			String fid=pkInfos.get(position).getF_id();
			String fname=name;

			// Path of a local copy; for example fid "42" (hashCode 1662) and name "a.jpg" give
			// .../nds/temp/<uid>/1662a.jpg.
			String imageurl = Environment.getExternalStorageDirectory()+"/nds/temp/"
					+ uid+"/"+fid.hashCode()+fname;
			File file=new File(imageurl);
			if(file.isFile()){
				holder.lv_frame.setVisibility(View.VISIBLE);
			}else{
				holder.lv_frame.setVisibility(View.INVISIBLE);
			}

			// The level picks the row icon from MyApp.bgArrayList, and it is set before any
			// thumbnail request, so a recycled row shows the type icon rather than the previous
			// row's picture until an image arrives.
			int levels = SystemInfo.getLevel(type);
			selimage = (Drawable) MyApp.bgArrayList.get(levels);
			RowThumbnail.cancel(holder.iv);
			holder.iv.setImageDrawable(selimage);	

			// Only level 2 with a non-empty compressaddr requests a thumbnail at the picture URL
			// plus that address; passing 0 for both the default and error images makes Volley
			// leave the icon in place until the bitmap loads.
			if(levels==2){
				if(pkInfos.get(position).getCompressaddr()==null || 	"".equals(pkInfos.get(position).getCompressaddr())){
					
				}else{
					String	picname=pkInfos.get(position).getCompressaddr();
					ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.iv, 0, 0);
					RowThumbnail.hold(holder.iv, imageLoader.get(url+picname, imageListener));
				}

			}
			holder.sel.setTag(position+"");
			String timedate = pkInfos.get(position).getF_modify();
			// Directories show only the time and hide the radio button. Other entries show the
			// formatted size, three spaces and the time, and restore the check state from the
			// bean, because the button may come from another row. A null mime type throws here and
			// is caught in getView.
			if (type.equals("directory")) {
				holder.tv_packagename.setText(timedate);
				holder.sel.setVisibility(View.GONE);
			} else {
				holder.sel.setVisibility(View.VISIBLE);
				holder.tv_packagename.setText(StringUtil
						.FormetFileSize(Long.parseLong(size))
						+ "   " + timedate);
				holder.sel.setChecked(pkInfos.get(position).isCheck());
			}
		}
		convertView.setTag(Integer.valueOf(position));
	}

	static class ViewHolder {
		TextView tv_appname;
		TextView tv_package;
		TextView tv_packagename;
		ImageView iv;
		RadioButton sel;
		ImageView  lv_frame;
	}

}
