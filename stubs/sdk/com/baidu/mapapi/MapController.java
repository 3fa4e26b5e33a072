/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Moves and zooms its MapView at once (no animation); each change redraws the view.
 */
package com.baidu.mapapi;

import android.util.DisplayMetrics;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Returns the zoom level set, clamped to the levels the map has. */
	public int setZoom(int zoomLevel) {
		mMapView.setMapState(mMapView.mCenter, zoomLevel);
		return mMapView.mZoom;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mMapView.setMapState(new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6()), mMapView.mZoom);
		}
	}

	/**
	 * Sets the largest zoom level at which the given spans (micro-degrees) around the current
	 * centre fit in the view; before the view has a size, the screen size is assumed.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mMapView.getWidth();
		int h = mMapView.getHeight();
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		int lat = mMapView.mCenter.getLatitudeE6();
		int halfLat = Math.abs(latSpanE6) / 2;
		int zoom = MapView.MAX_ZOOM;
		for (; zoom > MapView.MIN_ZOOM; zoom--) {
			double size = Projection.worldSize(zoom);
			double dx = Math.abs(lonSpanE6) / 1E6 / 360.0 * size;
			double dy = Projection.worldY(lat - halfLat, size) - Projection.worldY(lat + halfLat, size);
			if (dx <= w && dy <= h) {
				break;
			}
		}
		setZoom(zoom);
	}
}
