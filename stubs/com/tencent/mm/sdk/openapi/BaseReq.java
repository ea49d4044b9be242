// Stand-in for WeChat's old open SDK: a request.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	void fromBundle(Bundle bundle) {
		transaction = bundle.getString(WXAPIFactory.EXTRA_TRANSACTION);
	}
}
