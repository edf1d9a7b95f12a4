/*
 * Cordova plugin that keeps the most recently initialized instance in a static field for
 * getInstance, and passes a payment result to the page through NativeAgent.sendToJS.
 */
package com.dorvodor.outdoor;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class HyUmeng extends CordovaPlugin {

	private static HyUmeng _self = null;
	
	public static HyUmeng getInstance() {
		synchronized(HyUmeng.class) {
			return _self;
		}
	}

	@Override
	public void initialize(CordovaInterface _cordova, CordovaWebView _webView) {
		super.initialize(_cordova, _webView);
		
		_self = this;
	}
	
	/**
	 * When NativeAgent has no instance yet, the result is dropped without notice.
	 */
	public void sendPayResult(JSONObject jo) {
		NativeAgent na = NativeAgent.getInstance();
		if (na != null) {
			na.sendToJS(jo);
		}
	}
}
