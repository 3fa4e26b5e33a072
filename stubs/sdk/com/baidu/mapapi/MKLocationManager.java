/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Reports the fix that the device's android.location.LocationManager holds: while the engine is
 * started, each listener gets the last known fix (GPS, else network; null when there is none)
 * on the main thread, and later fixes of the device are passed on as they come.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context mContext;
	private final BMapManager mManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();
	private boolean mListening = false;

	private final android.location.LocationListener mDeviceListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mManager.isStarted()) {
				for (LocationListener l : listeners()) {
					l.onLocationChanged(location);
				}
			}
		}
	};

	MKLocationManager(Context context, BMapManager manager) {
		mContext = context;
		mManager = manager;
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListeners) {
			if (mListeners.contains(listener)) {
				return;
			}
			mListeners.add(listener);
		}
		if (mManager.isStarted()) {
			listenToDevice();
			postLastKnown(listener);
		}
	}

	public void removeUpdates(LocationListener listener) {
		boolean none;
		synchronized (mListeners) {
			mListeners.remove(listener);
			none = mListeners.isEmpty();
		}
		if (none) {
			stopListeningToDevice();
		}
	}

	void onStart() {
		List<LocationListener> ls = listeners();
		if (!ls.isEmpty()) {
			listenToDevice();
		}
		for (LocationListener l : ls) {
			postLastKnown(l);
		}
	}

	void onStop() {
		stopListeningToDevice();
	}

	private List<LocationListener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<LocationListener>(mListeners);
		}
	}

	private void postLastKnown(final LocationListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mListeners) {
					if (!mListeners.contains(listener)) {
						return;
					}
				}
				if (mManager.isStarted()) {
					listener.onLocationChanged(lastKnown(device(mContext)));
				}
			}
		});
	}

	private synchronized void listenToDevice() {
		if (!mListening) {
			mListening = true;
			listen(device(mContext), mDeviceListener);
		}
	}

	private synchronized void stopListeningToDevice() {
		if (mListening) {
			mListening = false;
			unlisten(device(mContext), mDeviceListener);
		}
	}

	static LocationManager device(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's last known fix, GPS first, then network; null if it holds none. */
	static Location lastKnown(LocationManager lm) {
		if (lm == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					return l;
				}
			} catch (RuntimeException e) {
				// provider missing or not permitted
			}
		}
		return null;
	}

	/** Registers for the device's GPS and network fixes, delivered on the main thread. */
	static void listen(LocationManager lm, android.location.LocationListener listener) {
		if (lm == null) {
			return;
		}
		for (String provider : PROVIDERS) {
			try {
				lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// provider missing or not permitted
			}
		}
	}

	static void unlisten(LocationManager lm, android.location.LocationListener listener) {
		if (lm == null) {
			return;
		}
		try {
			lm.removeUpdates(listener);
		} catch (RuntimeException e) {
			// nothing registered
		}
	}
}
