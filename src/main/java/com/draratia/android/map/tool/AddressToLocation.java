/*
 * Turns an address within a city into latitude and longitude on a worker thread, with a time
 * limit. run starts the map engine, binds a new search to the callback object, issues the geocode
 * request, then sleeps for time milliseconds. The search callback and the end of the sleep race on
 * one AtomicBoolean: whichever flips it first reports to the OnLocationListener, and the other
 * stays silent. Callers start the thread with start(); calling run() directly would block the
 * caller for the whole wait.
 */
package com.draratia.android.map.tool;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnLocationListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class AddressToLocation extends Thread {
    private OnLocationListener mListener = null;
    private MKSearch mSearch = null;
    private String mAddress = null;
    private String mCity = null;
    private BMapManager mMapEngine = null;
    private int time;
    /**
     * Set once by the first reporter; compareAndSet(false, true) makes the success, data-error and
     * timeout reports mutually exclusive.
     */
    private final AtomicBoolean timeout = new AtomicBoolean();
    private MKSearchListener listener = new MKSearchListener () {

        @Override
        public void onGetAddrResult(MKAddrInfo address, int error) {

            if (mListener != null && timeout.compareAndSet(false, true)) {
                
                int code = MyLocationManager.CODE_SUCCEED;
                double lat = 0d;
                double lon = 0d;
                if (error == 0 && address != null) {
                    // For example, an E6 latitude of 39915000 becomes 39.915 degrees.
                    lat = address.geoPt.getLatitudeE6() / 1e6;// 百度实际的经度纬度坐标是乘以1e6，获得为整型
                    lon = address.geoPt.getLongitudeE6() / 1e6;
                } else {
                    // A nonzero error or a missing result still reports, with 0, 0 and
                    // CODE_ERROR_DATA.
                    code = MyLocationManager.CODE_ERROR_DATA;
                }
                
                mListener.locationObtained(lat, lon, code);
            }
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int error) {
            
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
            
        }

        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int error) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
            
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
            
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult result, int error) {
            
        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {
            
        }

        @Override
        public void onGetRGCShareUrlResult(String url, int error) {
            
        }
        
    };

    public AddressToLocation(BMapManager mapEngine,
                                String city,
                                String address, 
                                OnLocationListener l,
                                int time) {
        mListener = l;
        mAddress = address;
        mCity = city;
        mMapEngine = mapEngine;
        // Milliseconds handed to Thread.sleep in run; this is how long the search has before the
        // timeout report.
        this.time = time;
        timeout.set(false);
    }

    /**
     * Starts the engine before binding the search to it, and must run before geocode since mSearch
     * is null until here.
     */
    private void initSearchEngine() {

        mMapEngine.start();

        mSearch = new MKSearch();
        mSearch.init(mMapEngine, listener);
    }

    @Override
    public void run() {
        super.run();
        
        initSearchEngine();
        
        // With a null address or city no request is sent, so the caller only ever gets the timeout
        // report.
        if (mAddress != null && mCity != null) {
            mSearch.geocode(mAddress, mCity);
        }
        
        try {
            Thread.sleep(time);
            if(timeout.compareAndSet(false, true)) {
               if (mListener != null) {
                   mListener.locationObtained(0, 0, MyLocationManager.CODE_ERROR_TIME_OUT);
               }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and skips the timeout report, so the listener hears
            // nothing unless the search already answered.
            e.printStackTrace();
        }
    }
}
