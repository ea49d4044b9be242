/*
 * Starts a background download through FileDownloadService and keeps what is needed to report on
 * it: the file name and size, the credentials, and a notification with its manager. The
 * constructor does all the work up front. The handler then turns message codes into notification
 * progress updates, a completion toast, or a failure toast.
 */
package com.solvolia.activity.home;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.solvolia.activity.R;
import com.solvolia.service.FileDownloadService;
import com.solvolia.util.ShowDialog;

public class FileDownload extends Activity {
	String dirName;
	String fileId;
	String fileName;
	int filesize;
	int noid;
	String uid; 
	String token;
	Notification notif;
	NotificationManager manager;
	Context context;
	private int DownedFileLength = 0;
	public FileDownload (String dirName,String fileId, String fileName,int filesize,String uid,String token,Notification notif,NotificationManager manager,Context context) {
		this.dirName=dirName;
		this.fileId=fileId;
		this.fileName=fileName;
		this.filesize=filesize;
		this.uid=uid;
		this.token=token;
		this.notif=notif;
		this.manager=manager;
		this.context = context;
			// The service gets only the file id, user id and token as extras under a fixed action.
			// The name, size and notification stay in this object for the handler.
			Intent intent = new Intent(context,FileDownloadService.class);
			intent.putExtra("fileId", fileId);
			intent.putExtra("uid",uid);
			intent.putExtra("token",token); 
			intent.setAction("action.FileDownloadService");
			context.startService(intent);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				notif.contentView.setTextViewText(
				R.id.content_view_name, fileName);
				// The percentage uses integer math: 250 of 1000 bytes gives 250*100/1000 = 25.
				// Filesize must be nonzero, or the division throws.
				notif.contentView.setTextViewText(
				R.id.content_view_text1, DownedFileLength * 100 / filesize+ "%");
				notif.contentView.setProgressBar(
						R.id.content_view_progress, 100, DownedFileLength * 100 / filesize, false);
				manager.notify(noid, notif);
				break;
			case 1:
				ShowDialog.showMessageInToast(context, "下载完成",true);
				break;
			case 3:
				ShowDialog.showMessageInToast(context, "连接服务器异常，下载失败",true);
				// A failure removes every notification posted through this manager, not just the
				// one for this download.
				manager.cancelAll();
				break;
			}
		}

	};
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
