/*
 * Plain holder for a station's numeric id, name, latitude and longitude.
 */
package com.draratia.android.rent.data;

public class SubwayStation {
	public int mId;
	public String mName;
	public double mLat;
	public double mLon;
}
