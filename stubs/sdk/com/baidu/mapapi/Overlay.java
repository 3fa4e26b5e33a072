/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * A layer that MapView draws over its background, in the order of MapView.getOverlays().
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Called for a tap on the map, topmost overlay first; true stops the search. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
