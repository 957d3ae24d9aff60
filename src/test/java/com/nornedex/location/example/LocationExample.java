/*
 * Walks once through what an app does: set the key and listener, ask for the last known location,
 * start the live feed, then stop it, with every callback printed to standard output and nothing
 * asserted. The host part fakes a connected device whose MAC is in stubs/positions.json and starts
 * the service first. The main Looper is run for 1.5 s to deliver the answers and fixes, and then
 * for 0.5 s after the stop so the close callback prints before the service is stopped.
 */
package com.nornedex.location.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nornedex.location.HttpClientTestRunner;
import com.nornedex.location.WBLocation;
import com.nornedex.location.WBLocationManager;
import com.nornedex.location.listeners.WBLocationListener;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import positioning.PositioningService;

/**
 * The library's example: Robolectric plays the device and the stand-in plays the positioning
 * service; the app's part is the calls to WBLocationManager and the listener that prints.
 * Run it with: mvn -B test -Dtest=LocationExample
 */
@RunWith(HttpClientTestRunner.class)
public class LocationExample {

	@Test
	public void run() throws Exception {
		// The host's part: the service, and a device on Wi-Fi with a MAC the service knows.
		PositioningService service = new PositioningService(new File("stubs/positions.json"));
		service.start();
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("A1:B2:C3:D4:E5:F6");
		// Network id 1 marks the device as connected; without it, startUpdatingLocation reports a
		// Wi-Fi error.
		shadowOf(wifiInfo).setNetworkId(1);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		// The app's part.
		WBLocationManager manager = WBLocationManager.getWBLocationManager();
		manager.setApiKey("demo-key");
		// The listener must be set before the requests, because the calls below report only
		// through it.
		manager.setWBLocationListener(new WBLocationListener() {
			public void lastKnownLocationWasRetrieved(WBLocation location) { print("last known location", location); }
			public void errorFetchingLastKnownLocation(String errorMessage, int errorCode) { System.out.println("last known location error " + errorCode + ": " + errorMessage); }
			public void successfullyStartedTheLiveLocationFeed() { System.out.println("live feed started"); }
			public void liveLocationWasUpdated(WBLocation location) { print("live location", location); }
			public void errorFetchingLiveLocationFeed(String errorMessage, int errorCode) { System.out.println("live feed error " + errorCode + ": " + errorMessage); }
			public void liveLocationFeedWasClosed() { System.out.println("live feed closed"); }
		});
		// Both requests are outstanding together, so the last-known line and the live fixes can
		// interleave in the output.
		manager.fetchLastKnownUserLocation(context);
		manager.startUpdatingLocation(context);
		// At 100 ms per fix, 1.5 s leaves time for the started event and all three fixes.
		runMainLooper(1500);
		manager.stopUpdatingLocation();
		runMainLooper(500);
		// The service stops only after the feed is closed and its close callback has run.
		service.stop();
	}

	private static void print(String what, WBLocation location) {
		System.out.println(what + ": lat " + location.getLatitude() + ", lng " + location.getLongitude()
				+ ", accuracy " + location.getAccuracy() + ", site " + location.getSiteId()
				+ ", floor " + location.getFloor() + ", at " + location.getTimestampAsDate().toInstant());
	}

	private static void runMainLooper(long millis) throws InterruptedException {
		// The sleep is the loop's update step, so the Looper idles before the first sleep. Unlike
		// the test's idleFor, there is no extra idle after the deadline.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
