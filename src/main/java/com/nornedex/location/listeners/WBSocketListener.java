/*
 * Callbacks a communication manager uses to report connection state, received data, and send or
 * connect failures.
 */
package com.nornedex.location.listeners;

/**
 * @hide
 */
public interface WBSocketListener {
	public void connectionSuccessfullyEstablished();
	public void failedToEstablishConnection(String errorMessage);
	public void connectionWasClosed(String reason);
	public void onDataReceived(String data);
	public void failedToSendMessage(String errorMessage);
}
