/*
 * Callback receiving one position in degrees with a MyLocationManager status code.
 */
package com.draratia.android.map;

public interface MyLocationListener {
	public void onLocationChanged(double lat, double lon,int code);
}
