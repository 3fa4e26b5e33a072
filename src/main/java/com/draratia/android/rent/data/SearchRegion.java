/*
 * Holds a latitude and longitude box as four int bounds, a lower and a higher one for each axis.
 * The setters store values as given, with no check on their order.
 */
package com.draratia.android.rent.data;

public class SearchRegion {
    private int latLower;
    private int lonLower;
    private int latHigher;
    private int lonHigher;
    public int getLatLower() {
        return latLower;
    }
    public void setLatLower(int latLower) {
        this.latLower = latLower;
    }
    public int getLonLower() {
        return lonLower;
    }
    public void setLonLower(int lonLower) {
        this.lonLower = lonLower;
    }
    public int getLatHigher() {
        return latHigher;
    }
    public void setLatHigher(int latHigher) {
        this.latHigher = latHigher;
    }
    public int getLonHigher() {
        return lonHigher;
    }
    public void setLonHigher(int lonHigher) {
        this.lonHigher = lonHigher;
    }
}
