/*
 * Binds a list of FileBean entries to grid cells that show a network thumbnail and a marker for
 * files already saved on the device. For each cell, getView reuses or inflates the item layout. It
 * then loads the thumbnail through the shared Volley ImageLoader when the name has an image
 * extension. Last, it checks the local temp folder to decide whether the marker is visible. The
 * local path uses the same folder and fid.hashCode()+name scheme that OpenFileAsync writes to, so
 * a file saved there shows the marker here.
 */
package com.solvolia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.solvolia.activity.R;
import com.solvolia.android.adapter.FileCache;
import com.solvolia.entity.FileBean;

import java.io.File;
import java.util.List;

public class ImageAdapte extends BaseAdapter{

	static final String url = Constant.NDS_PICURL;	
    private LayoutInflater mInflater;
    private Context mContext;
    FileCache fileCache;
    private GridView mListView;
    private LayoutInflater inflater;
    public List<FileBean> pkInfos;
    public com.android.volley.toolbox.ImageLoader imageLoader;
    
	public ImageAdapte(Context context,List<FileBean> packageInfos,GridView gridview,com.android.volley.toolbox.ImageLoader imageloader)
	{
		fileCache = new FileCache(context);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListView = gridview;
		pkInfos = packageInfos;
		 imageLoader = imageloader;
	}
	
	@Override
	public int getCount() {
		// A null list throws inside the try and is swallowed, so the grid then shows zero cells.
		int i = 0;
		try
		{
			i = pkInfos.size();
		}
		catch(Exception e)
		{
		}
		return i;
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
		try
		{
		if(convertView==null)
			{
				convertView = mInflater.inflate(R.layout.imagelist_item, null);
				
			}
		ImageView ivshow = (ImageView)convertView.findViewById(R.id.list_imageitemshow);
		NetworkImageView iv = (NetworkImageView)convertView.findViewById(R.id.fload_imageitem);
		
		String mime = pkInfos.get(position).getF_mime();
        String fname = pkInfos.get(position).getF_name();
        String fid = pkInfos.get(position).getF_id();
    	SharedPreferences preferences = mContext.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
    	String uid= preferences.getString("userId", "");
    	String homeSpace=preferences.getString("homeSpace", "");
    	String space=preferences.getString("space", "");
    	String token=preferences.getString("usr_token", "");
    	fname = pkInfos.get(position).getF_name();
         // Only names ending in .bmp, .png, .jpg, .gif or .jpeg, in any case, get a thumbnail
         // request, and a mime containing "bad" also skips it.
         if(fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") 
        		 || fname.toLowerCase().endsWith(".jpg") || fname.toLowerCase().endsWith(".gif") || fname.toLowerCase().endsWith(".jpeg"))
         {
        	 if(mime.indexOf("bad") < 0 )
            	{
        		 String picname = "";
             	// The ThumbnailM name is preferred; a null or empty one falls back to the
             	// compressed address, and either is appended to NDS_PICURL.
             	if(pkInfos.get(position).getThumbnailM_name()!= null && !"".equals(pkInfos.get(position).getThumbnailM_name()))
             	{
             		picname = pkInfos.get(position).getThumbnailM_name();
             	}  
             	else
             	{
             		picname = pkInfos.get(position).getCompressaddr();
             	}
             	try
             	{
            		iv.setImageUrl(url+picname, imageLoader); 
             	}
             	catch(Exception e)
             	{
             		e.printStackTrace();
             	}
             	
            }
         }
        // Example: fid "abc" has hashCode 96354, so fname "a.png" for user u1 maps to <external
        // storage>/nds/temp/u1/96354a.png.
        String imageurl = Environment.getExternalStorageDirectory()+"/nds/temp/"+uid+"/"+fid.hashCode()+fname;
		File file = new File(imageurl);
		// The marker is made INVISIBLE rather than GONE, so the cell keeps the same layout whether
		// or not the file exists locally.
		if(file.isFile())
		{
			ivshow.setVisibility(View.VISIBLE);
		}
		else
		{
			ivshow.setVisibility(View.INVISIBLE);
		}
		convertView.setTag(Integer.valueOf(position));
	    } 
		catch (Exception e)
		{
	    	// Any failure, such as a null name or mime, is only printed; the view is still
	    	// returned, possibly only partly bound.
	    	e.printStackTrace();
		}
		return convertView;
	}

 }
