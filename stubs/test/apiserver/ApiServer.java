// Stand-in for the app's API server, which can't be had here: a JDK HTTP server on 127.0.0.1.
// POST .../getSign answers {"retcode":0,"retval":{"sign":S}}, S being the hex MD5 of the key=value
// pairs of payChannel, type (when sent) and every prop, sorted by key and joined with "&";
// with an empty session it refuses ({"retcode":1}). Compiled with the tests; by hand, with
// org.json on the class path: java -cp ORG_JSON_JAR stubs/test/apiserver/ApiServer.java PORT
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ApiServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String answer = "{\"retcode\":1}";
		int status = 200;
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/getSign")) {
				status = 404;
			} else {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!body.optString("session").isEmpty()) {
					answer = new JSONObject().put("retcode", 0).put("retval", new JSONObject().put("sign", sign(body))).toString();
				}
			}
		} catch (JSONException e) {
			status = 400;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String sign(JSONObject body) throws JSONException {
		TreeMap<String, String> fields = new TreeMap<>();
		fields.put("payChannel", body.getString("payChannel"));
		if (body.has("type")) {
			fields.put("type", body.getString("type"));
		}
		JSONObject props = body.getJSONObject("props");
		for (Iterator<String> keys = props.keys(); keys.hasNext();) {
			String key = keys.next();
			fields.put(key, props.getString(key));
		}
		StringJoiner pairs = new StringJoiner("&");
		fields.forEach((key, value) -> pairs.add(key + "=" + value));
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(pairs.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
