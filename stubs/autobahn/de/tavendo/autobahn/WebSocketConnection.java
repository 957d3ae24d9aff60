/*
 * Stand-in for the Autobahn WebSocket client's connection, which no registry here serves.
 * It hands the work on to Java-WebSocket's client and posts every event of the handler to
 * the main Looper. connect returns at once; a connection that can't be made ends in onClose.
 * connect while the connection is open throws a WebSocketException.
 * After disconnect the same object can connect again.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	public void connect(String wsUri, final WebSocketHandler wsHandler) throws WebSocketException {
		if (isConnected()) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSocket URI: " + wsUri);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme for WebSocket URI: " + wsUri);
		}

		client = new WebSocketClient(uri) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						wsHandler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						wsHandler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						wsHandler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				// onClose follows every error
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		client.send(payload);
	}

	public void disconnect() {
		if (client != null) {
			client.close();
		}
	}
}
