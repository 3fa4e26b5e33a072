/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * A route: a straight line of one step from start to end.
 */
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

	MKRoute(GeoPoint start, GeoPoint end) {
		mPoints.add(start);
		mPoints.add(end);
	}

	public GeoPoint getStart() {
		return mPoints.get(0);
	}

	public GeoPoint getEnd() {
		return mPoints.get(mPoints.size() - 1);
	}
}
