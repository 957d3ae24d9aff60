/*
 * Drives the singleton WBLocationManager through its last-known and live-feed calls against a
 * PositioningService loaded from stubs/positions.json, while Robolectric's shadowed WifiManager
 * supplies the device's MAC and connection state. Each test records listener callbacks as strings
 * in calls and compares them, in order, with the expected list. Callbacks that arrive later are
 * collected by awaitCalls and idleFor, which keep running the main Looper's queued work while
 * waiting. setUp starts the service, connects Wi-Fi, sets the key and then the listener before
 * each test, and tearDown stops the feed before the service.
 */
package com.nornedex.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nornedex.location.listeners.WBLocationListener;
import com.nornedex.location.utils.WifiScanner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import positioning.PositioningService;

/** The location jobs as an app calls them, against the positioning service stand-in. */
@RunWith(HttpClientTestRunner.class)
public class WBLocationManagerTest {

	/**
	 * Listener methods append here while awaitCalls polls the size, so a copy-on-write list lets
	 * both read and write without locking.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * The manager is a singleton shared by every test, so its key, listener and running feed carry
	 * over; setUp and tearDown reset them each time.
	 */
	private final WBLocationManager manager = WBLocationManager.getWBLocationManager();
	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	private PositioningService service;

	@Before
	public void setUp() throws Exception {
		service = new PositioningService(new File("stubs/positions.json"));
		service.start();
		// Network id 1 is what the tests use for a connected network; -1, as in
		// startUpdatingLocationNeedsWifiOnAndConnected, yields liveError 101.
		connectWifi("A1:B2:C3:D4:E5:F6", 1);
		manager.setApiKey("demo-key");
		manager.setWBLocationListener(new WBLocationListener() {
			public void liveLocationWasUpdated(WBLocation location) { calls.add("live " + describe(location)); }
			public void errorFetchingLiveLocationFeed(String errorMessage, int errorCode) { calls.add("liveError " + errorCode); }
			public void liveLocationFeedWasClosed() { calls.add("closed"); }
			public void successfullyStartedTheLiveLocationFeed() { calls.add("started"); }
			public void lastKnownLocationWasRetrieved(WBLocation location) { calls.add("lastKnown " + describe(location)); }
			// Unlike liveError, this entry keeps the message, so the error tests can check the
			// text as well as the code.
			public void errorFetchingLastKnownLocation(String errorMessage, int errorCode) { calls.add("lastKnownError " + errorCode + " " + errorMessage); }
		});
	}

	@After
	public void tearDown() throws Exception {
		// The feed is stopped before the service goes away, and the 200 ms idle runs the close
		// callbacks this queues.
		manager.stopUpdatingLocation();
		service.stop();
		idleFor(200);
	}

	@Test
	public void fetchLastKnownUserLocationRetrievesTheLatestFix() throws Exception {
		manager.fetchLastKnownUserLocation(context);
		// Accuracy is 0.0 here but 4.0, 3.0 and 2.0 on the live fixes, because the service drops
		// "acc" from last-known answers; 1765900802000 is the largest of the three timestamps, so
		// that fix counts as the latest.
		assertEquals(List.of("lastKnown 59.91396 10.75234 0.0 1765900802000 12 3"), awaitCalls(1));
	}

	@Test
	public void fetchLastKnownUserLocationReportsEachError() throws Exception {
		// A well-formed MAC that the data file doesn't hold gets an answer of not found, code 109.
		connectWifi("02:00:00:00:00:01", 1);
		manager.fetchLastKnownUserLocation(context);
		// Only this error needs the Looper run; the dash-separated MAC and the null key are
		// rejected during the call, so their errors are already in calls when the assertion runs.
		awaitCalls(1);
		connectWifi("02-00-00-00-00-01", 1);
		manager.fetchLastKnownUserLocation(context);
		manager.setApiKey(null);
		manager.fetchLastKnownUserLocation(context);
		assertEquals(List.of(
				"lastKnownError 109 No last known position was found for the given MAC addresses",
				"lastKnownError 107 Invalid mac address supplied! Correct formatting is A1:A2:A3:B1:B2:B3",
				"lastKnownError 108 No API key has been specified!"), calls);
	}

	@Test
	public void startUpdatingLocationStreamsEachFixInOrder() throws Exception {
		// Expect "started" first, then the three fixes in file order; the service sends one every
		// 100 ms.
		manager.startUpdatingLocation(context);
		assertEquals(List.of("started",
				"live 59.91391 10.75225 4.0 1765900800000 12 2",
				"live 59.91393 10.75229 3.0 1765900801000 12 2",
				"live 59.91396 10.75234 2.0 1765900802000 12 3"), awaitCalls(4));
	}

	@Test
	public void stopUpdatingLocationClosesTheFeedAndStopsTheScan() throws Exception {
		// The receiver is registered before the feed starts so that every scan broadcast is
		// counted.
		AtomicInteger scans = countScans();
		manager.startUpdatingLocation(context);
		awaitCalls(4);
		manager.stopUpdatingLocation();
		// The fifth callback, index 4, is the close that follows the three fixes.
		assertEquals("closed", awaitCalls(5).get(4));
		int scansAtStop = scans.get();
		assertEquals(true, scansAtStop > 0);
		// With the Looper running for 3.5 s, an unchanged count shows no scan broadcast arrives
		// after the stop.
		idleFor(3500);
		assertEquals(scansAtStop, scans.get());
	}

	@Test
	public void startingAgainStopsTheEarlierScan() throws Exception {
		AtomicInteger scans = countScans();
		manager.startUpdatingLocation(context);
		awaitCalls(4);
		// A second start while the feed runs is refused with liveError 103; the check below shows
		// the first feed's scanning also ends with the stop.
		manager.startUpdatingLocation(context);
		manager.stopUpdatingLocation();
		assertEquals(List.of("liveError 103", "closed"), awaitCalls(6).subList(4, 6));
		int scansAtStop = scans.get();
		idleFor(3500);
		assertEquals(scansAtStop, scans.get());
	}

	@Test
	public void startUpdatingLocationNeedsWifiOnAndConnected() {
		// Network id -1 with Wi-Fi on gives 101; Wi-Fi off gives 102. No callback is awaited
		// because both errors arrive during the call.
		connectWifi("A1:B2:C3:D4:E5:F6", -1);
		manager.startUpdatingLocation(context);
		wifiManager.setWifiEnabled(false);
		manager.startUpdatingLocation(context);
		assertEquals(List.of("liveError 101", "liveError 102"), calls);
	}

	@Test
	public void wifiScannerReportsTheConnectedNetwork() {
		WifiScanner wifiScanner = new WifiScanner(context);
		assertEquals(true, wifiScanner.isConnectedToNetwork());
		// The expected SSID carries quotes, although connectWifi sets it without them.
		assertEquals("\"office\"", wifiScanner.getConnectedNetworkSSID());
		assertEquals("00:11:22:33:44:55", wifiScanner.getConnectedNetworkBSSID());
	}

	/**
	 * Replaces the whole connection info, so a later call discards the earlier MAC and network id.
	 */
	private void connectWifi(String mac, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSSID("office");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifiManager).setConnectionInfo(info);
	}

	/** Counts the scans that the WifiManager reports. */
	private AtomicInteger countScans() {
		final AtomicInteger scans = new AtomicInteger();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scans.incrementAndGet();
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Gives the shadow a one-entry list of scan results.
		shadowOf(wifiManager).setScanResults(List.of(new ScanResult()));
		return scans;
	}

	private static String describe(WBLocation location) {
		return location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy() + " "
				+ location.getTimestamp() + " " + location.getSiteId() + " " + location.getFloor();
	}

	/** Runs the main Looper until at least count callbacks came, for 10 s at most. */
	private List<String> awaitCalls(int count) throws InterruptedException {
		// Steps of 10 ms up to 10000, so at most 1000 rounds; it returns calls even when fewer
		// arrived, and the assertion then shows what did come.
		for (int waited = 0; calls.size() < count && waited < 10000; waited += 10) {
			idleFor(10);
		}
		return calls;
	}

	private void idleFor(long millis) throws InterruptedException {
		// Sleeping 5 ms between rounds lets other threads post their work before the next idle.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// This last idle runs work posted during the final sleep, so even idleFor(0) drains the
		// queue once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
