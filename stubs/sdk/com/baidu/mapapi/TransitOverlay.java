/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Draws each route of a transit plan as a line.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;

public class TransitOverlay extends Overlay {
	private MKTransitRoutePlan mPlan;

	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
		mPlan = plan;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mPlan != null) {
			for (MKRoute route : mPlan.mRoutes) {
				RouteOverlay.drawLine(canvas, mapView, route.mPoints);
			}
		}
	}
}
