/*
 * Drives the NativeAgent plugin as the web page would. MainActivity is launched under Robolectric,
 * actions go through execute with a recording Page callback, and the main looper is drained so
 * posted results land. The launch, call, start and idle helpers are shared with the other test
 * classes. The tests cover plugin creation, the start handshakes and the event channel they keep
 * open, setKV and getKV, echo, exitApp, and huyue links forwarded as openURL events.
 */
package com.dorvodor.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web page's part: actions sent to the plugin that Cordova created when MainActivity started. */
@RunWith(RobolectricTestRunner.class)
public class NativeAgentTest {

	/** A callback that records what the plugin sends to the page. */
	static class Page extends CallbackContext {
		/**
		 * Results in arrival order; json(i) parses the message at index i.
		 */
		final List<PluginResult> results = new ArrayList<>();

		Page() {
			// The web view is null, so results must not reach the base class; the override below
			// keeps them in the list instead.
			super("page", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		JSONObject json(int i) throws Exception {
			return new JSONObject(results.get(i).getMessage());
		}
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static Page call(String action, Object... args) throws Exception {
		Page page = new Page();
		NativeAgent.getInstance().execute(action, new JSONArray(args), page);
		idle(Duration.ZERO);
		return page;
	}

	/** start sends its handshakes from a worker thread: wait until both have reached the page. */
	static Page start() throws Exception {
		Page events = call("start");
		// Polls up to 300 times at 10 ms, about 3 s, draining the looper each round. It returns
		// after the limit even with fewer results, so the assertions report the count.
		for (int i = 0; i < 300 && events.results.size() < 2; i++) {
			Thread.sleep(10);
			idle(Duration.ZERO);
		}
		return events;
	}

	static void idle(Duration d) {
		// idleFor runs the tasks due within d and advances the paused clock; ZERO runs only those
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	@Test
	public void startCreatesBothPlugins() {
		MainActivity activity = launch(null).get();
		assertSame(activity, NativeAgent.getInstance().cordova.getActivity());
		assertSame(activity, HyUmeng.getInstance().cordova.getActivity());
	}

	@Test
	public void startSendsTwoHandshakesOnce() throws Exception {
		launch(null);
		Page events = start();
		assertEquals(2, events.results.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("handshake", events.json(i).getString("action"));
			// Handshake retcodes are 0, then 1, and each keeps the callback open for later events.
			assertEquals(i, events.json(i).getInt("retcode"));
			assertTrue(events.results.get(i).getKeepCallback());
		}
		// A second start gets no handshakes, yet sendToJS then reaches this newer callback and not
		// the first.
		Page again = call("start");
		assertTrue(again.results.isEmpty());
		NativeAgent.getInstance().sendToJS(new JSONObject());
		idle(Duration.ZERO);
		assertEquals(1, again.results.size());
		assertEquals(2, events.results.size());
	}

	@Test
	public void setAndGetKeys() throws Exception {
		launch(null);
		call("setKV", "api_url", "http://a/");
		// setKV answers with the previous value in retval.
		assertEquals("http://a/", call("setKV", "api_url", "http://b/").json(0).getString("retval"));
		assertEquals("http://b/", NativeAgent.hy_api_url);
		// api_url is a known key that answers retcode 0. Other keys such as color answer 1 with
		// the stored value, and unset keys answer an empty string.
		assertEquals(0, call("getKV", "api_url").json(0).getInt("retcode"));

		assertEquals("v", call("setKV", "color", "v").json(0).getString("retval"));
		JSONObject stored = call("getKV", "color").json(0);
		assertEquals(1, stored.getInt("retcode"));
		assertEquals("v", stored.getString("retval"));
		assertEquals("", call("getKV", "unset").json(0).getString("retval"));
	}

	@Test
	public void echoAnswersTwice() throws Exception {
		launch(null);
		Page page = call("echo", "hi");
		assertEquals(2, page.results.size());
		assertTrue(page.results.get(0).getKeepCallback());
		assertFalse(page.json(0).has("twice"));
		assertEquals("hi", page.json(1).getString("str"));
		assertTrue(page.json(1).getBoolean("twice"));
	}

	@Test
	public void exitAppFinishesAndLaterActionsDoNothing() throws Exception {
		MainActivity activity = launch(null).get();
		// Even an unknown action answers with status OK.
		assertEquals(PluginResult.Status.OK.ordinal(), call("unknown").results.get(0).getStatus());
		call("exitApp");
		assertTrue(activity.isFinishing());
		// After exitApp, actions send nothing back.
		assertTrue(call("echo", "x").results.isEmpty());
	}

	@Test
	public void huyueLinkReachesEventChannelOnce() throws Exception {
		ActivityController<MainActivity> app = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("huyue://trip/7")));
		// The clock moves 2 s before start, so the link must be held until the channel opens.
		idle(Duration.ofSeconds(2)); // the page calls start late
		Page events = start();
		idle(Duration.ofSeconds(1));
		assertEquals(3, events.results.size());
		assertEquals("openURL", events.json(2).getString("action"));
		assertEquals("huyue://trip/7", events.json(2).getString("url"));

		// Pausing and resuming must not send the link again.
		app.pause().resume();
		idle(Duration.ofSeconds(1));
		assertEquals(3, events.results.size());
	}

	@Test
	public void otherSchemesAreIgnored() throws Exception {
		// A link with another scheme leaves only the two handshakes.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
		Page events = start();
		idle(Duration.ofSeconds(1));
		assertEquals(2, events.results.size());
	}
}
