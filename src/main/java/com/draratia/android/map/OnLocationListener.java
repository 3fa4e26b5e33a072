/*
 * Callback receiving geocoded degrees and a MyLocationManager status code.
 */
package com.draratia.android.map;

/**
 * listener for lat/lon
 */
public interface OnLocationListener {

	public void locationObtained(double lat, double lon, int code);

}
