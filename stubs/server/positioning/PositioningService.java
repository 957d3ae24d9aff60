/*
 * Stand-in for the positioning service, for the tests and the example. On 127.0.0.1 it serves
 * the two endpoints the library calls: POST .../lastKnownPosition over HTTPS on port 443, and the
 * live feed on wss://...:61034/live_position. Both use the JVM's default SSL context, whose key
 * store (javax.net.ssl.keyStore) holds the stand-in's key. Every answer is looked up in a data file
 * (stubs/positions.json): the API key it accepts and, for each device MAC (lowercase, no
 * colons), the device's fixes in order.
 */
package positioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositioningService {

	private static final int HTTPS_PORT = 443;
	private static final int LIVE_PORT = 61034;
	private static final long FIX_INTERVAL_MS = 100;

	private final String apiKey;
	private final JSONObject devices;
	private HttpsServer http;
	private LiveServer live;

	public PositioningService(File data) throws IOException, JSONException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		apiKey = root.getString("apiKey");
		devices = root.getJSONObject("devices");
	}

	public void start() throws IOException, InterruptedException, GeneralSecurityException {
		http = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		http.createContext("/", this::handleHttp);
		http.start();
		live = new LiveServer();
		live.setReuseAddr(true);
		live.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
		live.start();
		live.started.await();
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		live.stop(1000);
	}

	private void handleHttp(HttpExchange exchange) throws IOException {
		int status = 404;
		String answer = failure("error_description", "No such endpoint");
		if ("POST".equals(exchange.getRequestMethod())
				&& exchange.getRequestURI().getPath().matches("/+lastKnownPosition")) {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
			status = 200;
			answer = lastKnownPositions(form.get("macAddresses"), form.get("apiKey"));
		}
		byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** One line: each known MAC with its latest fix, or a failure. */
	private String lastKnownPositions(String macAddresses, String key) {
		if (!apiKey.equals(key)) {
			return failure("error_description", "Invalid API key");
		}
		try {
			JSONObject answer = new JSONObject();
			JSONArray macs = new JSONArray(macAddresses);
			for (int i = 0; i < macs.length(); i++) {
				JSONArray fixes = devices.optJSONArray(macs.getString(i));
				if (fixes == null) {
					continue;
				}
				JSONObject latest = fixes.getJSONObject(0);
				for (int j = 1; j < fixes.length(); j++) {
					if (fixes.getJSONObject(j).getLong("timestamp") > latest.getLong("timestamp")) {
						latest = fixes.getJSONObject(j);
					}
				}
				JSONObject fix = new JSONObject(latest.toString());
				fix.remove("acc");
				answer.put(macs.getString(i), fix);
			}
			if (answer.length() == 0) {
				return failure("error_description", "No last known position was found for the given MAC addresses");
			}
			return answer.toString();
		} catch (JSONException | NullPointerException e) {
			return failure("error_description", "Malformed macAddresses");
		}
	}

	private static String failure(String field, String message) {
		try {
			return new JSONObject().put("success", false).put(field, message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private class LiveServer extends WebSocketServer {

		final CountDownLatch started = new CountDownLatch(1);

		LiveServer() {
			super(new InetSocketAddress("127.0.0.1", LIVE_PORT));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			if (!"/live_position".equals(handshake.getResourceDescriptor())) {
				conn.close(CloseFrame.REFUSE, "No such endpoint");
			}
		}

		@Override
		public void onMessage(final WebSocket conn, String message) {
			try {
				JSONObject request = new JSONObject(message);
				final JSONArray fixes = devices.optJSONArray(request.optString("mac"));
				if (!apiKey.equals(request.optString("apiKey"))) {
					conn.send(failure("message", "Invalid API key"));
				} else if (fixes == null) {
					conn.send(failure("message", "Unknown device"));
				} else {
					new Thread(() -> sendFixes(conn, fixes)).start();
				}
			} catch (JSONException e) {
				conn.send(failure("message", "Malformed request"));
			}
		}

		/** Sends the device's fixes in order, one at each interval, while the feed is open. */
		private void sendFixes(WebSocket conn, JSONArray fixes) {
			try {
				for (int i = 0; i < fixes.length() && conn.isOpen(); i++) {
					Thread.sleep(FIX_INTERVAL_MS);
					conn.send(new JSONObject(fixes.getJSONObject(i).toString()).put("success", true).toString());
				}
			} catch (InterruptedException | JSONException | RuntimeException e) {
				// the feed was closed
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				ex.printStackTrace();
				started.countDown();
			}
		}
	}
}
