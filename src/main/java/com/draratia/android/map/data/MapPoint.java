/*
 * Serializable latitude and longitude pair, 0, 0 by default; the two-argument constructor takes
 * latitude before longitude.
 */
package com.draratia.android.map.data;

import java.io.Serializable;

public class MapPoint implements Serializable {
    private static final long serialVersionUID = 1L;
    public double lon;
    public double lat;
    
    public MapPoint() {
        lon = 0;
        lat = 0;
    }
    
    public MapPoint(double _lat, double _lon) {
        lat = _lat;
        lon = _lon;
    }
    
    /**
     * Scales by 100000 and truncates toward zero, so 39.5 becomes 3950000.
     */
    public int getLatE5() {
        return (int)(lat * 1E5);
    }

    public int getLonE5() {
        return (int)(lon * 1E5);
    }
    
    public double getLat() {
        return lat;
    }
    
    public double getLon() {
        return lon;
    }
}
