/*
 * Gets a shareable outside link for one or more files and passes it to WeChat as a webpage
 * message. wx stores the caller's ids, names, thumbnail path, session flag and credentials in
 * fields, then starts ShareTask. ShareTask asks ShareLink for the link in the background; failures
 * are posted to the updateDate handler, which shows a toast, and the resulting link (or null) goes
 * to shareLink. shareLink picks a thumbnail through getBitmap, which leaves it in bmp. It then
 * either sends a new request to chat or timeline, or answers a get-message request that WeChat
 * started.
 */
package com.solvolia.activity.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.Constant;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import jaltaDor.com.nds.ShareLink;

public class WXCtrlUtil {
	Context context;
	private final int THUMB_SIZE = 50;
	static final String url = Constant.NDS_PICURL;
	Bitmap bmp = null;
	static final int NETFAIL = 8;
	int level = 10;
	static final int SIZEFAIL = 10;
	static final int LINKNUMFAIL = 11;
	static final int FAIL = 14;
	static final int NUMFAIL = 15;
	String uid;
	String token;
	String ftmb;
	String localFilename;
	boolean b = false;
	AbstractAsyncActivity activiy;
	String[] fi;
	String[] fn;
	String info = "";

	private boolean toWx;

	public void wx(Context context, String fis, String fns, String ftmps,
			boolean b, String uid, String token, AbstractAsyncActivity activiy,
			int fileNum, final boolean toWx) {
		this.context = context;
		this.b = b;
		this.uid = uid;
		this.token = token;
		this.activiy = activiy;
		this.toWx = toWx;
		// Both lists are split only when the id string has a comma, e.g. "12,34" gives two ids;
		// otherwise each string is kept whole as a one-element array.
		if (fis.indexOf(",") >= 0) {
			fi = StringUtil.split(fis, ",");

			fn = StringUtil.split(fns, ",");
		} else {
			fi = new String[] { fis };
			fn = new String[] { fns };

		}
		// Only the first thumbnail path is kept; it is later appended to the picture URL in
		// getBitmap.
		if (ftmps.indexOf(",") >= 0) {

			ftmb = StringUtil.split(ftmps, ",")[0];
		} else {
			ftmb = ftmps;
		}
		// With several files the calling activity is closed before the link request starts.
		if (fi.length > 1) {
			activiy.finish();
		}

		new ShareTask(activiy).execute();

	}

	private class ShareTask extends AbstractRestTask<String, Void, String> {
		private Map<String, String> message;

		public ShareTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Stays null unless the server answers with code "0", so every failure also makes
			// shareLink show its own failure toast.
			String url = null;
			try {
				String[] f_ids = fi;
				ShareLink sdk = new ShareLink();
				String result = sdk.getLink(token, uid, f_ids);
				// An empty or null reply, a reply JsonUtil cannot turn into a map, and any
				// exception are all reported as a connection failure.
				if (result != null && !"".equals(result)) {
					Map<String, Object> map = JsonUtil.getMap(result);
					if (map != null) {
						String code = String.valueOf(map.get("code"));
						if ("0".equals(code)) {
							url = String.valueOf(map.get("l_url"));
						} else if ("1".equals(code)) {
							Message ms = new Message();
							ms.what = FAIL;
							updateDate.sendMessage(ms);
						} else if ("2".equals(code)) {
							// info is set before the message is sent, so the handler reads the
							// server's text for codes 2, 3 and 4; other codes post nothing.
							info = String.valueOf(map.get("info"));
							Message ms = new Message();
							ms.what = NUMFAIL;
							updateDate.sendMessage(ms);
						} else if ("3".equals(code)) {
							info = String.valueOf(map.get("info"));
							Message ms = new Message();
							ms.what = SIZEFAIL;
							updateDate.sendMessage(ms);
						} else if ("4".equals(code)) {
							info = String.valueOf(map.get("info"));
							Message ms = new Message();
							ms.what = LINKNUMFAIL;
							updateDate.sendMessage(ms);
						}
					} else {
						Message ms = new Message();
						ms.what = NETFAIL;
						updateDate.sendMessage(ms);
					}
				} else {
					Message ms = new Message();
					ms.what = NETFAIL;
					updateDate.sendMessage(ms);
				}
			} catch (Exception e) {
				Message ms = new Message();
				ms.what = NETFAIL;
				updateDate.sendMessage(ms);
			}
			return url;
		}

		@Override
		protected void refresh(String url) {
			shareLink(url);
		}

		@Override
		protected CharSequence getMessage() {
			return "获取外链请稍候...";
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that built this object,
	 * which lets the background task show toasts there.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIZEFAIL:

				ShowDialog.showMessageInToast(context, info, true);
				break;
			case NETFAIL:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;

			case 3:
				ShowDialog.showMessageInToast(context, "操作成功", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(context, "系统错误", true);
				break;
			case LINKNUMFAIL:
				ShowDialog.showMessageInToast(context, info, true);
				break;
			case FAIL:
				ShowDialog.showMessageInToast(context, "失败-服务端异常", true);
				break;
			case NUMFAIL:
				ShowDialog.showMessageInToast(context, info, true);
				break;
			}
		}
	};
/**
 * 微信分享
 */
	public void shareLink(String url) {
		if (url == null) {
			ShowDialog.showMessageInToast(context, "生成外链失败", true);
		} else {

			// The file type, and with it level, is only recomputed for a single name; with several
			// files level keeps its earlier value, initially 10. For "report.tar.gz" the extension
			// is "gz"; a name without a dot yields the whole name.
			if (fn.length == 1) {
				String fileName = fn[0];
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1,
						fileName.length());
				level = SystemInfo.getLevel(ext);
			}
			IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID",
					true);
			// True sends a fresh request to WeChat; false answers a get-message request, reusing
			// its transaction.
			if (toWx) {
				
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);

				msg.mediaObject = webpage;
				getBitmap(level);

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
						THUMB_SIZE, true);

				msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				// b selects a chat session with the name in the description and an empty title;
				// otherwise the timeline gets the name as its title. For names
				// {"a.doc","b.pdf","c.txt"} the text is "a.doc等(3)个文件".
				if (b) {
					String description;
					if (fn.length == 1) {
						description = fn[0];
					} else {
						description = fn[0] + "等(" + fn.length + ")个文件";
					}
					msg.title = "";
					msg.description = description;

					req.scene = SendMessageToWX.Req.WXSceneSession;
				} else {
					String title;
					if (fn.length == 1) {
						title = fn[0];
					} else {
						title = fn[0] + "等(" + fn.length + ")个文件";
					}
					msg.title = title;
					msg.description = "";
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				}
				req.message = msg;
				api.sendReq(req);
			} else {
				getBitmap(level);

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
						THUMB_SIZE, true);
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				// Only the first file name is used here, whatever the file count.
				msg.description = fn[0];
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图
				GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
				resp.transaction = getTransaction();
				resp.message = msg;
				api.sendResp(resp);
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1; neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
	}

/**
 * 生成唯一字符串
 */
	public static String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, e.g. "webpage" followed by the
		// digits; a null type gives the digits alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

/**
 * 获取返回信息
 */
	public static String getTransaction() {
		// Rebuilds the incoming request from WXFileActivity.bundle to reuse its transaction, so
		// the response is tied to that request.
		final GetMessageFromWX.Req getMessageReq = new GetMessageFromWX.Req(
				WXFileActivity.bundle);
		return getMessageReq.transaction;
	}


/**
 * 获取缩略图
 */
	private void getBitmap(int level) {
		// Only level 2 downloads a thumbnail from the picture URL plus ftmb; every other level, a
		// failed decode and any IOException all take the stored drawable at index level in
		// MyApp.bgArrayList.
		if (level == 2) {
			try {

				InputStream in = new BufferedInputStream(new URL(url+ftmb)
						.openStream(), 4096);
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				BufferedOutputStream out = new BufferedOutputStream(
						dataStream, 4096);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				// The buffered stream may still hold up to 4096 bytes, so it must be flushed
				// before the byte array is read, or the image would be cut short.
				out.flush();
				byte[] data = dataStream.toByteArray();
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp == null) {
					Drawable dr = (Drawable) MyApp.bgArrayList.get(level);
					BitmapDrawable d = (BitmapDrawable) dr;
					bmp = d.getBitmap();
				}

			} catch (IOException e) {
				e.printStackTrace();
				Drawable dr = (Drawable) MyApp.bgArrayList.get(level);
				BitmapDrawable d = (BitmapDrawable) dr;
				bmp = d.getBitmap();
			}
		} else {
			Drawable dr = (Drawable) MyApp.bgArrayList.get(level);
			BitmapDrawable d = (BitmapDrawable) dr;
			bmp = d.getBitmap();
		}

	}

}
