/*
 * Downloads one remote file into the user's temp folder in the background, then asks the system to
 * open it with a matching app. The constructor creates and shows a horizontal progress dialog at
 * once, so it must run where a dialog can be shown. doInBackground streams the body from
 * JaltaDor.downloadTo into <external storage>/nds/temp/<uid>/<fid.hashCode()><name>, publishing
 * percentages that onProgressUpdate turns into whole numbers. onPostExecute then either reports a
 * failure or looks the extension up in Tools.MIME_MapTable and starts an ACTION_VIEW intent. Once
 * onCancelled clears cancleflag, onPostExecute only dismisses the dialog.
 */
package com.solvolia.util;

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
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class OpenFileAsync extends AsyncTask<String, String, String> {
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 10;
	public static final String LOG_TAG = "openFile";
	/**
	 * Bytes written so far; doInBackground adds to it and onPostExecute resets it to 0 after a
	 * successful run.
	 */
	private int DownedFileLength;
	private boolean flag = false;
	
	Handler handler=new Handler();
	GetMethod getMethod;
	private ProgressDialog mProgressDialog;
	/**
	 * Expected size in bytes from the caller. It is the divisor for progress and the test for a
	 * complete download, so it must be positive and exact.
	 */
	private int FileLength;
	Context context;
	private String uid;
	private String fid;
	private String token;
	private String mime;
	private String name;//文件名称
	
	public OpenFileAsync()
	{
		getMethod = new GetMethod();
	}
	
	public OpenFileAsync(String ivtext,String uid,String token,String fid,int Length,Context context,Activity activity,String mime)
	{
		this.getMethod = new GetMethod();
		this.name = ivtext;
		this.uid = uid;
		this.token=token;
		this.fid = fid;
		this.FileLength = Length;
		this.context = context;
		this.mime = mime;
		mProgressDialog = new ProgressDialog(activity);//开启一个Dialog显示进度条
		mProgressDialog.setTitle("文件正在打开中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OpenFileAsync.this.onCancelled();
			}
		});
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... aurl) {
		try {
            // 产生相应的本地文件名
            String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/"+uid+"/";							                  
            File dir=new File(dirName);
    		if(!dir.exists())
    		{
    			dir.mkdirs();
    		}
        // No separator is put between the hash and the name: fid "abc" with name "a.pdf" becomes
        // 96354a.pdf.
        String savePathString = dirName + ""+fid.hashCode()+name;
            
            File diskFile = new File(savePathString);
            // A name with segments such as ../ could resolve outside dir; such names are logged
            // and nothing is downloaded.
            if (!isInsideDir(dir, diskFile))
            {
                Log.d(LOG_TAG, "invalid file name: " + name);
                return null;
            }
            JaltaDor ndsHttpURLSDK=new JaltaDor();
            getMethod=ndsHttpURLSDK.downloadTo(uid, token, fid, "0");
          
            // 输入流
            InputStream input = getMethod.getResponseBodyAsStream();
            
            OutputStream output = null;
            try
            {
            output = new FileOutputStream(diskFile);

            // Reads in chunks of up to 20480 bytes and reports after each read; for FileLength
            // 40960, a first read of 20480 bytes publishes "50.0".
            byte data[] = new byte[20480];
            int count;
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
                DownedFileLength += count;
                this.publishProgress("" + DownedFileLength * 100.00 / FileLength);// 传递进度参数
            }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                	// 下载不完整时删除本地文件
                	if(DownedFileLength != FileLength && diskFile.isFile())
                	{
                		diskFile.delete();
                	}
                }
                catch(Exception e1)
                {
                	e1.printStackTrace();
                }
                return "error";
            }
            finally 
            {
            	try
            	{
            		// Each close has its own try, so a null output, left when the FileOutputStream
            		// could not be created, does not stop the input close or the connection
            		// release.
            		output.close();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            	try
            	{
            		input.close();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            	getMethod.releaseConnection();
            }
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "download failed", e);
            return "error";
        }
		
		return null;
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The separator is appended so that a sibling such as /x/u1extra does not count as inside
		// /x/u1.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d(LOG_TAG, progress[0]);
		// Keeps the text before the first dot, so "37.5" sets the bar to 37.
		mProgressDialog.setProgress(Integer.parseInt(progress[0].substring(0,progress[0].indexOf("."))));//相应的进度条更新
	}
	
	private boolean cancleflag = true;//防止取消异步执行之后还在执行onPostExecute方法
	@Override
	protected void onPostExecute(String s) {
		// doInBackground returns no non-null value other than "error", so this branch is the
		// failure report.
		if(cancleflag && s != null)
		{
			bindProgess(1);
		}
		else if(cancleflag)//防止取消异步执行之后还在执行onPostExecute方法
		{
		DownedFileLength = 0;
		if (mProgressDialog != null)
        {
			mProgressDialog.dismiss();
        }
		String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/"+uid+"/";			
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(dirName + ""+fid.hashCode()+name);
	      // 找到文件所属的类型
		   String type="";
		   // Without a dot in the name, only a toast is shown and no app is started.
		   int dotIndex = name.lastIndexOf(".");
		   if(dotIndex<0){
			   ShowDialog.showMessageInToast(context, "无法判断文件类型", true);
		   }else{
		   // The extension keeps its dot and is lowercased, so "Report.PDF" is looked up as
		   // ".pdf". The loop does not stop at a match, so the last matching row wins, and no
		   // match leaves the type empty.
		   String end=name.substring(dotIndex, name.length()).toLowerCase();
		   String[][] MIME_MapTable=Tools.MIME_MapTable;
		   for(int i=0;i<MIME_MapTable.length;i++){
			if(end.equals(MIME_MapTable[i][0])){   
			  type=MIME_MapTable[i][1]; 
			}
		  }
			
	          try
	          {
	        	  intent.setDataAndType(Uri.fromFile(file), type);
	        	  context.startActivity(intent);
	          }
	          catch(Exception e)
	          {
	        	  	// startActivity throws when no app can handle the intent, and that case
	        	  	// becomes the toast below.
	        	  	flag = true;
	          }
		mProgressDialog.dismiss();//关闭ProgressDialog
		if(flag){
			Toast.makeText(context, "系统没有可以运行该文件的程序", Toast.LENGTH_LONG).show();
		}
	  }
		}
		else
		{
			// After cancellation only the dialog is closed; the downloaded file, if any, is not
			// opened.
			mProgressDialog.dismiss();//关闭ProgressDialog
		}
	}
	
	/**
	 * 取消异步执行
	 */
	@Override
	protected void onCancelled(){
		Log.i("cancel","取消异步执行");
		cancleflag = false;
	}
	
	 private void bindProgess(int i){   
	        switch(i){   
	        // Case 1 shows the failure toast and cancels the dialog; case 2 does nothing.
	        case 1:   
	           ShowDialog.showMessageInToast(context, "连接服务器异常，下载失败", true);
	           if (mProgressDialog != null)
			   {
	        	   mProgressDialog.cancel();  
			   }
	           break;   
	        case 2:   
	           break;   
	          
	        }   
	    }  
	 
	     
}
