/*
 * Reverse geocodes a GeoPoint into an AddressInfo on a worker thread, with a time limit. run
 * starts the engine, creates a search bound to the callback object, requests the reverse geocode
 * and then sleeps time milliseconds. The search callback and the end of the sleep race on a shared
 * AtomicBoolean; the winner calls addressObtained once and the loser does nothing. Search results
 * carry the SDK's own error code, while the timeout path reports CODE_ERROR_TIME_OUT.
 */
package com.draratia.android.map.tool;

import android.util.Log;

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
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.data.AddressInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationToAddress extends Thread {
    private OnAddressListener listener;
    private MKSearch mSearch = null;
    private GeoPoint center = null;
    private final AtomicBoolean timeout = new AtomicBoolean(false);
    private BMapManager mgr;
    private int time;
    
    private MKSearchListener searchListener = new MKSearchListener() {
        
        @Override
        public void onGetRGCShareUrlResult(String url, int error) {
        }
        
        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int error) {
        }
        
        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {
        }
        
        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int error) {
        }
        
        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
        }

        @Override
        public void onGetAddrResult(MKAddrInfo address, int error) {
            if (listener != null && timeout.compareAndSet(false, true)) {
                AddressInfo addr = null;
                // Only a nonzero error or a missing result leaves addr null; the caller then gets
                // null with that error code.
                if (address != null && error == 0) {
                    addr = new AddressInfo();
                    addr.city = address.addressComponents.city;
                    addr.address = address.strAddr;
                    addr.district = address.addressComponents.district;
                    addr.province = address.addressComponents.province;
                    addr.street = address.addressComponents.street;
                    addr.streetNum = address.addressComponents.streetNumber;
                }
                // Passes the SDK error through unchanged, so 0 comes with a filled AddressInfo.
                listener.addressObtained(addr, error);
            }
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
        
    };
    
    public LocationToAddress(BMapManager mgr, OnAddressListener listener, GeoPoint location, int time) {
        this.listener = listener;
        this.mgr = mgr;
        this.center = location;
        this.timeout.set(false);
        this.time = time;
    }
    
    /**
     * Starts the engine, then binds a new search to it and to searchListener; mSearch stays null
     * until this runs.
     */
    private void init() {
        mgr.start();
        mSearch = new MKSearch();
        mSearch.init(mgr, searchListener);
    }
    
    @Override
    public void run() {
        super.run();
        
        init();
        
        // init always sets mSearch, so in practice a null center is what skips the request and
        // leaves only the timeout report.
        if (center != null && mSearch != null) {
            mSearch.reverseGeocode(center);
        }
        
        try {
            Thread.sleep(time);
            if(timeout.compareAndSet(false, true)) {
                if (listener != null) {
                    listener.addressObtained(null,  MyLocationManager.CODE_ERROR_TIME_OUT);
                    // Drops the listener after the timeout report; the flag already blocks the
                    // search callback from reporting.
                    listener = null;
                }
                Log.e("LocationToAddress", "time out ....");
            }
        } catch (InterruptedException e) {
           // An interrupt skips the timeout report, so with no search answer the listener is never
           // called.
           e.printStackTrace();
        }
    }
}
