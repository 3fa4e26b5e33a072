package com.draratia.android.map;

import com.draratia.android.map.data.MapPoint;

/**
 * Supplies the point that CustomizedLocationOverlay draws.
 */
public interface CustomizedLocationProvider {
	/**
	 * Get MapLocation after shift with latlon datum.
	 * The overlay draws this point instead of its own fix when it is not null.
	 */
	MapPoint getShiftLocation();
}
