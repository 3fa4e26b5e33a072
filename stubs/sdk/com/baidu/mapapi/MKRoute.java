/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * A route: a straight line of one step from start to end, with its length in metres.
 */
package com.baidu.mapapi;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	private final int mDistance;

	MKRoute(GeoPoint start, GeoPoint end) {
		mPoints.add(start);
		mPoints.add(end);
		float[] d = new float[1];
		Location.distanceBetween(start.getLatitudeE6() / 1E6, start.getLongitudeE6() / 1E6,
				end.getLatitudeE6() / 1E6, end.getLongitudeE6() / 1E6, d);
		mDistance = Math.round(d[0]);
	}

	public GeoPoint getStart() {
		return mPoints.get(0);
	}

	public GeoPoint getEnd() {
		return mPoints.get(mPoints.size() - 1);
	}

	/** Metres. */
	public int getDistance() {
		return mDistance;
	}
}
