/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Converts between GeoPoints and the MapView's pixels around the map centre. Web-Mercator scale:
 * at zoom z the whole world is 256 * 2^z pixels wide.
 */
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private static final double EARTH_CIRCUMFERENCE = 40075016.686; // metres at the equator
	private static final double MAX_LAT = 85.05112878;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize(mMapView.mZoom);
		GeoPoint c = mMapView.mCenter;
		out.x = (int) Math.round(worldX(in.getLongitudeE6(), size) - worldX(c.getLongitudeE6(), size)
				+ mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6(), size) - worldY(c.getLatitudeE6(), size)
				+ mMapView.getHeight() / 2.0);
		return out;
	}

	/** x, y in the MapView's own pixels (0, 0 is its top left corner). */
	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mMapView.mZoom);
		GeoPoint c = mMapView.mCenter;
		double wx = worldX(c.getLongitudeE6(), size) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(c.getLatitudeE6(), size) + y - mMapView.getHeight() / 2.0;
		return new GeoPoint(latE6(wy, size), lonE6(wx, size));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize(mMapView.mZoom) / EARTH_CIRCUMFERENCE);
	}

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double worldX(int lonE6, double size) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * size;
	}

	static double worldY(int latE6, double size) {
		double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
	}

	static int lonE6(double x, double size) {
		return (int) Math.round((x / size * 360.0 - 180.0) * 1E6);
	}

	static int latE6(double y, double size) {
		double n = Math.PI * (1 - 2 * y / size);
		return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1E6);
	}
}
