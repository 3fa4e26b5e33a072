/*
 * Draws the user's position marker at the point supplied by a location provider instead of the
 * overlay's own fix, whenever the provider has one.
 */
package com.draratia.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.draratia.android.map.data.MapPoint;

public class CustomizedLocationOverlay extends MyLocationOverlay {
	CustomizedLocationProvider mProvider;
	Context mContext;

	public CustomizedLocationOverlay(Context context, MapView mapView, CustomizedLocationProvider provider) {
		super(context, mapView);
		mContext = context;
		mProvider = provider;
	}

	@Override
	protected void drawMyLocation(Canvas canv, MapView mapView, Location lastFix,
			GeoPoint myLocation, long when) {
		MapPoint p = mProvider.getShiftLocation();
		// A null point keeps the overlay's own location; otherwise degrees become truncated
		// microdegrees, e.g. 31.5 becomes 31500000.
		if (p != null) {
			int ilat = (int)(p.lat * 1E6);
			int ilon = (int)(p.lon * 1E6);
			myLocation = new GeoPoint(ilat, ilon);
		}
		super.drawMyLocation(canv, mapView, lastFix, myLocation, when);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// always report accuracy 1, whatever the sensor says
		super.onAccuracyChanged(sensor, 1);
	}
}
