/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * One marked point of an ItemizedOverlay.
 */
package com.baidu.mapapi;

public class OverlayItem {
	protected final GeoPoint mPoint;

	/**
	 * Title and snippet are dropped here, unlike the SDK's OverlayItem, which keeps them.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
