package com.nornedex.location.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Use this class to scan for wireless networks. This API  
 * calls this class and hides it from the developer, 
 * however if you are using your own API, you might need
 * to leverage it in order to be able to use the live/dynamic 
 * location retrieval functionality of this API.
 * <br><br>
 * If you implement your own socket, you must create in addition to
 * the WBLocationManager a WifiScanner instance, by running the following
 * lines of code:
 * <br>WifiScanner wifiScanner = new WifiScanner(this);
 * <br>wifiScanner.startWifiScanning(intervalInMilliseconds);
 * <br>This will take care of the wireless network scanning
 * <br>Also, don't forget to stop the wireless network scanning
 * <i>wifiScanner.stopWifiScanning();</i>
 * to not use up resources.
 */

public class WifiScanner {

	protected static final String TAG = "WifiScanner";

	private Context context;

	private WifiManager wifiManager;
	
	private volatile boolean keepScanning;

	
	/**
	 * The constructor for this class.
	 * @param context
	 */
	public WifiScanner(Context context) {

		this.context = context;

		// The service is looked up once, and every method below uses this manager.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
	}
	
	/**
	 * Returns true if the wifi is currently enabled
	 * @return whether wifi is enabled
	 */
	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Returns true if the device is connected to a wifi network
	 * @return whether the connection info has a network id other than -1
	 */
	public boolean isConnectedToNetwork() {
		return wifiManager.getConnectionInfo().getNetworkId() != -1;
	}
	
	public String getConnectedNetworkBSSID() {
		return wifiManager.getConnectionInfo().getBSSID();
	}
	
	public String getConnectedNetworkSSID() {
		return wifiManager.getConnectionInfo().getSSID();
	}
	
	public void startWifiScanning(final int intervalInMilliseconds) {

		// A second start while scanning is ignored, so the first call's interval stays in effect.
		if(keepScanning) {
			return;
		}
		keepScanning = true;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The flag is checked once per cycle. After stopWifiScanning, the thread ends when
				// its current sleep finishes, up to intervalInMilliseconds later.
				while(keepScanning) {

					// This only requests a scan. The system delivers the results separately.
					wifiManager.startScan();
					
					try {

						Thread.sleep(intervalInMilliseconds);

					} catch (InterruptedException e) {
						// An interrupt is logged and the loop continues. Only keepScanning going
						// false ends it.
						Log.e(TAG, "Failed to sleep during wifi scanning!");
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void stopWifiScanning() {

		keepScanning = false;
		
	}
	
	public String getDeviceMacAddress() {
		
		return wifiManager.getConnectionInfo().getMacAddress();
		
	}

	
}
