/*
 * Downloads one stored file by id into external storage under /nds/temp/<uid>/ while a horizontal
 * progress dialog shows the percentage, then sends the image to WeChat. The constructor shows the
 * dialog at once, so it must run on the UI thread with a live Activity. doInBackground streams the
 * response in 20 KB blocks and publishes the percentage of FileLength. onPostExecute either
 * reports a failed download, or decodes the saved image and sends it as a new share request or as
 * the answer to a pending WeChat request. Cancelling from the dialog deletes the saved file
 * through onCancelled.
 */
package com.solvolia.activity.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.solvolia.util.ShowDialog;
import com.solvolia.util.file.FileUtil;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class WXOpenFileAsync extends AsyncTask<String, String, String> {
	public static final int DIALOG_DOWNLOAD_PROGRESS = 10;
	public static final String LOG_TAG = "openFile";

	/**
	 * Running byte count, reset to 0 once a download succeeds.
	 */
	private int DownedFileLength;
	/**
	 * Written by doInBackground, read by onPostExecute and onCancelled.
	 */
	private String savePathString;
	private boolean flag = false;
	Handler handler = new Handler();
	GetMethod getMethod = new GetMethod();

	/**
	 * Expected size passed by the caller; the divisor for the progress percentage.
	 */
	private int FileLength;
	private String uid;
	private String token;
	private String fid;
	private String name;
	/**
	 * Stays true until onCancelled runs; onPostExecute shows results only while it is true.
	 */
	private boolean cancleflag = true;
	private ProgressDialog mProgressDialog;
	Context context;
	
	private Activity activity;
	/**
	 * Picks the WeChat scene: 0 when true, 1 when false.
	 */
	private boolean b = false;
	/**
	 * true sends a SendMessageToWX request, false answers a GetMessageFromWX request.
	 */
	private boolean toWx =false;

	public WXOpenFileAsync() {
	}

	public WXOpenFileAsync(String name, String uid, String token, String fid,
			int Filelength, Context context,Activity activity,boolean b,boolean toWx) {
		this.name = name;
		this.uid = uid;
		this.token = token;
		this.fid = fid;
		this.FileLength = Filelength;
		this.context = context;
		this.b=b;
		this.toWx = toWx;
		this.activity = activity;
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setTitle("文件正在加载中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setButton("取消",new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	// The download stops at its next block, and onCancelled then runs instead of
            	// onPostExecute: it deletes the saved file and clears cancleflag.
            	WXOpenFileAsync.this.cancel(false);
            }  
        });  
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... aurl) {

		try {
			// 在内存卡上建立项目资源目录
			String dirName = Environment.getExternalStorageDirectory()
					+ "/nds/temp/" + uid + "/" ;
			String dir = dirName;
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The name is the hash of fid plus the last segment of name, so "dir/photo.jpg"
			// becomes "<hash>photo.jpg" and files with the same name but different ids get
			// different paths.
			savePathString = dir + fid.hashCode() + localName();
			File diskFile = new File(savePathString);
			// 请求远程文件
			JaltaDor jaltaDor = new JaltaDor();
			// The returned GetMethod supplies the body streamed below and is aborted or released
			// in the finally block.
			getMethod = jaltaDor.downloadTo(uid, token, fid, "0");
			// 获得文件输入流
			InputStream input = getMethod.getResponseBodyAsStream();		
			OutputStream os = null;
			try {
				os = new FileOutputStream(diskFile);
				byte[] buffer = new byte[1024 * 20];
				int len;
				// isCancelled is checked before each read, so a cancel takes effect at the next 20
				// KB block.
				while (!isCancelled() && (len = input.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					// 记录已下载长度
					DownedFileLength += len;		
					
					// Sent as decimal text: 40960 of 102400 bytes gives "40.0".
					publishProgress("" + (DownedFileLength * 100.0) / FileLength);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// 下载不完整时删除残留文件
				try {
					// Only an incomplete file is deleted; a file that reached FileLength is kept
					// even if a later step threw.
					if (DownedFileLength != FileLength && diskFile.isFile()) {
						diskFile.delete();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				return "error";
			} finally {
				if (isCancelled()) {
					getMethod.abort(); // closing would read the rest of the reply
				}
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs on success, error and cancel alike, returning the connection.
				getMethod.releaseConnection();
			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "download failed", e);
			return "error";
		}
		// null means success and "error" means failure; onPostExecute branches on this.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d(LOG_TAG, progress[0]);
		mProgressDialog.setProgress(Integer.parseInt(progress[0].substring(0,
				progress[0].indexOf("."))));
	}

	@Override
	protected void onPostExecute(String unused) {
		// A non-null result is a failed download: bindProgess(1) shows a toast and cancels the
		// dialog.
		if(cancleflag && unused != null){
			bindProgess(1);
		}else if(cancleflag){
			DownedFileLength = 0;
			// 文件下载完成后关闭进度条
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			String s = Environment.getExternalStorageDirectory()+ "/nds/temp/" + uid + "/"
					+ fid.hashCode() + localName();
			if(toWx){				
				WXImageObject imgObj = new WXImageObject();
				// Hands WeChat the file path; the bitmap is decoded only for the thumbnail, and an
				// undecodable file returns without sending, after the dialog is already gone.
				imgObj.setImagePath(savePathString); 

				IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				Bitmap bmp = BitmapFactory.decodeFile(savePathString);
				if (bmp == null) {
					return;
				}
				// Scaled to exactly 100x100, so the thumbnail's aspect ratio is not kept.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = WXCtrlUtil.buildTransaction("img");
				req.message = msg;
				
				if(b){//微信好友
					req.scene = 0;
				}else{//朋友圈
					req.scene = 1;
				}
				api.sendReq(req);
			
			}else{
				IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
				
				Bitmap bmp = BitmapFactory.decodeFile(savePathString);
				if (bmp == null) {
					return;
				}
				// This branch embeds the decoded pixels instead of the path and replies under
				// WXCtrlUtil.getTransaction(), answering a request that came from WeChat.
				WXImageObject imgObj = new WXImageObject(bmp);
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				
				GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
				resp.transaction = WXCtrlUtil.getTransaction();
				resp.message = msg;
				api.sendResp(resp);
			}
		}else{
			mProgressDialog.dismiss();
		}
	}
	
	
	@Override
	protected void onCancelled() {
		Log.i("cancel", "取消异步执行"); 
		FileUtil.deleteAllFile(savePathString);
		cancleflag = false;
	}

	/**
	 * Keeps only the last path segment; a null name becomes the file name "null".
	 */
	private String localName() {
		return new File(String.valueOf(name)).getName();
	}

	/**
	 * Only case 1 is handled: a connection-failure toast, then the dialog is cancelled.
	 */
	private void bindProgess(int i) {
		switch (i) {
		case 1:
			ShowDialog.showMessageInToast(context, "连接服务器异常，下载失败", true);
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			break;
		default:
			break;
		}
	}

}
