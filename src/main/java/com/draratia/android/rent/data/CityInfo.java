/*
 * Mutable holder for one city's id, name, districts, subway lines and selected district, with -1
 * and empty defaults.
 */
package com.draratia.android.rent.data;

import java.util.ArrayList;
import java.util.List;

public class CityInfo {
    public int mCityId = -1;
    public String mCityName = "";
    public ArrayList<PCDZAddress> mDistrictList = new ArrayList<PCDZAddress>();
    public List<SubwayLine> mLineList = new ArrayList<SubwayLine>();
    public PCDZAddress mDistrict = null;
}
