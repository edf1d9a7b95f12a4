/*
 * Receives WeChat SDK callbacks for this activity. Login responses are packed into a JSON object
 * of type "wxauth" and passed to HyUmeng's sendPayResult, while other requests and responses go to
 * the inherited Umeng callback handling. onCreate must run first so that handleIntent sends the
 * launching intent to onReq or onResp.
 */
package com.dorvodor.outdoor.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.dorvodor.outdoor.HyUmeng;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends WXCallbackActivity  {
	private static final String TAG = "WXEntryActivity";
	private IWXAPI api;
	/**
	 * Null until the first SendAuth response is handled; once set, later auth responses are
	 * ignored as duplicates.
	 */
	private String wxcode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);	
	    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
	    // handleIntent reads the launching intent and calls back onReq or onResp on this activity.
	    api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onReq " + req.toString());
		super.onReq(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp, errCode = " + resp.errCode + " this=" + this.toString());
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			Log.d(TAG, "ConstantsAPI.COMMAND_SENDAUTH");
		}
		
		if (resp instanceof SendAuth.Resp) {
			if (wxcode != null) {
				Log.d(TAG, "wxcode is not null, duplicate response, ignore it!");
				return;
			}
			
			SendAuth.Resp wxResp = (SendAuth.Resp) resp;
			wxcode = wxResp.code;
			Log.d(TAG, "wxAuth code received");
			
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("type", "wxauth");
				jobj.put("errCode", resp.errCode);
				jobj.put("errStr", resp.errStr);
				jobj.put("code", wxcode);
				jobj.put("state", wxResp.state);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			HyUmeng umeng = HyUmeng.getInstance();
			// If there is no HyUmeng instance, the result is dropped, but the activity still
			// finishes.
			if (umeng != null) {
				Log.d(TAG, "call sendPayResult for wxauth");
				umeng.sendPayResult(jobj);
			}
			finish();
		} else {
			super.onResp(resp);
		}
	}
}
