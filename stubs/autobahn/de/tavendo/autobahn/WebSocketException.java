/*
 * Stand-in for the Autobahn WebSocket client's exception, which no registry here serves.
 * Thrown by WebSocketConnection.connect when the URI can't be used.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
