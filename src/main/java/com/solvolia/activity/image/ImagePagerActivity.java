/*
 * Shows the pictures from the application's shared list full-screen, one per page, loading each
 * through BigImageLoader into a PhotoView with a local cache file under external storage. Each
 * page selection copies the chosen file's id, name, size, mime type, owner and thumbnail into
 * static fields of HandlerUtil and DonwFile. onActivityResult later reads those static values when
 * the folder picker returns. It then starts the download service, after asking first if the target
 * file already exists. The adapter's instantiateItem fills pkInfosto, which onPageSelected reads,
 * so a page must be instantiated before any selection is handled.
 */
package com.solvolia.activity.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.adapter.BigImageLoader;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.io.File;
import java.util.List;

public class ImagePagerActivity extends AbstractAsyncActivity implements View.OnTouchListener {
	private final static String STATE_POSITION = "STATE_POSITION";

	 /**
	  * Base address that each item's compressed path is appended to when building the image URL.
	  */
	 static final String url = Constant.NDS_PICURL;
	/**
	 * Set from the adapter's list in instantiateItem and read by onPageSelected to find the
	 * selected file.
	 */
	List<FileBean> pkInfosto;
	int position;
	Animation animation = null;
	/**
	 * Display size captured in onCreate; getSize divides image dimensions by these values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	public static ImagePagerActivity myACtivity;
	private String uid;
	private String token;
	private String homeSpace;
	private String space;
	public BigImageLoader imageLoader;
	MyViewPager pager;
	MyApp myApp;
	Context context;
	/**
	 * The caller's "state" extra, 0 when absent; only 0 and 3 leave the share button visible.
	 */
	private int state;
	/**
	 * Kept as a field because the overwrite dialog's confirm listener reads it after
	 * onActivityResult has returned.
	 */
	String dirpath;
	Button sureButton;
	Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_image_pager);
		// 获得  是从那个（圈子文件夹电影等）Activity传来的数据
		state = this.getIntent().getIntExtra("state", 0);
		// The views go into static HandlerUtil fields; onPageSelected updates the title through
		// HandlerUtil.pictitle.
		HandlerUtil.pictitle = (TextView) findViewById(R.id.image_title);
		HandlerUtil.downpic = (TextView) findViewById(R.id.downpic);
		HandlerUtil.sharepic = (TextView) findViewById(R.id.sharepic);
		if(HandlerUtil.sharePic){
			HandlerUtil.sharepic.setVisibility(View.GONE);
		}
		HandlerUtil.delpic = (TextView) findViewById(R.id.delpic);
		// Share is hidden if either HandlerUtil.sharePic is set or the caller's state is not 0 or
		// 3.
		if(state != 0 && state != 3){
			HandlerUtil.sharepic.setVisibility(View.GONE);
		}
		HandlerUtil.button = (LinearLayout) findViewById(R.id.button);
		HandlerUtil.title = (LinearLayout) findViewById(R.id.title);
		context = this;
		myACtivity = this;
		myApp = (MyApp) getApplicationContext();
		// The starting page comes from HandlerUtil.position, set by the caller, not from the
		// intent or the saved state.
		position = HandlerUtil.position;

		// Credentials come from the "ndsuserInfo" preferences; any missing key becomes an empty
		// string.
		SharedPreferences saved = getSharedPreferences("ndsuserInfo", 0);
		imageLoader = new BigImageLoader(context);
		uid = saved.getString("userId", "");
		homeSpace = saved.getString("homeSpace", "");
		space = saved.getString("space", "");
		token = saved.getString("usr_token", "");
	      
        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        
        final BitmapFactory.Options options1 = new BitmapFactory.Options();		
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and allocates
        // no bitmap.
        options1.inJustDecodeBounds = true;	
	    BitmapFactory.decodeResource(this.getResources(), R.drawable.pic_load, options1);
	    int width = options1.outWidth;
	    int height = options1.outHeight;
	    
	    
		// If the bounds are unknown, both dimensions stay non-positive and the options are left as
		// a bounds-only request.
		if (width > 0 && height > 0) {
			int size = getSize(width, height);
			options1.inSampleSize = size;
			options1.inJustDecodeBounds = false;
			options1.inInputShareable = true; // 当系统内存不够的时候图片自动被回收
			options1.inPurgeable = true;
			options1.inPreferredConfig = Bitmap.Config.RGB_565; 
			
		}
		// 设置 view pager
		pager = (MyViewPager) findViewById(R.id.pager);
		pager.requestDisallowInterceptTouchEvent(false);
		// The adapter receives the shared list from MyApp, so pages reflect whatever that list
		// holds at this moment.
		pager.setAdapter(new ImagePagerAdapter(context, myApp.getPicList(), this, uid, token));
		pager.setCurrentItem(position);
		// The listener is added after the initial selection, so the first page fires no
		// onPageSelected. HandlerUtil keeps the caller's values for it, and its title is set here.
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
		HandlerUtil.pictitle.setText(HandlerUtil.filename);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current page index under STATE_POSITION.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * Only onPageSelected acts; the scroll callbacks are left empty.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int val) {
			// Copies the selected item into the static fields that the save flow in
			// onActivityResult reads for the download intent.
			HandlerUtil.fid = pkInfosto.get(val).getF_id();
			HandlerUtil.position = val;
			HandlerUtil.filename = pkInfosto.get(val).getF_name();
	    	HandlerUtil.pictitle.setText(HandlerUtil.filename);
	    	 HandlerUtil.size = pkInfosto.get(val).getF_size();
	    	 DonwFile.mimes = pkInfosto.get(val).getF_mime();
	    	 
	    	 DonwFile.fileId = pkInfosto.get(val).getF_id();
				DonwFile.name = pkInfosto.get(val).getF_name();
				// A size that is not an integer throws NumberFormatException here, after the
				// HandlerUtil fields were already updated.
				DonwFile.size = Integer.valueOf(pkInfosto.get(val).getF_size());
				DonwFile.ownerName = pkInfosto.get(val).getF_owner_name();
				DonwFile.fthumb = pkInfosto.get(val).getThumbnailM_name();
		}
	}

	// 适配器
	private class ImagePagerAdapter extends PagerAdapter {
		List<FileBean> pkInfos;
		private LayoutInflater inflater;

		/**
		 * Only the list is kept; the context, activity, uid and token arguments are not stored.
		 */
		ImagePagerAdapter(Context context, List<FileBean> pkInfos, Activity activity, String uid, String token) {
			this.pkInfos = pkInfos;
			inflater = getLayoutInflater();
		}

		/**
		 * The page object is the inflated layout itself, as returned by instantiateItem and
		 * matched in isViewFromObject.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((MyViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pkInfos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated without attaching; the layout is added to the pager explicitly further
			// down.
			View imageLayout = inflater.inflate(R.layout.mygallery, view, false);
			try {

				PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image); // 图片
				// The activity is handed to the PhotoView both per instance and through its static
				// setter.
				imageView.setActivity(ImagePagerActivity.this);
				PhotoView.setMactivity(ImagePagerActivity.this);
				final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading); // 进度条
				// Publishes the list to the outer field so onPageSelected can index it.
				pkInfosto = pkInfos;
				String filename = pkInfos.get(position).getF_name();
				String fid = pkInfos.get(position).getF_id();
				// Cache path is <external storage>/nds/temp/<uid>/bigImageloader/<fid
				// hash><filename>; for fid "7" and "a.jpg" the hash is 55, giving
				// ".../bigImageloader/55a.jpg".
				String imageurl = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/bigImageloader" + "/"
						+ (fid.hashCode() + filename);// 文件在本地保存的路径
			
				// A load starts only when the item has a non-empty compressed address; otherwise
				// the page gets no image request.
				if (pkInfos.get(position).getCompressaddr() != null && !"".equals(pkInfos.get(position).getCompressaddr())) {
					String pic = pkInfos.get(position).getCompressaddr(); //服务器上的二级路径
					imageLoader.DisplayImage(uid, token, fid, imageurl, imageView, spinner, url + pic, ImagePagerActivity.this);
				}

				
				view.addView(imageLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no state of its own.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	/**
	 * Returns a sample factor from the longer side, using integer division; a 2000x1000 image on a
	 * 720-wide screen gives 2000 / 720 = 2.
	 */
	private int getSize(int w, int h) {
		int reqwidth = screenWidth;
		int reqheight = screenHeight;
		int size = 1;
		if (w > h) {
			// An image no larger than the screen along its longer side keeps the factor 1.
			if (w > reqwidth)
				size = (int) (w / reqwidth);
		} else {
			if (h > reqheight)
				size = (int) (h / reqheight);
		}
		Log.i("nimei", size + "");
		return size;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves every touch event unconsumed, so the pager and views still
		// receive it.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first; references are then dropped and finish is called
		// explicitly.
		super.onBackPressed();
		try {
			pager = null;
			pkInfosto = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path = Environment.getExternalStorageDirectory() + "/nds/temp/";
		// Only the folder picker's reply, request 20 with result 10, is handled.
		if (requestCode == 20 && resultCode == 10) {
			try {
				dirpath = data.getStringExtra("path");
				// The picker returns the folder's real path. The filename is appended directly, so
				// the path must end with "/".
				if (dirpath == null) {
					// Without a "path" extra the default folder "/mnt/sdcard/" is used, which
					// already ends in a slash.
					dirpath = "/mnt/sdcard/";
				}

				// The target name is HandlerUtil.filename, that is, the page last selected or the
				// one the caller set.
				File f = new File(dirpath + HandlerUtil.filename);
				if (f.exists()) {
					try {
						// An existing file leads to a confirmation dialog, but only while the
						// network is available.
						boolean netflag = NetConnection.isNetworkAvailable(this);
						if (netflag) {
							final Dialog dlgs = new Dialog(context, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView tv = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
							tv.setText("该文件已存在是否覆盖？");
							dlgs.show();
							// The buttons are looked up after show(), once the dialog's content
							// view is in place.
							sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
							sureButton.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Network state is checked again because it may change while
									// the dialog is open.
									boolean netflag = NetConnection.isNetworkAvailable(ImagePagerActivity.this);
									if (netflag) {
										Intent intent = new Intent();
										intent.setAction("action.FileDownloadService");
										// Setting the package limits the action
										// "action.FileDownloadService" to a service inside this
										// app.
										intent.setPackage(getPackageName());
										intent.putExtra("dirName", dirpath);
										// The size string is parsed into an int for the service's
										// "filesize" extra.
										intent.putExtra("filesize", Integer.parseInt(HandlerUtil.size));
										intent.putExtra("fileId", HandlerUtil.fid);
										intent.putExtra("uid", uid);
										intent.putExtra("token", token);
										intent.putExtra("fileName", HandlerUtil.filename);
										startService(intent);
									} else {
										ShowDialog.showMessageInToast(context, "网络异常", true);
									}
									// The dialog closes in both branches, whether or not the
									// download was started.
									dlgs.cancel();
								}
							});

							cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}
							});
						} else {
							ShowDialog.showMessageInToast(context, "网络异常", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// With no existing file the download service starts at once, with no network
					// check.
					try {
						Intent intent = new Intent();
						intent.setAction("action.FileDownloadService");
						intent.setPackage(getPackageName());
						intent.putExtra("dirName", dirpath);
						intent.putExtra("filesize", Integer.parseInt(HandlerUtil.size));
						intent.putExtra("fileId", HandlerUtil.fid);
						intent.putExtra("uid", uid);
						intent.putExtra("token", token);
						intent.putExtra("fileName", HandlerUtil.filename);
						startService(intent);
					} catch (Exception e) {
						e.printStackTrace();
						ShowDialog.showMessageInToast(context, "保存失败", true);
					}
				}
			} catch (Exception e1) {
				// Any other failure shows the system-error toast; for example, a null data intent
				// throws on getStringExtra and ends up here.
				ShowDialog.showMessageInToast(context, "系统错误", false);
			}

		}

	}
}
