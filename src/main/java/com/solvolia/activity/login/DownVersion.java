/*
 * Downloads an application update from the fixed address in Constant.NDS_SRC on a worker thread
 * while a horizontal progress dialog is shown. It then checks the file's MD5 against the expected
 * value and hands the file to the package installer. DownFile writes the file, adds to
 * DownedFileLength and posts message codes to the handler: 0 for progress, 2 when the checksum
 * matches and 3 on failure. The handler closes the dialog and launches the installer. The
 * constructor's length string is the expected size in bytes, and -1 disables the download.
 */
package com.solvolia.activity.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solvolia.util.Constant;
import com.solvolia.util.ProgressDialog1;
import com.solvolia.util.net.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import jaltaDor.com.nds.util.Md5CodeUtil;

/**
 * 版本更新
 */
public class DownVersion {
	ProgressDialog1 mProgressDialog;
	int DownedFileLength = 0;
	int FileLength = 0;
	private String md5 = null;
	private String fname;
	static final String src=Constant.NDS_SRC;
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 0:
			// The percentage is downloaded bytes over the expected length, with the multiplication
			// done in long so it cannot overflow int. For example, 2,500,000 of 5,000,000 bytes
			// gives 50. A zero or negative expected length shows 0.
			int x = FileLength > 0 ? (int) ((long) DownedFileLength * 100 / FileLength) : 0;
			// The dialog is closed early only when more bytes arrive than the declared length.
			// Later progress messages then skip it through the null check.
			if(x>100){
				
				mProgressDialog.dismiss();
				mProgressDialog = null;
				
			}else{
				if(mProgressDialog != null) {
					System.out.println("xxxxxxx======="+x);
					mProgressDialog.setMessage("已经下载");
					mProgressDialog.setProgress(x);
				}
			}
			break;
			case 2:
				mProgressDialog.dismiss();
				mProgressDialog = null;
				// This path and fname must match what DownFile wrote, or the installer gets a
				// missing file.
				String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/";
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				File file = new File(dirName+fname);
				// ACTION_VIEW with the APK MIME type opens the file in the system package
				// installer.
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				context.startActivity(intent);
				break;
			case 3:
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				break;
		}
	}
};
	Context context;
	public DownVersion(Context context,String md5,String length) {
		this.context=context;
		this.md5 = md5;
		// A non-numeric length throws NumberFormatException here.
		this.FileLength = Integer.parseInt(length);
	}

	public void downVersion() {
		if(FileLength!=-1){
		    // The worker starts before the dialog exists. The handler only runs queued messages
		    // after this method returns on its own thread, so when downVersion is called on that
		    // thread the dialog is assigned before the first progress message is handled.
		    new Thread() {
				public void run() {
					DownFile();
				};
			}.start();
			mProgressDialog = new ProgressDialog1(context);
			mProgressDialog.setTitle("正在下载更新中");
			// horizontal progress bar
			mProgressDialog.setProgressStyle(1);
			mProgressDialog.setMax(100);
			// Not cancelable, so the user cannot dismiss the dialog while bytes are still being
			// written.
			mProgressDialog.setCancelable(false);	
			mProgressDialog.show();	
			
		}
	}

	private void DownFile() {
		try {
			InputStream input = null;
			OutputStream output = null;			
			String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/";
			String filename = "ndsForAndriod.apk";
			// Setting fname here is what tells handler case 2 which file to install.
			fname = filename;				
			HttpURLConnection conn = HttpHelper.getHttpUrlConn(src);

			// The input stream is opened only for HTTP 200.
			if (conn.getResponseCode() == 200) {
				input = conn.getInputStream();
				System.out.println("大小--------:" + FileLength);
			}		
			 File dir = new File(dirName);
				  if(!dir.exists()){
					  dir.mkdirs();
				  }
			String savePathString = dirName +filename;			  						
			File diskFile = new File(savePathString);
		
			// Any earlier copy is removed, so the checksum is computed only over this download.
			if(diskFile.exists()){				
				diskFile.delete();				
			}
			try {
				output = new FileOutputStream(diskFile);
				byte[] buffer = new byte[4096]; 
				int len = 0;

				// Progress is counted and reported once per chunk of up to 4096 bytes.
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					DownedFileLength += len;
					Log.i("-------->", DownedFileLength + "");
					//what==0 页面进度更新
					handler.obtainMessage(0).sendToTarget();
				}
				output.flush();
								
				// A checksum mismatch is reported the same way as a failure, with code 3.
				String md5New = Md5CodeUtil.getMd5Code(diskFile);
				if(md5New.equals(md5)){
					handler.obtainMessage(2).sendToTarget();						
				}else{
					handler.obtainMessage(3).sendToTarget();
				}
			
			} catch (Exception e) {			
				e.printStackTrace();
				handler.obtainMessage(3).sendToTarget();
			} finally {
				try {
					if(output != null) output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(input != null) input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				conn.disconnect();
								
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}

	}	

}
