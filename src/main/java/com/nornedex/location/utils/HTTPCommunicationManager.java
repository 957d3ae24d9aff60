package com.nornedex.location.utils;

import android.os.Handler;

import com.nornedex.location.listeners.WBSocketListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network communication manager capable of handling connections via HttpPost.<br><br>
 * 
 * 
 *
 */
public class HTTPCommunicationManager implements iNetworkCommunication {

	private HttpClient client;
	private HttpPost request;
	private WBSocketListener listener;
	private Handler handler;
	/**
	 * Class constructor, you must specify who the listener is and provide a handler   
	 * so the communication manager can get data on the correct thread.
	 * @param listener
	 * @param handler
	 */
	public HTTPCommunicationManager(WBSocketListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void openConnection(String url, int port, String command) {

		client = new DefaultHttpClient();
		// The request's URL is set once here and used by every later sendData call, so
		// openConnection must run first.
		request = new HttpPost(url + "/" + command);
		
		// From now on, we're "connected"
		// Any failure will be detected in the sendData() function 
		listener.connectionSuccessfullyEstablished();

	}

	@Override
	public void closeConnection() {
		// Since there is no long term connection in place
		// we will simply announce that the connection was closed
		listener.connectionWasClosed("Connection closed");
	}

	@Override
	public boolean isConnected() {
		// Since the connection is not persistent this method 
		// will always return false
		return false;
	}

	@Override
	public void sendData(String data) {
		
		
		JSONArray mac = new JSONArray();
		String apiKey = "";
		
		try {
			
			// data must be a JSON object with string fields "mac" and "apiKey". If either is
			// missing, nothing is sent and the listener gets a failure callback.
			JSONObject parameters = new JSONObject(data);
			
			if (!parameters.has("mac") || !parameters.has("apiKey")) { 

				listener.failedToSendMessage("Failed to parse parameters to be sent!");
				return;
				
			} else {
				
					// The single MAC is wrapped in a JSON array and sent as the macAddresses form
					// field. For example, "aa:bb" is sent as ["aa:bb"].
					mac.put(parameters.getString("mac"));
					apiKey = parameters.getString("apiKey");
				
			}

		} catch (JSONException e1) {
			
			// Text that is not valid JSON is reported through failedToEstablishConnection. The
			// missing-field case above uses failedToSendMessage instead.
			listener.failedToEstablishConnection("Failed to parse parameters to be sent!");
			e1.printStackTrace();
			return;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("macAddresses", mac.toString()));
		nameValuePairs.add(new BasicNameValuePair("apiKey", apiKey));
		

		// Each send gets its own request and keeps the client it was made for
		final HttpClient sendClient = client;
		final HttpPost sendRequest = new HttpPost(request.getURI());
		try {
			sendRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Create a new thread to execute the http request
		// without blocking the UI thread
		new Thread( new Runnable(){
			@Override
			public void run() {

				try {

					HttpResponse response = sendClient.execute(sendRequest);
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					// Only the first line of the response body reaches the listener. If the body
					// is empty, the listener receives null.
					String line = reader.readLine();
					reader.close();

					// The result is posted through the handler, so onDataReceived runs on the
					// handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataReceived(line);
						}
					});

				} catch (ClientProtocolException e) {
					// These failure callbacks run on the background thread, not through the
					// handler.
					listener.failedToSendMessage("Failed to send message with error, " + e.getMessage());
					e.printStackTrace();

				} catch (IOException e) {
					listener.failedToSendMessage("Failed to send message with error, " + e.getMessage());
					e.printStackTrace();
				} 
			}}).start();




	}

}
