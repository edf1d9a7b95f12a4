// Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
// handleIntent reads a response from the intent's extras: "wx_resp_type" (1 is a login),
// "wx_resp_errcode", "wx_resp_errstr", and for a login "wx_resp_code" and "wx_resp_state".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("wx_resp_type")) {
					return false;
				}
				final int type = intent.getIntExtra("wx_resp_type", 0);
				BaseResp resp;
				if (type == ConstantsAPI.COMMAND_SENDAUTH) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_resp_code");
					auth.state = intent.getStringExtra("wx_resp_state");
					resp = auth;
				} else {
					resp = new BaseResp() {
						@Override
						public int getType() {
							return type;
						}
					};
				}
				resp.errCode = intent.getIntExtra("wx_resp_errcode", 0);
				resp.errStr = intent.getStringExtra("wx_resp_errstr");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
