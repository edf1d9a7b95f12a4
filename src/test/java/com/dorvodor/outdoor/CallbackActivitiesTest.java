/*
 * Robolectric tests for the WeChat and Weibo callback activities. Each runs after MainActivity has
 * launched and the page has called start, so the recorded Page already holds two handshakes. A
 * WeChat response is built from intent extras, the activity is set up, and the main looper is
 * drained so posted results reach the Page.
 */
package com.dorvodor.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvodor.outdoor.NativeAgentTest.Page;
import com.dorvodor.outdoor.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat and Weibo start these activities after MainActivity has started and the page has called start. */
@RunWith(RobolectricTestRunner.class)
public class CallbackActivitiesTest {

	private Page events;

	@Before
	public void startApp() throws Exception {
		NativeAgentTest.launch(null);
		events = NativeAgentTest.start();
	}

	/**
	 * Type 1 builds a login response; any other type becomes a generic response carrying only
	 * errCode and errStr.
	 */
	private static WXEntryActivity wechat(int type) {
		Intent intent = new Intent()
				.putExtra("wx_resp_type", type)
				.putExtra("wx_resp_errcode", 0)
				.putExtra("wx_resp_errstr", "ok")
				.putExtra("wx_resp_code", "C0DE")
				.putExtra("wx_resp_state", "st");
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		NativeAgentTest.idle(Duration.ZERO);
		return activity;
	}

	@Test
	public void loginResultReachesPageOnce() throws Exception {
		WXEntryActivity activity = wechat(1);
		assertTrue(activity.isFinishing());
		// Two handshakes plus one wxauth event, so the login result sits at index 2.
		assertEquals(3, events.results.size());
		JSONObject auth = events.json(2);
		assertEquals("wxauth", auth.getString("type"));
		assertEquals(0, auth.getInt("errCode"));
		assertEquals("ok", auth.getString("errStr"));
		assertEquals("C0DE", auth.getString("code"));
		assertEquals("st", auth.getString("state"));

		// A second response on the same activity must not send another event: the count has to
		// stay at 3.
		SendAuth.Resp again = new SendAuth.Resp();
		again.code = "other";
		activity.onResp(again);
		NativeAgentTest.idle(Duration.ZERO);
		assertEquals(3, events.results.size());
	}

	@Test
	public void shareResultGoesToUmeng() {
		assertTrue(wechat(2).isFinishing());
		// A share response (type 2) adds nothing to the page, leaving only the two handshakes.
		assertEquals(2, events.results.size());
	}

	@Test
	public void weiboCallbackStarts() {
		assertNotNull(Robolectric.buildActivity(WBShareActivity.class).setup().get());
	}
}
