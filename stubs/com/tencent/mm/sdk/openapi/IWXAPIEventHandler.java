// Stand-in for WeChat's old open SDK: the callbacks WXEntryActivity implements.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
