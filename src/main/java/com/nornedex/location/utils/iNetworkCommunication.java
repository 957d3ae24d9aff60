/*
 * Transport contract shared by the HTTP and WebSocket managers; openConnection must precede
 * sendData.
 */
package com.nornedex.location.utils;

/**
 * @hide
 */
public interface iNetworkCommunication {
	
	public void openConnection(String url, int port, String command);
	
	public void closeConnection();
	
	public boolean isConnected();
	
	public void sendData(String data);
	
	
	
}
