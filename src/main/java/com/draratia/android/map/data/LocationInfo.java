/*
 * Mutable holder for zoom, address, city and six coordinate fields, with no logic.
 */
package com.draratia.android.map.data;

public class LocationInfo {
    public int zoom;
    public String address;
    public String city;
    
    public double drLon;
    public double drLat;
    public double ulLon;
    public double ulLat;
    
    public double lat;
    public double lon;
}
