package com.nornedex.location;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.nornedex.location.listeners.WBLocationListener;
import com.nornedex.location.listeners.WBSocketListener;
import com.nornedex.location.utils.HTTPCommunicationManager;
import com.nornedex.location.utils.WebSocketCommunicationManager;
import com.nornedex.location.utils.WifiScanner;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WBLocationManager {

	/****************************
	 *       Error Codes        *
	 ***************************/

    public static int ERROR_INVALID_WIFI_NETWORK_CONNECTION = 101;
    public static int ERROR_WIFI_IS_TURNED_OFF = 102;
    public static int ERROR_FAILED_TO_GET_LIVE_FEED = 103;

    public static final int ERROR_FAILED_TO_FETCH_LAST_KNOWN_LOCATION = 105;
    public static final int ERROR_FAILED_TO_OPEN_CONNECTION = 106;
    public static final int ERROR_INVALID_MAC_SUPPLIED = 107;
    public static final int ERROR_INVALID_API_KEY = 108;
    public static final int ERROR_NO_LAST_LOCATION_RESULTS_WERE_FOUND = 109;

    /** A tag used for logging purposes */
    private static final String TAG = "WBLocationManager";

	/*******************************
	 *          Live Feed          *
	 ******************************/

    /** The URL used to stream live location data from. */
    private static final String LIVE_LOCATION_STREAMING_URL = "wss://stream.positioning.example";

    /** The command with which to initiate the live feed */
    private static final String LIVE_LOCATION_STREAMING_COMMAND = "live_position";

    /** The port used to stream the data from */
    private static final int LIVE_LOCATION_STREAMING_PORT = 61034;

	/****************************
	 *     Last Known Location  *
	 ***************************/

    /** The URL used to request last known location data from. */
    private static final String LAST_KNOWN_LOCATION_URL = "https://api.positioning.example/";

    /** The command with which to initiate the last known location*/
    private static final String LAST_KNOWN_LOCATION_COMMAND = "lastKnownPosition";

    /** The port to communicate with */
    private static final int LAST_KNOWN_LOCATION_PORT = 443;

    /***************************
     *   Class Variables       *
     **************************/


    /** The event listener for this WBLocationManager instance */
    private WBLocationListener listener;

    /** A class that handles the WiFi scanning for the ambient WiFi networks */
    private WifiScanner wifiScanner;

    /** A class used to handle the web socket connection */
    private WebSocketCommunicationManager liveFeedConnectionManager;

    /** A class used to handle last known location requests */
    private HTTPCommunicationManager lastKnownLocationConnectionManager;

    /** An object which handles the connection responses for the live feed. */
    private WBLiveFeedResponseHandler wbLiveFeedResponseHandler = new WBLiveFeedResponseHandler();

	/** An object which handles the connection responses for the last known location feed. */
    private WBLastKnownLocationResponseHandler wbLastKnownLocationResponseHandler = new WBLastKnownLocationResponseHandler();

    /** The api key with which to call the WB API */
    private String apiKey;

    /** A variable which specifies whether to pause the location updates to conserve energy. */
    private boolean pauseLocationUpdatesAutomatically;

    /** A JSON object which holds the live feed request if prompted for updates*/
    private JSONObject liveFeedRequest;

    /** A JSON object which holds the last known location request*/
    private JSONObject lastKnownLocationRequest;



    /***
     * Singleton class
     *
     */
    private WBLocationManager(){
    	liveFeedConnectionManager = new WebSocketCommunicationManager(wbLiveFeedResponseHandler);
    	lastKnownLocationConnectionManager = new HTTPCommunicationManager(wbLastKnownLocationResponseHandler, new Handler());
    }

    /**
     * Sets the event listener for calling the event methods of this location manager
     * @param listener the WBLocationListener to be set
     */
    public void setWBLocationListener(WBLocationListener listener){
        this.listener = listener;
    }

    /**
     * Gets the event listener for the callback functions
     * for the WBLocationManager actions
     */
    public WBLocationListener getWBLocationListener(){
        return listener;
    }

    /**
     * Fetches the last known location of the user
     * @param context the context used to read the device's WiFi MAC address
     */
    public void fetchLastKnownUserLocation(Context context){

        if(listener == null){
            Log.e(TAG,"No listener set!");
            return;
        }

        if(apiKey == null || apiKey.length() < 1){
            Log.e(TAG,"No API key has been specified!");
            listener.errorFetchingLastKnownLocation("No API key has been specified!", WBLocationManager.ERROR_INVALID_API_KEY);
            return;
        }

        WifiScanner wifiScanner = new WifiScanner(context);
        String mac = wifiScanner.getDeviceMacAddress();

        if(!verifyMac(mac)){
            Log.e(TAG, "Invalid mac address supplied! Correct formatting is A1:A2:A3:B1:B2:B3");
            listener.errorFetchingLastKnownLocation("Invalid mac address supplied! Correct formatting is A1:A2:A3:B1:B2:B3", WBLocationManager.ERROR_INVALID_MAC_SUPPLIED);
            return;
        }

        mac = mac.replace(":","");
        mac = mac.toLowerCase();

        lastKnownLocationRequest = new JSONObject();
        try {
            lastKnownLocationRequest.put("mac",mac);
            lastKnownLocationRequest.put("apiKey", apiKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lastKnownLocationConnectionManager.openConnection(
                LAST_KNOWN_LOCATION_URL,
                LAST_KNOWN_LOCATION_PORT,
                LAST_KNOWN_LOCATION_COMMAND
        );

    }

    private boolean verifyMac(String mac) {
        // matches EUI-48 (6 groups format)
        final String MAC_ADDRESS_VERIFY = "^([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])$";
        Pattern pattern = Pattern.compile(MAC_ADDRESS_VERIFY);
        boolean isValid = pattern.matcher(mac).matches();

        if ( isValid ) {
            Log.i(TAG, "valid mac supplied!");
        } else {
            Log.e(TAG, "invalid mac supplied!");
        }
        return isValid;
    }

    /**
     * Stops the update of the data.
     */
    public void stopUpdatingLocation(){

        if(listener == null){
            Log.e(TAG,"No listener set!");
            return;
        }

        if(wifiScanner != null){
            wifiScanner.stopWifiScanning();
        }

        if(!liveFeedConnectionManager.isConnected()){
            Log.i(TAG,"No active connection, no need to disconnect!");
            return;
        }

        liveFeedConnectionManager.closeConnection();
    }

    /**
     * Opens the connection and starts sending WB API queries and 
     * getting the live location of the device
     * @param context the context on which the web socket will be run
     */
    public void startUpdatingLocation(Context context){
        if(listener == null){
            Log.e(TAG,"No listener set!");
            return;
        }

        if(apiKey == null || apiKey.length() < 1){
            Log.e(TAG,"No API key has been specified!");
            listener.errorFetchingLiveLocationFeed("No API key has been specified!", WBLocationManager.ERROR_INVALID_API_KEY);
            return;
        }

        if(wifiScanner != null){
            wifiScanner.stopWifiScanning();
        }
        wifiScanner = new WifiScanner(context);
        String mac = wifiScanner.getDeviceMacAddress();

        if(!wifiScanner.isWifiEnabled()){
            listener.errorFetchingLiveLocationFeed(
                    "WiFi must be turned on in order for the positioning to work!",
                    ERROR_WIFI_IS_TURNED_OFF
            );
            return;
        }

        if(!wifiScanner.isConnectedToNetwork()){
            listener.errorFetchingLiveLocationFeed(
                    "The device must be connected to an approved WiFi network in order for live positioning to work",
                    ERROR_INVALID_WIFI_NETWORK_CONNECTION
            );
            return;
        }

        if(!verifyMac(mac)){
            Log.e(TAG, "Invalid mac address supplied! Correct formatting is A1:A2:A3:B1:B2:B3");
            listener.errorFetchingLiveLocationFeed("Invalid mac address supplied! Correct formatting is A1:A2:A3:B1:B2:B3", WBLocationManager.ERROR_INVALID_MAC_SUPPLIED);
            return;
        }

        mac = mac.replace(":","");
        mac = mac.toLowerCase();
        int scanningIntervalInMiliseconds = 3000;
        wifiScanner.startWifiScanning(scanningIntervalInMiliseconds);

        liveFeedConnectionManager.openConnection(LIVE_LOCATION_STREAMING_URL, LIVE_LOCATION_STREAMING_PORT, LIVE_LOCATION_STREAMING_COMMAND);
        liveFeedRequest = new JSONObject();
        try {
            liveFeedRequest.put("mac",mac);
            liveFeedRequest.put("apiKey", apiKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The logic behind handling the responses of the web socket
     * and performing the appropriate actions related to it
     */
    private class WBLiveFeedResponseHandler implements WBSocketListener {


        @Override
        public void connectionSuccessfullyEstablished() {
            Log.d(TAG, "Connection successfully established");
            liveFeedConnectionManager.sendData(liveFeedRequest.toString());
            listener.successfullyStartedTheLiveLocationFeed();
        }

        @Override
        public void failedToEstablishConnection(String errorMessage) {
            Log.d(TAG, "Failed to establish the connection : "+errorMessage);
            listener.errorFetchingLiveLocationFeed(errorMessage, ERROR_FAILED_TO_GET_LIVE_FEED);
        }

        @Override
        public void connectionWasClosed(String message) {
            Log.d(TAG, "The connection for the live feed was closed : "+message);
            wifiScanner.stopWifiScanning();
            listener.liveLocationFeedWasClosed();
        }

        @Override
        public void onDataReceived(String data) {
            Log.d(TAG, "Data was received " + data);

            try {
                JSONObject response = new JSONObject(data);

                if(response.has("timestamp") && response.has("lat") && response.has("site") && response.has("lng")
                		&& response.has("floor") && response.has("acc") && response.has("success")){

                    WBLocation location = new WBLocation(
                            response.getDouble("lat"),
                            response.getDouble("lng"),
                            response.getLong("acc"),
                            response.getLong("timestamp"),
                            response.getInt("site"),
                            response.getInt("floor")
                    );

                    listener.liveLocationWasUpdated(location);

                } else {
                    if(response.has("message")){
                        Log.d(TAG,response.getString("message"));
                    } else {
                        listener.errorFetchingLiveLocationFeed("Failed to open connection!", ERROR_FAILED_TO_OPEN_CONNECTION);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.errorFetchingLiveLocationFeed("Failed to open connection!", ERROR_FAILED_TO_OPEN_CONNECTION);
            }

        }

        @Override
        public void failedToSendMessage(String errorMessage) {
            Log.e(TAG, "Failed to send message");
            listener.errorFetchingLiveLocationFeed("Failed to send request", ERROR_FAILED_TO_OPEN_CONNECTION);
        }
    }

    /**
     * The logic behind handling the last know location get requests.
     */
    private class WBLastKnownLocationResponseHandler implements WBSocketListener {

        @Override
        public void connectionSuccessfullyEstablished() {
            Log.d(TAG, "Connection successfully established");
            lastKnownLocationConnectionManager.sendData(lastKnownLocationRequest.toString());
        }

        @Override
        public void failedToEstablishConnection(String errorMessage) {
            Log.d(TAG, "Failed to establish the connection : "+errorMessage);
            listener.errorFetchingLastKnownLocation(
                    "Failed to establish the connection, with the error: " + errorMessage,
                    ERROR_FAILED_TO_FETCH_LAST_KNOWN_LOCATION
            );
        }

        @Override
        public void connectionWasClosed(String message) {
            Log.d(TAG, "The connection for the last known location request was closed : "+message);
        }

        @Override
        public void onDataReceived(String data) {
            Log.d(TAG, "Data was received " + data);

            try {
                JSONObject response = new JSONObject(data);
                // Use the first nested object as the location, if the response wraps one
                Iterator<String> keys = response.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    if ( response.get(key) instanceof JSONObject) {
                        response = (JSONObject) response.get(key);
                        break;
                    }
                }

                if(response.has("timestamp") && response.has("lat") && response.has("lng") && response.has("site") && response.has("floor") ){

                    WBLocation location = new WBLocation(
                            response.getDouble("lat"),
                            response.getDouble("lng"),
                            0,
                            response.getLong("timestamp"),
                            response.getInt("site"),
                            response.getInt("floor")
                    );

                    listener.lastKnownLocationWasRetrieved(location);

                } else {
                    if(response.has("success") && response.has("error_description")){
                        listener.errorFetchingLastKnownLocation(
                                response.getString("error_description"),
                                ERROR_NO_LAST_LOCATION_RESULTS_WERE_FOUND
                        );
                    } else {
                        listener.errorFetchingLastKnownLocation("Failed to open connection!", ERROR_FAILED_TO_OPEN_CONNECTION);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.errorFetchingLastKnownLocation("Failed to open connection!", ERROR_FAILED_TO_OPEN_CONNECTION);
            }

        }

        @Override
        public void failedToSendMessage(String errorMessage) {
            Log.e(TAG, "Failed to send message");
            listener.errorFetchingLastKnownLocation("Failed to send request", ERROR_FAILED_TO_OPEN_CONNECTION);
        }
    }

    /**
     * A helper class which ensures there will only be a single 
     * object created when calling the getWBLocationManager method 
     * of this class
     */
    private static class WBLocationManagerHolder{
        public static WBLocationManager wbLocationManager = new WBLocationManager();
    }

    /**
     * Returns the single instance available of this object
     * @return an instance of the WBLocationManager
     */
    public static WBLocationManager getWBLocationManager(){
        return WBLocationManagerHolder.wbLocationManager;
    }

	/**
	 * Returns the api key used to communicate with the API
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Sets the API key which will be used to communicate with the API
	 * @param apiKey the api key used to send and receive the raw data
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	private boolean isValidLocationObject(String data){
        // Returns false if a present field holds an invalid value
        try{
        	JSONObject newLocation = new JSONObject(data);
        	if (
        			newLocation.has("timestamp") &&
        			newLocation.has("lat") &&
        			newLocation.has("lng") &&
        			newLocation.has("site") &&
        			newLocation.has("floor")
        	){
        		
        		if (newLocation.getLong("timestamp")<1){
        			return false;
        		}
        		if (!(newLocation.getDouble("lat")<=180) || !(newLocation.getDouble("lat")>=-180)  ||
        				!(newLocation.getDouble("lng")<=90) || !(newLocation.getDouble("lng")>=-90)){
        			return false;
        		}
        		if (newLocation.getInt("site")==-1 ){
        			return false;
        		}
        		if (newLocation.getInt("floor")==-1 ){
        			return false;
        		}
        		
        	} else {
        		return true;
        	}
        	
        	
        }catch(JSONException e){
        	e.printStackTrace();
        	return false;
        	
        }
        
        return true;
        
    }
}
