// Stand-in for WeChat's old open SDK: WeChat asks the app to show a message.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public Req(Bundle bundle) {
			fromBundle(bundle);
		}

		public int getType() {
			return ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;
		}
	}
}
