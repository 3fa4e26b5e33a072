/*
 * Shares one process-wide locator that asks the map engine for the device position and hands it
 * once to every waiting listener. The first registration while idle starts a run: it resets the
 * flags, starts the timer, requests updates and starts the engine; later registrations just join
 * the list. The location callback and the timer race on isTimeOut, and the winner goes through
 * callLocationChangedListener, which stops the engine and drains the list.
 */
package com.draratia.android.map;

import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;

import java.util.ArrayList;
import java.util.List;

public class MyLocationManager {
	private static MyLocationManager mgr = null;
	private List<MyLocationListener> mListeners = new ArrayList<MyLocationListener>();
	private BMapManager mMapEngine = null;
	private boolean isTimeOut = false;
	private CountDownTimer timeWacthDog;
	private LocationListener locationListener;
	private static boolean isRunning = false;
	/**
	 * Default run length in ms; getInstance replaces it only with values above 1000.
	 */
	private static long TIME_OUT = 10000;
	/**
	 * Status codes passed to listeners throughout this package.
	 */
	public static final int CODE_SUCCEED = 0x0;
	public static final int CODE_ERROR_DATA = 0x1;
	public static final int CODE_ERROR_TIME_OUT = 0x2;

	private MyLocationManager() {
		if (locationListener == null) {
			locationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					if (isTimeOut == false) {
						isTimeOut = true;
						isRunning = false;
						timeWacthDog.cancel();
						int code = CODE_SUCCEED;
						double latitude = 0;
						double longitude = 0;
						// A null fix still answers, with 0, 0 and CODE_ERROR_DATA.
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							code = CODE_SUCCEED;
						} else {
							code = CODE_ERROR_DATA;
						}
						// 释放LocationManager
						callLocationChangedListener(latitude, longitude, code);
					}
					Log.d("Location", "== baidu api callback for location changed ==");
				}

			};

			// The timer is built once here, so a TIME_OUT set by later getInstance calls does not
			// change its length.
			this.timeWacthDog = new CountDownTimer(TIME_OUT, TIME_OUT - 1) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					if (isTimeOut == false) {
						isTimeOut = true;
						isRunning = false;
						callLocationChangedListener(0, 0,
								CODE_ERROR_TIME_OUT);
						Log.d("Location", "== baidu api callback for time out ==");
					}
				}
			};
		}

	}

	public static MyLocationManager getInstance(long timeOut) {
		if (timeOut > 1000) {
			TIME_OUT = timeOut;
		}
		if (mgr == null) {
			mgr = new MyLocationManager();
		}
		return mgr;
	}

	public void registerListener(BMapManager mapEngine,
			MyLocationListener listener) {
		// Duplicate listeners are ignored, so each one hears a single answer per run.
		synchronized (this) {
			if (mListeners.contains(listener) == true) {
				return;
			}
			mListeners.add(listener);
		}

		// Only an idle manager starts a run; the timer starts before the engine calls, so if those
		// throw, the run still ends with CODE_ERROR_TIME_OUT.
		if (isRunning == false) {
			this.mMapEngine = mapEngine;
			isTimeOut = false;
			isRunning = true;
			timeWacthDog.start();
			try {
				mapEngine.getLocationManager().requestLocationUpdates(
						locationListener);
				mapEngine.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void callLocationChangedListener(double latitude, double longitude,
			int code) {
		// Stops updates and empties the list before notifying, so each listener hears at most one
		// answer per run, and one that registers meanwhile waits for the new run it starts.
		stop();
		if (mListeners != null && !mListeners.isEmpty()) {
			List<MyLocationListener> listeners;
			synchronized (this) {
				listeners = new ArrayList<MyLocationListener>(mListeners);
				mListeners.clear();
			}
			for (MyLocationListener l : listeners) {
				l.onLocationChanged(latitude, longitude, code);
			}
		}

	}

	public void stop() {
		try {
			// The timer is cancelled only if no answer has been given yet.
			if (timeWacthDog != null && isTimeOut == false) {
				isTimeOut = true;
				timeWacthDog.cancel();
			}
			isRunning = false;
			mMapEngine.getLocationManager().removeUpdates(locationListener);
			mMapEngine.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
