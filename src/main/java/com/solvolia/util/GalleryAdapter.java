package com.solvolia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.image.MyImageView;
import com.solvolia.activity.image.ViewImageActivity;
import com.solvolia.android.adapter.BigImageLoader;

import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;

public class GalleryAdapter extends BaseAdapter {
	private Context context;
	List<Map<String, Object>> pkInfos;
	private int DownedFileLength = 0;
	MyApp myApp;
	GetMethod getMethod = new GetMethod();
	private String uid;
	private String token;
	MyImageView view = null;
	private ProgressBar first;
	private Activity activity;
	final static String url = Constant.NDS_PICURL;
	public Bitmap bmp;
	public BigImageLoader imageLoader;
	final Handler cwjHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			first.setVisibility(View.GONE);
			notifyDataSetChanged();
		}
	};

	public GalleryAdapter(Context context, List<Map<String, Object>> list,
			Activity activity, String uid, String token, ProgressBar first) {
		this.context = context;
		this.activity = activity;
		pkInfos = list;
		this.uid = uid;
		this.token = token;
		this.first = first;
		imageLoader = new BigImageLoader(context);

	}

	public GalleryAdapter(Context context, Bitmap bmp) {
		this.context = context;
		this.bmp = bmp;
		pkInfos = (List) myApp.getPicList();
	}

	public int getCount() {

		return pkInfos.size();
	}

	public Object getItem(int position) {

		return position;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {

			view = new MyImageView(context, 1024, 768);
			String pic = pkInfos.get(position).get("compressaddr").toString();
			view.setImageBitmap(ViewImageActivity.IMAGE_LOAD);
		
			first.setVisibility(View.GONE);
			view.setBackgroundColor(0xff000000);
			view.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));

			// These static fields are overwritten on every getView call, so they hold whichever
			// item was built last.
			HandlerUtil.filename = String.valueOf(pkInfos.get(position)
					.get("f_name").toString());
			HandlerUtil.fid = String.valueOf(pkInfos.get(position).get("f_id"));
			HandlerUtil.size = String.valueOf(pkInfos.get(position)
					.get("f_size"));
			HandlerUtil.position = position;
			// The cache file is kept per uid and named by the fid hash code plus the file name.
			String imageurl = Environment.getExternalStorageDirectory()
					+ "/nds/temp/" + uid + "/bigImageloader/"
					+ HandlerUtil.fid.hashCode() + HandlerUtil.filename;
			
			// f_size must be an Integer, or the cast throws and the catch returns the placeholder
			// view without loading anything. Integer division truncates: 22020096 bytes (21 MiB)
			// gives 21 and is skipped, while about 20.9 MiB gives 20 and still loads.
			int filesize=(Integer)pkInfos.get(position).get("f_size");
			// images larger than 20 MB are not loaded
			if(filesize/1024/1024>20){
				// The toast goes through the handler, so it is shown on the looper of the thread
				// that created the adapter.
				Message ms=new Message();
				ms.what=0;
				updateDate.sendMessage(ms);
			}else{
			
			imageLoader.DisplayImage(uid, token, HandlerUtil.fid, imageurl,
					view, first, url + pic, context);
			}
			
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	
	
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ShowDialog.showMessageInToast(context, "原图大于20M，不能正常查看!", true);
				break;
			default:
				break;
			}
		}
	};
	
	
	
	

}
