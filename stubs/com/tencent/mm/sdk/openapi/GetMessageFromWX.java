// Stand-in for WeChat's old open SDK: WeChat asks the app for content, the app answers with a Resp.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
	public static class Req extends BaseReq {
		public Req(Bundle bundle) {
			fromBundle(bundle);
		}

		public int getType() {
			return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;
	}
}
