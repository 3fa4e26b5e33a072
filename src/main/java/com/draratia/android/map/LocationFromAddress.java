/*
 * Finds the coordinates of a street address within a city using the map engine's geocoder, bounded
 * by a countdown timer. start restarts the engine, binds a new search whose callback handles the
 * answer, sends the query and starts the timer. The shared isTimeOut flag makes the first of
 * result or deadline the only one reported, and stop sets it too. Listeners receive degrees, with
 * 0, 0 on failure or timeout.
 */
package com.draratia.android.map;

import android.os.CountDownTimer;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

import java.util.ArrayList;
import java.util.List;

public class LocationFromAddress {
	private List<OnLocationListener> mListener = null;
	private MKSearch mSearch = null;
	private String mAddress = null;
	private String mCity = null;
	private BMapManager mMapEngine = null;
	private boolean isTimeOut = false;
	private CountDownTimer timeWacthDog;

	public LocationFromAddress(BMapManager mgr, String city, String detail,
			OnLocationListener listener) {
		if (mListener == null) {
			mListener = new ArrayList<OnLocationListener>();
		}
		if (!mListener.contains(listener)) {
			mListener.add(listener);
		}
		mAddress = detail;
		// A null city stays null; otherwise 市 is appended unless already present, so a city ending
		// in 市 is kept as given.
		if (city != null && !city.endsWith("市")) {
			mCity = city + "市";
		} else {
			mCity = city;
		}
		mMapEngine = mgr;
	}

	private void initSearchEngine() {
		mMapEngine.start();
		mSearch = new MKSearch();
		mSearch.init(mMapEngine, new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo result, int error) {
				if (isTimeOut == false) {
					isTimeOut = true;
					timeWacthDog.cancel();
					if (mListener != null && !mListener.isEmpty()) {
						// Starts at 0, 0 so a failed lookup reports those coordinates together
						// with CODE_ERROR_DATA.
						GeoPoint geo = new GeoPoint(0, 0);
						int code = MyLocationManager.CODE_ERROR_DATA;
						if (error == 0 && result != null) {//succeed
							geo.setLatitudeE6(result.geoPt
									.getLatitudeE6());
							geo.setLongitudeE6(result.geoPt
									.getLongitudeE6());
							code = MyLocationManager.CODE_SUCCEED;
						}
						for (OnLocationListener l : mListener) {
							// Microdegrees are divided by 1E6, e.g. 31500000 becomes 31.5.
							l.locationObtained(geo.getLatitudeE6() / 1E6,
									geo.getLongitudeE6() / 1E6, code);
						}
					}
					// Called only on the reporting path, so a result arriving after the timeout
					// leaves state untouched.
					stop();
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int error) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int error) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int error) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult result, int error) {

			}

			@Override
			public void onGetRGCShareUrlResult(String url, int error) {

			}
		});
	}

	public void start(long timeOut) {
		// Timeouts under 1000 ms become 10000 ms.
		if (timeOut < 1000) {
			timeOut = 10000;
		}
		this.isTimeOut = false;
		// The interval is one millisecond short of the total, so only onFinish does work.
		this.timeWacthDog = new CountDownTimer(timeOut, timeOut - 1) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (isTimeOut == false) {
					isTimeOut = true;
					for (OnLocationListener l : mListener) {
						l.locationObtained(0, 0,
								MyLocationManager.CODE_ERROR_TIME_OUT);
					}
					mListener.clear();
					stop();
				}
			}
		};
		mMapEngine.stop();
		initSearchEngine();
		// With no address or city no query is sent, and the timer ends the run with
		// CODE_ERROR_TIME_OUT.
		if (mAddress != null && mCity != null) {
			mSearch.geocode(mAddress, mCity);
		}
		this.timeWacthDog.start();
	}

	public void stop() {
		// Marks the lookup answered, so a result or timeout that comes later is ignored.
		this.isTimeOut = true;
		if (this.mListener != null) {
			this.mListener.clear();
		}
		if (this.timeWacthDog != null) {
			this.timeWacthDog = null;
		}
		if (mSearch != null) {
			mSearch = null;
		}
	}
}
