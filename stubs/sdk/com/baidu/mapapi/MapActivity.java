/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * An ordinary Activity that hosts MapViews.
 */
package com.baidu.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {

	/** Binds this activity's maps to the engine; call after setContentView. */
	public boolean initMapActivity(BMapManager manager) {
		// Nothing is bound in this stub: the result only tells whether manager is non-null. The
		// SDK's initMapActivity sets up the activity's maps.
		return manager != null;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
}
