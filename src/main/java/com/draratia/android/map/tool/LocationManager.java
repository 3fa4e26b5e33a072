/*
 * Obtains a single position fix with a time limit. The constructor registers a fix listener on the
 * engine's location manager; run starts the engine and sleeps time milliseconds. The fix and the
 * end of the sleep race on a shared AtomicBoolean, and the winner forwards the Location, or null
 * on timeout, to the caller's listener.
 */
package com.draratia.android.map.tool;

import android.location.Location;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationManager extends Thread {
    private LocationListener listener;
    private LocationListener fixListener;
    private BMapManager mgr;
    private int time;
    private final AtomicBoolean timeout = new AtomicBoolean(false);
    
    public LocationManager (BMapManager mgr, LocationListener l, int time) {
        listener = l;
        this.mgr = mgr;
        this.time = time;
        fixListener = new LocationListener() {
            
            @Override
            public void onLocationChanged(Location location) {
                // Unregisters and stops before checking the flag, so a fix arriving after the
                // timeout still tears down without a second report.
                LocationManager.this.mgr.getLocationManager().removeUpdates(fixListener);
                LocationManager.this.mgr.stop();
                if (null != listener && timeout.compareAndSet(false, true)) {
                    listener.onLocationChanged(location);
                }
            }
        };
        
        LocationManager.this.mgr.getLocationManager().requestLocationUpdates(fixListener);
    }

    @Override
    public void run() {
        super.run();
        
        if (null != this.mgr) {
            this.mgr.start();
        }
        
        try {
            Thread.sleep(this.time);
            if(timeout.compareAndSet(false, true)) {
                mgr.getLocationManager().removeUpdates(fixListener);
                mgr.stop();                
                if (listener != null) {
                    listener.onLocationChanged(null);
                }
            }
        } catch (InterruptedException e) {
           e.printStackTrace();
        }
    }
}
