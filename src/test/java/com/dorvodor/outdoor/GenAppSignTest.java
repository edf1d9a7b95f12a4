/*
 * Tests NativeAgent.genAppSign against a local HTTP API server on a free port, with setKV pointing
 * api_url at it before each test. The expected signature is computed here on its own: an MD5 over
 * the sorted key=value pairs, written as 32 hex digits. An empty session or an unreachable server
 * must yield an empty string, and the unreachable case must log an IOException under the
 * NativeAgent tag.
 */
package com.dorvodor.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apiserver.ApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Payment signatures from the API server stand-in, which the page points the app at with setKV. */
@RunWith(RobolectricTestRunner.class)
public class GenAppSignTest {

	private HttpServer server;
	private final List<NameValuePair> props = Arrays.<NameValuePair>asList(
			new BasicNameValuePair("partnerid", "p1"), new BasicNameValuePair("appid", "wx1"));

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
		server = ApiServer.start(0);
		NativeAgentTest.launch(null);
		NativeAgentTest.call("setKV", "api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/user/");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void signsTheSessionsFields() throws Exception {
		NativeAgentTest.call("setKV", "session", "s1");
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest("appid=wx1&partnerid=p1&payChannel=1&type=3".getBytes(StandardCharsets.UTF_8));
		// %032x keeps leading zeros, so the hex always has 32 characters.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), NativeAgent.genAppSign(props, "1"));
	}

	@Test
	public void refusedOrUnreachableGivesEmptySign() throws Exception {
		NativeAgentTest.call("setKV", "session", "");
		assertEquals("", NativeAgent.genAppSign(props, "1"));

		NativeAgentTest.call("setKV", "session", "s1");
		int closed;
		// Binding a socket and then closing it yields a port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		NativeAgentTest.call("setKV", "api_url", "http://127.0.0.1:" + closed + "/api/user/");
		assertEquals("", NativeAgent.genAppSign(props, "1"));
		assertTrue(ShadowLog.getLogsForTag("NativeAgent").stream().anyMatch(log -> log.throwable instanceof IOException));
	}
}
