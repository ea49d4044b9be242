/*
 * Downloads a file over HTTP into a per-user folder on external storage, shows progress in a
 * dialog, and opens the finished file with a matching viewer. DownFile resolves and checks the
 * target path, streams the response body to disk while adding to DownedFileLength, and calls
 * bindProgess with code 0 for each chunk, 2 on completion and 1 on failure. bindProgess reads the
 * same fields, so DownedFileLength is shared between the copy loop and the progress and reset
 * logic.
 */
package com.solvolia.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.solvolia.util.ProgressDialog1;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class Controller extends Activity implements Controllerinterface {
	private String name;// 文件名
	private String uid;
	private String token;
	private String fid;
	private int FileLength;
	private int DownedFileLength;// 已下载文件长度
	ProgressDialog1 mProgressDialog;
	Context context;
	private String pnames;
	Handler handler = new Handler();// 手机下载提示
	GetMethod getMethod = new GetMethod();

	/**
	 * FileLength is the expected byte count; it drives both the percentage and the check that
	 * decides whether a partial file is deleted.
	 */
	public Controller(String name, String uid, String token, String fid, int FileLength, ProgressDialog1 mProgressDialog, Context context, String pnames) {
		this.name = name;
		this.uid = uid;
		this.token = token;
		this.fid = fid;
		this.FileLength = FileLength;
		this.mProgressDialog = mProgressDialog;
		this.context = context;
		this.pnames = pnames;
	}

	public void DownFile() {

		File saveFile = null;
		try {
			// 手机存储路径
			String SDCard = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/";
			String pathName = SDCard + pnames;// 文件存储路径
			File baseDir = new File(SDCard);
			File path = new File(pathName);
			String fileName = pathName + name;// 文件存储路径
			File targetFile = new File(fileName);
			// Paths are compared in canonical form, so ".." segments in pnames or name cannot lead
			// outside the user's temp folder; a name that resolves to the base folder itself is
			// also rejected.
			if (!isWithin(baseDir, path) || !isWithin(baseDir, targetFile) || isSameFile(baseDir, targetFile)) {
				throw new IOException("Invalid file path: " + fileName);
			}
			if (!path.exists())
				path.mkdirs();
			saveFile = targetFile;
			JaltaDor download = new JaltaDor();
			// 客户端发送下载文件请求
			getMethod = download.downloadTo(uid, token, fid, "0");

			InputStream in = getMethod.getResponseBodyAsStream();
			long start = System.currentTimeMillis();

			// 开始下载文件
			OutputStream out = null;

			try {
				out = new FileOutputStream(saveFile);
				int ch;
				// 不断循环将新数据写入创建的文件中
				byte[] buf = new byte[1024];
				// Each read fills at most 1024 bytes and returns -1 at end of stream, which ends
				// the loop.
				while ((ch = in.read(buf)) != -1) {
					out.write(buf, 0, ch);
					DownedFileLength += ch;
					// 设置进度 更新进度条
					bindProgess(0);
				}

				out.flush();
				// 手机下载提示
				bindProgess(2);

			} catch (Exception e) {
				e.printStackTrace();
				// 下载不完整时删除残留文件
				try {
					// Deletes only when the byte count differs from the expected length, so a
					// failure after every byte was written keeps the file.
					if (DownedFileLength != FileLength) {
						if (saveFile.isFile()) {
							saveFile.delete();
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				bindProgess(1);
			} finally {
				try {

					out.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			// 手机下载提示
			Message message = Message.obtain(handler, 1);
			message.sendToTarget();
			try {
				if (DownedFileLength != FileLength) {
					if (saveFile.isFile()) {
						saveFile.delete();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			e1.printStackTrace();
			bindProgess(1);
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}

	}

	private void bindProgess(int msg) {
		switch (msg) {
		case 0:
			// The long cast keeps the multiplication from overflowing int for large files; for
			// example, 512 of 2048 bytes gives 25. A zero or negative length reports 0.
			int percent = FileLength > 0 ? (int) ((long) DownedFileLength * 100 / FileLength) : 0; // 计算进度
			// 更新进度
			if (percent > 100) {
				mProgressDialog.dismiss();
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.setMessage("下载");
					mProgressDialog.setProgress(percent);
				}
			}
			break;
		case 1:
			ShowDialog.showMessageInToast(context, "连接服务器异常，下载失败", true);
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			break;
		case 2:
			// Resetting the counter lets this instance start another download from zero.
			DownedFileLength = 0;
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// 执行打开操作
			// 手机存储路径
			String SDCard = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/";
			String pathName = SDCard + pnames;// 文件存储路径
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);// set the action to view software
			File file = new File(pathName + name);
			String end = "";

			// The extension keeps its dot and is lowercased, so "Report.PDF" gives ".pdf", which
			// is matched against the table's first column.
			int index = name.lastIndexOf(".");
			if (index >= 0) {
				end = name.substring(index, name.length()).toLowerCase();
			} else {
				ShowDialog.showMessageInToast(context, "无法判断文件类型", true);
				break;
			}
			String type = "";
			// Scans the whole table without stopping, so a later duplicate extension wins; with no
			// match the type stays empty.
			for (int i = 0; i < Tools.MIME_MapTable.length; i++) {
				if (end.equals(Tools.MIME_MapTable[i][0])) {
					type = Tools.MIME_MapTable[i][1];
				}
			}
			try {
				intent.setDataAndType(Uri.fromFile(file), type);// define the intent what file to open and how
				context.startActivity(intent);
			} catch (Exception e) {
				ShowDialog.showMessageInToast(context, "系统没有可以运行该文件的程序", true);
			}
			break;
		}

	}

	/**
	 * Appending the separator keeps a sibling such as "/a/bc" from passing as inside "/a/b".
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private static boolean isSameFile(File base, File target) throws IOException {
		return base.getCanonicalPath().equals(target.getCanonicalPath());
	}

	public void onBackPressed() {
		this.finish();
	}
}
