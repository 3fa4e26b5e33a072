/*
 * Plain holder for a station's name and its latitude and longitude.
 */
package com.draratia.android.rent.data;

public class StationData {
	public String stationName;
	public double lat;
	public double lon;
}
