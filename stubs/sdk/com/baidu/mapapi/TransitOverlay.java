/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * A transit plan's overlay. This stand-in issues no transit search, so it has no plan to draw.
 */
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends Overlay {

	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
	}
}
