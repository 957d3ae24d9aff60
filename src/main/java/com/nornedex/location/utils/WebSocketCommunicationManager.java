/*
 * Wraps one WebSocketConnection and turns its events into WBSocketListener callbacks.
 * openConnection builds the URI and registers a handler that forwards open, text message and close
 * events to the listener. sendData writes only while the connection reports itself connected, and
 * otherwise reports a failure through the listener instead of throwing.
 */
package com.nornedex.location.utils;

import android.util.Log;

import com.nornedex.location.listeners.WBSocketListener;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

/**
 * A network communication manager capable of handling Web Socket connections.
 * <br><br>
 * 
 *
 */
public class WebSocketCommunicationManager implements iNetworkCommunication {

	private final WebSocketConnection mConnection = new WebSocketConnection();
	private String TAG = "NetworkCommunicationManager";
	private WBSocketListener listener;


	public WebSocketCommunicationManager(WBSocketListener listener) {
		this.listener = listener;
	}

	@Override
	public void openConnection(String url, int port, String command) {

		final String wsuri = url + ":" + port + "/" + command;

		try {


			mConnection.connect(wsuri, new WebSocketHandler() {

				@Override
				public void onOpen() {
					Log.d(TAG, "Status: Connected to " + wsuri);
					listener.connectionSuccessfullyEstablished();
				}

				@Override
				public void onTextMessage(String payload) {

					listener.onDataReceived(payload);
				}

				@Override
				public void onClose(int code, String reason) {
					Log.d(TAG, "Connection lost.");
					// The close code is appended to the reason, e.g. reason "bye" with code 3
					// gives "bye : code 3".
					listener.connectionWasClosed(reason + " : code " + code);
					
				}
			});
		} catch (WebSocketException e) {

			// Connect failures go to the listener instead of being rethrown.
			listener.failedToEstablishConnection(e.toString());

			Log.d(TAG, e.toString());
		}

	}


	@Override
	public void closeConnection() {
		mConnection.disconnect();
		Log.d(TAG, "Closing connection!");
	}

	@Override
	public void sendData(String data) {
		if (mConnection.isConnected()) {
			try {
				
				Log.d(TAG, "Sending data: " + data);
				mConnection.sendTextMessage(data);
			
			} catch (Exception e) {
				listener.failedToSendMessage("Failed to send message!");
			}
		} else {
			
			listener.failedToSendMessage("No active connection available!");
			
		}


	}

	@Override
	public boolean isConnected() {
		return mConnection.isConnected();
	}

}
