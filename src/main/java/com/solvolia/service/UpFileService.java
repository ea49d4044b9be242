/*
 * Runs the upload queue in the background. onStart applies the Wi-Fi-only rule, builds a
 * main-looper handler and starts a worker thread. The thread keeps passing the row at MyApp's
 * upCount to upLoadFile until upCount reaches the row count, isStop is set or HandlerUtil.upload
 * is cleared. upLoadFile asks the server to check the file, sends it in 54272-byte slices and
 * commits it. It then either deletes the row and leaves upCount alone, or keeps the row and
 * advances upCount (failUp, code 4). Handler messages 1, 2 and 3 turn progress into broadcasts and
 * the notification.
 */
package com.solvolia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.home.MyspaceFragement;
import com.solvolia.activity.upload.UplistActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;
import jaltaDor.com.nds.util.Md5CodeUtil;

/**
 * Background upload service. Pending rows from CheckUpdateTable are sent one at a time in chunks
 * through JaltaDor. Queue position and run flags live in MyApp, and progress is reported through
 * broadcasts and one notification.
 */
public class UpFileService extends Service {

	/**
	 * Message code for the handler's START_UP broadcast, alongside the literal codes 1 (progress)
	 * and 2 (notification).
	 */
	private static final int startUp = 3;

	// 进度条
	private static final String PROGRESS_RATE = "com.upfile.progress";
	// 文件不存在
	private static final String NO_FILE = "com.upfile.nofile";
	// 无上传文件的权限
	private static final String NO_AUTHOR = "com.upfile.author";
	// 文件名过长
	private static final String NAME_LONG = "com.upfile.long";
	// 上传文件数过多
	private static final String FILE_MAX = "com.upfile.max";
	// 上传失败
	private static final String FIlE_FAIL = "com.upfile.fail";
	// 上传空间不足
	private static final String SPACE_FAIL = "com.upfile.space";
	// 文件已存在
	private static final String NAME_EXIST = "com.upfile.exist";
	// 上传成功的广播
	private static final String UP_FINISH = "com.upfile.finish";
	// 删除上传照片
	private static final String PIC_DEL = "com.upfile.picdel";
	// 没标记1上传提示
	private static final String NAME_NOMARK = "com.upfile.nomark";
	// 通知页面刷新
	private static final String REFRESH_UP = "com.upfile.refresh";
	// 开始上传
	private static final String START_UP = "com.upfile.start";
	// 上传成功
	private static final String FILE_FINISH = "com.finish.upfinish";

	/**
	 * Both are rebuilt on every message 2 and always posted under id 10020, so each success
	 * replaces the earlier notification instead of adding one.
	 */
	private RemoteViews contentView;
	private Notification notif;

	private Handler handler;
	private String uid;
	private String token;
	private NotificationManager manager;
	private File source;
	private int state;
	private String[] suc_fid;

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String upname = "";
	private boolean delfalg = false;
	private long size = 0;
	/**
	 * Holds the current row's uploadId, not the server file id; message 2 sends this value as
	 * "upfid" with REFRESH_UP.
	 */
	private String fid;
	/**
	 * Successes counted by this instance since onStart reset it; copied into MyApp's finish count,
	 * which the notification title shows.
	 */
	private int filecount = 0;
	private String homeSpace;
	private String space;

	private MyApp myApp;
	private String fmd5 = "";
	static MyspaceFragement myspaceFragement;
	/**
	 * Set when Wi-Fi is lost, on codes 601/602, or when a deleted item ends single-item mode; the
	 * worker loop breaks after the current upLoadFile call returns, and the thread clears it again
	 * on exit.
	 */
	boolean isStop = false;
	/**
	 * Makes only the first notification of a run play the default sound; onStart sets it and
	 * message 2 clears it.
	 */
	private boolean firstNotify = false;

	/**
	 * Raw "onlywifi" preference; the value "0" turns on the Wi-Fi checks in onStart, upLoadFile
	 * and failUp.
	 */
	String wifi;

	/**
	 * Only pending progress messages (what 1) are removed; upLoadFile rebuilds the handler through
	 * init if it finds it null before sending startUp.
	 */
	@Override
	public void onDestroy() {
		Log.e("销毁", "销毁");
		if (handler != null) {
			handler.removeMessages(1);
			handler = null;
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is driven by start calls alone.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		// init must run first because the single-item branch below posts startUp to the handler
		// straight away.
		init();
		// HandlerUtil.upload is the global run switch; it is raised here and checked by the worker
		// loop and before each slice, so clearing it elsewhere halts the run after the current
		// slice.
		HandlerUtil.upload = true;
		myApp = (MyApp) getApplicationContext();
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		wifi = preferences.getString("onlywifi", "");
		// isWifi stays true unless the preference is "0"; then Wi-Fi counts as missing when there
		// is no connection info, the IP address is 0, or Wi-Fi is switched off.
		boolean isWifi = true;
		if ("0".equals(wifi)) {
			WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

			int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();

			if (ipAddress == 0 || !mWifiManager.isWifiEnabled()) {
				isWifi = false;
			}

		}

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Log.e("上传状态", myApp.isFirstUp() + "");
		// firstUp is cleared before the worker starts and set back only when the run ends, so a
		// second start during a run falls through, and with Wi-Fi present it does nothing more.
		if (myApp.isFirstUp() && isWifi) {
			Log.e("修改状态", "修改状态");
			// Queue mode first marks every row with the waiting text; single-item mode (isUpOne)
			// announces the start instead.
			if (!myApp.isUpOne()) {
				CheckUpdateTable.updateState(UpFileService.this, getResources()
						.getString(R.string.wait_up));
			} else {
				handler.sendEmptyMessage(startUp);

			}
			Intent upreplace = new Intent();
			upreplace.putExtra("upCount", myApp.getUpCount());
			upreplace.setAction(PIC_DEL);
			UpFileService.this.sendBroadcast(upreplace);

			if (!myApp.isUpFile()) {

				myApp.setUpFile(true);
			}
			filecount = 0;

			firstNotify = true;
			myApp.setFirstUp(false);
			// Uploads run on a plain thread because upLoadFile blocks on network calls and sleeps;
			// UI work goes through the main-looper handler.
			new Thread() {
				public void run() {
					if (!myApp.isUpOne()) {
						// Each pass reloads status "0" rows and uploads the row at upCount.
						// Example with rows A, B, C where B fails: calls use upCount 0 (A done,
						// deleted), 0 (B fails, upCount 1), 1 (C done, deleted); then one row is
						// left and 1 is not below 1, so the loop ends.
						while (myApp.isUpFile() && HandlerUtil.upload) {
							HandlerUtil.progress = 0;
							List<Map<String, Object>> upFileList = CheckUpdateTable
									.getAllTableAndVersion(UpFileService.this,
											uid, "0");
							// The count broadcast is skipped while MyApp's receiver flag is set.
							if (!myApp.isReceiver()) {
								Intent upreplace = new Intent();
								upreplace.putExtra("num", upFileList.size());
								upreplace.setAction(PIC_DEL);
								UpFileService.this.sendBroadcast(upreplace);
							}
							myApp.setSelFileList(upFileList);
							if (myApp.getSelFileList().size() > 0
									&& myApp.getUpCount() < myApp
											.getSelFileList().size()) {

								upLoadFile(myApp.getSelFileList());
							} else {
								delfalg = false;

								myApp.setUpFile(false);
								isStop = false;

								break;
							}

							// isStop is set inside upLoadFile and ends the run after the current
							// item.
							if (isStop) {
								break;
							}

						}
					} else {
						// Single-item mode uploads only the row at upCount of the list already
						// held in MyApp, with no reload, then leaves that mode.
						if (myApp.isUpFile()) {

							upLoadFile(myApp.getSelFileList());
							myApp.setUpOne(false);
						}

					}

					// Shared cleanup for both modes: flags and counters return to idle so the next
					// onStart can begin a run, and rows still in the table get the waiting text.
					myApp.setUpFile(false);
					myApp.setFirstUp(true);
					myApp.setUpCount(0);
					myApp.setFileCount(0);
					isStop = false;
					CheckUpdateTable.updateState(UpFileService.this,
							getResources().getString(R.string.upload_wait));
					stopSelf();
				};
			}.start();
		} else {
			// Without Wi-Fi under the Wi-Fi-only setting, the run state is reset and wifiWaite
			// raised before the service stops itself.
			if (!isWifi) {
				CheckUpdateTable.updateState(UpFileService.this, getResources()
						.getString(R.string.wait_wifi));
				myApp.setUpFile(false);
				myApp.setFirstUp(true);
				myApp.setUpCount(0);
				myApp.setFileCount(0);
				HandlerUtil.wifiWaite = true;
				Intent failintent = new Intent();
				failintent.putExtra("upCount", myApp.getUpCount());
				failintent.setAction(PIC_DEL);
				UpFileService.this.sendBroadcast(failintent);

				stopSelf();
			}
		}

	}

	private void init() {
		// One progress Intent is created here and reused for every message 1; only its upCount
		// extra is rewritten.
		final Intent intent = new Intent();
		intent.setAction(PROGRESS_RATE);
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The percentage itself travels through HandlerUtil.progress; this broadcast
				// carries only upCount.
				if (msg.what == 1) {
					intent.putExtra("upCount", myApp.getUpCount());
					UpFileService.this.sendBroadcast(intent);

				} else if (msg.what == 2) {
					Intent notifyIntent = new Intent(UpFileService.this,
							ViewPagerActivity.class);
					MyApp.setUp(true);
					notifyIntent.putExtra("tablist", "1");
					PendingIntent pIntent = PendingIntent.getActivity(
							UpFileService.this, 0, notifyIntent, 0);
					notif = new Notification();
					contentView = new RemoteViews(getPackageName(),
							R.layout.up_content_view);
					// 通知时不显示时间
					notif.when = 0;
					notif.icon = R.drawable.notif_log;
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					if (firstNotify) {
						notif.defaults = Notification.DEFAULT_SOUND;
						// 清除第一次上传标记
						firstNotify = false;
					}
					notif.tickerText = "上传通知";

					// The title shows MyApp's running success total, for example "上传成功(3)" after
					// three files.
					int finish = myApp.getFinishCount();
					contentView
							.setTextViewText(R.id.lv_file_modify, "上传成功("
									+ finish + ")");
					// A fileCount of 0 means the queue is empty, so the notification switches to
					// the completion text and the run flags are reset here too.
					if (myApp.getFileCount() == 0) {
						contentView.setTextViewText(R.id.lv_file_name, "上传完成");
						myApp.setUpCount(0);
						myApp.setUpFile(false);
						myApp.setFirstUp(true);
					}

					notif.contentIntent = pIntent;
					notif.contentView = contentView;

					manager.notify(10020, notif);

					Intent upintent = new Intent();
					// The refresh broadcast carries the field fid, which holds the row's uploadId.
					upintent.setAction(REFRESH_UP);
					upintent.putExtra("upfid", fid);
					UpFileService.this.sendBroadcast(upintent);

				} else if (msg.what == startUp) {

					Intent startIntent = new Intent();
					startIntent.putExtra("upCount", myApp.getUpCount());
					startIntent.setAction(START_UP);
					UpFileService.this.sendBroadcast(startIntent);
				}
			}
		};
	}

	/**
	 * 上传
	 * 
	 * @param uplist
	 */
	private void upLoadFile(List<Map<String, Object>> uplist) {
		// Takes the row at MyApp's upCount and ends in one of three ways: the row is deleted
		// (success, missing file, rejecting check code), the row is kept and upCount advanced
		// (failUp, code 4), or the run stops. The fields space, fid, source and fmd5 are set
		// before uploadCheck and the slice calls read them.
		Map<String, Object> itemap = new HashMap<String, Object>();
		// Starts as an empty map so failUp always gets a non-null map, even when the lookup below
		// throws.
		Map<String, Object> customMap = new HashMap<String, Object>();
		String uploadId;
		String code;
		try {
			// An upCount at or past the list size throws here, and the catch below turns that into
			// a failUp call.
			customMap = uplist.get(myApp.getUpCount());

			uploadId = String.valueOf(customMap.get("uploadId"));
			space = String.valueOf(customMap.get("spaceid"));
			state = Integer.parseInt(String.valueOf(customMap.get("isshare")));

			fid = uploadId;
			source = new File(customMap.get("path").toString());
			// A file gone from disk is dropped: its row is deleted and removed from the list, and
			// upCount stays so the next row moves into this index.
			if (!source.exists()) {

				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable.deleteData(UpFileService.this, String
						.valueOf(myApp.getSelFileList().get(myApp.getUpCount())
								.get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent nameex = new Intent();
				nameex.putExtra("upname", upname);
				nameex.putExtra("upCount", myApp.getUpCount());
				nameex.setAction(NO_FILE);
				UpFileService.this.sendBroadcast(nameex);
				return;
			}

			// uploadCheck and uploadCommit both send the MD5, so it is computed once per item
			// before either call.
			fmd5 = Md5CodeUtil.getMd5Code(source);

			// With picture upload (HandlerUtil.picup) off, picture rows are dropped: all picture
			// rows are deleted, delAutoFiles runs on the ones read just before, the list and file
			// count are reloaded and the notification is cancelled. If that throws, upCount moves
			// past the row instead.
			if ("1".equals(customMap.get("ispic")) && !HandlerUtil.picup) {

				try {

					List<Map<String, Object>> duplist = CheckUpdateTable
							.getAllPicList(UpFileService.this, uid, "0", "1");
					CheckUpdateTable.deletePicData(UpFileService.this, uid);

					CheckUpdateTable.delAutoFiles(UpFileService.this, uid,
							duplist);
					List<Map<String, Object>> allTableAndVersion = CheckUpdateTable
							.getAllTableAndVersion(UpFileService.this, uid, "0");
					myApp.setSelFileList(allTableAndVersion);
					myApp.setFileCount(allTableAndVersion.size());

					Intent failintent = new Intent();
					failintent.putExtra("upCount", myApp.getUpCount());
					failintent.setAction(PIC_DEL);
					UpFileService.this.sendBroadcast(failintent);

					manager.cancel(10020);
				} catch (Exception e) {
					myApp.setUpCount(myApp.getUpCount() + 1);
					e.printStackTrace();

				}

				return;

			}

			String json;
			if ("0".equals(wifi)) {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Wi-Fi is checked again right before the network call. Only a connected Wi-Fi
				// link counts as available.
				State mobile = connManager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();

				// Losing Wi-Fi marks every row as waiting for Wi-Fi and sets isStop so the worker
				// ends after this return; the row stays in the table and upCount is not advanced.
				if (mobile != State.CONNECTED) {
					CheckUpdateTable.updateState(UpFileService.this,
							getResources().getString(R.string.wait_wifi));
					HandlerUtil.wifiWaite = true;

					Intent failintent = new Intent();
					failintent.putExtra("upCount", myApp.getUpCount());
					failintent.setAction(PIC_DEL);
					UpFileService.this.sendBroadcast(failintent);

					isStop = true;
					return;
				}
				json = uploadCheck(customMap);

			} else {
				json = uploadCheck(customMap);
			}

			// An empty or unparsable check response is handled like a network failure.
			if (json == null || "".equals(json)) {

				failUp(customMap);
				return;
			}
			itemap = JsonUtil.getMap(json);
			if (itemap == null) {
				failUp(customMap);
				return;
			}
			code = itemap.get("code").toString();

			// A check response that already carries f_id records the row as uploaded under that id
			// and skips the slices and the commit; the bookkeeping matches the success path after
			// uploadCommit.
			if (itemap.containsKey("f_id")) {
				// This local shadows the field, so the field keeps the uploadId that message 2
				// broadcasts.
				String fid = itemap.get("f_id").toString();

				if (uplist.size() > 0) {
					CheckUpdateTable.insertUpData(
							UpFileService.this,
							uplist.get(myApp.getUpCount()),
							fid,
							uid,
							"1");
					myApp.getFinishFileList().add(
							uplist.get(myApp.getUpCount()));
					CheckUpdateTable.deleteData(
							UpFileService.this,
							String.valueOf(myApp
									.getSelFileList()
									.get(myApp.getUpCount()).get("id")));

					List<Map<String, Object>> lists = myApp
							.getSelFileList();
					lists.remove(myApp.getUpCount());
					myApp.setSelFileList(lists);

					filecount++;
					myApp.setFinishCount(filecount);

					myApp.setFileCount(myApp.getFileCount() - 1);
					// The one-second pause runs on the worker thread before the finish broadcasts
					// and the notification message.
					Thread.sleep(1000);

					Intent finishintent = new Intent();
					finishintent.setAction(UP_FINISH);
					finishintent.putExtra("upCount",
							myApp.getUpCount());
					UpFileService.this.sendBroadcast(finishintent);

					Intent fileFinish = new Intent();
					fileFinish.setAction(FILE_FINISH);
					UpFileService.this.sendBroadcast(fileFinish);

					handler.sendEmptyMessage(2);

				}
				return;

			}
		} catch (Exception e) {
			// Any exception from the lookup, file, MD5, check or parsing steps counts as one
			// failed attempt.
			failUp(customMap);
			return;
		}

		// Check code "0" lets the upload go ahead; all other codes are handled in the else branch
		// below.
		if ("0".equals(code)) {

			// The file is checked again because it may have vanished while the check request was
			// running.
			if (!source.exists()) {

				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable.deleteData(UpFileService.this, String
						.valueOf(myApp.getSelFileList()
								.get(myApp.getUpCount()).get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent nameex = new Intent();
				nameex.putExtra("upname", upname);
				nameex.putExtra("upCount", myApp.getUpCount());
				nameex.setAction(NO_FILE);
				UpFileService.this.sendBroadcast(nameex);
				return;
			}

			// Single-item mode already sent startUp in onStart, so only queue mode announces it
			// here; the handler is rebuilt if onDestroy cleared it.
			if (!myApp.isUpOne()) {
				if (handler == null) {
					init();
				}
				handler.sendEmptyMessage(startUp);
			}

			// s_name is the server-side name the slice and commit calls use; an empty value fails
			// the item.
			String sname = itemap.get("s_name").toString();


			// id stays 0 for a row without an id; it is compared with MyApp's delete id to stop
			// work on a removed item.
			int id = 0;
			if (customMap.get("id") != null) {

				id = Integer
						.parseInt(String.valueOf(customMap.get("id")));
			}

			if (sname != null && !"".equals(sname)) {
				// Slice size in bytes. A 30000-byte file gives num = 0 and rem = 30000, so the
				// loop is skipped and the whole file goes as the remainder slice; an empty file
				// sends no slice before the commit.
				long blocksize = 54272;
				long sourcelen = source.length();
				this.size = source.length();
				long num = sourcelen / blocksize;
				long rem = sourcelen % blocksize;
				int upnum = Integer.valueOf(num + "");
				if (rem > 0) {
					upnum = (int) (num + 1);
				}

				int i = 0;
				JaltaDor sdk2 = new JaltaDor();
				// Stops early when the user deletes this item (getDelId matches id) or when
				// HandlerUtil.upload is cleared. The loop sends the num whole chunks, and a remainder
				// is sent after it. For a 120000-byte file: num = 2, rem = 11456, so chunks
				// 0–54272 and 54272–108544 go here and 108544–120000 goes below.
				while (i < num && myApp.getDelId() != id
						&& HandlerUtil.upload) {

					// Picture upload can be switched off mid-file; breaking here leaves the
					// cleanup to the picture check after the loop.
					if (!"1".equals(customMap.get("ispic"))
							|| HandlerUtil.picup) {
						String upcode = "";
						try {

							// A fresh stream is opened for each slice and closed in the finally
							// block; uploadNew gets the offsets i * blocksize and (i + 1) *
							// blocksize with it.
							InputStream in = new FileInputStream(source);
							// 往服务器发送文件切片流,起始位置字节,终止字节,名称

							try {
								upcode = sdk2.uploadNew(uid, token, in, i
										* blocksize, (i + 1) * blocksize,
										sname);
							} finally {
								in.close();
							}
							if (upcode == null) {
								failUp(customMap);
								return;
							}
							Map<String, Object> fmap = JsonUtil
									.getMap(upcode);
							String rescode = fmap.get("code").toString();
							// Progress is reported only from the second slice on, as the share of
							// bytes sent, cut at the decimal point: i = 1 on a 120000-byte file
							// gives 108544 * 100.0 / 120000 = 90.45..., so 90.
							if (i > 0 && "0".equals(rescode)) {
								String pro = (((i + 1) * blocksize)
										* 100.0 / (sourcelen) + "");

								HandlerUtil.progress = Integer
										.parseInt(pro.substring(0, pro
												.indexOf(".")));

								handler.sendEmptyMessage(1);
							} else {
								// A non-"0" code on any slice fails the item; a "0" on the first
								// slice just moves on.
								if (!"0".equals(rescode)) {
									failUp(customMap);
									return;
								}

							}
							// i advances only after a slice succeeds, because every failure path
							// returns first.
							i++;
						} catch (Exception e) {
							failUp(customMap);
							return;
						}
					} else {
						break;
					}

				}

				// Clearing HandlerUtil.upload pauses the run: rows go back to the waiting text and
				// the worker loop stops on its own condition.
				if (!HandlerUtil.upload) {
					CheckUpdateTable
							.updateState(UpFileService.this,
									getResources().getString(
											R.string.upload_wait));
					return;
				}

				if ("1".equals(customMap.get("ispic"))
						&& !HandlerUtil.picup) {

					try {

						List<Map<String, Object>> duplist = CheckUpdateTable
								.getAllPicList(UpFileService.this, uid, "0",
										"1");
						CheckUpdateTable.deletePicData(
								UpFileService.this, uid);
						CheckUpdateTable.delAutoFiles(UpFileService.this,
								uid, duplist);
						List<Map<String, Object>> allTableAndVersion = CheckUpdateTable
								.getAllTableAndVersion(UpFileService.this,
										uid, "0");
						myApp.setSelFileList(allTableAndVersion);
						myApp.setFileCount(allTableAndVersion.size());

						Intent failintent = new Intent();
						failintent.putExtra("upCount", myApp.getUpCount());
						failintent.setAction(PIC_DEL);
						UpFileService.this.sendBroadcast(failintent);

						manager.cancel(10020);
					} catch (Exception e) {
						myApp.setUpCount(myApp.getUpCount() + 1);
						e.printStackTrace();

					}
					return;

				}
				// A deleted item ends here without a commit; in single-item mode isStop is also
				// set.
				if (myApp.getDelId() == id) {
					if (myApp.isUpOne()) {
						isStop = true;
					}
					HandlerUtil.progress = 0;
					return;
				}
				// When the size is an exact multiple of the slice size, rem is 0 and no extra
				// slice is sent; for 108544 bytes the last whole slice already gives 108544 *
				// 100.0 / 108544 = 100.
				if (rem > 0) {
					try {
						InputStream in = new FileInputStream(source);
						String upcode;
						try {
							upcode = sdk2.uploadNew(uid, token, in,
									num * blocksize, num * blocksize + rem,
									sname);
						} finally {
							in.close();
						}
						if (upcode == null) {
							failUp(customMap);
							return;
						}
						Map<String, Object> fmap = JsonUtil
								.getMap(upcode);
						String rescode = fmap.get("code").toString();
						if ("0".equals(rescode)) {
							HandlerUtil.progress = 100;
							handler.sendEmptyMessage(1);

						} else {
							if (!"0".equals(rescode)) {
								Log.e("丢包111111111", rescode);
								failUp(customMap);
								return;
							}

						}
					} catch (Exception e) {
						failUp(customMap);
						return;
					}

				}

				String fjson = "";
				// The commit sends uploadId, the row's file name, s_name, the MD5 and the space
				// id; code "0" with a fid completes the item.
				fjson = sdk2.uploadCommit(uid, token, uploadId,
						customMap.get("f_name").toString(), sname,
						fmd5, "", "", "", space);
				try {
					itemap = JsonUtil.getMap(fjson);

					String rescode = itemap.get("code").toString();
					if (rescode.equals("0")) {

						String fid = itemap.get("fid").toString();

						if (uplist.size() > 0) {

							CheckUpdateTable.insertUpData(
									UpFileService.this,
									uplist.get(myApp.getUpCount()),
									fid, uid, "1");
							myApp.getFinishFileList().add(
									uplist.get(myApp.getUpCount()));
							CheckUpdateTable.deleteData(
									UpFileService.this,
									String.valueOf(myApp
											.getSelFileList()
											.get(myApp.getUpCount())
											.get("id")));

							List<Map<String, Object>> lists = myApp
									.getSelFileList();

							lists.remove(myApp.getUpCount());
							myApp.setSelFileList(lists);

							filecount++;
							myApp.setFinishCount(filecount);

							myApp.setFileCount(myApp.getFileCount() - 1);

							Thread.sleep(1000);

							Intent finishintent = new Intent();
							finishintent.setAction(UP_FINISH);
							finishintent.putExtra("upCount",
									myApp.getUpCount());
							UpFileService.this.sendBroadcast(finishintent);

							Intent fileFinish = new Intent();
							fileFinish.setAction(FILE_FINISH);
							UpFileService.this.sendBroadcast(fileFinish);

							handler.sendEmptyMessage(2);

						}
						return;
					} else {
						failUp(customMap);
						return;

					}
				} catch (Exception e) {
					// A null or unparsable commit response, or one without code or fid, fails the
					// item here.
					failUp(customMap);

				}

			} else {
				failUp(customMap);

			}
		} else {
			// Codes 2, 3, 5, 6, 7 and 11 reject the file for good: the row is deleted, removed
			// from the list, fileCount is lowered and a broadcast names the file; upCount stays so
			// the next row takes this index.
			if ("1".equals(code)) {
				failUp(customMap);

			} else if ("2".equals(code)) {
				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable.deleteData(UpFileService.this, String
						.valueOf(myApp.getSelFileList()
								.get(myApp.getUpCount()).get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent longname = new Intent();
				longname.putExtra("upname", upname);
				longname.putExtra("upCount", myApp.getUpCount());
				longname.setAction(NAME_LONG);
				UpFileService.this.sendBroadcast(longname);
			} else if ("3".equals(code)) {
				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable.deleteData(UpFileService.this, String
						.valueOf(myApp.getSelFileList()
								.get(myApp.getUpCount()).get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent maxfile = new Intent();
				maxfile.putExtra("upname", upname);
				maxfile.putExtra("upCount", myApp.getUpCount());
				maxfile.setAction(FILE_MAX);
				UpFileService.this.sendBroadcast(maxfile);
			} else if ("4".equals(code)) {

				// Code 4 keeps the row with its current progress and the waiting text, moves past
				// it, and waits two seconds before returning.
				CheckUpdateTable.updateFile(UpFileService.this, String
						.valueOf(customMap.get("id")),
						HandlerUtil.progress, getResources().getString(
								R.string.upload_wait));

				myApp.setUpCount(myApp.getUpCount() + 1);

				Intent failintent = new Intent();
				failintent.putExtra("upCount", myApp.getUpCount());
				failintent.setAction(SPACE_FAIL);
				UpFileService.this.sendBroadcast(failintent);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if ("5".equals(code)) {
				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable.deleteData(UpFileService.this, String
						.valueOf(myApp.getSelFileList()
								.get(myApp.getUpCount()).get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent nameex = new Intent();
				nameex.putExtra("upname", upname);
				nameex.putExtra("upCount", myApp.getUpCount());
				nameex.setAction(NAME_EXIST);
				UpFileService.this.sendBroadcast(nameex);
			} else if ("7".equals(code) || "11".equals(code)) {

				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable
						.deleteData(UpFileService.this, String
								.valueOf(customMap.get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent nameex = new Intent();
				nameex.putExtra("upname", upname);
				nameex.putExtra("upCount", myApp.getUpCount());
				nameex.setAction(NO_AUTHOR);
				UpFileService.this.sendBroadcast(nameex);
			} else if ("6".equals(code)) {
				upname = uplist.get(myApp.getUpCount()).get("f_name")
						.toString();

				CheckUpdateTable
						.deleteData(UpFileService.this, String
								.valueOf(customMap.get("id")));
				uplist.remove(myApp.getUpCount());
				myApp.setSelFileList(uplist);
				myApp.setFileCount(myApp.getFileCount() - 1);
				Intent nameex = new Intent();
				nameex.putExtra("upname", upname);
				nameex.putExtra("upCount", myApp.getUpCount());
				nameex.setAction(NAME_NOMARK);
				UpFileService.this.sendBroadcast(nameex);
			} else if ("602".equals(code)) {
				// Codes 602 and 601 stop the whole run through isStop and leave a message in
				// UplistActivity.info; upCount and the row are unchanged. A code not handled in
				// this chain changes nothing, so the next worker pass tries the same row again.
				isStop = true;

				Intent failintent = new Intent();
				UplistActivity.info = "使用空间已满";
				failintent.setAction(PIC_DEL);

				UpFileService.this.sendBroadcast(failintent);
			} else if ("601".equals(code)) {

				isStop = true;
				Intent failintent = new Intent();
				UplistActivity.info = "上传空间错误";
				failintent.setAction(PIC_DEL);

				UpFileService.this.sendBroadcast(failintent);
			}
		}
	}

	private void setAutoPic(final String[] fid2) {
	}

	/**
	 * 上传失败
	 * 
	 * @param customMap
	 */
	private void failUp(Map<String, Object> customMap) {

		// Under the Wi-Fi-only setting, a failure with Wi-Fi down counts as a pause: every row
		// gets the wait-for-Wi-Fi text, wifiWaite is raised and isStop ends the run, while upCount
		// stays.
		if ("0".equals(wifi)) {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			State mobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			if (mobile != State.CONNECTED) {
				CheckUpdateTable.updateState(UpFileService.this, getResources()
						.getString(R.string.wait_wifi));

				HandlerUtil.wifiWaite = true;
				Intent failintent = new Intent();
				failintent.putExtra("upCount", myApp.getUpCount());
				failintent.setAction(PIC_DEL);
				UpFileService.this.sendBroadcast(failintent);

				isStop = true;

			} else {
				// With Wi-Fi up, the row keeps its current HandlerUtil.progress and the waiting
				// text, and upCount moves past it so the worker tries the next row after a
				// one-second pause.
				CheckUpdateTable.updateFile(UpFileService.this, String
						.valueOf(customMap.get("id")), HandlerUtil.progress,
						getResources().getString(R.string.upload_wait));

				myApp.setUpCount(myApp.getUpCount() + 1);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				Intent failintent = new Intent();
				failintent.putExtra("upCount", myApp.getUpCount());
				failintent.setAction(FIlE_FAIL);
				UpFileService.this.sendBroadcast(failintent);

			}

		} else {
			CheckUpdateTable
					.updateFile(UpFileService.this, String
							.valueOf(customMap.get("id")),
							HandlerUtil.progress, getResources().getString(
									R.string.upload_wait));

			myApp.setUpCount(myApp.getUpCount() + 1);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Intent failintent = new Intent();
			failintent.putExtra("upCount", myApp.getUpCount());
			failintent.setAction(FIlE_FAIL);
			UpFileService.this.sendBroadcast(failintent);
			// When upCount reaches the list size the run flags are reset here as well; the worker
			// loop's own size check also ends the pass.
			if (myApp.getSelFileList().size() == myApp.getUpCount()) {
				myApp.setUpFile(false);
				myApp.setFirstUp(true);

			}
		}
	}

	private String uploadCheck(Map<String, Object> customMap) {
		// Reads the fields token, uid, fmd5 and space, so upLoadFile must set fmd5 and space
		// before calling it. Picture rows always send "0" as the share flag, other rows send their
		// own isshare value.
		String json = "";
		JaltaDor sdk = new JaltaDor();
		if ("1".equals(String.valueOf(customMap.get("ispic")))) {
			json = sdk.uploadCheckNew(token, String.valueOf(uid),
					String.valueOf(customMap.get("uploadId")),
					customMap.get("f_name").toString(), customMap.get(
							"sel_size").toString(), fmd5, "0", space);
		} else {
			json = sdk.uploadCheckNew(token, String.valueOf(uid),
					String.valueOf(customMap.get("uploadId")),
					customMap.get("f_name").toString(), customMap.get(
							"sel_size").toString(), fmd5,
							customMap.get("isshare").toString(), space);

		}
		return json;
	}
}
