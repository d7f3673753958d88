/*
 * Plain getters and setters over two doubles, both 0.0 until first set, with no other logic.
 */
package com.alnolia.kidseatfor;

import android.app.Application;

/**
 * Holds the device's current position for all the tabs. Zero means no position is known yet.
 */
public class KidsEatForApp extends Application {

	private double _latitude;
	private double _longitude;

	public double getLatitude() {
		return _latitude;
	}

	public void setLatitude(double latitude) {
		_latitude = latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	public void setLongitude(double longitude) {
		_longitude = longitude;
	}
}
