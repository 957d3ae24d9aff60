/*
 * Calls sendData on the HTTP and WebSocket transports directly, with a listener that records each
 * event as a string. No service runs, and no Looper is idled. The expected lists show that each
 * failure is reported during the call itself.
 */
package com.nornedex.location.utils;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.nornedex.location.listeners.WBSocketListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportErrorTest {

	private final List<String> calls = new ArrayList<String>();

	private final WBSocketListener listener = new WBSocketListener() {
		public void connectionSuccessfullyEstablished() { calls.add("established"); }
		public void failedToEstablishConnection(String errorMessage) { calls.add("failedToEstablish"); }
		public void connectionWasClosed(String reason) { calls.add("closed"); }
		public void onDataReceived(String data) { calls.add("data " + data); }
		public void failedToSendMessage(String errorMessage) { calls.add("failedToSend " + errorMessage); }
	};

	@Test
	public void httpSendDataRejectsMissingFieldAndTextThatIsNotJson() {
		HTTPCommunicationManager http = new HTTPCommunicationManager(listener, new Handler());
		// This JSON parses but is refused with a parameter failure, while text that isn't JSON is
		// reported as failedToEstablish instead.
		http.sendData("{\"mac\":\"aabbccddeeff\"}");
		http.sendData("not json");
		assertEquals(List.of("failedToSend Failed to parse parameters to be sent!", "failedToEstablish"), calls);
	}

	@Test
	public void webSocketSendDataWithoutConnectionReportsFailure() {
		// A new manager that never connected reports a send failure rather than throwing.
		new WebSocketCommunicationManager(listener).sendData("{}");
		assertEquals(List.of("failedToSend No active connection available!"), calls);
	}
}
