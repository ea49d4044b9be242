/*
 * Receives WeChat's callbacks for this app. onCreate passes the launching intent to handleIntent,
 * which calls back onReq or onResp. A get-message request is handed on with the same extras to
 * WXFileActivity; a show-message request does nothing. A response to a message this app sent is
 * turned into a toast naming success, cancel, denial or an unknown error, and the activity closes.
 */
package com.solvolia.activity.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI api;

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",false);    
        // Without this call neither onReq nor onResp runs.
        api.handleIntent(getIntent(), this);
	}
	
	// 微信发送请求到第三方应用时调用
			@Override
			public void onReq(BaseReq req) {
				switch (req.getType()) {
				case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
					goToGetMsg();
					break;
				case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
					goToShowMsg((ShowMessageFromWX.Req) req);
					break;
				default:
					break;
				}
			}

			// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
			@Override
			public void onResp(BaseResp resp) {
				int result = 0;
				
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					result = R.string.errcode_success;
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					result = R.string.errcode_cancel;
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					result = R.string.errcode_deny;
					break;
				default:
					result = R.string.errcode_unknown;
					break;
				}
				
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				
				finish();
			}
			
			private void goToGetMsg() {
				Intent intent = new Intent(this, WXFileActivity.class);
				// Copies all extras of the launching intent so WXFileActivity receives WeChat's
				// request unchanged.
				intent.putExtras(getIntent());
				startActivity(intent);
				finish();
			}
			
			private void goToShowMsg(ShowMessageFromWX.Req showReq) {
			}

		}
