/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * While enabled, follows the device's android.location.LocationManager fixes and draws the
 * latest one as a plain dot (with its accuracy circle).
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final Context mContext;
	private final MapView mMapView;
	private boolean mEnabled = false;
	private Location mLastFix;

	private final android.location.LocationListener mDeviceListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLastFix = location;
			mMapView.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		if (!mEnabled) {
			mEnabled = true;
			LocationManager lm = MKLocationManager.device(mContext);
			Location last = MKLocationManager.lastKnown(lm);
			if (last != null) {
				mLastFix = last;
			}
			MKLocationManager.listen(lm, mDeviceListener);
			mMapView.postInvalidate();
		}
		return true;
	}

	public void disableMyLocation() {
		if (mEnabled) {
			mEnabled = false;
			MKLocationManager.unlisten(MKLocationManager.device(mContext), mDeviceListener);
		}
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = mLastFix;
		if (!shadow && mEnabled && fix != null) {
			GeoPoint p = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, fix, p, fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		if (myLocation == null) {
			return;
		}
		Point pt = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (lastFix != null && lastFix.hasAccuracy()) {
			paint.setColor(0x303366FF);
			canvas.drawCircle(pt.x, pt.y, mapView.getProjection().metersToEquatorPixels(lastFix.getAccuracy()), paint);
		}
		float r = 6 * mapView.getResources().getDisplayMetrics().density;
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(pt.x, pt.y, r + 2, paint);
		paint.setColor(0xFF3366FF);
		canvas.drawCircle(pt.x, pt.y, r, paint);
	}

	/** There is no compass here; the accuracy is not used. */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
