/*
 * Holds the settings of a route-based search: a work place given as text or coordinates, a time, a
 * speed, a transport type code and a city.
 */
package com.draratia.android.rent.data;

public class RouteSearchBean {
    /**
     * Defaults are time 50, speed 2 and the TRANSPORT_FOOT code. mWorkPlace starts as an empty
     * string rather than null.
     */
    private int mTime = 50;
    private int mSpeed = 2;
    private String mWorkPlace = "";
    private int mTransType = TRANSPORT_FOOT;
    private String mCity;
    private double mLantitude;
    private double mLongitude;
    
    
    public final static int TRANSPORT_TYPE = 0;
    public final static int TRANSPORT_FOOT = 1;
    public final static int TRANSPORT_SUBWAY = 2;

    public int getTime() {
        return mTime;
    }

    /**
     * A time of 0 is replaced by the default 50. Every other value, negative ones included, is
     * stored as given.
     */
    public void setTime(int time) {
        if(time == 0){
            time = 50;
        }
        mTime = time;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }
    
    public String getWorkPlace() {
        // Only a null work place falls back to the coordinates, giving for example "(31.2,121.5)".
        // Any non-null text is returned as it is.
        return mWorkPlace == null?"("+mLantitude+","+ mLongitude+")" : mWorkPlace;
    }

    public void setWorkPlace(String workPlace) {
        mWorkPlace = workPlace;
    }

    public int getTransportType() {
        return mTransType;
    }

    public void setTransportType(int transportType) {
        mTransType = transportType;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLantitude() {
        return mLantitude;
    }

    public void setLantitude(double mLantitude) {
        this.mLantitude = mLantitude;
    }

    @Override
    public String toString() {
        // Joins the raw work place, time, speed and transport code with ";", for example
        // "Office;50;2;1". The coordinate fallback of getWorkPlace is not used here.
        return new StringBuffer(mWorkPlace).append(";").append(mTime).append(";").append(mSpeed).append(";").append(mTransType).toString();
        
    }
    
    /**
     * Resets only the coordinates. Work place, time, speed, transport type and city keep their
     * values.
     */
    public void clear(){
        mLantitude = 0.0;
        mLongitude = 0.0;
    }
    
}
