/*
 * Downloads an update package in the background, shows its progress in notification 0, and checks
 * the saved file against an expected MD5. On a match it opens the package installer. onStart reads
 * the expected size and MD5 from the start intent, posts the first notification and launches a
 * worker thread. The worker streams the file to external storage and signals progress through
 * handler, which rebuilds the notification on the thread that created the service. Whatever the
 * outcome, the worker then cancels the notification and stops the service.
 */
package com.solvolia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvolia.activity.R;
import com.solvolia.util.Constant;
import com.solvolia.util.net.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import jaltaDor.com.nds.util.Md5CodeUtil;

public class UpadateService extends Service {
	static final String src = Constant.NDS_SRC;
	/**
	 * Bytes written so far. The worker adds to it and handler reads it to work out the percent
	 * shown; nothing resets it between starts.
	 */
	int DownedFileLength = 0;
	/**
	 * Expected package size in bytes, or -1 until a start intent supplies it. onStart and the
	 * worker both treat -1 as no download to run.
	 */
	int FileLength = -1;
	private Notification notif;
	private PendingIntent pIntent;
	private Context context = this;
	private int len;
	int noid;
	private String md5;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private NotificationManager manager;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		try {
			// Size and MD5 are read only while FileLength is still -1, so a later start of the
			// same instance reuses the first values. A missing or non-numeric "size" extra makes
			// parseInt throw, which lands in the outer catch and stops the service.
			if (FileLength == -1) {
				FileLength = Integer.parseInt(intent.getStringExtra("size"));
				md5 = intent.getStringExtra("md5");
			}
			String dirName = Environment.getExternalStorageDirectory()
					+ "/nds/temp/";

			File f = new File(dirName);
			if (!f.exists()) {
				f.mkdirs();
			}

			// Every progress notification built in handler reuses this pending intent.
			pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notif = new Notification();
			notif.when = 0;
			notif.icon = R.drawable.notif_log;
			notif.defaults = Notification.DEFAULT_SOUND;
			notif.tickerText = "新通知";
			notif.contentView = new RemoteViews(context.getPackageName(),
					R.layout.content_view);
			notif.contentIntent = pIntent;

			manager.notify(0, notif);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (FileLength != -1) {
							HttpURLConnection conn = null;
							InputStream is = null;
							String dirName = Environment
									.getExternalStorageDirectory()
									+ "/nds/temp/";

							String filename = "7cbox.apk";
							File file = new File(dirName + filename);
							int ResponseCode = 0;
							try {
								conn = HttpHelper.getHttpUrlConn(src);

								ResponseCode = conn.getResponseCode();

								// Only a 200 response is written to disk. Any other code goes
								// straight to the finally block, which still cancels the
								// notification and stops the service.
								if (ResponseCode == 200) {
									is = conn.getInputStream();
									File dir = new File(dirName);

									if (!dir.exists()) {
										dir.mkdir();
									}

									String savePath = dirName + filename;

									File tempFile = new File(savePath);
									if (tempFile.exists()) {
										tempFile.delete();
									}
									OutputStream os = null;
									try {
										os = new FileOutputStream(tempFile);
										int blocks = 1;
										byte[] b = new byte[4096];
										int lens = 5;
										int len;
										while ((len = is.read(b)) != -1) {
											blocks++;
											os.write(b, 0, len);
											DownedFileLength += len;
											// refresh the notification every 2 percent
											if ((DownedFileLength * 100.0 / FileLength) > lens) {
												lens = lens + 2;
												if (lens > 90) {
													lens = 100;
													handler.sendEmptyMessage(1);
												} else {
													handler.sendEmptyMessage(0);
												}
											}
										}
										String md5Code = Md5CodeUtil
												.getMd5Code(tempFile);
										// The saved file's digest must equal the md5 extra. On a
										// match the installer is started from the worker with
										// FLAG_ACTIVITY_NEW_TASK, which a start from a service
										// context needs. Otherwise the toast is posted to handler,
										// because a Toast has to be shown from a looper thread.
										if (md5Code.equals(md5)) {
											Intent mintent = new Intent();
											mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											mintent.setAction(Intent.ACTION_VIEW);
											mintent.setDataAndType(
													Uri.fromFile(file),
													"application/vnd.android.package-archive");
											context.startActivity(mintent);
										} else {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(context.getApplicationContext(), "更新文件校验失败", Toast.LENGTH_LONG).show();
												}
											});
										}
										os.flush();
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											if (os != null) {
												os.close();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// This runs after success, a bad response or an exception alike,
								// so in each case the notification is removed and the service
								// stops itself once the worker ends.
								manager.cancel(0);
								if (conn != null) {
									conn.disconnect();
								}
								UpadateService.this.stopSelf();
							}

						}
					} catch (Exception e) {
						Log.e("UpdateService", "Exception", e);
					}

				}

			}).start();

		} catch (Exception e1) {
			e1.printStackTrace();
			manager.cancel(0);
			UpadateService.this.stopSelf();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Created while Android constructs the service on the main thread, so its messages and posted
	 * runnables run there rather than on the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 redraws the bar at the current percent. The 100L keeps the product in
			// long: 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75, with no
			// int overflow.
			case 0:
				Notification notif = new Notification();
				notif.when = 0;
				notif.icon = R.drawable.notif_log;
				notif.tickerText = "新通知";
				notif.contentView = new RemoteViews(context.getPackageName(),
						R.layout.content_view);
				notif.contentIntent = pIntent;
				int lens = (int) (DownedFileLength * 100L / FileLength);
				notif.contentView.setTextViewText(R.id.content_view_text1, lens
						+ "%");
				notif.contentView.setProgressBar(R.id.content_view_progress,
						100, lens, false);
				manager.notify(0, notif);
				break;
			// Messages 1 and 2 both draw a full bar at 100%. The worker sends only 1.
			case 1:
			case 2:
				Notification notif1 = new Notification();
				notif1.when = 0;
				notif1.icon = R.drawable.notif_log;
				notif1.tickerText = "新通知";
				notif1.contentView = new RemoteViews(context.getPackageName(),
						R.layout.content_view);
				notif1.contentIntent = pIntent;
				int lenst = 100;
				notif1.contentView.setTextViewText(R.id.content_view_text1,
						lenst + "%");
				notif1.contentView.setProgressBar(R.id.content_view_progress,
						100, lenst, false);
				manager.notify(0, notif1);
				break;
			default:
				break;
			}
		}
	};
}
