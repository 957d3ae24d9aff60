/*
 * Holds one position fix (coordinates, accuracy, timestamp, site and floor), set once by the
 * constructor and then only read through getters.
 */
package com.nornedex.location;

import java.util.Date;

public class WBLocation {
	
	private double latitude;
	private double longitude;
	private double accuracy;
	private long timestamp;
	private int siteId;
	private int floor;

	
	public WBLocation(double latitude, double longitude, double accuracy,
			long timestamp, int siteId, int floor) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timestamp = timestamp;
		this.siteId = siteId;
		this.floor = floor;
	}
	
	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public double getAccuracy() {
		return accuracy;
	}


	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Date reads the long as milliseconds since the epoch. Each call builds a fresh Date, so
	 * changing it leaves the stored timestamp untouched.
	 */
	public Date getTimestampAsDate(){
		return new Date(timestamp);
	}

	public int getSiteId() {
		return siteId;
	}

	public int getFloor() {
		return floor;
	}
	
	
	
}
