/*
 * Turns a latitude/longitude into a postal address through the map engine's reverse geocoder, with
 * a countdown timer as a deadline. The constructor stores the point and the listener. start
 * restarts the engine, builds a fresh search with its callback, sends the request and starts the
 * timer. The isTimeOut flag is shared by the callback, the timer and stop: whichever of result or
 * deadline sets it first notifies the listeners, and the other then does nothing. Every answer
 * carries one of the status codes defined in MyLocationManager.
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
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;

import java.util.ArrayList;
import java.util.List;

public class AddressFromLocation {
	private List<OnAddressListener> mOnAddressListener;
	private CountDownTimer timeWacthDog;
	private BMapManager mMapEngine = null;
	private MKSearch mSearch = null;
	private GeoPoint center = null;
	private boolean isTimeOut = false;
	/**
	 * Suffixes stripped from the city name, tried in this order, so 市 is tested before 省.
	 */
	private static final String[] subKeys = new String[]{"市", "省"};
	public AddressFromLocation(BMapManager mgr, MapPoint center,
			OnAddressListener listener) {
		// Degrees become integer microdegrees by truncation, e.g. 31.5 becomes 31500000.
		int ilat = (int) (center.lat * 1E6);
		int ilon = (int) (center.lon * 1E6);
		this.center = new GeoPoint(ilat, ilon);
		// The list is still null at this point, so it is created here and holds just this
		// listener.
		if (mOnAddressListener == null)
			mOnAddressListener = new ArrayList<OnAddressListener>();
		if (!mOnAddressListener.contains(listener))
			mOnAddressListener.add(listener);
		mMapEngine = mgr;
	}

	private void initSearchManager() {
		mMapEngine.start();
		mSearch = new MKSearch();
		mSearch.init(mMapEngine, new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo result, int error) {
				// Only the first of result and timeout is reported; cancelling the timer keeps its
				// onFinish from reporting a second answer.
				if (isTimeOut == false) {
					isTimeOut = true;
					timeWacthDog.cancel();
					if (mOnAddressListener != null
							&& !mOnAddressListener.isEmpty()) {
						if (result != null && error == 0) {
							AddressInfo info = new AddressInfo();
							String city = result.addressComponents.city;
							for(String subKey:subKeys)
							{
								// On the first suffix that matches, everything from that suffix's
								// first occurrence onward is cut and the rest trimmed, e.g. a city
								// ending in 市 loses that character.
								if(city.endsWith(subKey)){
									city = city.substring(0, city.indexOf(subKey)).trim();
									break;
								}
							}
							info.city = city;
							info.address = result.strAddr;
							info.district = result.addressComponents.district;
							info.province = result.addressComponents.province;
							info.street = result.addressComponents.street;
							info.streetNum = result.addressComponents.streetNumber;
							for (OnAddressListener l : mOnAddressListener) {
								l.addressObtained(info,
										MyLocationManager.CODE_SUCCEED);
							}
						} else {
							// A failed or empty lookup still reaches every listener, with a null
							// address and CODE_ERROR_DATA.
							for (OnAddressListener l : mOnAddressListener) {
								l.addressObtained(null,
										MyLocationManager.CODE_ERROR_DATA);
							}
						}
					}
				}
				// Runs even when the timeout already answered, so a late result still clears
				// listeners and references.
				stop();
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

	/**
	 * Timeouts under 1000 ms fall back to 10000 ms.
	 */
	public void start(long timeOut) {
		if (timeOut < 1000) {
			timeOut = 10000;
		}
		this.isTimeOut = false;
		// The tick interval is one millisecond less than the total, so ticks hardly occur and only
		// onFinish does work.
		this.timeWacthDog = new CountDownTimer(timeOut, timeOut - 1) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (isTimeOut == false) {
					isTimeOut = true;
					for (OnAddressListener l : mOnAddressListener) {
						l.addressObtained(null,
								MyLocationManager.CODE_ERROR_TIME_OUT);
					}
					stop();
				}
			}
		};
		// The engine is stopped here and started again inside initSearchManager before the new
		// search is bound to it.
		mMapEngine.stop();
		initSearchManager();
		if (this.center != null) {
			mSearch.reverseGeocode(this.center);
		}
		// The timer starts only after the request is sent, so the deadline counts from the
		// request.
		this.timeWacthDog.start();
	}

	/**
	 * Drops listeners and references and marks the lookup answered, so a result or timeout that
	 * comes later is ignored; the engine itself is left running here.
	 */
	public void stop() {
		this.isTimeOut = true;
		if (this.mOnAddressListener != null) {
			this.mOnAddressListener.clear();
		}
		if (this.timeWacthDog != null) {
			this.timeWacthDog = null;
		}
		if (this.mSearch != null) {
			this.mSearch = null;
		}
	}
}
