// Stand-in for WeChat's old open SDK. The "WeChat app" here keeps what the app sends (sent), so a run can
// read it, and hands a request or a result to the app through an intent whose extras carry
// EXTRA_COMMAND (a ConstantsAPI command) and EXTRA_TRANSACTION, or EXTRA_ERRCODE for a result.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {
	public static final String EXTRA_COMMAND = "wx_command";
	public static final String EXTRA_TRANSACTION = "wx_transaction";
	public static final String EXTRA_ERRCODE = "wx_errcode";

	/** Every BaseReq and BaseResp the app sent, in order. */
	public static final List<Object> sent = new ArrayList<Object>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent == null ? null : intent.getExtras();
				if (extras == null) {
					return false;
				}
				if (extras.containsKey(EXTRA_ERRCODE)) {
					BaseResp resp = new BaseResp();
					resp.errCode = extras.getInt(EXTRA_ERRCODE);
					resp.transaction = extras.getString(EXTRA_TRANSACTION);
					handler.onResp(resp);
					return true;
				}
				switch (extras.getInt(EXTRA_COMMAND)) {
				case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
					handler.onReq(new GetMessageFromWX.Req(extras));
					return true;
				case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
					handler.onReq(new ShowMessageFromWX.Req(extras));
					return true;
				default:
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				synchronized (sent) {
					sent.add(req);
				}
				return true;
			}

			public boolean sendResp(BaseResp resp) {
				synchronized (sent) {
					sent.add(resp);
				}
				return true;
			}
		};
	}
}
