package com.nornedex.location.listeners;

import com.nornedex.location.WBLocation;

/**
 * This interface needs to be implemented in order to be able to receive the results of the API.
 * <br><br><br>
 * In the constructor of the class where you implement this interface, include this line of code:
 * <i>setWBLocationListener(this);</i>
 * <br><b>*For dynamic updates (leveraging the instructions above)</b>
 * Once implemented start listening for live location by calling: <i>wbLocationManager.startUpdatingLocation(context);</i>
 * <br>You will receive your first location (the same that you would receive from fetchLastKnownUserLocation() </i>
 * <br><br><br>
 * <b>For single location fetches</b>
 * Retrieve last known location by calling: <i>wbLocationManager.fetchLastKnownUserLocation(context);</i>
 * <br><br>*Remember that liveLocationWasUpdated(WBLocation location) or lastKnownLocationWasRetrieved(WBLocation location)
 * will be called when a WBLocation is received or an error occurs and errorFetchingLiveLocationFeed() or 
 * errorFetchingLastKnownLocation() is called
 */
public interface WBLocationListener {	
	
	/**
	 * Method called for live location updates, as soon as new location info is received
	 * @param location
	 */
	public void liveLocationWasUpdated(WBLocation location);
	/**
	 * Method called for any connection errors on live update feed
	 * @param errorMessage
	 */
	public void errorFetchingLiveLocationFeed(String errorMessage, int errorCode);
	/**
	 * Called when stopUpdatingLocation (you manually stopped listening for locations). 
	 */
	public void liveLocationFeedWasClosed();
	/**
	 * Called when the live location feed was successfully started.
	 */
	public void successfullyStartedTheLiveLocationFeed();
	/**
	 * This method will be invoked when you request single location fix with fetchLastKnownUserLocation. 
	 * @param location
	 */
	public void lastKnownLocationWasRetrieved(WBLocation location);
	/**
	 * Called when the last known location could not be retrieved.
	 * @param errorMessage
	 */
	public void errorFetchingLastKnownLocation(String errorMessage, int errorCode);
}
