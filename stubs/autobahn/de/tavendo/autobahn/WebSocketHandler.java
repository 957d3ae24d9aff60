/*
 * Stand-in for the Autobahn WebSocket client's event handler, which no registry here serves.
 * Override the events you need; WebSocketConnection calls them on the main Looper.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
