/*
 * Downloads one shared item into a per-user temp folder on external storage under a progress
 * dialog, then hands the finished file to the system share chooser. The constructor builds and
 * shows the dialog at once, before execute is called. doInBackground streams the reply to disk and
 * publishes percentages, and onProgressUpdate moves the bar. onPostExecute then either toasts a
 * failure or sends the file. A null result means success and "error" means failure; a cancel from
 * the dialog passes through onCancelled instead.
 */
package com.solvolia.activity.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.solvolia.activity.SystemInfo;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class ShareOpenFileAsync extends AsyncTask<String, String, String>{
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 10;
	public static final String LOG_TAG = "openFile";
	private boolean flag = false;
	/**
	 * Expected size in bytes from the caller; every progress percentage is divided by it.
	 */
	private int FileLength;
	Handler handler = new Handler();
	GetMethod getMethod = new GetMethod();
	private ProgressDialog mProgressDialog;
	private boolean cancleflag = true;
	private String savePathString;
	private String name;
	private String uid;
	private String token;
	private String fid;
	/**
	 * Bytes written so far, summed across blocks and compared with FileLength to decide whether a
	 * failed file is partial.
	 */
	private int DownedFileLength;
	
	Context context;

	public ShareOpenFileAsync(){}
	
	public ShareOpenFileAsync(String name, String uid, String token, String fid, int FileLength, Context mycontext, Activity startActivity) {
		
		this.name = name;
		this.uid = uid;
		this.token = token;
		this.fid = fid;
		this.FileLength = FileLength;
		this.context = mycontext;
		mProgressDialog = new ProgressDialog(startActivity);
		mProgressDialog.setTitle("文件正在加载中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The download stops at its next block, and onCancelled then runs instead of
					// onPostExecute: it deletes the saved file and clears cancleflag.
					cancel(false);
				}
			});
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	
		// Back cannot close the dialog; the cancel button is the way given to stop the download.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
	}

	/**
	 * Background Async Task to download file
	 * */
	@Override
	protected String doInBackground(String... f_url) {
		FileOutputStream os = null;
		InputStream is = null;
		try {				
			String path = Environment.getExternalStorageDirectory()+
					"/nds/temp/"+uid+"/";
			File file = new File(path);
			if(!file.exists()){
				file.mkdirs();
			}
			// The fid hash code is put before the bare file name, so same-named files with
			// different fids land apart. onPostExecute rebuilds this same path, so both formulas
			// must change together.
			savePathString = path + fid.hashCode() + new File(name).getName();//存储的文件名 
			File myFile = new File(savePathString);//新建存储内容的文件对象
			JaltaDor sdk = new JaltaDor();
			// The returned GetMethod replaces the field's placeholder, so the finally block aborts
			// and releases the request that actually ran.
			getMethod = sdk.downloadTo(uid, token, fid, "0");
			is = getMethod.getResponseBodyAsStream();
			try{	
				os = new FileOutputStream(myFile);
				byte by[] = new byte[20480];
				int ch = 0;
				//读到数据即保存
				while(!isCancelled() && (ch = is.read(by)) != -1){
					os.write(by, 0, ch);
					DownedFileLength += ch;
					// Sends the percentage as the text of a double, for example 20480 of 40960
					// bytes gives "50.0".
					publishProgress(""+ 100.0*DownedFileLength/FileLength);
				}
			}catch(Exception e){
				e.printStackTrace();
				// 下载出错时删除不完整的文件
				try{
					// Only a short file is removed; if every expected byte had arrived before the
					// error, the file stays.
					if((DownedFileLength != FileLength) && myFile.isFile()){
						myFile.delete();
					}
				}catch(Exception e1){
					e1.printStackTrace();
				}
				// The finally block still runs before this value is returned, closing both streams
				// and releasing the connection.
				return "error";
			}finally{
				if(isCancelled()){
					getMethod.abort(); // closing would read the rest of the reply
				}
				try{
					os.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					is.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				getMethod.releaseConnection();
			}
		} catch (Exception e) {
			// Errors before the copy loop, such as starting the download or opening the reply
			// stream, end here.
			Log.d(LOG_TAG, "download failed", e);
			return "error";
		}
		
		return null;
	}

	/**
	 * Updating progress bar
	 * */
	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d(LOG_TAG, progress[0]);
		// Keeps the text before the decimal point, so "66.66" sets the bar to 66.
		mProgressDialog.setProgress(Integer.parseInt(progress[0].substring(0,progress[0].indexOf("."))));
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * * **/
	@Override
	protected void onPostExecute(String unused) {
		// cancleflag becomes false only in onCancelled. Otherwise a failed download shows its
		// toast, and the finished file is shared.
		if(cancleflag && unused != null){
			bindProgess(1);
		}else if(cancleflag){
			DownedFileLength = 0; //下载文件长度置零
			// dismiss the dialog after the file was downloaded
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
			}
			//被分享文件的路径
			String path = Environment.getExternalStorageDirectory()+
					"/nds/temp/"+uid+"/"+fid.hashCode()+new File(name).getName();
			// The path built just above must match savePathString from doInBackground for the
			// chooser to get the downloaded file.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));//path:文件的路径 
			
			//获得文件类型
			String filename = path.substring(path.lastIndexOf(".")+1, path.length());
			String type = "*/*";
			int id = SystemInfo.getLevel(filename);
			if(id == 2){
				type = "image/*";
			}
			shareIntent.setType(type);
			
			//进入分享界面
			context.startActivity(Intent.createChooser(shareIntent, "选择分享方式"));
			mProgressDialog.dismiss();	//下载完成后对话框消失
		}else{
			mProgressDialog.dismiss();	//取消下载时调用
		}
	}
	
	@Override
	protected void onCancelled() {
		Log.i("cancel", "取消异步执行");
		// Hands the save path to FileUtil.deleteAllFile so a cancelled download does not stay in
		// the temp folder.
		FileUtil.deleteAllFile(savePathString);
		cancleflag = false;
	}
	
	/**
	 * Only message 1, the failed download, does anything: it toasts the error and cancels the
	 * dialog; other values are ignored.
	 */
	private void bindProgess(int msg) {
		switch(msg) {
		case 1:
			ShowDialog.showMessageInToast(context, "连接服务器异常，下载失败", true);
			if(mProgressDialog!=null){
				mProgressDialog.cancel();
			}
			break;
		default:
			break;
		}
	}
}
