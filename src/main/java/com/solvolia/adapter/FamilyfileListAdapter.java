/*
 * Binds a list of FileBean entries to rows showing name, size with modified time, owner label, a
 * type icon and a marker for files already cached under external storage. Images with a compressed
 * address get a thumbnail from the Volley ImageLoader. Tapping a row's selector icon opens a
 * FamilyPopMenu for that row when the network is available. The adapter's latest instance is kept
 * in a static field and passed to the menu, and the type icon Drawable is kept in a shared static
 * field.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.familyspace.FamilyActivity;
import com.solvolia.activity.familyspace.FamilyPopMenu;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.NetConnection;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FamilyfileListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Backing list for every row; getCount, getItem and the popup menu all read it directly.
	 */
	public List<FileBean> pkInfos;
	private Context mContext;
	private FamilyActivity homeActivity;
	public ImageLoader imageLoader;
	private ListView mListView;
	/**
	 * Set in the constructor, so it always refers to the most recently created adapter, which the
	 * popup menu receives.
	 */
	private static FamilyfileListAdapter  homeListAdapter;
	
	private static Drawable drawable = null;
	/**
	 * Static icon Drawable shared by all instances, replaced on each bind before it is set on the
	 * row's icon view.
	 */
	private static Drawable selimage = null;
	MyApp myApp;
	private String username;
	private String uid;
	
	private List<String> shareId = new ArrayList<String>();

	
	public FamilyfileListAdapter(Context context,
			List<FileBean> packageInfos,ListView listView,MyApp myapp,String username,String uid,List shareid,
			FamilyActivity homeActivity,ImageLoader imageLoader) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		this.mListView=listView;
		this.imageLoader = imageLoader;
		pkInfos = packageInfos;
		this.myApp= myapp;
		this.username = username;
		this.uid = uid;
		this.imageLoader=imageLoader;
		this.shareId = shareid;
		this.homeActivity = homeActivity;
		homeListAdapter=this;
	}
	public List<FileBean> getPkInfos() {
		return pkInfos;
	} 
	public void setPkInfos(List<FileBean> pkInfos) {
		this.pkInfos = pkInfos;
	}	

	public int getCount() {
		return pkInfos.size();
	}

	public Object getItem(int position) {
		return pkInfos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * New rows store each child view under its own id key; recycled rows rebuild a holder from
	 * those keys. Any exception during binding is caught and a toast saying "system error" is
	 * shown instead of the row failing.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				
				holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
				holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
				holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
				holder.tv_package = (TextView) convertView
						.findViewById(R.id.lv_parketname);
				holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
				holder.lv_frame = (ImageView) convertView
						.findViewById(R.id.list_imageitemshow);
				
				
				// The plain tag holds the row position and is overwritten on each bind.
				convertView.setTag(position);		
				
				convertView.setTag(R.id.lv_file_name, holder.tv_appname);
				convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
				convertView.setTag(R.id.lv_parketname, holder.tv_package);
				convertView.setTag(R.id.lv_icon,holder.iv);
				convertView.setTag(R.id.lv_sel, holder.sel);
				convertView.setTag(R.id.list_imageitemshow, holder.lv_frame);
			
			} else {				
				
				convertView.setTag(position);		
				holder = new ViewHolder();
				holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
				holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
				holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
				holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
				holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
				holder.lv_frame = (ImageView) convertView.getTag(R.id.list_imageitemshow);

			}
			
			homeAdapter(convertView, position, holder);
		} catch (Exception e) {
			e.printStackTrace();
		 ShowDialog.showMessageInToast(mContext,"系统错误",false);
		}
		return convertView;
	}
	
	/**
	 * Fills one row from pkInfos[position]; a null name, mime, owner name or modify time throws
	 * here and falls into getView's catch.
	 */
	private void homeAdapter(View convertView, int position, ViewHolder holder) {

		holder.tv_appname.setText(pkInfos.get(position).getF_name());
			
        String mime=pkInfos.get(position).getF_mime();
        String size;
        // A missing size is treated as "0" so the parseLong below does not fail.
        if(pkInfos.get(position).getF_size()==null){
        	size="0";
        }else{
        	size=pkInfos.get(position).getF_size();
        } 
		String usernames=pkInfos.get(position).getF_owner_name();	
		// The level from the mime type picks the icon: level 1 uses entry 0 of MyApp.bgArrayList,
		// any other level uses the entry at its own index.
		int level = SystemInfo.getLevel(mime);
		if(level==2)
		{			
			selimage = (Drawable) MyApp.bgArrayList.get(2);
		} 
		// parseLong throws for a non-numeric parent id, which ends the bind early.
		long parentid = Long.parseLong(pkInfos.get(position).getF_pid());
		pkInfos.get(position).getF_name().trim();
		String fid = pkInfos.get(position).getF_id();
		String fname = pkInfos.get(position).getF_name();
		// Cache path built from external storage, the user id, the file id's hashCode and the file
		// name; if that file exists, the marker frame is shown.
		String imageurl=Environment.getExternalStorageDirectory() + "/nds/"
				+ "temp/" + uid + "/" + fid.hashCode() + fname;
		File file=new File(imageurl);
		if(file.isFile()){
			holder.lv_frame.setVisibility(View.VISIBLE);
		}else{
			holder.lv_frame.setVisibility(View.INVISIBLE);
		}
		
		if(level==1){
			selimage = (Drawable) MyApp.bgArrayList.get(0);	
			holder.iv.setImageDrawable(selimage);
		}else{
			selimage = (Drawable) MyApp.bgArrayList.get(level);	
			holder.iv.setImageDrawable(selimage);
		}
		// Called before any new request is attached with RowThumbnail.hold below, since this
		// ImageView may come from a recycled row.
		RowThumbnail.cancel(holder.iv);
		
		String shareid = pkInfos.get(position).getF_pids();
		
		// The position is stored as a string on the selector so the click handler can read the row
		// index back from the view.
		holder.sel.setTag(position+"");	
		holder.sel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean netflagt = NetConnection.isNetworkAvailable(mContext);
				if(netflagt){
					// The popup gets the whole list and the row index, not a copy of the entry.
					int index = Integer.parseInt(v.getTag().toString());
					FamilyPopMenu showPopMenu=new FamilyPopMenu(pkInfos,homeListAdapter
							,homeActivity,mContext,mListView);
					showPopMenu.showPopupWindow(index, v);
	                    }else {
	            			ShowDialog.showMessageInToast(mContext, "网络异常", true);
	            		} 
			}
		});	
		String timedate=pkInfos.get(position).getF_modify();
		
		// Drops the seconds from the timestamp, e.g. "12:30:45" becomes "12:30"; the "deleting..."
		// placeholder is left as it is because it has no colon to cut at.
		if(!timedate.equalsIgnoreCase("正在删除...")){		
			timedate=timedate.substring(0, timedate.lastIndexOf(":"));
		}
		// Directories show only the time; files show the formatted size followed by the time.
		if(mime.equals("directory")){
			holder.tv_packagename.setText(timedate);
		}else{
			holder.tv_packagename.setText(StringUtil.FormetFileSize(Long
					.parseLong(size))
					+ "   " + timedate);
			
			 //判断文件格式
	        if((fname.toLowerCase().endsWith(".bmp") 
	        		|| fname.toLowerCase().endsWith(".png")
	        		|| fname.toLowerCase().endsWith(".jpg") 
	        		|| fname.toLowerCase().endsWith(".gif")
	        		|| fname.toLowerCase().endsWith(".jpeg")) 
	        		&& pkInfos.get(position).getF_mime().indexOf("bad") < 0){
	        	 // Only image names whose mime does not contain "bad" and that have a non-empty
	        	 // compressed address get a thumbnail request.
	        	 if (pkInfos.get(position).getCompressaddr() != null && !"".equals(pkInfos.get(position).getCompressaddr())) {
	        		String picname=String.valueOf(pkInfos.get(position).getCompressaddr());
	        		Log.e(fname, pkInfos.get(position).getCompressaddr());
	        		holder.iv.setTag(url+picname);
	        		// The listener uses 0 for both the default and error images, so the type icon
	        		// set above stays until the thumbnail arrives.
	        		ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.iv, 0, 0);
	        		RowThumbnail.hold(holder.iv, imageLoader.get(url+picname, imageListener));
	        		}
	        }
		}
		
	
		// Owner label order: "self" when the owner matches the current user ignoring case, then
		// the remark, then the nickname, each skipped when null, empty or the text "null", and
		// finally the raw owner name.
		if (usernames.equalsIgnoreCase(username)) {
			// 文件的所属用户名与当前用户名相同
			holder.tv_package.setText(" 自己");// 设置文件主人名称
		} else if (pkInfos.get(position).getF_owner_remark() != null
				&& !"".equals(pkInfos.get(position).getF_owner_remark())
				&& !"null".equals(pkInfos.get(position).getF_owner_remark())) {
			holder.tv_package.setText(" "
					+ pkInfos.get(position).getF_owner_remark());
		} else if(pkInfos.get(position).getF_owner_nickname() != null
				&& !"".equals(pkInfos.get(position).getF_owner_nickname())
				&& !"null".equals(pkInfos.get(position).getF_owner_nickname())) {
			holder.tv_package.setText(" "
					+ pkInfos.get(position).getF_owner_nickname());
  
		} else{
		holder.tv_package.setText(" "
				+ usernames);
		}
	
		
		convertView.setTag(position);
		
	}

	static class ViewHolder {

		TextView tv_appname;
		TextView tv_packagename;
		TextView tv_package;
		ImageView sel;

		ImageView iv;
		ImageView lv_frame;
	}

	 static final String url = Constant.NDS_PICURL;
	

}
