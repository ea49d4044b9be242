/*
 * Each DisplayImage call stores the shared context, queues a PhotosLoader for the request and
 * shows its progress bar. On a pool thread, getBitmap decodes the file the cache maps to the url.
 * Otherwise, when NetConnection reports a network, it downloads by uid, token and fid into that
 * same file and decodes it, with getSize setting the downsampling. The worker then posts a
 * BitmapDisplayer to the Handler. Every queued job uses whichever context DisplayImage set last.
 */
package com.solvolia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.solvolia.activity.R;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.activity.image.PhotoView;
import com.solvolia.util.NetConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Loads full-size images into a PhotoView. It tries the file cache first, then downloads through
 * JaltaDor. Decoding runs on three worker threads and the results are posted to the UI thread.
 */
public class BigImageLoader {
	
	private Context context;
	FileCache fileCache;
	ExecutorService executorService;
	GetMethod getMethod=new GetMethod();
	/**
	 * new Handler() binds to the looper of the constructing thread, so the loader must be built on
	 * the main thread for BitmapDisplayer to touch views.
	 */
	Handler handler=new Handler();
	final int stub_id=R.drawable.pic_load;
	private ProgressBar secend=null;
	public BigImageLoader(Context context){
		fileCache = new FileCache(context);
		// The constructor leaves the context field unset; getBitmap relies on DisplayImage storing
		// it before the job runs.
		executorService = Executors.newFixedThreadPool(3);
	}
	
	public void DisplayImage(String uid,String token,String fid,String url, PhotoView imageViews,ProgressBar first,String c_url,Context context){
		this.context=context;
		if (secend == null) {
			secend = first;
		}
		// The bar is shown after queueing, but the displayer that hides it is posted to the
		// Handler. When this runs on the Handler's thread, the hide is processed only after this
		// show.
		queuePhoto(uid,token,fid,url, imageViews,c_url,first);
		first.setVisibility(View.VISIBLE);
	}
	
	private void queuePhoto(String uid,String token,String fid,String url, PhotoView imageView,String c_url,ProgressBar f){
        PhotoToLoad p=new PhotoToLoad(uid,token,fid,url, imageView,c_url,f);
        executorService.submit(new PhotosLoader(p));
    }
	/**
	 * Returns null when the cache file is missing or undecodable and there is no network, or when
	 * the download or its decode fails. The return in finally supplies the result on every path
	 * through the download.
	 */
	@SuppressWarnings("finally")
	private Bitmap getBitmap(String uid,String token,String fid,String url){
		File f=fileCache.getFiles(url);
		//from SD cache
		Bitmap b=null;
		if(f.isFile()){
			b=getBitmapFromFile(f);
			if(b!=null)
				return b;
		}
		//from web
		boolean netflag=NetConnection.isNetworkAvailable(context);
		if(netflag){
			try {
				JaltaDor jaltaDor=new JaltaDor();
	            getMethod=jaltaDor.downloadToImage(uid,token,fid,"0");
	            InputStream input=getMethod.getResponseBodyAsStream();
	            try{
	            	OutputStream os;
	        		// The download overwrites the cache file for url, so later calls for the same
	        		// url take the cache path.
	        		os=new FileOutputStream(f);
	        		Utils.CopyStream(input, os);
	        		os.close();
		            fileCache.getFiles(url);
		            b=getBitmapFromFile(f);
		            context.sendBroadcast(new Intent(
		                    Intent.ACTION_MEDIA_MOUNTED, Uri
		                            .parse("file://"
		                                    + Environment
		                                            .getExternalStorageDirectory() + "/nds")));
	            }catch(Exception e){
	            	// Whatever this decodes, b ends as null, so a failed copy makes the method
	            	// return null.
	            	Drawable  d = Drawable.createFromStream(input, "src");
	            	BitmapDrawable bd=(BitmapDrawable)d;
	            	b = bd.getBitmap();
	            	b=null;
	            }
	        } catch(Throwable ex){
	           ex.printStackTrace();
	           b=null;
	           return b;
	        }finally{
	           return b;
	        }
		}else{
			return b;
		}
		
	}
	
	public Bitmap getBitmapFromFile(File dst) {
	    BitmapFactory.Options opts = null;
	    Bitmap bitmap = null;
        opts = new BitmapFactory.Options();
        // The first pass reads only the size. If it gives no positive width and height, the
        // options stay bounds-only and the second decode returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dst.getPath(), opts);
        // Calculate inSampleSize
        int width = opts.outWidth;
        int height = opts.outHeight;
        if (width > 0 && height > 0) {
            opts.inSampleSize = getSize(width,height);
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, giving up alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        InputStream is = null;
	    try{
		    // Decode bitmap with inSampleSize set
        	is = new FileInputStream(dst.getPath());  
        	bitmap = BitmapFactory.decodeStream(is, null, opts); 
	    } catch (Exception e){
            if(bitmap!=null){
                bitmap.recycle();
                System.gc();
            }
	    	e.printStackTrace();
	    }finally{
	    	try {  
                if (is != null) {  
                    is.close();  
                }  
            } catch (IOException e) {  
            	e.printStackTrace();  
            } 
	    }
	    
	    return bitmap;
	}
	
	/**
	 * Starts at 2 and replaces it only when the longer side exceeds the screen, using integer
	 * division. On a 720x1280 screen, a 3000x2000 picture gets 3000/720 = 4, a 700x500 one keeps
	 * 2, and a 1400x900 one gets 1400/720 = 1. The screen sizes are static fields of
	 * ImagePagerActivity and must be set first.
	 */
	private int getSize(int picWidth,int picHeight){
		int inSampleSize = 2;  
        int screenWidth = ImagePagerActivity.screenWidth;
        int screenHeight = ImagePagerActivity.screenHeight; 
        if (picWidth > picHeight) {  
            if (picWidth > screenWidth)  
                inSampleSize = picWidth / screenWidth;  
        } else {  
            if (picHeight > screenHeight)  
                inSampleSize = picHeight / screenHeight;  
        }
        Log.i("nimei",""+inSampleSize); 
        return inSampleSize;
	}
	
    /**
     * Keeps one request together so the worker and the displayer act on the same view and progress
     * bar.
     */
    private class PhotoToLoad {
        public String uid;
        public String token;
        public String fid;
        public String url;
        public PhotoView imageView;
        public String c_url;
        public ProgressBar first;
        
        public PhotoToLoad(String uid,String token,String fid,String url, PhotoView i,String c_url,ProgressBar f){
            this.uid=uid;
            this.token=token;
            this.fid=fid;
            this.url=url;
            imageView=i;
            this.c_url=c_url;
            first=f;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        /**
         * Catching Throwable, including errors from decoding the cached file, still posts a
         * displayer, so the bar is hidden on failure too.
         */
        @Override
        public void run() {
        	BitmapDisplayer bd=null;
            try{
            	Bitmap bmp = getBitmap(photoToLoad.uid,photoToLoad.token,photoToLoad.fid,photoToLoad.url);
                bd = new BitmapDisplayer(bmp, photoToLoad);     
                handler.post(bd);
            }catch(Throwable th){
                th.printStackTrace();
                bd = new BitmapDisplayer(null, photoToLoad);
                handler.post(bd);
            }
        }
    }
    
    class BitmapDisplayer implements Runnable{
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run(){
        	BitmapDrawable bit = null;
        	// The bar is hidden before either branch, so it goes away whether or not a bitmap
        	// arrived.
        	photoToLoad.first.setVisibility(View.GONE);
            if(bitmap!=null){
            	bit = new BitmapDrawable(bitmap);
            	photoToLoad.imageView.setImageDrawable(bit);
            }else{
            	photoToLoad.imageView.setImageResource(R.drawable.pic_load);
            }
        }
    }
    
    /**
     * Only the file cache is cleared.
     */
    public void clearCache() {
        fileCache.clear();
    }
    
}
