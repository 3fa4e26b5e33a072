/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * The map engine: no key, no network. start/stop only switch location reporting on and off.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final MKLocationManager mLocationManager;
	private boolean mStarted = false;

	public BMapManager(Context context) {
		mLocationManager = new MKLocationManager(context, this);
	}

	public boolean start() {
		synchronized (this) {
			if (mStarted) {
				return true;
			}
			mStarted = true;
		}
		mLocationManager.onStart();
		return true;
	}

	public boolean stop() {
		synchronized (this) {
			if (!mStarted) {
				return true;
			}
			mStarted = false;
		}
		mLocationManager.onStop();
		return true;
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}

	synchronized boolean isStarted() {
		return mStarted;
	}
}
