/*
 * Bridges a Cordova web page and native Android code. JS calls execute to exit the activity, store
 * or read key-value settings, echo a string, or register a long-lived event callback with "start".
 * Native code pushes JSON events to JS through sendToJS, which posts them to a main-thread
 * Handler; the Handler delivers them on the kept callback and retries every second until start has
 * registered one. A static instance reference lets static helpers and background runnables reach
 * the active plugin. genAppSign builds a signing request from the stored session and posts it as
 * JSON with httppost, and onResume forwards a new app-scheme intent URL to JS as an openURL event.
 */
package com.dorvodor.outdoor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NativeAgent extends CordovaPlugin {

    private static final String TAG = "NativeAgent";
	
	// 微信AppID
	public static final String wx_appid = "YOUR_WX_APP_ID";
	
	// 支付宝callback url
	public static String ali_notify_url = "http://www.app-server.example/api/user/notifyAliPayment";
	
	/**
	 * Session token copied into every getSign request. It starts empty and is replaced by
	 * setKV("session", ...).
	 */
	public static String hy_session = "";

	/**
	 * Base URL that "getSign" is appended to directly, so a replacement set through setKV needs
	 * its trailing slash: ".../user" would yield ".../usergetSign".
	 */
	public static String hy_api_url = "https://www.app-server.example/api/user/";
	
	/**
	 * Current plugin instance. The constructor fills it only when it is empty, but initialize
	 * overwrites it, so the most recently initialized plugin wins.
	 */
	private static NativeAgent _self = null;
	
	/**
	 * Callback from the JS "start" action, kept open with keepCallback so it can carry many
	 * events. It stays null until start is called.
	 */
	private CallbackContext eventCallback = null;
	/**
	 * URL last forwarded to JS, so repeated onResume calls with the same launch intent send it
	 * only once.
	 */
	private String lastUrlString = null;
    
	private final static int SDK_EVENT_CALLBACK = 0;
	private final static int SDK_CHECK_FLAG = 3;
	
    /**
     * Returns null after logging when no instance exists yet, so every caller must null-check the
     * result.
     */
    public static NativeAgent getInstance() {
		synchronized(NativeAgent.class) {
			if (_self == null) {
				Log.e(TAG, "NativeAgent is not inialized!!!");
				return null;
			}
			
			return _self;
		}
    }
    
    public NativeAgent () {
		synchronized(NativeAgent.class) {
			if (_self == null) {
				_self = this;
			}
			
			return;
		}
    }

	@Override
	public void initialize(CordovaInterface _cordova, CordovaWebView _webView) {
		super.initialize(_cordova, _webView);
		
		_self = this;
	}
	
	/**
	 * Becomes true once JS has called start, because mHandler is set at construction.
	 */
	public boolean isReadyToJS() {
		return (mHandler != null && eventCallback != null);
	}
	
	/**
	 * Queues the event on the handler's thread instead of sending it directly. Returns false
	 * without queuing anything if start has not been called, unlike tryOpenURL, which falls back
	 * to a delayed retry.
	 */
	public boolean sendToJS(JSONObject jo) {
		if (mHandler == null) {
			Log.e(TAG, "NativeAgent.mHandler is null object, nothing we can make it.");
			return false;
		}
		
		if (eventCallback == null) {
			Log.e(TAG, "NativeAgent.eventCallback is null object, we can't send to JS.");
			return false;
		}
		
		Message msg = mHandler.obtainMessage();
		msg.what = SDK_EVENT_CALLBACK;
		msg.obj = jo;
		msg.sendToTarget();
		
		return true;
	}

	@Override
	public boolean execute(String action, 
			JSONArray args, 
			final CallbackContext callbackContext) throws JSONException {
		
		// While the activity is finishing, every action is reported as handled but no result is
		// sent back.
		if (this.cordova.getActivity().isFinishing() == true) {
			return true;
		}
		
		//处理js发来的动作
		if (action.equals("exitApp")) {
    		Log.d(TAG, "exitApp is called!");
    		this.cordova.getActivity().finish();
    	} else if (action.equals("setKV")) {
    		String key = args.getString(0);
    		String val = args.getString(1);
    		
    		setter(key, val, callbackContext);
    	} else if (action.equals("getKV")) {
    		String key = args.getString(0);
    		
    		getter(key, callbackContext);
        } else if (action.equals("start")) {
        	// A repeated start only swaps in the newest callback, so later events reach the newest
        	// JS listener, and no second handshake runs.
        	if (eventCallback != null) {
        		eventCallback = callbackContext;
        		Log.d(TAG, "call nativeagent.start more than once! do nothing!");
	    	} else {
	    		eventCallback = callbackContext;
		    	Runnable runnable = new Runnable() {
		            public void run() {
		            	// Sends two handshake events on a pool thread with retcode 0 and then 1,
		            	// each after a 100 ms sleep.
		            	for (int i = 0; i < 2; ++i) {
				        	JSONObject jr = new JSONObject();
				        	try {
								jr.put("action", "handshake");
								jr.put("retcode", i);
								// With org.json, putting null removes the key, so the handshake
								// event has no retval field at all.
								jr.put("retval", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
				        	
				        	try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            		
							// Goes through getInstance rather than the enclosing instance, so the
							// event reaches whichever plugin is current when it fires.
							NativeAgent na = NativeAgent.getInstance();
							if (na != null) {
								na.sendToJS(jr);
							}
		            	}
		            }
		        };
		        
		        this.cordova.getThreadPool().execute(runnable);
	    	}
        } else if (action.equalsIgnoreCase("echo")) {
        	String str = args.getString(0);
        	JSONObject jr = new JSONObject();
        	jr.put("str", str);
        	
        	PluginResult pr = new PluginResult(PluginResult.Status.OK, jr);
        	// Keeping the callback lets a second result follow. For example, "hi" first sends
        	// {"str":"hi"} and then {"str":"hi","twice":true}; the second result closes the
        	// callback.
        	pr.setKeepCallback(true);
        	callbackContext.sendPluginResult(pr);
        	
        	jr.put("twice", true);
        	
        	pr = new PluginResult(PluginResult.Status.OK, jr);
        	callbackContext.sendPluginResult(pr);
        } else {
        	// Unknown actions still succeed with an empty result.
        	callbackContext.success();
        }
        
		return true;
	}
	
	/**
	 * Every key is stored in kvs. For api_url, session and ali_notify_url (case-insensitive), the
	 * reply carries the previous value and the static field is then replaced. Any other key echoes
	 * the new value. retcode is 0 in every case.
	 */
	public synchronized void setter(String key, String val, CallbackContext callbackContext) {
		JSONObject jr = new JSONObject();
		try {
			kvs.put(key, val);
			
			do {
				if (key.equalsIgnoreCase("api_url")) {
					jr.put("retcode", 0);
					jr.put("retval", hy_api_url);
					
					hy_api_url = val;
					
					break;
				}
				
				if (key.equalsIgnoreCase("session")) {
					jr.put("retcode", 0);
					jr.put("retval", hy_session);
					
					hy_session = val;
					
					break;
				}
				
				if (key.equalsIgnoreCase("ali_notify_url")) {
					jr.put("retcode", 0);
					jr.put("retval", ali_notify_url);
					
					ali_notify_url = val;
					
					break;
				}
				
				jr.put("retcode", 0);
				jr.put("retval", val);
			} while (false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (callbackContext != null) {
			PluginResult pr = new PluginResult(PluginResult.Status.OK, jr);
			callbackContext.sendPluginResult(pr);
		}
	}
	
	/**
	 * The four fixed keys answer with retcode 0 from their fields. Any other key answers retcode 1
	 * with its kvs value, or "" when it is absent. Because of this, setKV of wx_appid lands only
	 * in kvs and getKV still returns the constant.
	 */
	public synchronized void getter(String key, CallbackContext callbackContext) {
		JSONObject jr = new JSONObject();
		
		try {
			do {
				if (key.equalsIgnoreCase("wx_appid")) {
					jr.put("retcode", 0);
					jr.put("retval", wx_appid);
					
					break;
				}
				
				if (key.equalsIgnoreCase("api_url")) {
					jr.put("retcode", 0);
					jr.put("retval", hy_api_url);
					
					break;
				}
				
				if (key.equalsIgnoreCase("session")) {
					jr.put("retcode", 0);
					jr.put("retval", hy_session);
					
					break;
				}
				
				if (key.equalsIgnoreCase("ali_notify_url")) {
					jr.put("retcode", 0);
					jr.put("retval", ali_notify_url);
					
					break;
				}
				
				String val = "";
				// The kvs lookup is case-sensitive, unlike the fixed-key checks above.
				if (kvs.has(key)) {
					val = kvs.getString(key);
				}
				
				jr.put("retcode", 1);
				jr.put("retval", val);
				
			} while (false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (callbackContext != null) {
			PluginResult pr = new PluginResult(PluginResult.Status.OK, jr);
			callbackContext.sendPluginResult(pr);
		}
	}
	
	/**
	 * In-memory store filled by setter, held per instance.
	 */
	JSONObject kvs = new JSONObject();
	
	/**
	 * Built without an explicit Looper, so it runs on the thread that constructs the plugin.
	 */
	private final Handler mHandler = new MyHandler(this);
    
    private static class MyHandler extends Handler {
    	 /**
    	  * Held weakly so that delayed retry messages do not keep the plugin alive.
    	  */
    	 private final WeakReference<NativeAgent> outer;
    	 public MyHandler(NativeAgent o) { 
    		outer = new WeakReference<NativeAgent>(o);
    	 }
    	 
    	 @Override
    	 public void handleMessage(Message msg) {
    		 NativeAgent ng = outer.get();
    		 
    		 switch (msg.what) {
				case SDK_EVENT_CALLBACK:
					// A message that arrives before start is reposted every 1000 ms until a
					// callback exists.
					if (ng.eventCallback != null) {
						JSONObject jo = (JSONObject)msg.obj;
						
						PluginResult pr = new PluginResult(PluginResult.Status.OK, jo);
						pr.setKeepCallback(true);
						ng.eventCallback.sendPluginResult(pr);
					} else {
						// js还没有调用start，一秒后再试
						sendMessageDelayed(obtainMessage(SDK_EVENT_CALLBACK, msg.obj), 1000);
					}
					
					break;
					
				case SDK_CHECK_FLAG:
			        // Shows msg.obj as a short toast on the plugin's activity.
			        Toast.makeText(ng.cordova.getActivity(), "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
					
				default:
					break;
				}
    	 }
	};
	
	/**
	 * 向服务器请求支付签名
	 */
	public static String genAppSign(List<NameValuePair> kvs, String channel) {
		// Request body: session, payChannel, type "3" only when channel is "1", and props built
		// from the name/value pairs in list order.
		JSONObject params = new JSONObject();
		JSONStringer jsonStringer = new JSONStringer();
        try {
        	params.put("session", hy_session);
        	params.put("payChannel", channel);
        	
        	if (channel.equals("1")) {
        		params.put("type", "3");
	        }
        	
			jsonStringer.object();
			
	        for (int i = 0; i < kvs.size(); i++) {
	        	jsonStringer.key(kvs.get(i).getName()).value(kvs.get(i).getValue());
	        }
			
	        jsonStringer.endObject();
			
			// Reparsing the stringer output nests props as a JSON object rather than as a quoted
			// string.
			params.put("props", new JSONObject(jsonStringer.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // Blocks the calling thread for the whole network round trip.
        String strResult = httppost(_self.cordova.getActivity(), hy_api_url + "getSign", params);
        
        String sign = "";
        try {
			// Expects {"retval":{"sign":...}}. An empty response from a failed httppost fails to
			// parse, so "" is returned.
			sign = new JSONObject(strResult).getJSONObject("retval").getString("sign");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return sign;
	}
	
	/**
	 * Sends params as a UTF-8 JSON body and returns the response lines joined without line breaks.
	 * Returns "" on any IOException, which HttpURLConnection also raises for HTTP error statuses.
	 * The connection is disconnected in every case.
	 */
	public static String httppost(Context ctx, String strUrl, JSONObject params) {
		HttpURLConnection conn = null;
		String result = "";
		
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.connect();
			DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
	
			printout.write(params.toString().getBytes("UTF-8"));
			printout.flush();
			printout.close();
			InputStream responseStream = new BufferedInputStream( conn.getInputStream() );
			// Decodes the response with the platform default charset.
			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = responseStreamReader.readLine()) != null) {
			    stringBuilder.append(line);
			}
			result = stringBuilder.toString();
			responseStream.close();
		} catch (IOException e) {
			Log.e(TAG, "httppost " + strUrl + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}

	@Override
	public void onResume(boolean multitasking) {
		// Checks the launch intent on every resume, because a deep link may arrive while the app
		// is in the background.
		tryOpenURL();
	}

	@Override
	public void onDestroy() {
		// Drops queued retries so that delayed events never fire after the plugin is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private void tryOpenURL() {
		Intent intent = this.cordova.getActivity().getIntent();
		
		Uri uri = intent.getData();
        if (uri != null) {
        	String urlString = uri.toString();
            if (urlString.equals(this.lastUrlString)
            	|| !urlString.startsWith("huyue://")) {
                return;
            }
         
            this.lastUrlString = urlString;
            
        	Log.d(TAG, "receive intent with URL:" + urlString);
        	
        	JSONObject jo = new JSONObject();
        	try {
				jo.put("url", urlString);
				jo.put("action", "openURL");
				
				if (NativeAgent.getInstance() != null 
						&& NativeAgent.getInstance().isReadyToJS()) {
					NativeAgent.getInstance().sendToJS(jo);
				} else {
					// Not ready yet, so the event is queued with a 1 s delay, and the handler
					// keeps retrying until start registers a callback.
					Message msg = mHandler.obtainMessage(SDK_EVENT_CALLBACK);
					msg.obj = jo;
					mHandler.sendMessageDelayed(msg, 1000);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
}
